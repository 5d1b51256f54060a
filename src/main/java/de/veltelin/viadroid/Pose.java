package de.veltelin.viadroid;

/** Identify the coordinate of a position and direction of the robot in a maze */
public class Pose
{
	/** angle of rotation of the robot */
	float angle;
	
	/** x coordinate of the robot in the maze */
	float x;
	
	/** y coordinate of the robot in the maze */
	float y;
	
	/** the motion this pose belongs to */
	final RobotMotion motion;
	
	/** constructor initializing the link to the motion */
	public Pose(RobotMotion motion)
	{
		this.motion = motion;
	}

	/** Perform a copy
	 * @return clone */
	public Pose copy()
	{
		// The copy shares the same motion reference; only angle and position are duplicated.
		Pose clone = new Pose(motion);
		clone.angle = this.angle;
		clone.x = this.x;
		clone.y = this.y;
		return clone;
	}

	/** Copy all attributes of the from element
	 * @param from pose to copy from */
	public void copyFrom(Pose from)
	{
		this.angle = from.angle;
		this.x = from.x;
		this.y = from.y;
	}
	
	/** Perform a copy
	 * @return clone */
	@Override
	public Object clone()
	{
		return this.copy();
	}
}
