/*
 * Runs activity work for each posted message code, and for the runner tick turns the real time
 * since the last tick into simulated time scaled by the speed level. GameRenderer posts that tick
 * after each drawn frame, and every message here requests a render, so frames and ticks drive each
 * other.
 */
package de.veltelin.viadroid;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

@SuppressLint("HandlerLeak")
class GameHandler extends Handler
{
	static final int MSG_CAMERA = 1;
	static final int MSG_DRIVE = 2;
	static final int MSG_DISPLAY_TUTORIAL_BACKGROUND = 3;
	static final int MSG_RUNNER = 0;

	final PlayActivity activity;

	GameHandler( PlayActivity activity )
	{
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage( Message msg )
	{
		switch( msg.what )
		{
			case MSG_CAMERA:
				activity.stepCamera();
				break;

			case MSG_DRIVE:
				activity.stepDrive();
				break;

			case MSG_DISPLAY_TUTORIAL_BACKGROUND:
				activity.tutorial.update();
				break;

			case MSG_RUNNER:
				if( activity.programRunner.isRunning() )
				{
					// Measures the time since the previous tick and restarts the clock, so each
					// tick adds only its own interval.
					long time = SystemClock.uptimeMillis() - activity.startTime;
					activity.startTime = SystemClock.uptimeMillis();
					// higher speed levels run several steps per frame, lower ones slow time down
					int steps = 1;
					if( activity.speedLevel == 4 )
					{
						steps = 5;
					}
					else if( activity.speedLevel == 3 )
					{
						steps = 2;
					}
					else if( activity.speedLevel == 1 )
					{
						time /= 2;
					}
					else if( activity.speedLevel == 0 )
					{
						time /= 5;
					}
					while( steps-- > 0 )
					{
						activity.elapsedTime += time;
						// Only the first step uses the measured time, and extra steps add a fixed
						// 33; for example, 40 measured at level 4 adds 40 + 4*33 = 172.
						if( time != 33L ) time = 33L;
						if( !activity.programRunner.advance( activity.elapsedTime ) )
						{
							activity.startDriveToTarget();
							break;
						}
					}
					if( activity.elapsedTime > activity.level.getPathLength() * 1500 )
					{
						activity.stopExecution();
						Toast.makeText( activity, activity.getText( R.string.timeOut ), Toast.LENGTH_LONG ).show();
					}

					// Shows seconds with one decimal, so 12345 gives "12.3".
					String msecs = activity.elapsedTime / 1000 + "." + ( activity.elapsedTime % 1000 ) / 100;
					activity.tutorialTextView.setText( msecs );
				}
				break;
		}
		activity.glView.requestRender();
	}
}
