package com.veltelin.geometry;

/**
 * Engine-wide settings, read by the engine and set by the application.
 */
public final class Config {
	/** clipping planes, distances along the camera's view axis (Engine.setClippingPlanes) */
	public static float nearPlane = 1.0f;
	/**
	 * Engine.draw passes both planes to glFrustumf. GL rejects a near plane that is not above 0 or
	 * that equals far.
	 */
	public static float farPlane = 1000.0f;
	/** screen border beyond the inner area, as a fraction of the inner half size */
	public static float overscanX = 0.0f;
	public static float overscanY = 0.0f;
	public static int maxChildren = 8;
	/** texture layers a polygon may carry; layer 0 uses the object's main uv and textureIds */
	public static int maxTextureLayers = 4;
	/** a light reaches this far when its range is not set; negative: without limit */
	public static float defaultLightDistance = -1.0f;
	public static boolean useDefaultAttenuation = false;
	public static float defaultAttenuation = 0.0f;
	public static boolean reduceTextureSets = false;
	public static boolean sortByTexture = true;
	public static boolean animateOnBuild = false;
	public static int maxVertices = 10000;
	public static int maxObjects = 100;
}
