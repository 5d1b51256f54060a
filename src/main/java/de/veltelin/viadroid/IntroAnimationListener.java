/*
 * When the intro ends, it either hands off to an unfinished tutorial or shows the main menu. With
 * tutorialDone below 4 it hides the intro and marks introPending. Step 0 opens the story screen,
 * and any other step resumes the tutorial at that step.
 */
package de.veltelin.viadroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;

class IntroAnimationListener
        implements Animation.AnimationListener {
    final MainActivity activity;
    private final Animation animation;

    IntroAnimationListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        if (MainActivity.tutorialDone < 4) {
            this.activity.introView.setVisibility(View.GONE);
            this.activity.introPending = true;
            if (MainActivity.tutorialDone == 0) {
                Intent intent = new Intent(activity, StoryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
                // Setting 'd' is written as 0 with commit, which saves it before returning, right
                // after the story screen is launched.
                SharedPreferences.Editor editor = activity.settings.edit();
                editor.putInt("d", 0);
                editor.commit();
            } else {
                activity.startTutorial(MainActivity.tutorialDone);
                this.activity.introPending = true;
            }

        } else {
        // With four or more tutorial steps done, the menu animates in at once and introPending is
        // cleared.
        this.activity.mainView.startAnimation(this.animation);
        this.animation.setAnimationListener(null);
        this.activity.mainView.setVisibility(View.VISIBLE);
        this.activity.introView.setVisibility(View.GONE);
        this.activity.introPending = false;
            }
    }

    @Override
    public void onAnimationRepeat(Animation repeatedAnimation) {
    }

    @Override
    public void onAnimationStart(Animation startedAnimation) {
    }
}
