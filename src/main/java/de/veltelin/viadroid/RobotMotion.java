package de.veltelin.viadroid;

import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.Engine;
import com.veltelin.geometry.SceneObject;

/** Class to handle animation and motion of a mobile robot */
public class RobotMotion
{
	/** time at which last animation frame was requested */
	private static long lastTime;
	
	/** acceleration of robot */
	private static float accelRate = 0.000002f;
	
	/** deceleration of robot */
	private static float decelRate = 0.000003f;
	
	/** maximum speed of robot */
	private static float maxSpeed  = 0.0015f;
	
	/** minimum speed of robot */
	private static float minSpeed  = 0.0005f;
	
	/** turning speed of robot */
	private static float turnRate  = 0.0015707964f;
	
	/** 3D model of the robot */
	private SceneObject mesh;
    
	/** current speed */
	private float speed;
	
	/** current pose, position and direction of the robot */
	private Pose pose;
	
	/** the last command handled */
	private Command command = Command.NOP;
	
	/** indicate that the robot light (sensor display) is lit*/
	private boolean sensorLit = true;
	
	/** true when the robot has stopped due to a collision */
	private boolean stopped = false;
	
	/** The tile on which the robot starts */
	private Tile startTile;
	
	/** starting angle of robot in a maze */
	private float startAngle;

	/** Constructor for a RobotMotion */
	RobotMotion(Tile startTile, float startAngle)
	{
		pose = new Pose(this);
		this.startTile = startTile;
		this.startAngle = startAngle;
	}
	
