/*
 * Start screen that loads saved progress into static fields, starts an intro fade-in with the main
 * view hidden, and opens the story, the instructions or a level. Levels run in PlayActivity. When
 * a result comes back through onNewIntent, the best star count per level is saved, and the unlock
 * limit, current section and tutorial step are advanced and stored. levelState decides whether a
 * gallery index may be played, and onItemClick either starts that level or shows a locked dialog.
 * Settings keys a, f, c and d hold maxUnlocked, lockLevel, currentSection and tutorialDone.
 */
package de.veltelin.viadroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;

import de.veltelin.decrypt.S;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The defaults of 4 apply only until onCreate loads saved values, whose own defaults are 3.
	 */
	static int maxUnlocked = 4;
	static int lockLevel = 4;
	static int currentSection = 0;
	static int tutorialDone = 0;
	
	static LockState levelState(int index) {
		// An index is locked only when it exceeds both limits: with 3 and 5, index 4 is unlocked
		// and 6 is locked. Only locked or unlocked is returned.
		return ((index > maxUnlocked) && (index > lockLevel)) ? LockState.locked: LockState.unlocked;
	}
	
	final void startTutorial(int step) {
		// Steps of 4 or more start nothing; step n loads sections/00-tutorial-n.lvl with level
		// index n - 1, so step 2 gives index 1.
		if(step < 4) {
			String levelName = "sections/00-tutorial-" + step + ".lvl"; 
			startLevel(levelName, step - 1, "Tutorial " + step);
		}
	}
	
	@SuppressWarnings("deprecation")
	void styleButtons(View view, int screenWidth) {
		if(view instanceof Button) {
			((Button) view).setOnClickListener(this);
			((Button) view).setTypeface(GameApplication.typeface);
			((Button) view).setTextSize(GameApplication.textSize);
			((Button) view).setPadding(10, 3, 10, 3);
			view.setAlpha(0.5f);
			((Button) view).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, GameApplication.textSize * 3));
		} else if(view instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) view;
			for(int i = 0; i < ll.getChildCount(); i++) {
				styleButtons(ll.getChildAt(i), screenWidth);
			}
		}
	}
	
	SettingsStore settings = null;
	SectionAdapter levelAdapter = null;
	Gallery levelGallery = null;
	View tutorialView = null;
	
	public void startLevel(String levelPath, int index, String sectionTitle) {
		// The level path doubles as the intent action, so intents for different levels compare as
		// distinct.
		Intent intent = new Intent(this, PlayActivity.class);
		intent.setAction(levelPath);
		intent.putExtra("LevelName", levelPath);
		intent.putExtra("LevelIndex", index);
		intent.putExtra("SectionTitle", sectionTitle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the story and instruction buttons are handled; other buttons registered by
		// styleButtons do nothing here.
		int id = v.getId();
		if (id == R.id.storyButton) {
			Intent intent = new Intent(this, StoryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}else if (id == R.id.instructionButton) {
			Intent intent = new Intent(this, Instruction.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		
	}
	
	View mainView = null;
	View introView = null;
	/**
	 * When true, the next onResume shows mainView, hides the intro and clears the flag.
	 */
	boolean introPending = false;
	int introStep = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed first, so failures during the rest of startup reach the crash handler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		S.initialize(this);
		
		// Android requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		settings = new SettingsStore(this);

		maxUnlocked = settings.getInt("a", 3);
		lockLevel = settings.getInt("f", 3);
		currentSection = settings.getInt("c", 0);
		tutorialDone = settings.getInt("d", 0);

		setContentView(R.layout.main_layout);
		
		mainView = findViewById(R.id.mainView);
		introView = View.inflate(this, R.layout.intro_layout, null);
		addContentView(introView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Padding is ten times the text size on every side, for example 300 pixels for a text size
		// of 30.
		int x = GameApplication.textSize * 10;
		introView.setPadding(x, x, x, x);
		mainView.setVisibility(View.INVISIBLE);
		Animation introIn = new AlphaAnimation(0, 1);
		introIn.setDuration(1000);
		Animation introOut =  new AlphaAnimation(1, 0);
		introOut.setDuration(1000);
        // Each listener receives the other animation, linking the fade-in and the fade-out.
        introIn.setAnimationListener(new GalleryAnimationListener(this, introOut));
        introOut.setAnimationListener(new IntroAnimationListener(this, introIn));
        introView.startAnimation(introIn);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(introPending) {
			mainView.setVisibility(View.VISIBLE);
			introView.setVisibility(View.GONE);
	        introPending = false;

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only intents with Result set to true are handled; all others are ignored.
		if (intent.getBooleanExtra("Result", false)) {
			int levelIndex = intent.getIntExtra("LevelIndex", 0);
			int oldStars = settings.getInt("Stars." + levelIndex, 0);
			// A missing Stars extra counts as one star.
			int newStars = intent.getIntExtra("Stars", 1);
			// Stars are saved only when they beat the stored best, so a 2 after a 3 is not saved.
			if (newStars > oldStars) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("Stars." + levelIndex, newStars);
				edit.commit();
				levelAdapter.notifyDataSetChanged();
			}

			// While tutorialDone is below 4, finishing index i sets it to i + 2 and starts that
			// tutorial. Finishing tutorial 1 (index 0) starts tutorial 2; finishing tutorial 3
			// (index 2) sets 4, for which startTutorial does nothing.
			if (tutorialDone < 4) {
				tutorialDone = levelIndex + 2;
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putInt("d", tutorialDone);
				editor.commit();

				startTutorial(tutorialDone);
			}

			// This unlocks when the finished level is at or past the limit, or when a better score
			// lands on the level just below it. Three or more stars unlock two ahead, fewer stars
			// one ahead. Finishing index 5 with a limit of 5 and 3 stars sets maxUnlocked to 7.
			if (levelIndex >= maxUnlocked
					|| (newStars > oldStars && maxUnlocked == (levelIndex + 1))) {
				// Re-Unlock
				if (newStars > 2)
					maxUnlocked = levelIndex + 2;
				else
					maxUnlocked = levelIndex + 1;

				currentSection = levelIndex;
				levelAdapter.notifyDataSetChanged();
				// The gallery jumps to the new limit and marks it selected.
				levelGallery.setSelection(maxUnlocked, true);
				levelGallery.setSelected(true);
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("a", maxUnlocked);
				edit.putInt("c", currentSection);
				edit.commit();
			} else if (levelIndex > currentSection) {
				// You did not just unlock but at least reached a new section.
				// Adjust the currentSection.
				currentSection = levelIndex;
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("c", currentSection);
				edit.commit();
				levelAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id) {
		LockState state = levelState(index);
		if(state != LockState.showVideotoUnlock) {
			if (state == LockState.locked) {
				new WaitDialog(this, getText(R.string.levelLocked).toString(), null,
						false).show();
			} else {
				// Each gallery item's tag must be the level path as a String, since it is cast and
				// passed to startLevel.
				startLevel((String) view.getTag(), index, levelAdapter.getSectionName(index));
			}
		}
	}

}
