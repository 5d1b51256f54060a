package de.veltelin.viadroid;

/**
 * A fence cell ('-'): a plain tile at its grid position.
 */
public class Fence extends Tile {
	/**
	 * Only the grid position is set; every other tile field keeps its default.
	 */
	public Fence(int x, int y) {
		gridX = x;
		gridY = y;
	}
}
