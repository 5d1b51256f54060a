package de.veltelin.viadroid;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RobotMotionTest {

	@Before
	public void setUp() throws Exception {
		GameApplication.instance = RuntimeEnvironment.getApplication();
		GameApplication.assetLoader = new AssetLoader();
		// The models are built only while no instance exists, once for all tests in the JVM.
		if (MazeModels.instance == null)
			new MazeModels(RuntimeEnvironment.getApplication());
	}

	/** Puts the robot on a cell, facing a quarter turn (0: +y, 1: +x, 2: -y, 3: -x) */
	private static RobotMotion place(Level level, int x, int y, int quarter) {
		RobotMotion robot = level.getRobot();
		// Reset first, then set the pose, so the reset cannot undo the new position.
		robot.reset();
		robot.getPose().x = x;
		robot.getPose().y = y;
		// A quarter turn is π/2, so quarter 1 gives an angle of π/2.
		robot.getPose().angle = quarter * (float) (Math.PI / 2);
		return robot;
	}

	/** Drives forward as ProgramRunner does, in 33 ms frames, until the target or an obstacle; the last update value */
	private static float forward(Level level, RobotMotion robot) {
		Pose s = robot.getSnappedPose();
		int a = (int) s.angle, x = (int) s.x, y = (int) s.y;
		Tile under = level.getTile(x, y);
		// The front cell follows the quarter: 0 is y+1, 1 is x+1, 2 is y-1, 3 is x-1; from (4, 2)
		// facing 0 it is (4, 3).
		Tile front = level.getTile(x + (a == 1 ? 1 : a == 3 ? -1 : 0), y + (a == 0 ? 1 : a == 2 ? -1 : 0));
		Pose target = robot.predictPose(Command.FORWARD);
		float diff = 0;
		// t is the time since the drive began, and the loop gives up after 3000 ms.
		for (long t = 33; t < 3000 && !robot.isStopped(); t += 33) {
			diff = robot.update(t, Command.FORWARD, Command.NOP, target, under, front);
			// Arrival means the pose equals the target exactly, with no tolerance.
			if (robot.getPose().x == target.x && robot.getPose().y == target.y)
				break;
		}
		return diff;
	}

	@Test
	public void aWallStopsTheRobotSoonerWhenItStandsOnADoor() {
		Level level = new Level();
		level.load(GameApplication.instance, "sections/01-key-and-door.lvl");
		level.buildScene();
		// into the wall north of a floor cell
		RobotMotion robot = place(level, 4, 2, 0);
		assertEquals(1f, forward(level, robot), 0);
		assertTrue(robot.isStopped());
		// The robot stops between y 2.3 and 2.5, short of the cell's edge at 2.5.
		assertTrue(robot.getPose().y > 2.3f && robot.getPose().y < 2.5f);
		// standing on the door 'a', the wall north of it stops the robot sooner
		robot = place(level, 8, 2, 0);
		forward(level, robot);
		assertTrue(robot.isStopped());
		assertTrue(robot.getPose().y < 2.15f);
	}

	@Test
	public void aKeyIsPressedOnlyFromTheSideItsButtonFaces() throws Exception {
		// the button of 'A' faces the '+' at its right
		Level level = LevelTest.load("Name:Side\nWall: 0\nGround: 0\nARGB: #FF000000\nLine: 100\nTime: 5\n"
				+ "#####\n#?$a#\n#.A+#\n#####\n");
		level.buildScene();
		Door door = (Door) level.getTile(4, 3);
		// The first approach comes from the side away from the '+'; the door must stay shut.
		RobotMotion robot = place(level, 2, 2, 1);
		forward(level, robot);
		assertTrue(robot.isStopped());
		level.updateDoors(1000);
		assertFalse(door.isOpen());
		// The second approach comes from the '+' side, and this time the door opens.
		robot = place(level, 4, 2, 3);
		forward(level, robot);
		assertTrue(robot.isStopped());
		level.updateDoors(1000);
		assertTrue(door.isOpen());
	}
}
