package de.veltelin.viadroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/** Class acting as a widget for command placement and program modification 
 * 
 * <p> The CommandGrid is a table of buttons showing the commands of a program.
 * Placing a command replaces the currently selected command with the given code,
 * and the next cell is then selected.</p>
 */
public class CommandGrid extends TableLayout  implements View.OnClickListener
{
	/** Called by button click */
	@Override
	public void onClick(View v)
	{		
		// test whether event occurred during tutorial and if justified
		int selectedId = v.getId();
		// While a tutorial runs, only the button of the current ButtonStep is accepted; any other
		// step ignores all grid clicks.
		if(tutorial != null) // tutorial is running => only accept correct commands
		{
			if(tutorial.currentStep() instanceof ButtonStep)
			{
				if(selectedId != ((ButtonStep)tutorial.currentStep()).getButtonId())
				{
					// A wrong button shows the expected command as a hint and leaves the selection
					// unchanged.
					Toast.makeText(getContext(), 
							((ButtonStep)tutorial.currentStep()).getCommand(), Toast.LENGTH_LONG).show();
					return; // cancel selection action
				}
			}
			else
			{
				return;
			}
		}
		
		// reset previously selected cell
		resetCell(selectedIndex);
		
		// Button ids equal cell indices (row*columns+column), so the view id is the cell index.
		selectedIndex = selectedId;
		
		highlightCell(selectedIndex, Color.WHITE);
		
		if(tutorial != null)
			tutorial.showCurrentStep();
	}
	
    /** Create the mission command layout
     * 
     * @param program the program edited by this grid
     * @param context application context in which the layout is used
     * @param size width and height in pixels for a command button
     * @param typeface to use when writing command button labels  */
	public CommandGrid(Program program, Context context, int size, Typeface typeface)
    { 
    	super(context);

    	this.program = program;
    	
    	normalIcons = new int[Program.columns*Program.rows];
    	highlightIcons = new int[Program.columns*Program.rows];
        
        // create header row displaying column numbers
        TableRow header = new TableRow(context);
        // An empty cell above the row labels keeps the column numbers aligned with the buttons.
        header.addView(new TextView(context));
        header.setPadding(3, 3, 3, 3);
        TableRow.LayoutParams lp1 = new TableRow.LayoutParams(size,size);
        lp1.gravity = Gravity.CENTER;
        lp1.rightMargin = 3;
        for(int i=0; i < Program.columns; i++)
        {
        	TextView textView = new TextView(context);
        	textView.setGravity(Gravity.CENTER);
        	textView.setTypeface(typeface);
        	textView.setText(String.valueOf(i));
        	header.addView(textView,i+1);
        }
        header.setGravity(Gravity.CENTER);
        
        // create rows and first column (for row labels)
        for(int i=0; i < Program.rows; i++)
        {
	        TableRow row = new TableRow(context);
	        row.setPadding(2, 2, 2, 2);
	        row.setGravity(Gravity.CENTER);
	        
	        TextView label = new TextView(context);
	        label.setLayoutParams(lp1);
        	label.setPadding(5, 5, 5, 5);
        	label.setGravity(Gravity.CENTER);
        	label.setTypeface(typeface);
	        label.setText(String.valueOf(i));
	        label.setMinimumWidth(size);
	        row.addView(label,0);
        	
        	// create entries in a row
	        for(int j=0; j < Program.columns; j++)
	        {
		        ImageButton button = new ImageButton(context);
		        button.setImageResource(nopIcon);
		        button.setBackgroundResource(R.drawable.button_background);
		        button.setOnClickListener(this);
		        // The id i*columns+j is what findViewById(i) relies on in the other methods; ids
		        // must stay unique within this grid.
		        button.setId(i*Program.columns+j);
		        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		        row.addView(button,j+1);
		        // Every cell starts as NOP; both icon arrays are filled with the plain NOP icon
		        // until refreshIcons runs.
		        normalIcons[i*Program.columns+j] = nopIcon;
		        highlightIcons[i*Program.columns+j] = nopIcon;
		        button.setPadding(5,5,0,5);
		        button.setLayoutParams(lp1);
	        }
	        addView(row,i);
        }
        addView(header,0);
        selectedIndex = 0;
        highlightCell(selectedIndex, Color.WHITE);
    }
    
