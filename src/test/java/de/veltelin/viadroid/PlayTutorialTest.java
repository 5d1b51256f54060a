package de.veltelin.viadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

public class PlayTutorialTest extends PlayTestBase {

	/**
	 * Waits at most 200 × 100 ms = 20 s for the animation to end, then 100 ms more.
	 */
	private void idleWhileRunning() {
		for (int t = 0; t < 200 && play.running; t++)
			idle(100);
		assertFalse(play.running);
		idle(100);
	}

	/** Tutorial 1 follows its script: text, wait for Next, camera moves, panel fade-in, wait for FWD. */
	@Test
	public void followsScript() {
		// the highlight (an AnimationSet of endless animations) never ends: with frames advancing
		// the clock themselves (Robolectric's default) the main looper would never come idle
		ShadowChoreographer.setPaused(true);
		openAndPlayIntro("sections/00-tutorial-1.lvl", 0, "Tutorial 1");
		TextView text = play.tutorialTextView;
		View next = play.findViewById(R.id.tutorialTextViewButton);
		assertFalse(play.running);
		// The control panel is hidden until the script fades it in.
		assertEquals(View.GONE, play.controlPanelView.getVisibility());
		assertTrue(text.getText().toString().startsWith("Welcome!"));
		assertEquals(View.VISIBLE, next.getVisibility());

		// a wrong button shows the expected command and changes nothing
		place(R.id.forwardButton);
		// While the script waits for Next, another button only shows this toast.
		assertEquals("Tap Next to go on.", ShadowToast.getTextOfLatestToast());
		assertEquals(Command.NOP, play.programState.getInstruction(0));

		place(R.id.tutorialTextViewButton);
		assertTrue(play.running); // camera move
		idleWhileRunning();
		// After the move the camera is 6 cells along x and 2.5 cells above, looking at x 9 cells.
		assertEquals(6 * MazeModels.cellSize, play.camera.getPosition().x, 0.2f);
		assertEquals(-2.5f * MazeModels.cellSize, play.camera.getPosition().y, 0.2f);
		assertEquals(9 * MazeModels.cellSize, play.lookAtPoint.x, 0.2f);
		assertTrue(text.getText().toString().startsWith("The goal tile"));

		place(R.id.tutorialTextViewButton);
		// Two animations follow each other, and each clears running when it ends.
		idleWhileRunning(); // camera move
		idleWhileRunning(); // panel fade-in
		assertEquals(View.VISIBLE, play.controlPanelView.getVisibility());
		assertTrue(play.controlPanelView.getAlpha() >= 1f);
		assertTrue(text.getText().toString().startsWith("The first cell"));
		// The script now waits for the forward button.
		assertEquals(R.id.forwardButton, ((ButtonStep) play.tutorial.currentStep()).getButtonId());

		place(R.id.forwardButton);
		assertEquals(Command.FORWARD, play.programState.getInstruction(0));
		assertEquals(R.id.executeButton, ((ButtonStep) play.tutorial.currentStep()).getButtonId());

		// the run stops while the screen is paused and starts again when it resumes
		place(R.id.executeButton);
		assertTrue(play.programRunner.isRunning());
		playController.pause();
		assertFalse(play.programRunner.isRunning());
		playController.resume();
		assertTrue(play.programRunner.isRunning());
	}
}
