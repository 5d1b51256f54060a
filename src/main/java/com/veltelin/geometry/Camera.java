package com.veltelin.geometry;

import java.io.Serializable;

/**
 * The eye: position x y z and backMatrix, which turns world offsets from the eye into camera
 * space (x right, y down, z into the screen; a point is seen at depth z). World y points down, so
 * "above the maze" is negative y.
 */
public class Camera implements Serializable {
	public float x, y, z;
	public Matrix4 backMatrix = new Matrix4();
	/** tan of half the horizontal and vertical view angles */
	public float xFactor = 0.7f, yFactor = 0.7f;
	/** focal length in pixels along x and y, set by setSize */
	public float width = 1, height = 1;

	public void setSize(int w, int h) {
		// For 800 x 480 with xFactor 0.7: yFactor 0.42, width 400 / 0.7 ≈ 571.4 and height 240 /
		// 0.42 ≈ 571.4, so pixels stay square.
		yFactor = xFactor * h / w;
		width = w * 0.5f / xFactor;
		height = h * 0.5f / yFactor;
	}

	public Vector3 getPosition() {
		return new Vector3(x, y, z);
	}

	public Vector3 getPosition(Vector3 target) {
		target.x = x;
		target.y = y;
		target.z = z;
		return target;
	}

	public void setPosition(Vector3 p) {
		setPosition(p.x, p.y, p.z);
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Matrix4 getMatrix() {
		return backMatrix;
	}

	/** Turns the camera to the point; screen down stays as close to world down (+y) as it can. */
	public void lookAt(Vector3 target) {
		Vector3 f = new Vector3(target.x - x, target.y - y, target.z - z).normalize();
		// A target at the eye normalizes to zero and leaves the matrix unchanged.
		if (f.length() == 0)
			return;
		float d = f.y;
		// This is world down (0, 1, 0) minus its part along f, so it is perpendicular to the view
		// direction.
		Vector3 down = new Vector3(-d * f.x, 1 - d * f.y, -d * f.z);
		// Looking straight up or down, +y lies along f, so -z stands in as down.
		if (down.length() < 1e-4f)
			down = new Vector3(0, 0, -1);
		down = down.normalize();
		// right = down x forward
		Vector3 r = new Vector3(down.y * f.z - down.z * f.y, down.z * f.x - down.x * f.z, down.x * f.y - down.y * f.x);
		// Columns 0, 1 and 2 hold right, down and forward, so a row-vector offset times this
		// matrix gives (x right, y down, depth).
		float[][] m = backMatrix.mat;
		backMatrix.setIdentity();
		m[0][0] = r.x;
		m[1][0] = r.y;
		m[2][0] = r.z;
		m[0][1] = down.x;
		m[1][1] = down.y;
		m[2][1] = down.z;
		m[0][2] = f.x;
		m[1][2] = f.y;
		m[2][2] = f.z;
	}
}
