package de.veltelin.viadroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared start of the play tests: the main screen as the game starts it (the first half of its
 * intro sets font, assets and models and builds the gallery), sections opened through
 * MainActivity.startLevel, and the GL thread's part (a frame each 33 ms).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayTestBase {
	/**
	 * Asset path of the section that most play tests open as index 3.
	 */
	static final String KEY_AND_DOOR = "sections/01-key-and-door.lvl";
	ActivityController<MainActivity> mainController;
	MainActivity main;
	ActivityController<PlayActivity> playController;
	PlayActivity play;
	GameRenderer renderer;
	/**
	 * Records the GL calls so tests can count them by name.
	 */
	final gl.RecordingGL10 rec = new gl.RecordingGL10();
	private Thread.UncaughtExceptionHandler hostHandler;

	@Before
	public void startMain() {
		// Kept before MainActivity replaces it, so that restoreHandler can put it back.
		hostHandler = Thread.getDefaultUncaughtExceptionHandler();
		// tutorials done, so the main screen starts neither the story nor a tutorial
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("d", 4).commit();
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		idle(1100);
	}

	@After
	public void restoreHandler() {
		// MainActivity installs its crash handler, which would end the test JVM on a stray error.
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
	}

	static void idle(long ms) {
		// Moves the main looper clock on by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens a section as the gallery does; returns its loading dialog. */
	WaitDialog open(String path, int index, String title) {
		main.startLevel(path, index, title);
		// Starts the play screen with the intent that startLevel sent, so it gets the section's
		// extras.
		playController = Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		play = playController.get();
		// The newest dialog is the loading dialog the play screen has just shown.
		return (WaitDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens a section, proceeds after loading and plays the intro, drawing its frames. */
	void openAndPlayIntro(String path, int index, String title) {
		WaitDialog loading = open(path, index, title);
		idle(5000);
		loading.proceedButton.performClick();
		makeSurface();
		frames(10000);
	}

	/** The surface is made when the intro shows the 3D view; the GL thread draws from then on. */
	void makeSurface() {
		renderer = new GameRenderer(play);
		// The surface is 800 × 480 whatever the screen qualifiers are.
		renderer.onSurfaceChanged(rec.gl, 800, 480);
	}

	/** Draws a frame each 33 ms for ms. */
	void frames(long ms) {
		// The time is rounded up to whole frames: 10000 ms gives 304 frames, 10032 ms.
		for (long t = 0; t < ms; t += 33) {
			idle(33);
			renderer.onDrawFrame(rec.gl);
		}
	}

	/**
	 * Clicks the views in the given order; the ids must exist in the play layout.
	 */
	void place(int... buttonIds) {
		for (int id : buttonIds)
			play.findViewById(id).performClick();
	}

	/** Draws frames 33 ms apart while the program runs, at most maxMs. */
	void runFrames(long maxMs) {
		// Ends early once the program stops; needs the renderer from makeSurface.
		for (long t = 0; t < maxMs && play.programRunner.isRunning(); t += 33) {
			idle(33);
			renderer.onDrawFrame(rec.gl);
		}
	}
}
