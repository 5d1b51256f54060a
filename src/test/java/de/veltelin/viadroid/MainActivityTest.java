/*
 * Runs MainActivity under Robolectric with its static caches cleared and advances the main looper
 * by hand. It checks the intro, the section gallery and its star thumbnails, the intents that open
 * sections, the locked dialog, and the unlock and tutorial rules applied when a finished section's
 * result arrives as a new intent. Progress is read and written through the default
 * SharedPreferences. The tests set MainActivity's static fields directly to reach each case.
 */
package de.veltelin.viadroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltelin.geometry.Frame;
import com.veltelin.geometry.SceneObject;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: start, section gallery, locked dialog and back key, and the unlock rules of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Thread.UncaughtExceptionHandler hostHandler;
	private ActivityController<MainActivity> main;

	@Before
	public void resetStatics() {
		// Saved so that restoreHandler can undo the crash handler that setting up MainActivity
		// installs.
		hostHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Clearing these statics makes every test load assets, typeface and models as on a first
		// start. The first test checks that they are set again.
		GameApplication.typeface = null;
		GameApplication.assetLoader = null;
		GameApplication.assets = null;
		MazeModels.instance = null;
	}

	@After
	public void restoreHandler() {
		// MainActivity installs its crash handler, which would end the test JVM on a stray error.
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
	}

	static void idle(int ms) {
		// Steps the paused main looper 50 ms at a time so posted frames and animations run in
		// order. A count that is not a multiple of 50 rounds up, so 2230 runs 45 steps.
		for (int t = 0; t < ms; t += 50)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static SharedPreferences prefs() {
		// This is the same default preferences file that SettingsStore wraps, read from the test
		// application.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts MainActivity with the tutorial done (no story) and plays its intro. */
	private MainActivity startMain() {
		prefs().edit().putInt("d", 4).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets the intro play out. The first test shows that it takes at least 2000 ms of looper
		// time.
		idle(2200);
		return main.get();
	}

	private static String thumb(View entry) {
		ImageView image = entry.findViewById(R.id.imageView);
		// The shadow bitmap's description lists what was drawn on it, so star drawings can be
		// counted by name.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
	}

	@Test
	public void startShowsIntroThenGalleryOfSections() throws Exception {
		prefs().edit().putInt("d", 4).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.introView.getVisibility());
		assertEquals(View.INVISIBLE, activity.mainView.getVisibility());
		assertNull(activity.levelGallery);
		long start = SystemClock.uptimeMillis();
		// the host shows the screen and runs its frames: the intro fades in and out
		controller.start().postCreate(null).resume().visible();
		idle(100);
		// Running the intro's frames must have moved the looper clock on by at least 2000 ms.
		assertTrue(SystemClock.uptimeMillis() - start >= 2000);
		assertNotNull(GameApplication.assetLoader);
		assertNotNull(GameApplication.typeface);
		assertNotNull(GameApplication.assets);
		assertSame(GameApplication.assets, MazeModels.instance);
		// a tile's turned variants turn about the vertical axis: every vertex keeps its height
		assertArrayEquals(heights(MazeModels.instance.wallIModel), heights(MazeModels.instance.wallIRot90Model), 1e-4f);
		String[] files = RuntimeEnvironment.getApplication().getAssets().list("sections");
		// The gallery has one entry per file in the sections asset folder.
		assertEquals(files.length, activity.levelGallery.getAdapter().getCount());
		assertEquals(View.GONE, activity.introView.getVisibility());
		assertEquals(View.VISIBLE, activity.mainView.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static float[] heights(SceneObject model) throws Exception {
		Field y = Frame.class.getDeclaredField("yCoords");
		y.setAccessible(true);
		// Reads the private yCoords array of the model's mesh by reflection.
		return (float[]) y.get(model.getMesh());
	}

	@Test
	public void aFontThatCannotBeExtractedGivesTheDefaultTypeface() throws Exception {
		// Loading a font that is not in the assets falls back to Typeface.DEFAULT instead of
		// throwing.
		assertSame(Typeface.DEFAULT, new AssetLoader().loadTypeface("missing.ttf"));
	}

	@Test
	public void galleryShowsNamesAndStarsAndOpensUnlockedSection() {
		// Section 1 gets 2 stars before the activity starts, so its thumbnail is drawn with them.
		prefs().edit().putInt("Stars.1", 2).commit();
		MainActivity activity = startMain();
		SectionAdapter adapter = activity.levelAdapter;
		assertEquals(5, adapter.getCount());
		View first = adapter.getView(0, null, activity.levelGallery);
		View second = adapter.getView(1, null, activity.levelGallery);
		View last = adapter.getView(4, null, activity.levelGallery);
		assertEquals("Straight ahead", ((TextView) first.findViewById(R.id.textView)).getText().toString());
		assertEquals("Spiral", adapter.getSectionName(4));
		assertEquals("sections/02-spiral.lvl", last.getTag());
		// stars earned are drawn over the thumbnail (the host's canvas records the drawings)
		String star = "drawable/star";
		assertFalse(thumb(first).contains(star));
		// split with limit -1 keeps trailing empty parts, so a description ending in the star
		// still counts. Two occurrences give three parts.
		assertEquals(2, thumb(second).split(star, -1).length - 1);

		// Section 1 is unlocked, so the click starts PlayActivity with its asset, index and title
		// as extras.
		activity.levelGallery.performItemClick(second, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("sections/00-tutorial-2.lvl", play.getStringExtra("LevelName"));
		assertEquals(1, play.getIntExtra("LevelIndex", -9));
		assertEquals("Two corners", play.getStringExtra("SectionTitle"));
	}

	@Test
	public void tappingLockedSectionShowsLevelLockedDialog() {
		MainActivity activity = startMain();
		View last = activity.levelAdapter.getView(4, null, activity.levelGallery);
		// Section 4 is past maxUnlocked, so the click opens a WaitDialog with the levelLocked text
		// instead of starting PlayActivity.
		activity.levelGallery.performItemClick(last, 4, 4);
		assertNull(shadowOf(activity).getNextStartedActivity());
		WaitDialog dialog = (WaitDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String text = activity.getString(R.string.levelLocked).replace("\\n", "\n");
		assertEquals(text, ((TextView) dialog.findViewById(R.id.waitForText)).getText().toString());
	}

	@Test
	public void backKeyInSectionReturnsToMainScreen() {
		MainActivity activity = startMain();
		View first = activity.levelAdapter.getView(0, null, activity.levelGallery);
		activity.levelGallery.performItemClick(first, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, open).setup().get();
		// Back in a section returns true, starts MainActivity with the section's asset name and
		// finishes PlayActivity.
		assertTrue(play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent back = shadowOf(play).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("sections/00-tutorial-1.lvl", back.getStringExtra("LevelName"));
		assertTrue(play.isFinishing());
	}

	private Intent result(int index, int stars) {
		// Builds the intent that a finished section hands back: the Result flag, its index and the
		// stars earned.
		return new Intent().putExtra("Result", true).putExtra("LevelIndex", index).putExtra("Stars", stars);
	}

	@Test
	public void unlockRulesOfFinishedSections() {
		MainActivity activity = startMain();
		assertEquals(3, MainActivity.maxUnlocked);
		// playing at the limit with 2 stars unlocks one more; stars stored, current section moves
		main.newIntent(result(3, 2));
		// Section 3 equals maxUnlocked 3, so its 2 stars raise the limit to 4.
		assertEquals(4, MainActivity.maxUnlocked);
		assertEquals(3, MainActivity.currentSection);
		assertEquals(2, prefs().getInt("Stars.3", 0));
		// The test expects key a to hold the new maxUnlocked value of 4.
		assertEquals(4, prefs().getInt("a", 0));
		// fewer stars than before are not stored and unlock nothing
		main.newIntent(result(3, 1));
		assertEquals(2, prefs().getInt("Stars.3", 0));
		assertEquals(4, MainActivity.maxUnlocked);
		// improving the last unlocked section with 3 stars unlocks two past it
		main.newIntent(result(3, 3));
		assertEquals(3, prefs().getInt("Stars.3", 0));
		// From 4, 3 stars on section 3 give 3 plus 2, which is 5.
		assertEquals(5, MainActivity.maxUnlocked);
		// a section below the limit, not improved, only moves the current section forward
		MainActivity.currentSection = 0;
		prefs().edit().putInt("Stars.2", 3).commit();
		main.newIntent(result(2, 1));
		assertEquals(2, MainActivity.currentSection);
		// Key c follows the current section, now 2.
		assertEquals(2, prefs().getInt("c", 0));
		assertEquals(5, MainActivity.maxUnlocked);
		// Section 1 is behind current section 2, so the current section stays at 2.
		main.newIntent(result(1, 1));
		assertEquals(2, MainActivity.currentSection);
		// no result flag: nothing changes
		main.newIntent(new Intent().putExtra("LevelIndex", 4).putExtra("Stars", 3));
		assertEquals(0, prefs().getInt("Stars.4", 0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tutorialProgressionAndLockState() {
		MainActivity activity = startMain();
		// the last tutorial finished starts none; once done, results leave the progress as it is
		MainActivity.tutorialDone = 3;
		main.newIntent(result(2, 1));
		assertEquals(4, MainActivity.tutorialDone);
		assertNull(shadowOf(activity).getNextStartedActivity());
		main.newIntent(result(0, 1));
		assertEquals(4, MainActivity.tutorialDone);

		MainActivity.maxUnlocked = 2;
		MainActivity.lockLevel = 5;
		// With lockLevel 5, section 4 counts as unlocked although it is past maxUnlocked 2.
		assertEquals(LockState.unlocked, MainActivity.levelState(4));
		MainActivity.lockLevel = 1;
		// With lockLevel 1 the state follows maxUnlocked: section 3 is locked and section 2 is
		// unlocked.
		assertEquals(LockState.locked, MainActivity.levelState(3));
		assertEquals(LockState.unlocked, MainActivity.levelState(2));
	}
}
