package de.veltelin.viadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays section 01-key-and-door (gallery index 3) through the real activity, with the main looper
 * clock and GL frames driven by hand.
 */
public class PlayActivityTest extends PlayTestBase {

	/** Loading dialog, proceed after 5 s, level built, intro with its frames: light, exit door, camera up, spin. */
	@Test
	public void opensSectionAndPlaysIntro() {
		WaitDialog loading = open(KEY_AND_DOOR, 3, "Key and door");
		assertTrue(loading.isShowing());
		assertEquals(View.INVISIBLE, loading.proceedButton.getVisibility());
		// The proceed button stays invisible until 5 s of loading have passed.
		idle(5000);
		assertEquals(View.VISIBLE, loading.proceedButton.getVisibility());
		assertEquals("Key and door", play.level.name);
		assertTrue(((Trigger) play.level.getTile(12, 2)).isGoal());
		assertTrue(play.level.getTile(8, 2) instanceof Door);
		assertSame(play.level.scene, play.scene);
		assertFalse(play.level.exitDoor.isOpen());

		loading.proceedButton.performClick();
		assertFalse(loading.isShowing());
		assertTrue(play.running);
		// The renderer exists only after makeSurface, so frames() must not run before it.
		makeSurface();
		frames(10000);
		assertFalse(play.running);
		assertEquals(180, play.scene.getAmbient()[0]);
		assertTrue(play.level.exitDoor.isOpen());
		// up to 2.5 cells above the maze, then the closing spin zooms out at each of its 31 frames
		assertEquals(-2.5f * MazeModels.cellSize - 31 * 0.05f * MazeModels.cellSize, play.camera.getPosition().y, 0.2f);
		assertEquals(1f, play.controlPanelView.getAlpha(), 0.02f);
	}

	/** Command buttons fill the selected cell and move the selection on; a tapped cell is selected; speed steps. */
	@Test
	public void writesProgramAndStepsSpeed() {
		open(KEY_AND_DOOR, 3, "Key and door");
		place(R.id.forwardButton, R.id.rightButton);
		// View id 10 is program slot 10; tapping it moves the selection there, so the next two
		// commands land in slots 10 and 11.
		play.programView.findViewById(10).performClick();
		place(R.id.leftButton, R.id.call1tButton);
		assertEquals(Command.FORWARD, play.programState.getInstruction(0));
		assertEquals(Command.TURN_RIGHT, play.programState.getInstruction(1));
		// The tap moved the selection away, so slot 2 stays empty.
		assertEquals(Command.NOP, play.programState.getInstruction(2));
		assertEquals(Command.TURN_LEFT, play.programState.getInstruction(10));
		assertEquals(Command.CALL2, play.programState.getInstruction(11));

		TextView label = (TextView) play.findViewById(R.id.SpeedLabel);
		// The speed starts one step above "slow"; a tap past either end keeps the end label.
		String[] expected = {"slow", "very slow", "very slow"};
		for (String text : expected) {
			place(R.id.speedDownButton);
			assertEquals(text, label.getText().toString());
		}
		expected = new String[] {"slow", "realtime", "fast", "very fast", "very fast"};
		for (String text : expected) {
			place(R.id.speedUpButton);
			assertEquals(text, label.getText().toString());
		}
	}

	/** The solution of 01-key-and-door: five forward, bump the key A (opens door a), five forward. */
	private void placeSolution() {
		// Thirteen commands fill slots 0 to 12 in order, each tap moving the selection on by one.
		place(R.id.forwardButton, R.id.forwardButton, R.id.forwardButton, R.id.forwardButton, R.id.forwardButton,
				R.id.rightButton, R.id.forwardButton, R.id.leftButton,
				R.id.forwardButton, R.id.forwardButton, R.id.forwardButton, R.id.forwardButton, R.id.forwardButton);
	}

	/** The run reaches the goal through key and door, outro, stars dialog, main screen stores stars and unlocks. */
	@Test
	public void executesToGoalAndUnlocksNextSection() {
		openAndPlayIntro(KEY_AND_DOOR, 3, "Key and door");
		placeSolution();
		// Two steps up from the starting speed give "very fast", which keeps the runs within the
		// frame budgets below.
		place(R.id.speedUpButton, R.id.speedUpButton);
		// Index 3 is this section, so 4 is the one its success unlocks.
		assertEquals(LockState.locked, MainActivity.levelState(4));

		// abort: a second tap stops the run and puts the robot back
		place(R.id.executeButton);
		// After 1000 ms the run is still going, so the second tap below aborts it midway.
		runFrames(1000);
		assertTrue(play.programRunner.isRunning());
		assertEquals("  Abort  ", play.executeButton.getText().toString());
		place(R.id.executeButton);
		assertFalse(play.programRunner.isRunning());
		assertEquals("Execute", play.executeButton.getText().toString());
		// The abort puts the robot back at its start, x 2.
		assertEquals(2f, play.level.getRobot().getPose().x, 0.01f);

		place(R.id.executeButton);
		runFrames(6000);
		assertFalse(play.programRunner.isRunning());
		Pose at = play.level.getRobot().getSnappedPose();
		assertEquals(12, (int) at.x);
		assertEquals(2, (int) at.y);
		assertTrue(((Door) play.level.getTile(8, 2)).isOpen());

		// Polls the outro for at most 30 s of looper time.
		for (int t = 0; t < 30 && play.running; t++)
			idle(1000);
		assertEquals(0, play.scene.getAmbient()[0]);
		assertFalse(((Door) play.level.getTile(8, 2)).isOpen());
		WaitDialog stars = (WaitDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, stars.proceedButton.getVisibility());
		stars.proceedButton.performClick();
		assertTrue(play.isFinishing());
		Intent result = shadowOf(play).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("Result", false));
		// Four stars is the top result, as starsFromElapsedTime shows.
		assertEquals(4, result.getIntExtra("Stars", 0));

