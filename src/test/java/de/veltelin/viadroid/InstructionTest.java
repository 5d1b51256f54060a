/*
 * Clicks a help topic and checks that the detail panel turns visible with the fadeIn animation,
 * the topic's text and its picture. A panel tap or the back key must hide the panel again, and
 * back must not finish the activity.
 */
package de.veltelin.viadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen fades a topic's picture and text in; a tap on the panel or back closes it. */
@RunWith(RobolectricTestRunner.class)
public class InstructionTest {

	@Test
	public void topicOpensAndPanelTapOrBackClosesIt() {
		Instruction help = Robolectric.buildActivity(Instruction.class).setup().get();
		// Advances looper time in 50 ms steps so that animations finish before visibility is
		// checked.
		MainActivityTest.idle(900);
		assertEquals(View.GONE, help.detailLayout.getVisibility());

		help.findViewById(R.id.instrDoors).performClick();
		assertEquals(View.VISIBLE, help.detailLayout.getVisibility());
		assertSame(help.fadeIn, help.detailLayout.getAnimation());
		// The string resource holds literal backslash-n sequences, which the shown text has as
		// real line breaks.
		String doors = help.getString(R.string.instrDoors).replace("\\n", "\n");
		assertEquals(doors, help.detailText.getText().toString());
		assertEquals(R.drawable.instr_doors, shadowOf(help.detailImage.getDrawable()).getCreatedFromResId());
		MainActivityTest.idle(900);
		assertEquals(View.VISIBLE, help.detailLayout.getVisibility());

		help.detailLayout.performClick();
		MainActivityTest.idle(900);
		assertEquals(View.GONE, help.detailLayout.getVisibility());

		help.findViewById(R.id.instrMemory).performClick();
		MainActivityTest.idle(900);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is sent while a detail is open, so it closes the panel instead of leaving the
		// screen.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		MainActivityTest.idle(900);
		assertEquals(View.GONE, help.detailLayout.getVisibility());
		assertFalse(help.isFinishing());
	}
}