	/** update the simulated state of the robot
	 * @param time current time
	 * @param currentCommand currently executing command
	 * @param nextCommand next command to execute
	 * @param target pose corresponding to new state
	 * @param pTile current Tile
	 * @param fTile tile in front of current Tile
	 * @return signed distance/angle in front of goal */
	public float update(final long time, Command currentCommand, Command nextCommand, Pose target, Tile pTile, Tile fTile)
	{
		boolean horizontal = false;
		// lastTime is static, so all RobotMotion instances share one frame clock; reset sets it to
		// 0, making the first delta equal to the full time value.
		long delta = time - lastTime;
		float diff = 0;
		boolean done = false;

		setCommandTexture(currentCommand);

		if(currentCommand == Command.FORWARD)
		{
			final float factor;
			// The axis with the larger offset to the target decides the direction; factor turns
			// the remaining distance positive when moving toward it.
			horizontal = Math.abs(target.x - getPose().x) > Math.abs(target.y - getPose().y); // test moving direction
			if( horizontal ?
					target.x < getPose().x : target.y < getPose().y)
				factor = -1;
			else
				factor = 1;

			// distance threshold (unit: tiles)
			final double Dc = 0.5;

			// determine the remaining distance to the target
			final float diff2 = (target.x-getPose().x+target.y-getPose().y)*factor;
			// More than half a tile remaining means this is not the final stretch, so the
			// following command is ignored for braking.
			if(diff2 > Dc)
				nextCommand = Command.NOP;

			// set (de)acceleration to move robot to the next tile
			if(diff2 < Dc*speed*speed/decelRate &&
					nextCommand != Command.FORWARD)
			{
				// deceleration phase
				speed -= decelRate*delta;
				if( speed < minSpeed)
					speed = minSpeed;
			}
			else// acceleration phase
			{
				speed += accelRate*delta;
				if(speed > maxSpeed)
					speed = maxSpeed;
			}

			// evolve position
			if(diff2 >= 0 || nextCommand == Command.FORWARD)
			{
				// When the step would overshoot, the position is not advanced; done snaps it to
				// the target below.
				diff = speed*delta;
				if( horizontal)
				{
					if( diff > diff2)
					{
						if(nextCommand != Command.FORWARD)
						{
							speed = 0;
							done = true;
						}
						done = true;
					}
					else
						getPose().x+=diff*factor;
				}
				else
				{
					if( diff > diff2)
					{
						if(nextCommand != Command.FORWARD)
						{
							speed = 0;
							done = true;
						}
						done = true;
					}
					else
						getPose().y+=diff*factor;
				}
			}
			// diff now holds the distance still left after this frame, which the obstacle checks
			// below compare against.
			diff = diff2 - diff;

			// check whether further movement would run into tile/door 
			// in each check diff measures the distance from the obstacle
			if( (!stopped) &&
					( (fTile instanceof WallTile && (diff < 0.57f || (pTile instanceof Door && diff < 0.9f)) ) ||
							(fTile instanceof Door && !((Door)fTile).isOpen() && diff < 0.27f) ||
							(fTile instanceof KeyTile && diff < 0.6f)
							))
			{
				// Obstacle thresholds are in tiles; after stopping, diff 1 is returned so the
				// caller treats the goal as not reached.
				speed = minSpeed;
				stopped = true;
				// notify the key if the robot moves against its facing side
				if(fTile instanceof KeyTile && 
						( horizontal ? target.x<getPose().x ? KeyTile.DIR_RIGHT : KeyTile.DIR_UP : 
							target.y<getPose().y ? KeyTile.DIR_LEFT : KeyTile.DIR_DOWN) == ((KeyTile)fTile).getFacing() )
				{
					((KeyTile)fTile).notifyListeners();
				}
				diff = 1.f;
			}
		}
		else if(currentCommand == Command.TURN_LEFT)
		{
			speed = turnRate;
			// consider transition of angle from 2*Pi -> 0
			if(getPose().angle < (float)(Math.PI/2) && target.angle > (float)Math.PI)
				getPose().angle += (float)(2*Math.PI);
			getPose().angle -= speed*delta;

			// compute turning to a multiple of 90 degree
			diff = (getPose().angle - target.angle)/((float)(Math.PI/2));
			if( getPose().angle < target.angle)
			{
				if(nextCommand != Command.TURN_LEFT) speed = 0;
				diff = 0;
				done = true;
			}
		}
		else if(currentCommand == Command.TURN_RIGHT)
		{
			speed = turnRate;
			// consider transition of angle from 2*Pi -> 0
			if(getPose().angle >= (float)(3*Math.PI/2) && target.angle < (float)(Math.PI/2))
				getPose().angle -= (float)(2*Math.PI);
			getPose().angle += speed*delta;

			diff = (target.angle - getPose().angle)/((float)(Math.PI/2));
			if( getPose().angle > target.angle)
			{
				if(nextCommand != Command.TURN_RIGHT) speed = 0;
				diff = 0;
				done = true;
			}
		}
		// Finishing snaps the pose exactly to the target so accumulated float steps do not drift.
		if(done)
		{
			// correct inaccuracies for flexibility in position and angle
			getPose().angle = target.angle;
			getPose().x = target.x;
			getPose().y = target.y;
			stopped = false;
		}
		lastTime = time;
		return diff;
	}

	/** compute pose corresponding to the execution of a command without animation
	 * @param command command applied at current location
	 * @return newPose resulting pose */
	public Pose predictPose(Command command)
	{
		Pose newPose = new Pose(this);
		// Angle is converted to a quarter-turn index 0..3: 0 moves +y, 1 +x, 2 -y, 3 -x.
		int angle = Math.round(getPose().angle/((float)(Math.PI/2)))%4;
		final int x = Math.round(getPose().x);
		final int y = Math.round(getPose().y);

		if(command == Command.FORWARD)
		{
			newPose.angle = angle*(float)(Math.PI/2);
			if( angle == 0)
			{
				newPose.x = x;
				newPose.y = y+1;
			}
			else if( angle == 1)
			{
				newPose.x = x+1;
				newPose.y = y;
			}
			else if( angle == 2)
			{
				newPose.x = x;
				newPose.y = y-1;
			}
			else if( angle == 3)
			{
				newPose.x = x-1;
				newPose.y = y;
			}
		}
		else if(command == Command.TURN_LEFT)
		{
			newPose.x = x;
			newPose.y = y;
			if( angle == 0)
				newPose.angle = 3*(float)(Math.PI/2);
			else
				newPose.angle = (angle-1)*(float)(Math.PI/2);
		}
		else if(command == Command.TURN_RIGHT)
		{
			newPose.x = x;
			newPose.y = y;
			if( angle == 3)
				newPose.angle = 0;						
			else
				newPose.angle = (angle+1)*(float)(Math.PI/2);
		}
		else // NOP, IF_FRONT, IF_NOT_FRONT, etc.
		{
			newPose.x = x;
			newPose.y = y;
			// Here angle stays a quarter-turn index, not radians, unlike the branches above.
			newPose.angle = angle;			
		}
		return newPose;
	}