    /** store default icons image resources */ 
    public static int forwardIcon          = R.drawable.forward,
    forwardHighlightIcon  = R.drawable.forward_highlight,
    turnLeftIcon          = R.drawable.turn_left,
    turnLeftHighlightIcon = R.drawable.turn_left_highlight,
    turnRightIcon         = R.drawable.turn_right,
    turnRightHighlightIcon= R.drawable.turn_right_highlight,
    nopIcon               = R.drawable.nop,
    nopHighlightIcon      = R.drawable.nop_highlight,
    ifFrontIcon           = R.drawable.if_front,
    ifFrontHighlightIcon  = R.drawable.if_front_highlight,
    ifNotFrontIcon        = R.drawable.if_not_front,
    ifNotFrontHighlightIcon = R.drawable.if_not_front_highlight,
    jump0Icon             = R.drawable.jump0,
    jump2Icon             = R.drawable.jump2,
    jump4Icon             = R.drawable.jump4,
    jump6Icon             = R.drawable.jump6,
    call2Icon             = R.drawable.call2,
    call4Icon             = R.drawable.call4,
    call6Icon             = R.drawable.call6,
    jump0HighlightIcon        = R.drawable.jump0_highlight,
    jump2HighlightIcon        = R.drawable.jump2_highlight,
    jump4HighlightIcon        = R.drawable.jump4_highlight,
    jump6HighlightIcon        = R.drawable.jump6_highlight,
    call2HighlightIcon        = R.drawable.call2_highlight,
    call4HighlightIcon        = R.drawable.call4_highlight,
    call6HighlightIcon        = R.drawable.call6_highlight,
    returnIcon            = R.drawable.return_icon,
    returnHighlightIcon   = R.drawable.return_highlight;
    
    /** association of commands to icons (used as background images) */
	private int[] normalIcons, highlightIcons;
    
	/** index of the currently selected cell */
	private int selectedIndex = 0;
	
	/** index of the cell of the currently executing instruction */
	private int highlightedIndex = 0;
	
	/** Refresh all button images with icons of the program's commands */
	private void refreshIcons()
	{
		// Commands without a dedicated icon (IF_LEFT, IF_RIGHT, INVALID, NOP) fall back to the NOP
		// icons.
		for(int i=0; i < Program.columns*Program.rows; i++)
		{
			int icon, hicon;
			switch(program.getInstruction(i))
			{
			case FORWARD:
				icon = forwardIcon;
				hicon = forwardHighlightIcon;
				break;
			case TURN_RIGHT:
				icon = turnRightIcon;
				hicon = turnRightHighlightIcon;
				break;
			case TURN_LEFT:
				icon = turnLeftIcon;
				hicon = turnLeftHighlightIcon;
				break;
			case IF_FRONT:
				icon = ifFrontIcon;
				hicon = ifFrontHighlightIcon;
				break;
			case IF_NOT_FRONT:
				icon = ifNotFrontIcon;
				hicon = ifNotFrontHighlightIcon;
				break;
			case JUMP0: 
				icon = jump0Icon;
				hicon = jump0HighlightIcon;
				break;
			case JUMP2: 
				icon = jump2Icon;
				hicon = jump2HighlightIcon;
				break;
			case JUMP4: 
				icon = jump4Icon;
				hicon = jump4HighlightIcon;
				break;
			case JUMP6: 
				icon = jump6Icon;
				hicon = jump6HighlightIcon;
				break;
			case CALL2: 
				icon = call2Icon;
				hicon = call2HighlightIcon;
				break;
			case CALL4: 
				icon = call4Icon;
				hicon = call4HighlightIcon;
				break;
			case CALL6: 
				icon = call6Icon;
				hicon = call6HighlightIcon;
				break;
			case RETURN: 
				icon = returnIcon;
				hicon = returnHighlightIcon;
				break;
			default:
				icon = nopIcon;
				hicon = nopHighlightIcon;
				break;
			}
			ImageButton button = (ImageButton)findViewById(i);
			// The selected cell keeps its highlight icon so a reload does not lose the selection
			// display.
			if(selectedIndex == i)
				button.setImageResource(hicon);
			else
				button.setImageResource(icon);
			highlightIcons[i] = hicon;
			normalIcons[i] = icon;
		}
	}
	
	/** Show the cell with its normal background and icon */
	public void resetCell(int i)
	{
		ImageButton button = (ImageButton)findViewById(i);
		button.setBackgroundResource(R.drawable.button_background);
		button.setImageResource(normalIcons[i]);
	}

	/** Show the cell with highlighted background and icon */
	public void highlightCell(int i, int c)
	{
		ImageButton button = (ImageButton)findViewById(i);
		button.setBackgroundResource(R.drawable.button_background_highlighted);
		// the colour tints the highlighted background: white keeps it, gray marks the executing cell
		button.getBackground().mutate().setColorFilter(c, PorterDuff.Mode.MULTIPLY);
		button.setImageResource(highlightIcons[i]);
	}
	
