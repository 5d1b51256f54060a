/*
 * Callback for a cancel choice on the play screen: cancelling finishes the activity, and otherwise
 * the camera intro starts.
 */
package de.veltelin.viadroid;

class PlayResultHandler
        implements CancelCallback {
    final PlayActivity activity;

    PlayResultHandler(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean cancelled) {
        if (cancelled) {
            this.activity.finish();
        } else {
            this.activity.startCameraIntro();
        }
    }
}
