/*
 * Loads and holds the maze's shared meshes and textures. The constructor registers the atlas
 * textures listed in textureFileNames and loads base bitmaps. It parses each OBJ model, derives
 * rotated variants by quarter turns about the Y axis, and stores itself in the static instance
 * that tiles read. Getters return copy() of these prototypes. applyGroundTexture and
 * applyWallTexture choose a texture by index, draw a coloured border or stripe on a copy and cache
 * the results under the fixed atlas keys "Ground.png", "Ground_painted.png" and "Wall.png".
 */
package de.veltelin.viadroid;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.veltelin.geometry.AtlasRegion;
import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.Matrix4;
import com.engine.graphics.ObjParser;
import com.veltelin.geometry.RenderHandle;
import com.veltelin.geometry.SceneObject;

import java.io.IOException;
import java.io.InputStream;

public class MazeModels {
	/**
	 * World units per grid cell; tiles multiply grid coordinates by it, so cell (2,5) sits at x
	 * 20, z 50.
	 */
	public static float cellSize = 10.0f;
	public static MazeModels instance = null;
	/**
	 * Indexed by loadWallBitmap's number; any index at or past the end falls back to entry 0.
	 */
	static private String[] wallTextureFiles = new String[]{"concrete.jpg",
		 "wall_texture_7.jpg",
		"wall_texture_1.jpg",
		"wall_texture_2.jpg",
		"wall_texture_4.jpg",
		"wall_texture_8.jpg",
		"wall_texture_9.jpg"};
	/**
	 * Indexed the same way for ground textures; for example, number 2 selects
	 * ground_texture_1.jpg.
	 */
	static private String[] groundTextureFiles = new String[]{
		"concrete.jpg",
		"wall_texture_1.jpg",
		"ground_texture_1.jpg",
		"ground_texture_2.jpg",
		"ground_texture_6.jpg",
		"wall_texture_9.jpg",
		"octopus.jpg"};
	
	

	public static Bitmap metalTexture;
	public static Bitmap buttonTexture;
	public static Bitmap redBitmap;
	public static Bitmap greenBitmap;
	public static Bitmap wallTexture;
	public static Bitmap concreteTexture;
	
