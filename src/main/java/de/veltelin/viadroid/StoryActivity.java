package de.veltelin.viadroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/** Activity fading the lines of the story in and out one after another */
public class StoryActivity extends Activity  implements Animation.AnimationListener
{
	/** The text view used to display the text */
	TextView textView;
	
	/** The lines of the story */
	String[] lines;
	
	/** Animation for fading out text */
	AlphaAnimation fadeOut;
	
	/** Animation for fading in text */
	AlphaAnimation fadeIn;
	
	/** Index of subsequent text line */
	int index = -1;
	
	/** Shows the next text line, stops after story end */
	void showNext()
	{
		// Index starts at -1, so the first call shows line 0; a call after the last line clears
		// the text and finishes the activity.
		index++;	
		if (index >= lines.length)
		{
			textView.setText("");
			finish();
		}
		else
		{
			textView.setText(lines[index]);
			// Display time grows with line length, e.g. a 20-character line stays 20*60+50 = 1250
			// ms before fading out; the last line gets an extra 1000 ms.
			fadeOut.setStartOffset( (index == lines.length-1 ? 1000 : 0) + (lines[index].length()*60+50));
			textView.startAnimation(fadeIn);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Fade-in and fade-out alternate through this listener, so each finished fade-out advances
		// to the next line.
		if (animation == fadeIn)
			textView.startAnimation(fadeOut);
		else if(animation == fadeOut)
			showNext();
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// determine text size from screen width
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Text size scales with screen width, e.g. 1080 px wide gives size 36.
		int textSize = displaymetrics.widthPixels / 30;
		
		// load texts and create animations
		textView = new TextView(this);
		textView.setTypeface( GameApplication.typeface );
		textView.setGravity(Gravity.CENTER);
		// Story lines are separated by '#' in the string resource.
		lines = getString(R.string.story).split("#");
		fadeIn = new AlphaAnimation(0,1);
		fadeOut = new AlphaAnimation(1,0);
		fadeOut.setDuration(800);
		fadeIn.setDuration(800);
		fadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);
		textView.setTextSize(textSize);
		// Starting with a fade-out on empty text lets its end callback call showNext, which shows
		// the first line.
		textView.startAnimation(fadeOut);
		
		setContentView(textView);
		
		gestureDetector = new GestureDetectorCompat(this, new StoryGestureListener(this));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Whenever this activity is paused, MainActivity is started with a result flag and
		// LevelIndex -1, reusing this activity's intent.
		Intent i = getIntent();
		i.putExtra("Result", true);
		i.putExtra("LevelIndex", -1);
		i.setClass(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The touch is passed to the gesture detector first and then to the default handling.
		this.gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/** Detects gestures using android.support.v4 library */
	private GestureDetectorCompat gestureDetector;
}
