/*
 * Draws each frame by applying the pending spin, zoom and pan inputs once to the camera orbiting
 * lookAtPoint, shifting both by the robot's movement while a program runs, setting clipping planes
 * from the camera height and rendering the scene. While running, it also schedules the next
 * GameHandler tick so ticks come about 33 apart.
 */
package de.veltelin.viadroid;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.Vector3;
import com.veltelin.geometry.Viewport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer
{
	final PlayActivity activity;
	int frameCount;
	long fpsStartTime;

	public GameRenderer( PlayActivity activity )
	{
		this.activity = activity;
		frameCount = 0;
	}

	@Override
	public void onDrawFrame( GL10 gl )
	{
		// This is the offset of the camera from the point it looks at; spin, zoom and pan all edit
		// this offset.
		Vector3 rel = activity.camera.getPosition().minus( activity.lookAtPoint );
		
		if( activity.spinVelocity != 0 )
		{
			// The spin angle grows with distance: velocity 1 at rel.y = -10 cells gives an angle
			// of pi.
			float angle = ( float ) ( -activity.spinVelocity * rel.y / 10 * Math.PI / MazeModels.cellSize );
			rel.rotateY( angle );
			// Input velocities are consumed here, so each gesture moves the camera only once.
			activity.spinVelocity = 0;
		}
		 
		if( activity.zoomVelocity != 0 )
		{
			rel.y += activity.zoomVelocity * 10 * MazeModels.cellSize;
			activity.zoomVelocity = 0;
			if( rel.y < -20 * MazeModels.cellSize ) rel.y = -20 * MazeModels.cellSize;
			// Zoom keeps rel.y between -20 and -2 cells, and the -2 limit applies only while not
			// running.
			if( rel.y > -2 * MazeModels.cellSize && !activity.running ) rel.y = -2 * MazeModels.cellSize;
		}

		activity.camera.setPosition( activity.lookAtPoint.plus( rel ) );
		activity.touchHelper.update();

		Vector3 dir = new Vector3( rel.x, 0, rel.z );

		Vector3 rigPosition = activity.camera.getPosition();

		if( activity.panVelocityY != 0 )
		{
			float d = dir.length();
			// Pan moves along the horizontal view direction, scaled by -rel.y so that a farther
			// camera pans farther.
			float px = dir.x / d * activity.panVelocityY * MazeModels.cellSize * -rel.y / 30;
			float pz = dir.z / d * activity.panVelocityY * MazeModels.cellSize * -rel.y / 30;
			Vector3 motion = new Vector3( px, 0, pz );
			activity.lookAtPoint.add( motion );
			rigPosition.add( motion );
			activity.panVelocityY = 0;
		}
		if( activity.panVelocityX != 0 )
		{
			// sideways pan: rotate the view direction by 90 degrees
			dir.rotateY( ( float ) ( Math.PI / 2 ) );
			float d = dir.length();
			float px = dir.x / d * activity.panVelocityX * MazeModels.cellSize * -rel.y / 30;
			float pz = dir.z / d * activity.panVelocityX * MazeModels.cellSize * -rel.y / 30;
			Vector3 motion = new Vector3( px, 0, pz );
			activity.lookAtPoint.add( motion );
			rigPosition.add( motion );
			activity.panVelocityX = 0;
		}
		activity.camera.setPosition( rigPosition );

		if( activity.programRunner.isRunning() )
		{
			// follow the moving robot while the program runs
			Pose target = activity.level.getRobot().getPose();
			// Moves the view and the camera by the robot's displacement since checkpoint, then
			// updates checkpoint so the next frame adds only new movement.
			float dx = ( target.x - activity.checkpoint.x ) * MazeModels.cellSize;
			float dz = ( target.y - activity.checkpoint.y ) * MazeModels.cellSize;
			Vector3 motion = new Vector3( dx, 0, dz );
			activity.lookAtPoint.add( motion );
			activity.checkpoint.copyFrom( activity.level.getRobot().getPose() );
			Vector3 p = activity.camera.getPosition();
			p.add( motion );
			activity.camera.setPosition( p );
		}

		activity.camera.lookAt( activity.lookAtPoint );

		activity.viewport.clear( activity.clearColor );

		// The planes bracket the camera height by 1.6 cells, with near at least 0.01 and far at
		// least 10 cells.
		float near = -activity.camera.getPosition().y - 1.6F * MazeModels.cellSize;
		float far = -activity.camera.getPosition().y + 1.6F * MazeModels.cellSize;
		if( near < 0.01F ) near = 0.01F;
		if( far < 10 * MazeModels.cellSize ) far = 10 * MazeModels.cellSize;

		activity.scene.setClippingPlanes( near, far );
		activity.scene.renderScene( activity.viewport );
		activity.scene.draw( activity.viewport );

		activity.viewport.display();

		if( SystemClock.uptimeMillis() - fpsStartTime >= 1000 )
		{
			frameCount = 0;
			fpsStartTime = SystemClock.uptimeMillis();
		}
		frameCount++;

		if( activity.programRunner.isRunning() )
		{
			long time = SystemClock.uptimeMillis() - activity.startTime;
			// If 33 have passed since the last tick, the tick is posted at once; otherwise it
			// waits out the rest, so 20 elapsed waits 13.
			if( time >= 33L )
			{
				activity.handler.sendEmptyMessage( GameHandler.MSG_RUNNER );
			}
			else
			{
				activity.handler.sendEmptyMessageDelayed( GameHandler.MSG_RUNNER, 33L - time );
			}
		}
	}

	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		// The viewport is made only on the first surface change, and later size changes keep it.
		if( activity.viewport == null )
		{
			activity.viewport = new Viewport( gl, width, height );
			AtlasRegistry.getInstance().register( activity.viewport );
		}
	}

	@Override
	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
	}
}