	MazeModels(Application app) {
		AtlasRegion.setEnabled(true);
		// textureFileNames is an instance field initializer, which Java runs before this
		// constructor body, so the array is already filled here.
		loadTextures(textureFileNames);
		instance = this;
		metalTexture = loadBitmap("edelstahl.jpg");
		buttonTexture= loadBitmap("button_texture.jpg");
		wallTexture = loadBitmap("wall_texture_1.jpg");
		concreteTexture = loadBitmap("concrete.jpg");
		redBitmap = createColorBitmap(Color.RED);
		greenBitmap = createColorBitmap(Color.GREEN);
		// The solid red bitmap is cached under the sensor texture key.
		cacheBitmap("textures/Sensor.jpg",redBitmap);
		// A null altMaterial means the material file shares the model's base name, here
		// ground.obj.mtl.
		groundModel = loadModel("ground",null,cellSize);
		buttonModel = loadModel("button", "button", cellSize);
		// Each rotated variant bakes a multiple of a quarter turn about Y into its own geometry:
		// π/2, π and 3π/2.
		buttonRot90Model = rotatedCopy(buttonModel,(float) Math.PI/2);
		buttonRot180Model = rotatedCopy(buttonModel,(float) Math.PI);				
		buttonRot270Model = rotatedCopy(buttonModel,(float) (Math.PI*3)/2);		
		
		wallModel = loadModel("wall", "wall", cellSize);
		wallRot90Model = rotatedCopy(wallModel,(float) Math.PI/2);
				
		wallLModel = loadModel("wallL", "wallL", cellSize);
		wallLRot90Model = rotatedCopy(wallLModel,(float) Math.PI/2);
		wallLRot180Model = rotatedCopy(wallLModel,(float) Math.PI);				
		wallLRot270Model = rotatedCopy(wallLModel,(float) (Math.PI*3)/2);

		wallTModel = loadModel("wallT", "wallT", cellSize);
		wallTRot90Model = rotatedCopy(wallTModel,(float) Math.PI/2);
		wallTRot180Model = rotatedCopy(wallTModel,(float) Math.PI);				
		wallTRot270Model = rotatedCopy(wallTModel,(float) (Math.PI*3)/2);		

		wallXModel = loadModel("wallX","wallX",cellSize);
		
		wallIModel = loadModel("wallI","wallI",cellSize);
		wallIRot90Model = rotatedCopy(wallIModel,(float) Math.PI/2);
		wallIRot180Model = rotatedCopy(wallIModel,(float) Math.PI);				
		wallIRot270Model = rotatedCopy(wallIModel,(float) (Math.PI*3)/2);		
		
		terminalModel = loadModel("terminal","terminal",cellSize);
		terminalRot90Model = rotatedCopy(terminalModel,(float) Math.PI/2);
		terminalRot180Model = rotatedCopy(terminalModel,(float) Math.PI);				
		terminalRot270Model = rotatedCopy(terminalModel,(float) (Math.PI*3)/2);		
		
		doorWing3Model = loadModel("doorWing3",null,cellSize);
		doorModel = loadModel("door",null,cellSize);
		doorRot90Model = rotatedCopy(doorModel,(float) Math.PI/2);
		
		// The robot is scaled to 0.75 of a cell, which is 7.5 units with the default cellSize.
		robotModel = loadModel("robot",null, cellSize*0.75f);
	}
	/**
	 * Returns a new 32×32 ARGB bitmap painted with the given colour.
	 */
	private Bitmap createColorBitmap(int color){
		Bitmap bitmap = Bitmap.createBitmap(32,32, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(new Rect(0, 0, 31, 31), paint);
		return bitmap;
	}
	
	/**
	 * Returns a copy with a 30 px frame and four 60 px wide arms reaching from the frame toward
	 * the centre, each stopping 90 px short of it; the source is unchanged. For a 512×512 bitmap
	 * the frame covers x 0–30 and 482–511, and the top arm spans x 226–286 and y 30–166, leaving a
	 * 180 px open square in the middle.
	 */
	public static Bitmap drawBorder(Bitmap bitmap, int color){
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copy);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		int stroke = 30;
		int center_x_start = copy.getWidth() / 2 - stroke;
		int center_x_stop = copy.getWidth() / 2 + stroke;
		int center_y_start = copy.getHeight() / 2 - stroke;
		int center_y_stop = copy.getHeight() / 2 + stroke;
		int border_x_start = 30;
		int border_x_stop = copy.getWidth() -1;
		int border_y_start = 30;
		int border_y_stop = copy.getHeight() -1;
		int inner_x_stop = copy.getWidth() - stroke;
		int inner_y_stop = copy.getHeight() - stroke;
		int en_x1 =  copy.getWidth() / 2 - stroke * 3;
		int en_x2 =  copy.getWidth() / 2 + stroke * 3;
		int en_y1 =  copy.getHeight() / 2 - stroke * 3;
		int en_y2 =  copy.getHeight() / 2 + stroke * 3;
		
		canvas.drawRect(0, 0, border_x_stop, border_y_start, paint); // top side
		canvas.drawRect(0, inner_y_stop, border_x_stop , border_y_stop, paint); // bottom side
		canvas.drawRect(0,border_y_start,border_x_start,inner_y_stop, paint); // left side
		canvas.drawRect(inner_x_stop, border_y_start, border_x_stop, inner_y_stop, paint);// right side
		canvas.drawRect(center_x_start, border_y_start, center_x_stop, en_y1, paint); // top side
		canvas.drawRect(center_x_start, en_y2, center_x_stop, inner_y_stop, paint); // bottom side
		canvas.drawRect(border_x_start, center_y_start, en_x1, center_y_stop, paint); // left side
		canvas.drawRect(en_x2, center_y_start, inner_x_stop, center_y_stop, paint);// right side
		
		return copy;
	}
	/**
	 * Returns a copy with a 30 px horizontal band starting at stripeTop, spanning the full
	 * width; the source bitmap is left unchanged.
	 */
	public static Bitmap drawStripe(Bitmap bitmap, int color, int stripeTop) {	
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copy);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		int stroke = 30;
		
