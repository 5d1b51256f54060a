/*
 * Closes the story screen on a single tap or a fling, and returns true from both callbacks so the
 * gesture detector treats the event as consumed.
 */
package de.veltelin.viadroid;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap or a fling finishes the story.
 */
class StoryGestureListener extends GestureDetector.SimpleOnGestureListener {
    final StoryActivity activity;

    StoryGestureListener(StoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        activity.finish();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        activity.finish();
        return true;
    }
}
