/*
 * Base grid tile holding cell coordinates, with a render hook that draws nothing.
 */
package de.veltelin.viadroid;

import com.veltelin.geometry.Engine;

public class Tile {
		int gridX,gridY;
		void render(Engine engine, Level level) {
			
		}
}
