/*
 * Drives the story screen under Robolectric: a fresh main screen starts it, its text moves on by
 * timer, a tap or a fast horizontal drag finishes it, and the intent it leaves makes the main
 * screen start tutorial 1. The default uncaught exception handler is saved before each test and
 * put back after it, because the main screen installs its own.
 */
package de.veltelin.viadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first run shows the story, a tap or fling ends it, then tutorial 1 starts. */
@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {

	private Thread.UncaughtExceptionHandler hostHandler;

	@Before
	public void keepHandler() {
		hostHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
	}

	private static void touch(StoryActivity story, int action, float x, long downTime, long time) {
		// y stays at 100, so only x and the two times tell a tap from a fling.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 100, 0);
		story.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void firstRunShowsStoryThenTutorialOne() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// No value under d is stored before this, unlike in the play tests, so the main screen
		// starts the story.
		MainActivityTest.idle(2200);
		Intent storyIntent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), storyIntent.getComponent().getClassName());

		ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, storyIntent).setup();
		StoryActivity story = controller.get();
		String[] lines = story.getString(R.string.story).split("#");
		MainActivityTest.idle(1000);
		assertEquals(lines[0], story.textView.getText().toString());
		// Waits 1650 ms plus 60 ms per character of the first line, e.g. 2250 ms for a
		// 10-character line, before the second line is expected.
		MainActivityTest.idle(800 + lines[0].length() * 60 + 50 + 800);
		assertEquals(lines[1], story.textView.getText().toString());

		long now = SystemClock.uptimeMillis();
		touch(story, MotionEvent.ACTION_DOWN, 100, now, now);
		touch(story, MotionEvent.ACTION_UP, 100, now, now + 50);
		assertTrue(story.isFinishing());

		controller.pause();
		Intent back = shadowOf(story).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(-1, back.getIntExtra("LevelIndex", 0));
		main.newIntent(back);
		Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), tutorial.getComponent().getClassName());
		assertEquals("sections/00-tutorial-1.lvl", tutorial.getStringExtra("LevelName"));
		// The default -9, like 0 for LevelIndex above, differs from the expected value, so a
		// missing extra fails the check.
		assertEquals(0, tutorial.getIntExtra("LevelIndex", -9));
		assertEquals(1, MainActivityTest.prefs().getInt("d", 0));
	}

	@Test
	public void flingEndsStory() {
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		touch(story, MotionEvent.ACTION_DOWN, 100, now, now);
		// A drag of 300 pixels in 20 ms does not end the story yet; only the release, 600 pixels
		// from the start after 40 ms, finishes it.
		touch(story, MotionEvent.ACTION_MOVE, 400, now, now + 20);
		assertFalse(story.isFinishing());
		touch(story, MotionEvent.ACTION_UP, 700, now, now + 40);
		assertTrue(story.isFinishing());
	}
}
