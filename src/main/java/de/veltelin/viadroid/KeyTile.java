/*
 * Wall tile that also draws a labelled button. render turns the button toward a neighbouring
 * plus-marker tile, paints the uppercase key onto a copy of the shared button texture, registers
 * it as "buttonID_" plus the key, and places it on the tile's cell. facing is set only by render.
 * notifyListeners toggles every door added through addListener.
 */
package de.veltelin.viadroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.veltelin.geometry.AtlasRegion;
import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.Engine;
import com.veltelin.geometry.SceneObject;

import java.util.ArrayList;

public class KeyTile extends WallTile {
	char key;
	ArrayList<Door> listeners;
	private int facing;
	static int DIR_UP = 1;
	static int DIR_RIGHT = -1;
	static int DIR_DOWN = 2;
	static int DIR_LEFT = -2;
	
	public KeyTile(char k, int x, int y) {
		super(x,y);
		this.key = k;
	}
	public char getKey() {
		return key;
	}
	@Override
	public void render(Engine engine, Level level) {
		super.render(engine, level);
		SceneObject buttonModel;
		// Neighbours are tested above (gridY-1), then right, then below; the first plus marker
		// decides the model and facing, and with none the button faces up using the 270° model.
		if (level.isPlusMarker(level.getTile(gridX, gridY-1))) {
			buttonModel = MazeModels.instance.getButtonRot180Model();
			facing = DIR_DOWN;
		}else
		if (level.isPlusMarker(level.getTile(gridX+1, gridY))) {
			buttonModel = MazeModels.instance.getButtonRot90Model();
			facing = DIR_RIGHT;
		}else
		if (level.isPlusMarker(level.getTile(gridX, gridY+1))) {
			buttonModel = MazeModels.instance.getButtonModel();
			facing = DIR_LEFT;
		}else{
			buttonModel = MazeModels.instance.getButtonRot270Model();
			facing = DIR_UP;
		}						

		
		AtlasRegistry registry = AtlasRegistry.getInstance();
		// Copying keeps the shared buttonTexture free of letters, since every key tile draws its
		// own label; the copy must be mutable for the Canvas to draw on it.
		Bitmap bitmap = MazeModels.buttonTexture.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(60);
		String keyString = "" + Character.toUpperCase(key);
		paint.setTypeface(GameApplication.typeface);
		paint.setColor(level.getColor());
		canvas.drawText(keyString, 65, 100, paint);
		AtlasRegion t = new AtlasRegion(bitmap);
		
		if (registry.contains("buttonID_" + key)) {
			registry.replace("buttonID_" + key, t);
		}else
		registry.add("buttonID_" + key, t);
		buttonModel.setTexture("buttonID_" + key);
		
		buttonModel.translate(gridX*MazeModels.cellSize,0.0f,gridY*MazeModels.cellSize);
		buttonModel.rebuild();
		engine.addObject(buttonModel);		
	}
	/**
	 * The list is created on first use; a door added twice is toggled twice per notify, which
	 * cancels out.
	 */
	void addListener(Door door) {
		if (listeners == null)
			listeners = new ArrayList<Door>();
		listeners.add(door);
	}
	public void notifyListeners() {
		if (listeners != null) {
			for(Door d : listeners)
				d.toggle();
		}
	}
	public int getFacing() 
	{
		return facing;
	}
	
}
