/*
 * Holds a rows-by-columns grid of commands and interprets it like a small machine: step reads the
 * command at pc, uses the wall sensors for conditionals, jumps or calls to row starts with a
 * return stack, and otherwise moves to the next non-NOP cell. Programs are stored in a private
 * file as the name, one letter per command and a CRC32 of the letters, and loading checks that
 * checksum first.
 */
package de.veltelin.viadroid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;

public class Program
{
	/**
	 * The grid array is sized from these at construction, and a cell's index is columns * row +
	 * column.
	 */
	public static int rows = 7;
	public static int columns = 5;
	private Command[] instructions;

	/**
	 * FORWARD and both turns return 20500, the four conditionals 50, and everything else 80.
	 */
	private long durationOf( Command command )
	{
		long duration;

		switch( command )
		{
			case FORWARD:
			case TURN_LEFT:
			case TURN_RIGHT:
				duration = 20500L;
				break;

			case IF_FRONT:
			case IF_LEFT:
			case IF_RIGHT:
			case IF_NOT_FRONT:
				duration = 50L;
				break;

			default:
				duration = 80L;
				break;
		}

		return duration;
	}

	private int pc;
	private CallStack callStack;
	private int savedIndex;

	public Program()
	{
		savedIndex = 0;
		instructions = new Command[rows * columns];
		pc = 0;
		callStack = new CallStack();
		clearInstructions();
		callStack.clear();
	}

	// index of the next non-NOP instruction after pc, wrapping around; 0 if there is none
	private int nextNonNopIndex()
	{
		// The scan starts from pc + 1 and may wrap once; for example, pc 34 in a 35-cell grid
		// starts at 0, and a second wrap means every cell is NOP.
		int index = pc + 1;
		if( index >= rows * columns )
		{
			index = 0;
		}
		boolean cycle = false;
		while( instructions[index] == Command.NOP )
		{
			index++;
			if( index >= rows * columns )
			{
				if( cycle == true )
				{
					return 0;
				}
				else
				{
					index = 0;
					cycle = true;
				}
			}
		}
		return index;
	}

	long step( boolean wallInFront, boolean wallAtRight, boolean wallAtLeft )
	{
		Command command = instructions[pc];
		// A failed condition skips the cell right after the test, NOP or not; for example,
		// IF_FRONT at 3 with no wall sets pc to 4, and the else branch then searches from 5.
		if( ( command == Command.IF_FRONT ) && ( !wallInFront ) || ( command == Command.IF_NOT_FRONT ) && ( wallInFront )
				|| ( command == Command.IF_RIGHT ) && ( !wallAtRight ) || ( command == Command.IF_LEFT ) && ( !wallAtLeft ) )
		{
			pc++;
		}
		// The caller's pc is pushed so that RETURN resumes at the next non-NOP cell after the
		// call.
		if( command == Command.CALL2 || command == Command.CALL4 || command == Command.CALL6 ) callStack.push( pc );
		if( command == Command.CALL2 )
		{
			// Calls and jumps go to the first cell of a row, even if that cell is NOP.
			pc = 2 * columns;
		}
		else if( command == Command.CALL4 )
		{
			pc = 4 * columns;
		}
		else if( command == Command.CALL6 )
		{
			pc = 6 * columns;
		}
		else if( command == Command.JUMP0 )
		{
			pc = 0 * columns;
		}
		else if( command == Command.JUMP2 )
		{
			pc = 2 * columns;
		}
		else if( command == Command.JUMP4 )
		{
			pc = 4 * columns;
		}
		else if( command == Command.JUMP6 )
		{
			pc = 6 * columns;
		}
		else if( command == Command.RETURN )
		{
			pc = callStack.pop();
			pc = nextNonNopIndex();
		}
		else
		{
			pc = nextNonNopIndex();
		}

		// Returns the duration of the command that will run next, not the one just run.
		return durationOf( instructions[pc] );
	}

	public Command getInstruction( int position )
	{
		return instructions[position];
	}

	public void clearInstructions()
	{
		for( int iRow = 0; iRow < Program.rows; iRow++ )
		{
			for( int iCol = 0; iCol < Program.columns; iCol++ )
			{
				instructions[Program.columns * iRow + iCol] = Command.NOP;
			}
		}
	}

	public void setInstruction( int position, Command instruction )
	{
		instructions[position] = instruction;
	}

	public boolean saveProgram( String name )
	{
		try
		{
			FileOutputStream fos = GameApplication.instance.openFileOutput( name + ".prg", Context.MODE_PRIVATE );
			String out = encode( name );
			fos.write( out.getBytes() );
			fos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Accepts name:letters:crc; the name must match unless noNameCheck is set, and a non-numeric
	 * crc throws NumberFormatException.
	 */
	public boolean verifyChecksum( String code, String name, boolean noNameCheck )
	{
		String tokens[] = code.split( ":" );
		if( tokens.length < 1 || tokens[0] == null )
		{
			return false;
		}
		String fileName = tokens[0];
		if( noNameCheck == false && name.compareTo( fileName ) != 0 ) return false;
		if( tokens.length < 2 || tokens[1] == null ) return false;

		CRC32 crc = new CRC32();
		crc.update( tokens[1].getBytes() );

		/* crc32 */
		if( tokens.length < 3 || tokens[2] == null ) return false;
		long checksum = Long.parseLong( tokens[2] );
		if( crc.getValue() != checksum ) return false;

		return true;
	}

	/**
	 * Keeps the instructions, and only the execution state restarts.
	 */
	public void reset()
	{
		savedIndex = 0;
		pc = 0;
		callStack.clear();
	}

	public boolean loadProgram( String name )
	{
		try( FileInputStream fis = GameApplication.instance.openFileInput( name + ".prg" ) )
		{
			BufferedReader br = new BufferedReader( new InputStreamReader( fis ) );
			String code = br.readLine();

			// A failed check leaves instructions unchanged and returns false.
			if( verifyChecksum( code, name, false ) )
			{

				// Each letter maps back to an enum ordinal, so 'c' becomes ordinal 2, and a
				// shorter string leaves later cells as they were.
				String commandString = code.split( ":" )[1];

				for( int i = 0; i < commandString.length(); i++ )
				{
					int cmdIndex = ( commandString.charAt( i ) - 'a' );
					Command cmd = Command.values()[cmdIndex];
					instructions[i] = cmd;

				}
				
			}
			else return false;
			br.close();
		}
		catch( Exception e )
		{
			return false;
		}

		return true;
	}

	Command getSavedInstruction()
	{
		return instructions[savedIndex];
	}

	public String encode( String fileName )
	{
		String code = "";
		for( int i = 0; i < columns * rows; i++ )
		{
			// Writes one letter per cell, so ordinal 3 becomes 'd', and the CRC covers these
			// letters only.
			char character = ( char ) ( 'a' + instructions[i].ordinal() );
			code = code + character;
		}

		CRC32 crc = new CRC32();
		crc.update( code.getBytes() );

		code = fileName + ":" + code + ":" + crc.getValue();
		return code;
	}

	Command getCurrentInstruction()
	{
		return instructions[pc];
	}

	public void saveIndex()
	{
		this.savedIndex = this.pc;
	}

	public int getSavedIndex()
	{
		return this.savedIndex;
	}

	public int getPc()
	{
		return pc;
	}
}
