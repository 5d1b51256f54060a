package com.veltelin.geometry;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface drawn on: its size in pixels and the GL10 that Engine.draw uses.
 */
public class Viewport {
	/** render mode; from 2 on objects use buffers */
	public static int mode = 1;
	final GL10 gl;
	public int screenWidth, screenHeight;
	/** half the screen size: the screen centre */
	public int innerWidth, innerHeight;

	public Viewport(GL10 gl, int width, int height) {
		this.gl = gl;
		screenWidth = width;
		screenHeight = height;
		// Integer halves: a width of 801 gives 400.
		innerWidth = width / 2;
		innerHeight = height / 2;
		gl.glViewport(0, 0, width, height);
		// Enabled once here, so Transformer can skip depth sorting.
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	public void clear(Attributes color) {
		gl.glClearColor(color.red / 255f, color.green / 255f, color.blue / 255f, 1);
		// Depths are cleared each frame along with colour, so old depths cannot hide new faces.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	/** Ends the frame; GLSurfaceView swaps the buffers. */
	public void display() {
		gl.glFlush();
	}
}
