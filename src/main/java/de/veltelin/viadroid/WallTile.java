/*
 * Picks a wall model from which of the four neighbours level.isBlocking reports as blocking, then
 * moves it to the tile's cell and adds it to the engine.
 */
package de.veltelin.viadroid;

import com.veltelin.geometry.Engine;
import com.veltelin.geometry.SceneObject;

public class WallTile extends Tile {
	public WallTile(int x, int y) {
		gridX = x;
		gridY = y;
	}

	@Override
	public void render(Engine engine, Level level) {
		SceneObject wallModel;
		// up looks at gridY+1 and down at gridY-1.
		boolean up = level.isBlocking(level.getTile(gridX,gridY+1));
		boolean down = level.isBlocking(level.getTile(gridX,gridY-1));
		boolean left = level.isBlocking(level.getTile(gridX-1,gridY));
		boolean right = level.isBlocking(level.getTile(gridX+1,gridY));
		
		if ((!up && !down && !right))
			wallModel = MazeModels.instance.getWallIRot180Model();
		else
		if ((!up && !down && !left))
			wallModel = MazeModels.instance.getWallIModel();
		else
		if ((!down && !right && !left))
			wallModel = MazeModels.instance.getWallIRot270Model();
		else
		if ((!up && !right && !left))
			wallModel = MazeModels.instance.getWallIRot90Model();
		else
			if ((!up && !down))
				wallModel = MazeModels.instance.getWallModel();
			else
		if ((!left && !right))
			wallModel = MazeModels.instance.getWallRot90Model();
		else
		if ((!left && !down))
			wallModel = MazeModels.instance.getWallLRot90Model();
		else
		if ((!left && !up))
			wallModel = MazeModels.instance.getWallLRot180Model();
		else
		if ((!right && !up))
			wallModel = MazeModels.instance.getWallLRot270Model();
		else
		if ((!right && !down))
			wallModel = MazeModels.instance.getWallLModel();
		else
		if (!up)
			wallModel = MazeModels.instance.getWallTRot180Model();
		else
		if (!down)
			wallModel = MazeModels.instance.getWallTModel();
		else
		if (!right)
			wallModel = MazeModels.instance.getWallTRot270Model();
		else
		if (!left)
			wallModel = MazeModels.instance.getWallTRot90Model();
		else
			wallModel = MazeModels.instance.getWallXModel();
		
		// With the default cellSize, cell (4,2) goes to x 40, z 20.
		wallModel.translate(gridX*MazeModels.cellSize,0.0f,gridY*MazeModels.cellSize);
		wallModel.rebuild();
		engine.addObject(wallModel);
	}
	

}
