package de.veltelin.viadroid;

/**
 * Shows the proceed button of the wait dialog when it runs.
 */
class TaskRunner
        implements Runnable {
    final PlayActivity activity;
    private final WaitDialog task;

    TaskRunner(PlayActivity activity, WaitDialog task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.showProceedButton();
    }
}
