/*
 * Handles any uncaught exception by logging it. For an OutOfMemoryError it first asks AlarmManager
 * to relaunch a copy of the activity's starting intent about 200 ms later, and in every case it
 * then ends the process.
 */
package de.veltelin.viadroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final MainActivity activity;

    CrashHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.d("Viadroid", throwable.toString());
        // restart the activity shortly after running out of memory
        if (throwable instanceof OutOfMemoryError) {
            Intent intent = new Intent(this.activity.getIntent());
            PendingIntent pendingIntent = PendingIntent.getActivity(GameApplication.instance, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, 200L + System.currentTimeMillis(), pendingIntent);
        }
        // System.exit stops the process here, so no later handler runs and a restart depends only
        // on the alarm set above.
        System.exit(0);
    }
}
