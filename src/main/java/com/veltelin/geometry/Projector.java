package com.veltelin.geometry;

public final class Projector {

	private static Matrix4 scratch = new Matrix4();

	public static Vector3 project(Camera camera, Viewport viewport, int x, int y, float z, Vector3 result) {

		camera.setSize(viewport.screenWidth, viewport.screenHeight);

		// Example: innerWidth 320 with overscanX 0.1 gives 320 + 64 = 384, the offset subtracted
		// from x.
		float outerLeft = viewport.innerWidth + viewport.innerWidth * 2.0f * Config.overscanX;
		float outerDown = viewport.innerHeight + viewport.innerHeight * 2.0f * Config.overscanY;

		result.set((x - outerLeft) * z / camera.width, 
				(y - outerDown) * z / camera.height, z);

		return result;
	}

}
