/*
 * Loads levels from a real section asset and from crafted text. It checks the header fields, where
 * each map symbol lands on the grid, which tiles block or trigger, the path and door counts, and
 * that a key toggles only the doors of its letter.
 */
package de.veltelin.viadroid;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	/** rows of different lengths, '$', 'z', two 'b' doors, a key without doors, ':', '-', ' ', an unknown % */
	static final String CRAFTED = "Name:Crafted\nWall: 2\nGround: 3\nARGB: #FF102030\nLine: 50\nTime: 9\n"
			+ "######\n#?$bz#\n#B.b-\n#C: *%\n###\n";

	@Before
	public void setUp() throws Exception {
		// Level.load reads through these static fields, so each test starts with the application
		// and a normal loader.
		GameApplication.instance = RuntimeEnvironment.getApplication();
		GameApplication.assetLoader = new AssetLoader();
	}

	/** A level read from the given text instead of an asset */
	static Level load(final String text) throws Exception {
		// Any path opens the given text, so the name passed to load does not matter.
		GameApplication.assetLoader = new AssetLoader() {
			@Override
			public InputStream openAsset(String path) {
				return new ByteArrayInputStream(text.getBytes());
			}
		};
		Level level = new Level();
		try {
			assertTrue(level.load(GameApplication.instance, "crafted"));
		} finally {
			// Restored in finally so that a failed load does not leave the text loader in place
			// for later tests.
			GameApplication.assetLoader = new AssetLoader();
		}
		return level;
	}

	@Test
	public void loadReadsHeaderAndMapOfASection() {
		Level level = new Level();
		assertTrue(level.load(GameApplication.instance, "sections/01-key-and-door.lvl"));
		assertEquals("Key and door", level.name);
		assertEquals(4, level.wallType);
		assertEquals(1, level.groundType);
		assertEquals(0xFFE65100, level.getColor());
		assertEquals(100, level.lineWidth);
		assertEquals(13, level.getTimeLimit());
		assertEquals(13, level.width);
		assertEquals(4, level.height);
		// the first map line is the top row (y = height); the border is blocked all round
		Tile start = level.getTile(2, 2);
		assertSame(start, level.startTile);
		assertTrue(level.isTrigger(start));
		assertSame(level.exitDoor, level.getTile(3, 2));
		assertEquals('$', level.exitDoor.getSymbol());
		assertTrue(level.isPlusMarker(level.getTile(7, 2)));
		assertFalse(level.isTrigger(level.getTile(4, 2)));
		assertTrue(((Trigger) level.getTile(12, 2)).isGoal());
		assertSame(level.goalMarker, level.getTile(12, 2));
		assertEquals('A', ((KeyTile) level.getTile(7, 1)).getKey());
		assertTrue(level.isBlocking(level.getTile(7, 1)));
		assertTrue(level.isBlocking(level.getTile(5, 4)));
		assertTrue(level.getTile(5, 3) instanceof Trigger);
		// Column 0 and the tiles (14,1) and (1,5), past a 13 by 4 map, lie outside the map's
		// symbols, yet each one returns a tile.
		assertEquals(Tile.class, level.getTile(0, 2).getClass());
		assertNotNull(level.getTile(14, 1));
		assertNotNull(level.getTile(1, 5));
		assertEquals(1, level.doorCount);
	}

	@Test
	public void loadPadsShortRowsAndKnowsEachTileKind() throws Exception {
		Level level = load(CRAFTED);
		assertEquals("Crafted", level.name);
		// Map symbols start at x 1 and the first line is y 5. 'z' is the fifth character of the
		// second line, so it is tile (5,4).
		assertEquals(6, level.width);
		assertEquals(5, level.height);
		assertEquals(Tile.class, level.getTile(6, 3).getClass()); // padding of a short row
		assertEquals(Tile.class, level.getTile(4, 1).getClass());
		assertEquals(Tile.class, level.getTile(4, 2).getClass()); // ' '
		assertEquals(Tile.class, level.getTile(6, 2).getClass()); // unknown symbol
		// '-' makes a Fence, which does not block.
		assertTrue(level.getTile(5, 3) instanceof Fence);
		assertFalse(level.isBlocking(level.getTile(5, 3)));
		assertTrue(level.getTile(3, 2) instanceof CountedTrigger);
		// ':' makes a CountedTrigger that isTrigger does not count, unlike '*' at (5,2).
		assertFalse(level.isTrigger(level.getTile(3, 2)));
		assertTrue(level.isTrigger(level.getTile(5, 2)));
		assertEquals('z', ((Door) level.getTile(5, 4)).getSymbol());
		// '?', '$', two 'b', 'z', '.', ':', '*'
		assertEquals(8, level.getPathLength());
		// more than 25 lettered doors, several of one letter
		level = load(CRAFTED.replace("#?$bz#", "#?$bbbbbbbbbbbbbbbbbbbbbbbbbbbz#"));
		// The 28 are the lettered doors of the widened row plus the 'b' in the row below it.
		assertEquals(28, level.doorCount);
	}

	@Test
	public void keysToggleAllDoorsOfTheirLetterOnly() throws Exception {
		Level level = load(CRAFTED);
		Door upper = (Door) level.getTile(4, 4), lower = (Door) level.getTile(4, 3), z = (Door) level.getTile(5, 4);
		assertEquals(2, level.doorCount); // 'z' and '$' are not animated doors
		((KeyTile) level.getTile(2, 2)).notifyListeners(); // 'C': no doors
		// A key whose letter has no doors starts nothing moving, so updateDoors reports false.
		assertFalse(level.updateDoors(1000));
		((KeyTile) level.getTile(2, 3)).notifyListeners(); // 'B'
		// One second of updates is enough for both 'b' doors to open fully.
		assertTrue(level.updateDoors(1000));
		assertTrue(upper.isOpen());
		assertTrue(lower.isOpen());
		assertFalse(z.isOpen());
		assertFalse(level.exitDoor.isOpen());
		((KeyTile) level.getTile(2, 3)).notifyListeners();
		level.updateDoors(1000);
		assertFalse(upper.isOpen());
		assertFalse(lower.isOpen());
	}
}
