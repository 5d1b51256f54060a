/*
 * Takes the uncaught-exception handler that MainActivity installs, feeds it errors, and traps the
 * System.exit it calls so the test can read the exit status, the log and any scheduled restart
 * alarm.
 */
package de.veltelin.viadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The crash handler MainActivity installs logs the error and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	/** Stands between System.exit and the test JVM: records the status instead of exiting. */
	static class ExitTrap extends SecurityException {
		final int status;

		ExitTrap(int status) {
			this.status = status;
		}
	}

	/**
	 * Installs a temporary SecurityManager whose checkExit throws ExitTrap. System.exit then
	 * unwinds back here with its status instead of stopping the JVM, and every other permission
	 * check passes.
	 */
	@SuppressWarnings("removal")
	private static int crash(Thread.UncaughtExceptionHandler handler, Throwable error) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrap(status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), error);
		} catch (ExitTrap exit) {
			return exit.status;
		} finally {
			// Puts the previous manager back on every path, including the trapped exit.
			System.setSecurityManager(previous);
		}
		// This is reached only if the handler returned without exiting. fail throws, so the return
		// value is never used.
		fail("process not ended");
		return -1;
	}

	@Test
	public void errorIsLoggedAndProcessEndsRestartOnlyOnOutOfMemory() {
		Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setting up the activity replaced the default handler. The test keeps that handler for
		// direct calls and puts the host's handler back, so stray errors do not reach it.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

		assertEquals(0, crash(handler, new IllegalStateException("broken maze")));
		assertTrue(ShadowLog.getLogsForTag("Viadroid").get(0).msg.contains("broken maze"));
		// An ordinary exception schedules no restart.
		assertNull(alarms.getNextScheduledAlarm());

		long now = System.currentTimeMillis();
		assertEquals(0, crash(handler, new OutOfMemoryError("full")));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// An OutOfMemoryError also schedules a wall-clock alarm at least 200 ms later that
		// relaunches this activity's component.
		assertTrue(alarm.getTriggerAtMs() >= now + 200);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(activity.getIntent().getComponent(), restart.getComponent());
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("Viadroid").get(1).type);
	}
}