		// Hands the result back to the main screen, which stores the stars under "Stars." plus the
		// section index.
		mainController.newIntent(result);
		assertEquals(4, main.settings.getInt("Stars.3", 0));
		assertEquals(LockState.unlocked, MainActivity.levelState(4));
	}

	/** On a landscape screen 480 pixels high: the Execute button lies wholly inside the window. */
	@Test
	@Config(qualifiers = "w800dp-h480dp-mdpi")
	public void executeButtonFitsA480PixelHighScreen() {
		openAndPlayIntro(KEY_AND_DOOR, 3, "Key and door");
		View window = play.getWindow().getDecorView();
		int[] at = new int[2];
		play.executeButton.getLocationInWindow(at);
		assertTrue("height " + play.executeButton.getHeight(), play.executeButton.getHeight() > 0);
		assertTrue("x " + at[0], at[0] >= 0 && at[0] + play.executeButton.getWidth() <= window.getWidth());
		assertTrue("y " + at[1] + " of " + window.getHeight(), at[1] >= 0 && at[1] + play.executeButton.getHeight() <= window.getHeight());
	}

	/** A closed door stops the run's robot: each try ends before the door and the program goes on; once its key is pressed the same command passes. */
	@Test
	public void closedDoorStopsEachTryUntilItsKeyIsPressed() {
		openAndPlayIntro(KEY_AND_DOOR, 3, "Key and door");
		// the solution with two forward more: two tries into the closed door before the key is bumped
		place(R.id.forwardButton, R.id.forwardButton);
		placeSolution();
		place(R.id.speedUpButton, R.id.speedUpButton, R.id.executeButton);
		Door door = (Door) play.level.getTile(8, 2);
		RobotMotion robot = play.level.getRobot();
		int tries = 0;
		boolean stopped = false;
		// At most 300 frames, about 10 s.
		for (int frame = 0; frame < 300 && play.programRunner.isRunning(); frame++) {
			runFrames(33);
			Pose pose = robot.getPose();
			if (!door.isOpen())
				assertTrue("x " + pose.x, pose.x < 8);
			// A stop counts once, at the frame it begins, and only near the door, so other stops
			// are not counted.
			if (robot.isStopped() && !stopped && pose.x > 7.5f)
				tries++;
			stopped = robot.isStopped();
		}
		assertEquals(2, tries);
		assertTrue(door.isOpen());
		assertFalse(play.programRunner.isRunning());
		assertEquals(12, (int) robot.getSnappedPose().x);
	}

	/** A program of turns only is stopped with the time-out toast. */
	@Test
	public void timesOut() {
		openAndPlayIntro(KEY_AND_DOOR, 3, "Key and door");
		place(R.id.rightButton, R.id.speedUpButton, R.id.speedUpButton, R.id.executeButton);
		runFrames(6000);
		assertFalse(play.programRunner.isRunning());
		assertEquals(play.getText(R.string.timeOut).toString(), ShadowToast.getTextOfLatestToast());
		// More than 13 × 1500 = 19500 ms passed before the time-out.
		assertTrue(play.elapsedTime > 13 * 1500);
		assertEquals("Execute", play.executeButton.getText().toString());
	}

	/** The program is saved when the section is left and loaded when it is opened again. */
	@Test
	public void savesAndLoadsProgram() {
		open(KEY_AND_DOOR, 3, "Key and door");
		place(R.id.forwardButton, R.id.leftButton);
		// Leaving the section through pause, stop and destroy is what saves the program.
		playController.pause().stop().destroy();
		open(KEY_AND_DOOR, 3, "Key and door");
		assertEquals(Command.FORWARD, play.programState.getInstruction(0));
		assertEquals(Command.TURN_LEFT, play.programState.getInstruction(1));
		assertEquals(Command.NOP, play.programState.getInstruction(2));
	}

	/** stepDrive's stars from whole seconds against the time limit t (here 20): t-2 → 4, t+1 → 3, 110% → 2, over → 1. */
	@Test
	public void starsFromElapsedTime() {
		open(KEY_AND_DOOR, 3, "Key and door");
		// With t = 20, 18999 ms is 18 s (4 stars), 19000 and 21000 give 3, 22000 is 110% (2),
		// 23000 is over (1).
		play.level.timeLimit = 20;
		long[] times = {18999, 19000, 21000, 22000, 23000};
		int[] stars = {4, 3, 3, 2, 1};
		for (int i = 0; i < times.length; i++) {
			// Each pass starts stepDrive again at blendLight with the light already out.
			play.scene.setAmbient(0, 0, 0);
			play.drivePhase = OutroStep.blendLight;
			play.elapsedTime = times[i];
			play.stepDrive();
			assertEquals("time " + times[i], stars[i], play.getIntent().getIntExtra("Stars", 0));
			// Time is stored in whole seconds, rounded down: 18999 gives 18.
			assertEquals(times[i] / 1000, play.getIntent().getLongExtra("Time", 0));
		}
	}
}
