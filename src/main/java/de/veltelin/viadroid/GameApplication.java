/*
 * Holds process-wide static state: the Application instance, set in onCreate, plus text size,
 * typeface, asset loader, start flag and models shared by other classes.
 */
package de.veltelin.viadroid;

import android.app.Application;
import android.graphics.Typeface;

public class GameApplication extends Application {
	static public int textSize;
	public static Application instance;
	public static Typeface typeface = null;
	public static AssetLoader assetLoader;
	public static boolean started = false;
	public static MazeModels assets = null;

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}

}
