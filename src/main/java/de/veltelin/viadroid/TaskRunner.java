/*
 * Runnable that, when run, makes the given wait dialog show its proceed button.
 */
package de.veltelin.viadroid;

class TaskRunner
        implements Runnable {
    final PlayActivity activity;
    private final WaitDialog dialog;

    TaskRunner(PlayActivity activity, WaitDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        this.dialog.showProceedButton();
    }
}
