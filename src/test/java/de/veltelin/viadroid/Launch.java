package de.veltelin.viadroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the launcher activity in its host (Robolectric), lets the intro play, follows
 * the activity that the game starts next and prints which screen is up and its visible texts.
 * Not a test (its name is outside surefire's patterns): mvn -q test -Dtest=Launch
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		// Brought up to resume and shown only afterwards, so the first print is the screen before
		// it is visible.
		Activity screen = main.create().start().postCreate(null).resume().get();
		String shown = show(screen);
		System.out.println(shown);
		main.visible();
		// Eight seconds of main-looper time in 100 ms steps; output is printed only when the
		// visible texts change.
		for (int ms = 0; ms < 8000; ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				System.out.println("-> " + next.getComponent().getShortClassName());
				// Each started activity is built from its own intent, and only the newest screen
				// is watched after that.
				screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
			}
			String now = show(screen);
			if (!now.equals(shown))
				System.out.println(now);
			shown = now;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// An unchecked cast; a missing class becomes IllegalStateException.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String show(Activity screen) {
		StringBuilder texts = new StringBuilder(screen.getClass().getSimpleName() + ":");
		collect(screen.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		// Both INVISIBLE and GONE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