	/** reset the position of the robot model */
	public void reset()
	{
		// set pose to match position of start tile and start angle
		getPose().x = startTile.gridX;
		getPose().y = startTile.gridY;
		getPose().angle = startAngle;
		speed = 0;
		lastTime = 0;
		placeMesh();
		stopped = false;
	}

	/** Perform one time initialization for OpenGL rendering 
	 * @param engine the render world receiving the robot model */
	public void initRender(Engine engine)
	{
		mesh = MazeModels.instance.getRobotModel();
		// position and angle are read from robot state at entry
		reset();
		engine.addObject(mesh);
	}
	/** Set the sensor light of the robot
	 * @param flag set to true if sensor light will be lit, otherwise set to false
	 */
	public void setSensorLit(boolean flag)
	{
		if(sensorLit != flag)
		{
			// The sensor texture is only swapped when the state changes: red when lit, green
			// otherwise.
			MazeModels.cacheBitmap("textures/Sensor.jpg", 
					flag ? MazeModels.redBitmap : MazeModels.greenBitmap );
			sensorLit = flag;
		}
	}

	/** Set position and rotation of the 3D robot model due to the current pose */
	void placeMesh()
	{
		mesh.resetScale();
		mesh.rotateY(pose.angle);
		mesh.resetTranslation();
		mesh.translate(pose.x*MazeModels.cellSize, 0, pose.y*MazeModels.cellSize );     
	}

	/** Set color of the command texture based on command state
	 * @param command the command which is requested to be animated */
	public void setCommandTexture(Command command)
	{
		if(command != this.command)
		{
			AtlasRegistry registry = AtlasRegistry.getInstance();
			// Only motion commands have their own texture; all others use "commandTexture/001", and
			// the old texture is replaced with the new one on the mesh.
			int toTexture = command==Command.FORWARD ||
			command==Command.TURN_LEFT ||
			command==Command.TURN_RIGHT ?
					registry.getTextureId("commandTexture/" + command) :
						registry.getTextureId("commandTexture/001");
			int fromTexture = this.command==Command.FORWARD ||
			this.command==Command.TURN_LEFT ||
			this.command==Command.TURN_RIGHT ?
					registry.getTextureId("commandTexture/" + this.command) :
						registry.getTextureId("commandTexture/001");
			MazeModels.replaceTexture(mesh, toTexture, fromTexture);
			this.command = command;
		}
	}
	
	/** Check if the robot is stopped after having hit a wall */
	public boolean isStopped()
	{
		return stopped;
	}
	
	/** Get the last snapped pose, i.e. an exact pose at a grid location with the angle as quarter-turn index */
	public Pose getSnappedPose()
	{
		Pose newPose = new Pose(this);
		// angle holds a quarter-turn index 0..3 here, not radians.
		newPose.angle = Math.round(getPose().angle/((float)(Math.PI/2)))%4;
		newPose.x = Math.round(getPose().x);
		newPose.y = Math.round(getPose().y);
		return newPose;
	}
	
	/** Ready robot after a previous collision to continue movement */
	public void clearStopped()
	{
		stopped = false;
	}
	
	/** Get the current pose of the robot */
	public Pose getPose()
	{
		return pose;
	}
}