		canvas.drawRect(0, stripeTop, copy.getWidth() -1, stripeTop + stroke, paint);
		return copy;
	}
	
	/**
	 * Reads an asset into a bitmap. When opening fails, the stack trace is printed and the null
	 * stream makes BitmapFactory.decodeStream return null, so callers get null.
	 */
	private static Bitmap loadBitmap(String asset) {
		InputStream st = null;
		try{
		 	st = GameApplication.assetLoader.openAsset(asset);		
		}catch(Exception e){
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(st);
		try {
			if (st != null)
				st.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Only the upper bound of number is checked, so it must be non-negative; for example, wall
	 * number 9 loads concrete.jpg.
	 */
	public static Bitmap loadWallBitmap(boolean wall, int number) {
		String file;
		Bitmap res;
		if (wall) {
			if (number <wallTextureFiles.length)
				file = wallTextureFiles[number];
			else
				file = wallTextureFiles[0];
			Log.d("3D","loading wall bitmap:" + file);
			res = loadBitmap(file);
			Log.d("3D","bitmap loaded:" + res);
		} else {
			if (number < groundTextureFiles.length)
				file = groundTextureFiles[number];
			else
				file = groundTextureFiles[0];
			res = loadBitmap(file);
		}
		return res;
	}

 	/**
 	 * Prototype models filled by the constructor; the public getters return copies of them.
 	 */
 	SceneObject groundModel;
	SceneObject buttonModel;
	SceneObject buttonRot90Model;
	SceneObject buttonRot180Model;
	SceneObject buttonRot270Model;
	SceneObject wallModel;
	SceneObject wallRot90Model;

	SceneObject wallLModel;
	SceneObject wallLRot90Model;
	SceneObject wallLRot180Model;
	SceneObject wallLRot270Model;
	
	SceneObject wallTModel;
	SceneObject wallTRot90Model;
	SceneObject wallTRot180Model;
	SceneObject wallTRot270Model;
	
	SceneObject wallXModel;	
	SceneObject wallIModel;	
	SceneObject wallIRot90Model;	
	SceneObject wallIRot180Model;	
	SceneObject wallIRot270Model;	
	
	SceneObject terminalModel;
	SceneObject terminalRot90Model;
	SceneObject terminalRot180Model;
	SceneObject terminalRot270Model;
		
	SceneObject doorWing3Model;
	SceneObject doorModel;
	SceneObject doorRot90Model;
	SceneObject robotModel;

	/**
	 * Rotates a copy about Y, applies the transform to bake the rotation in, then resets its scale
	 * before returning it.
	 */
	private SceneObject rotatedCopy(SceneObject src, float angle) {
		SceneObject dst = new SceneObject(src, false);
		dst.rotateY(angle);
		dst.applyTransform();
		dst.resetScale();
		return dst;
	}

	/**
	 * Opens baseFile.obj and either altMaterial.obj.mtl or baseFile.obj.mtl, parses them at the
	 * given size and merges the parts. Any exception is swallowed and null is returned.
	 */
	private SceneObject loadModel(String baseFile, String altMaterial, float size) {
		SceneObject model = null;
		try {
			
			InputStream modelStream = GameApplication.assetLoader.openAsset(baseFile+".obj");
			String materialName = altMaterial != null ? altMaterial : baseFile;
			InputStream materialStream = GameApplication.assetLoader.openAsset(materialName+".obj.mtl");
			SceneObject[] models = ObjParser.parse(modelStream,materialStream, size);
			model = combineModels(models);
		} catch (Exception e) {
						
		}
		return model;
	}

	/**
	 * Merges all parsed parts into one object and bakes a half turn about Y. It then sets an
	 * identity rotation matrix, so the stored rotation no longer holds that half turn.
	 */
	private SceneObject combineModels(SceneObject[] models) {
		SceneObject dst = SceneObject.merge(models);				
		dst.rotateY((float) Math.PI);
		dst.applyTransform();
		dst.setRotation(new Matrix4());
		return dst;
	}

	/**
	 * Retextures every polygon whose texture id equals texture; note that the new texture comes
	 * before the old one in the parameter list.
	 */
	static void replaceTexture(SceneObject model, int newTexture, int texture) {
		RenderHandle handle = model.getHandle();
		int size = handle.size();
		for(int i= 0 ; i < size; i++) {
			if (handle.get(i) == texture)
				handle.set(i, newTexture);
		}
	}

	/**
	 * The region is prepared before registration. An existing key is replaced rather than added
	 * again, so repeated level setups overwrite the earlier bitmap.
	 */
	public static void cacheBitmap(String key, Bitmap bitmap) {
		AtlasRegistry registry = AtlasRegistry.getInstance();
		AtlasRegion t = new AtlasRegion(bitmap);
		t.prepare();
		if (registry.contains(key))
			registry.replace(key,t);
		else
			registry.add(key,t);
	}

	// entries come in pairs: texture key followed by its asset file
	private void loadTextures(String[] textures) {
		AtlasRegistry registry = AtlasRegistry.getInstance();
		// Steps two entries at a time. A failing pair, such as one with a missing asset, is
		// skipped silently and loading continues with the next pair.
		for(int i = 0 ; i < textures.length ; i += 2) {
			try {
				String key = textures[i];
				String value = textures[i+1];
				InputStream bitmapStream = GameApplication.assetLoader.openAsset(value);
				AtlasRegion texture = new AtlasRegion(bitmapStream);
				texture.prepare();
				registry.add(key, texture);
			}catch(Exception e) {
				
			}
		}
	}

	/**
	 * Key/file pairs for loadTextures; one file may back several keys, as edelstahl.jpg does for
	 * both doorWing entries.
	 */
	String[] textureFileNames = new String[] {
			"Terminal.png","terminal_texture.jpg",
			"TerminalFront.png","wall_texture_2.jpg",
			"doorWing/sign.png", "edelstahl.jpg",
			"doorWing/material.png", "edelstahl.jpg",
			"textures/aluminum.jpg","aluminum.jpg",
			"door/material_1.jpg", "metal_ground.jpg",
			"door/material_2.jpg", "metal_knobs.jpg",
			"textures/button.png","button_texture.jpg",
			"Top.png", "concrete.jpg",
			"Top-dark.png", "concrete_dark.jpg",
			"textures/speaker.jpg","speaker.jpg",
			"textures/Sheldon.png", "sheldon_txt.png",
			"commandTexture/TURN_RIGHT", "turn_right_txt.png",
			"commandTexture/TURN_LEFT", "turn_left_txt.png",
			"commandTexture/FORWARD", "forward_txt.png",
			"commandTexture/001", "001.png",
	};
	
	/**
	 * Caches a bordered copy as "Ground_painted.png" and the unmodified bitmap as "Ground.png".
	 */
	private void saveGroundTextures(Bitmap bitmap, int color) {
		cacheBitmap("Ground_painted.png", drawBorder(bitmap,color));
		cacheBitmap("Ground.png", bitmap);		
	}

	/**
	 * For example, stripeTop 100 colours a band from y 100 to y 130 across the "Wall.png" texture.
	 */
	private void saveWallTexture(Bitmap bitmap, int color, int stripeTop) {
		cacheBitmap("Wall.png", drawStripe(bitmap, color, stripeTop));
	}

	public SceneObject getDoorRot90Model() {
		return doorRot90Model.copy();
	}

	/**
	 * Besides calling copy(), replaces the copy's mesh with a clone of the prototype's mesh,
	 * unlike the other getters.
	 */
	public SceneObject getDoorWing3Model() {
		SceneObject object = doorWing3Model.copy();
		object.setMesh(doorWing3Model.getMesh().cloneMesh(true));
		return object;
	}

	public SceneObject getRobotModel() {
		return robotModel.copy();
	}

	/**
	 * i selects from groundTextureFiles with the same fallback to entry 0; seamColor paints the
	 * border of the painted variant.
	 */
	public void applyGroundTexture(int i, int seamColor) {
		saveGroundTextures(loadWallBitmap(false, i), seamColor);

	}

	/**
	 * i selects from wallTextureFiles; seamColor and seamY set the colour and top row of the
	 * stripe drawn into "Wall.png".
	 */
	public void applyWallTexture(int i, int seamColor, int seamY) {
		saveWallTexture(loadWallBitmap(true, i), seamColor, seamY);	
	}

	/**
	 * Like every getter here, returns copy() of a prototype; callers such as the tiles translate
	 * and rebuild the result.
	 */
	public SceneObject getGroundModel() {
		return groundModel.copy();
	}

	public SceneObject getWallModel() {
		return wallModel.copy();
	}

	public SceneObject getWallRot90Model() {
		return wallRot90Model.copy();
	}

	public SceneObject getWallIModel() {
		return wallIModel.copy();
	}

	public SceneObject getWallIRot90Model() {
		return wallIRot90Model.copy();
	}

	public SceneObject getWallIRot180Model() {
		return wallIRot180Model.copy();
	}

	public SceneObject getWallIRot270Model() {
		return wallIRot270Model.copy();
	}

	public SceneObject getWallTModel() {
		return wallTModel.copy();
	}

	public SceneObject getWallTRot90Model() {
		return wallTRot90Model.copy();
	}

	public SceneObject getWallTRot180Model() {
		return wallTRot180Model.copy();
	}

	public SceneObject getWallTRot270Model() {
		return wallTRot270Model.copy();
	}

	public SceneObject getWallLModel() {
		return wallLModel.copy();
	}

	public SceneObject getWallLRot90Model() {
		return wallLRot90Model.copy();
	}

	public SceneObject getWallLRot180Model() {
		return wallLRot180Model.copy();
	}

	public SceneObject getWallLRot270Model() {
		return wallLRot270Model.copy();
	}

	public SceneObject getWallXModel() {
		return wallXModel.copy();
	}

	public SceneObject getTerminalModel() {
		return terminalModel.copy();
	}

	public SceneObject getTerminalRot90Model() {
		return terminalRot90Model.copy();
	}

	public SceneObject getTerminalRot180Model() {
		return terminalRot180Model.copy();
	}

	public SceneObject getTerminalRot270Model() {		
		return terminalRot270Model.copy();
	}

	public SceneObject getButtonModel() {
		return buttonModel.copy();
	}

	public SceneObject getButtonRot90Model() {
		return buttonRot90Model.copy();
	}

	public SceneObject getButtonRot180Model() {
		return buttonRot180Model.copy();
	}

	public SceneObject getButtonRot270Model() {
		return buttonRot270Model.copy();
	}

	public SceneObject getDoorModel() {
		return doorModel.copy();
	}
}
