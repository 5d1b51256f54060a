package de.veltelin.viadroid;

/**
 * Executes a program with the robot of a level. advance is given the elapsed game time in
 * milliseconds: a motion command lasts until the robot has reached its target, any other command
 * lasts the time that Program.step returned for it.
 */
public class ProgramRunner
{
	private RobotMotion robot;
	private Program program;
	private final CommandGrid grid;
	private Level level;
	private boolean running = false;

	/** the command being executed */
	private Command command;

	/** pose at the start of the command, driven back to after bumping into an obstacle */
	private Pose start;

	/** pose the command leads to */
	private Pose target;

	/** tile under and tile in front of the robot at the start of the command */
	private Tile pTile, fTile;

	/** time at which a command without motion ends */
	private long endTime;

	/** time of the previous advance */
	private long lastTime;

	/**
	 * The level and program given here are replaced by start, which also takes the robot from the
	 * level.
	 */
	public ProgramRunner( RobotMotion robot, Program program, CommandGrid grid, Level level )
	{
		this.robot = robot;
		this.program = program;
		this.grid = grid;
		this.level = level;
	}

	public boolean isRunning()
	{
		return running;
	}

	/** Run the program from its start with the level reset */
	public void start( Level level, Program program )
	{
		this.level = level;
		this.program = program;
		robot = level.getRobot();
		program.reset();
		level.reset();
		// Door timing counts from 0 again, since advance passes doors the time since lastTime.
		lastTime = 0;
		running = true;
		// The first command ends at time 0 unless it moves the robot, so a non-motion first
		// command finishes on the first advance.
		begin( 0 );
	}

	/** End the run; the robot and the doors go back to their start */
	public void stop()
	{
		if( running )
		{
			running = false;
			level.reset();
		}
	}

	/**
	 * Evolve the run up to the given time
	 * @param time elapsed game time in milliseconds since the start
	 * @return false when the robot stands on the goal, which ends the run */
	public boolean advance( long time )
	{
		if( !running ) return true;
		// Doors get the time since the previous advance, so lastTime must be updated only after
		// this call.
		level.updateDoors( time - lastTime );
		level.updateDoorWings();
		lastTime = time;

		boolean motion = command == Command.FORWARD || command == Command.TURN_LEFT || command == Command.TURN_RIGHT;
		// A reference comparison: true only once a bump has set target to the start object itself.
		boolean back = target == start;
		// While driving toward the target, the robot is told the next non-NOP command; it is told
		// NOP while driving back and during non-motion commands.
		robot.update( time, command, motion && !back ? following() : Command.NOP, target, pTile, fTile );
		boolean done;
		if( motion )
		{
			Pose pose = robot.getPose();
			// A stop while driving back does not count as a bump, so the robot keeps heading for
			// start.
			if( robot.isStopped() && !back )
			{
				// bumped into an obstacle: drive back to the start of the command
				target = start;
				done = false;
			}
			else
				done = !robot.isStopped() && pose.x == target.x && pose.y == target.y && pose.angle == target.angle;
		}
		else
			done = time >= endTime;
		robot.placeMesh();

		if( done )
		{
			Pose snapped = robot.getSnappedPose();
			Tile under = level.getTile( ( int ) snapped.x, ( int ) snapped.y );
			// The goal is checked before the next step, so the run ends without resetting the
			// level, unlike stop.
			if( under instanceof Trigger && ( ( Trigger ) under ).isGoal() )
			{
				running = false;
				return false;
			}
			boolean wallInFront = level.isBlocking( tileAt( snapped, 0 ) );
			// The sensors report blocking in front (0 turns), to the right (1) and to the left
			// (3).
			long duration = program.step( wallInFront, level.isBlocking( tileAt( snapped, 1 ) ), level.isBlocking( tileAt( snapped, 3 ) ) );
			grid.setHighlighted( program.getPc() );
			robot.setSensorLit( wallInFront );
			// The next command's end time is counted from this advance, not from the previous end
			// time.
			begin( time + duration );
		}
		return true;
	}

	/** Take the command at the program counter */
	private void begin( long end )
	{
		command = program.getCurrentInstruction();
		endTime = end;
		// A copy, so later robot motion leaves the bump-return pose unchanged.
		start = robot.getPose().copy();
		target = robot.predictPose( command );
		Pose snapped = robot.getSnappedPose();
		pTile = level.getTile( ( int ) snapped.x, ( int ) snapped.y );
		fTile = tileAt( snapped, 0 );
	}

	/** The command run after the current one when it is no jump: the next one that is no NOP */
	private Command following()
	{
		int size = Program.rows * Program.columns;
		// Wraps around the grid; at i = size it reaches the current cell, and an all-NOP program
		// yields NOP.
		for( int i = 1; i <= size; i++ )
		{
			Command next = program.getInstruction( ( program.getPc() + i ) % size );
			if( next != Command.NOP ) return next;
		}
		return Command.NOP;
	}

	/**
	 * Tile next to a snapped pose
	 * @param turns quarter turns to the right from the robot's direction (0 front, 1 right, 3 left) */
	private Tile tileAt( Pose snapped, int turns )
	{
		// The angle is in quarter turns: 0 is +y, 1 is +x, 2 is -y and 3 is -x. For example, angle
		// 3 with turns 3 gives direction 2, the tile at y - 1.
		int direction = ( ( int ) snapped.angle + turns ) % 4;
		int x = ( int ) snapped.x + ( direction == 1 ? 1 : direction == 3 ? -1 : 0 );
		int y = ( int ) snapped.y + ( direction == 0 ? 1 : direction == 2 ? -1 : 0 );
		return level.getTile( x, y );
	}
}
