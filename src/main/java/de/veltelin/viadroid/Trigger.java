/*
 * A walkable floor cell drawn as one ground model at its grid position. Its symbol sets its role:
 * '?' and '*' count as triggers, and only '*' is the goal.
 */
package de.veltelin.viadroid;

import com.veltelin.geometry.Engine;
import com.veltelin.geometry.SceneObject;

public class Trigger extends Tile {
    private char symbol;

    public Trigger(int x, int y, char symbol) {
        this.gridX = x;
        this.gridY = y;
        this.symbol = symbol;
    }

    @Override
    public void render(Engine scene, Level level) {
        SceneObject model = MazeModels.instance.getGroundModel();
        model.translate(MazeModels.cellSize * gridX, 0.0f, MazeModels.cellSize * gridY);
        scene.addObject(model);
    }



    public boolean isTrigger() {return symbol=='?'||symbol=='*';}
    public boolean isGoal()
    {
        return symbol=='*';
    }
    public char getSymbol()
    {
        return this.symbol;
    }
}