	/** Reference to the associated program */
	private Program program;

	/** Load a program from a file 
	 * @param filename of program file to load */
	public void loadProgram(String filename)
	{
		String[] parts = filename.split("/");
		// Only the last path segment is passed on, e.g. "a/b/prog.txt" becomes "prog.txt".
		program.loadProgram(parts[parts.length-1]);
		refreshIcons();
	}

	/** Place a command in the selected slot
	 * @param id of the pressed command button */
	public void placeCommand(int id)
	{
		int icon, hicon;
		Command command;
		
		// Unknown button ids place NOP, so any other button acts as clearing the cell.
		switch(id)
		{
		case R.id.forwardButton:
			icon = forwardIcon;
			hicon = forwardHighlightIcon;
			command = Command.FORWARD;
			break;
		case R.id.leftButton:
			icon = turnLeftIcon;
			hicon = turnLeftHighlightIcon;
			command = Command.TURN_LEFT;
			break;
		case R.id.rightButton:
			icon = turnRightIcon;
			hicon = turnRightHighlightIcon;
			command = Command.TURN_RIGHT;
			break;
		case R.id.iffrontButton:
			icon = ifFrontIcon;
			hicon = ifFrontHighlightIcon;
			command = Command.IF_FRONT;
			break;
		case R.id.ifNotFrontButton:
			icon = ifNotFrontIcon;
			hicon = ifNotFrontHighlightIcon;
			command = Command.IF_NOT_FRONT;
			break;
		case R.id.returnButton:
			icon = returnIcon;
			hicon = returnHighlightIcon;
			command = Command.RETURN;
			break;
		case R.id.jmp0Button:
			icon = jump0Icon;
			hicon = jump0HighlightIcon;
			command = Command.JUMP0;
			break;
		case R.id.jmp1Button:
			icon = jump2Icon;
			hicon = jump2HighlightIcon;
			command = Command.JUMP2;
			break;
		case R.id.jmp2tButton:
			icon = jump4Icon;
			hicon = jump4HighlightIcon;
			command = Command.JUMP4;
			break;
		case R.id.jmp3Button:
			icon = jump6Icon;
			hicon = jump6HighlightIcon;
			command = Command.JUMP6;
			break;
		case R.id.call1tButton:
			icon = call2Icon;
			hicon = call2HighlightIcon;
			command = Command.CALL2;
			break;
		case R.id.call2Button:
			icon = call4Icon;
			hicon = call4HighlightIcon;
			command = Command.CALL4;
			break;
		case R.id.call3Button:
			icon = call6Icon;
			hicon = call6HighlightIcon;
			command = Command.CALL6;
			break;
		default:
			icon = nopIcon;
			hicon = nopHighlightIcon;
			command = Command.NOP;
			break;
		}
		ImageButton button = (ImageButton)findViewById(selectedIndex);
		program.setInstruction(selectedIndex, command);
		button.setImageResource(icon);
		highlightIcons[selectedIndex] = hicon;
		normalIcons[selectedIndex] = icon;
		resetCell(selectedIndex);
		// After placing, the selection advances to the next cell and wraps from the last cell back
		// to 0.
		if(++selectedIndex >= Program.columns*Program.rows)	selectedIndex = 0;
		highlightCell(selectedIndex, Color.WHITE);
	}

	/** save a program to a file
	 * @param filename of program file */
	public void saveProgram(String filename)
	{
		String[] parts = filename.split("/");
		// Only the file name after the last '/' is used.
		program.saveProgram(parts[parts.length-1]);
	}

	/** Selected tile in a cell of the grid 
	 * @param i index of cell corresponding to next instruction */
	public void setSelected(int i)
	{
		resetCell(selectedIndex);
		selectedIndex = i;
		highlightCell(selectedIndex, Color.WHITE);
	}

	/** Highlighted tile in a cell of the grid  
	 * @param i index of cell corresponding to currently executing instruction */
	public void setHighlighted(int i)
	{
		// The selected cell's highlight wins over the execution highlight, so the selected cell is
		// never reset or regrayed here.
		if(selectedIndex != highlightedIndex)
			resetCell(highlightedIndex);
		highlightedIndex = i;
		if(highlightedIndex != selectedIndex)
			highlightCell(highlightedIndex, Color.GRAY);
	}

	/** Reference to current tutorial (defaulting to null) */
	private TutorialOverlay tutorial = null;
	
	/** Setup the class to support a tutorial 
	 * @param overlay of the tutorial*/
	void setTutorial(TutorialOverlay overlay)
	{
		this.tutorial = overlay;
	}
}
