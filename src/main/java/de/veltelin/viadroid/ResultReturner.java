/*
 * Callback that marks the given result intent with Result set to true, whether or not it was
 * cancelled, then returns to the main screen.
 */
package de.veltelin.viadroid;

import android.content.Intent;

class ResultReturner
        implements CancelCallback {
    final PlayActivity activity;
    private final Intent resultIntent;

    ResultReturner(PlayActivity activity, Intent resultIntent) {
        this.activity = activity;
        this.resultIntent = resultIntent;
    }

    @Override
    public void onResult(boolean cancelled) {
        this.resultIntent.putExtra("Result", true);
        this.activity.returnToMain();
    }
}
