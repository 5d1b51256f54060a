/*
 * Checks Program, the command grid interpreter. Each step runs the command at pc and moves pc on,
 * skipping NOP slots and wrapping past the last slot, while jumps land on fixed row starts and
 * calls keep a return slot. Programs are built slot by slot with the program helper and read back
 * through getPc and getInstruction. The last tests cover the text form name:letters:checksum and
 * the save and load round trip through the Robolectric application's files.
 */
package de.veltelin.viadroid;

import static de.veltelin.viadroid.Command.*;
import static org.junit.Assert.*;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

	/** A program with the given commands at the given slots: slot, command, slot, command, ... */
	private static Program program(Object... cells) {
		Program p = new Program();
		for (int i = 0; i < cells.length; i += 2)
			p.setInstruction((Integer) cells[i], (Command) cells[i + 1]);
		return p;
	}

	/** pc after one step of a program starting with the condition */
	private static int afterCondition(Command condition, boolean front, boolean right, boolean left) {
		// Slot 1 holds the guarded command and slot 2 the one behind it, so pc 1 after the step
		// means the condition held and pc 2 means the guarded command was skipped.
		Program p = program(0, condition, 1, TURN_LEFT, 2, FORWARD);
		p.step(front, right, left);
		return p.getPc();
	}

	@Test
	public void conditionsRunTheGuardedCommandOnlyWhenTrue() {
		assertEquals(1, afterCondition(IF_FRONT, true, false, false));
		assertEquals(2, afterCondition(IF_FRONT, false, true, true));
		assertEquals(1, afterCondition(IF_NOT_FRONT, false, true, true));
		assertEquals(2, afterCondition(IF_NOT_FRONT, true, false, false));
		// right and left are the second and third arguments
		assertEquals(1, afterCondition(IF_RIGHT, false, true, false));
		assertEquals(2, afterCondition(IF_RIGHT, true, false, true));
		assertEquals(1, afterCondition(IF_LEFT, false, false, true));
		assertEquals(2, afterCondition(IF_LEFT, true, true, false));
	}

	@Test
	public void jumpsGoToRowStartsAndCallsReturnBehindTheCall() {
		// JUMP4, JUMP6, JUMP2 and JUMP0 land on 20, 30, 10 and 0, and each landing slot holds the
		// next jump, so four steps trace the whole chain.
		Program p = program(0, JUMP4, 20, JUMP6, 30, JUMP2, 10, JUMP0);
		int[] expected = {20, 30, 10, 0};
		for (int pc : expected) {
			p.step(false, false, false);
			assertEquals(pc, p.getPc());
		}
		// nested calls return in reverse order, each to the command after its call slot
		p = program(0, CALL4, 1, CALL2, 2, TURN_LEFT, 20, CALL6, 21, RETURN, 30, RETURN, 10, RETURN);
		// Trace: CALL4 goes to 20 keeping 1, CALL6 goes to 30 keeping 21, two RETURNs give 21 then
		// 1, CALL2 goes to 10 keeping 2, and its RETURN gives 2.
		expected = new int[] {20, 30, 21, 1, 10, 2};
		for (int pc : expected) {
			p.step(false, false, false);
			assertEquals(pc, p.getPc());
		}
		// a RETURN with nothing called goes on behind slot 0
		p = program(0, JUMP4, 3, TURN_LEFT, 20, RETURN);
		p.step(false, false, false);
		p.step(false, false, false);
		assertEquals(3, p.getPc());
		// reset forgets pending returns
		p = program(0, TURN_LEFT, 5, CALL4, 6, FORWARD, 20, RETURN);
		p.step(false, false, false);
		p.step(false, false, false);
		p.reset();
		p.setInstruction(0, JUMP4);
		p.step(false, false, false);
		p.step(false, false, false);
		// Without reset the RETURN at 20 would give 6, behind the CALL4 at 5; with the pending
		// return dropped it goes on behind slot 0, past the NOPs at 1 to 4, to 5.
		assertEquals(5, p.getPc());
	}

	@Test
	public void nopsAreSkippedWrappingAroundTheGrid() {
		Program p = new Program();
		assertEquals(80, p.step(false, false, false));
		assertEquals(0, p.getPc());
		p = program(3, FORWARD);
		p.step(false, false, false);
		assertEquals(3, p.getPc());
		p.step(false, false, false);
		assertEquals(3, p.getPc());
		p = program(1, JUMP6, 34, FORWARD);
		// A jump lands on its row start even when that slot is NOP: 0 to 1, JUMP6 to 30, the NOP
		// skip to 34, then FORWARD wraps past the NOP at 0 to 1.
		for (int i = 0; i < 4; i++)
			p.step(false, false, false);
		assertEquals(1, p.getPc());
	}

	@Test
	public void stepReturnsTheDurationOfTheNextCommand() {
		Program p = program(0, FORWARD, 1, IF_FRONT, 2, JUMP0);
		// Each value belongs to the command now at pc: IF_FRONT after FORWARD, JUMP0 once front is
		// true, then FORWARD again after the jump to 0.
		assertEquals(50, p.step(false, false, false));
		assertEquals(80, p.step(true, false, false));
		assertEquals(20500, p.step(false, false, false));
	}

	@Test
	public void checksumGuardsNameAndCommands() {
		Program p = program(0, FORWARD, 34, RETURN);
		String code = p.encode("s1");
		String[] parts = code.split(":");
		assertEquals("s1", parts[0]);
		assertEquals(35, parts[1].length());
		assertEquals('b', parts[1].charAt(0));
		assertEquals('p', parts[1].charAt(34));
		assertTrue(p.verifyChecksum(code, "s1", false));
		assertFalse(p.verifyChecksum(code, "s2", false));
		assertTrue(p.verifyChecksum(code, "s2", true));
		assertFalse(p.verifyChecksum(code.replaceFirst(":b", ":c"), "s1", false));
		// A code with no checksum part gives false, but a checksum part that is not a number
		// throws NumberFormatException.
		assertFalse(p.verifyChecksum("s1:" + parts[1], "s1", false));
		try {
			p.verifyChecksum("s1:" + parts[1] + ":x", "s1", false);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	private static void write(String file, String text) throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, 0);
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void loadProgramRestoresOnlyAVerifiedProgram() throws Exception {
		GameApplication.instance = RuntimeEnvironment.getApplication();
		Program saved = program(0, CALL2, 10, IF_LEFT, 34, TURN_RIGHT);
		assertTrue(saved.saveProgram("lvl"));
		Program p = new Program();
		assertTrue(p.loadProgram("lvl"));
		assertEquals(CALL2, p.getInstruction(0));
		assertEquals(IF_LEFT, p.getInstruction(10));
		assertEquals(TURN_RIGHT, p.getInstruction(34));
		// a program that fails its check is not loaded and leaves the program as it is
		String letters = saved.encode("lvl").split(":")[1];
		// The letters are valid, but the checksum is one more than their CRC32, so only the check
		// can reject the file; the fresh Program still has NOP at slot 0.
		write("bad.prg", "bad:" + letters + ":" + (crc(letters) + 1));
		p = new Program();
		assertFalse(p.loadProgram("bad"));
		assertEquals(NOP, p.getInstruction(0));
		// a letter past the commands and a missing file fail
		write("past.prg", "past:r:" + crc("r"));
		assertFalse(p.loadProgram("past"));
		assertFalse(p.loadProgram("missing"));
	}

	private static long crc(String s) {
		java.util.zip.CRC32 c = new java.util.zip.CRC32();
		c.update(s.getBytes());
		return c.getValue();
	}
}
