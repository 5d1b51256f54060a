/*
 * A maze door cell whose two wings slide apart and back together. render builds the frame and wing
 * models, picks the slide axis from whether the cell behind is blocking, and paints a letter sign.
 * After that, toggle sets the direction, update moves progress between 0 and 1 over elapsed time,
 * and updateWings places the wings to match. render must run before updateWings, because the wing
 * fields are only assigned there.
 */
package de.veltelin.viadroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veltelin.geometry.AtlasRegion;
import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.Engine;
import com.veltelin.geometry.Matrix4;
import com.veltelin.geometry.SceneObject;

public class Door extends Tile {
    private char symbol;
    private SceneObject leftWing, rightWing, frame;
    private DoorState state;
    /**
     * Open fraction from 0 (shut) to 1 (fully open); update clamps it to that range and
     * updateWings uses it as the slide distance.
     */
    private float progress;

    private Orientation orientation;

	public char getSymbol() {
        return this.symbol;
    }

    public boolean isOpen() {
        return this.state==DoorState.OPEN;
    }
	public Door(char type, int x,int y) {
        state = DoorState.CLOSED;
        orientation = Orientation.VERTICAL;
    	symbol = type;
		gridX = x;
		gridY = y;
	}

    public void reset()
    {
        state = DoorState.CLOSED;
        progress=0;
    }

    @Override
    public void render(Engine scene, Level level) {
        // The cell at gridY+1 sets the axis: if it is a wall or door the wings slide along world
        // z, otherwise along world x.
        Tile back = level.getTile(gridX, gridY + 1);
        boolean vertical = level.isBlocking(back);
        leftWing = MazeModels.instance.getDoorWing3Model();
        rightWing = MazeModels.instance.getDoorWing3Model();
        if (!vertical) {
            orientation = Orientation.HORIZONTAL;
            frame = MazeModels.instance.getDoorModel();
            rightWing.rotateX((float)Math.PI);
            rightWing.applyTransform();
            rightWing.setRotation(new Matrix4());
        } else {
            frame = MazeModels.instance.getTerminalRot270Model();
            // Vertical doors turn the wings a quarter and three quarters of a turn about x
            // instead, and take a different frame model.
            leftWing.rotateX((float)Math.PI*0.5f);
            leftWing.applyTransform();
            leftWing.setRotation(new Matrix4());
            rightWing.rotateX((float)Math.PI*1.5f);
            rightWing.applyTransform();
            rightWing.setRotation(new Matrix4());
        }
        // Grid x maps to world x and gridY to world z, both scaled by cellSize, with the door
        // standing at height 0.
        frame.translate(MazeModels.cellSize * gridX, 0.0f, MazeModels.cellSize * gridY);
        scene.addObject(frame);
        leftWing.translate(MazeModels.cellSize * gridX, MazeModels.cellSize*0.0f, MazeModels.cellSize * gridY);
        rightWing.translate(MazeModels.cellSize * gridX, MazeModels.cellSize*0.0f, MazeModels.cellSize* gridY);
        scene.addObject(leftWing);
        scene.addObject(rightWing);
        AtlasRegistry registry = AtlasRegistry.getInstance();
        // The letter is drawn on a mutable ARGB_8888 copy, so the shared metal texture itself is
        // not painted on.
        Bitmap signBitmap = MazeModels.metalTexture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(signBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(60);
        // The sign shows the uppercase door letter in the level color, e.g. 'c' is drawn as C at
        // (40, 80).
        String s = "" + Character.toUpperCase(symbol);
        paint.setTypeface(GameApplication.typeface);
        paint.setColor(level.getColor());
        canvas.drawText(s, 40, 80, paint);
        // Only doors 'a' to 'y' get a letter texture; '$' and 'z' fall outside these bounds and
        // get none.
        if (symbol >= 'a') {
            if (symbol < 'z') {
                AtlasRegion atlas = new AtlasRegion(signBitmap);
                // Each letter has one registry key, so rendering a level again replaces the
                // earlier bitmap instead of adding a second entry.
                if (registry.contains("doorID_" + symbol))
                    registry.replace("doorID_" + symbol, atlas);
                else
                    registry.add("doorID_" + symbol, atlas);
                int region = registry.getTextureId("doorID_" + symbol);
                int signLabelRegion = registry
                        .getTextureId("doorWing/sign.png");
                MazeModels.replaceTexture(leftWing, region, signLabelRegion);
                MazeModels.replaceTexture(rightWing, region, signLabelRegion);
            }
        }
	}

    /**
     * A door can reverse in mid-slide. A closing door starts opening from its current progress and
     * an opening one starts closing, with no jump.
     */
    public void toggle() {
        if (state == DoorState.CLOSED || state == DoorState.CLOSING) {
            state = DoorState.OPENING;
        } else if (state == DoorState.OPEN|| state==DoorState.OPENING) {
            state = DoorState.CLOSING;
        }
    }

    /**
     * Progress moves 0.001 per millisecond, so a full slide takes 1000 ms; e.g. 16 ms of OPENING
     * from 0.99 gives 1.006, which is clamped to 1 with state OPEN. Returns true when the door was
     * opening or closing in this call.
     */
    public boolean update(long elapsedMilliseconds) {
        boolean updated = false;
        if (state == DoorState.OPENING) {
            progress = progress + elapsedMilliseconds * 0.001f;
            if (progress >= 1.0f) {
                progress = 1.0f;
                state = DoorState.OPEN;
            }
            updated = true;
        }
        if (state == DoorState.CLOSING) {
            progress -= elapsedMilliseconds * 0.001f;
            if (progress <= 0.0f) {
                progress = 0.0f;
                state = DoorState.CLOSED;
            }
            updated = true;
        }
        return updated;
    }

    public void updateWings()
    {
        // The translation is rebuilt from the grid cell each time, so offsets never add up. At
        // progress 1 each wing sits 0.8 cell from the center, in opposite directions.
        if(orientation== Orientation.HORIZONTAL)
        {
            leftWing.resetTranslation();
            leftWing.translate(MazeModels.cellSize * (gridX+progress*0.8f), MazeModels.cellSize*0.0f, MazeModels.cellSize * gridY);
            rightWing.resetTranslation();
            rightWing.translate(MazeModels.cellSize*(gridX-progress*0.8f), MazeModels.cellSize * 0.0f, MazeModels.cellSize * gridY);
        }else
        {
            leftWing.resetTranslation();
            leftWing.translate(MazeModels.cellSize * gridX, MazeModels.cellSize*0.0f, MazeModels.cellSize * (gridY-progress*0.8f));
            rightWing.resetTranslation();
            rightWing.translate(MazeModels.cellSize * gridX, MazeModels.cellSize*0.0f, MazeModels.cellSize * (gridY+progress*0.8f));
        }
    }



}
