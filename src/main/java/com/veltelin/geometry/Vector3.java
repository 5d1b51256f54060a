package com.veltelin.geometry;

import java.io.Serializable;

/**
 * A point or direction in space; add, scale, rotateY, matMul and set change this vector, plus,
 * minus, subtract and normalize return a new one.
 */
public class Vector3 implements Serializable {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Doubles are narrowed to float.
	 */
	public Vector3(double x, double y, double z) {
		this((float) x, (float) y, (float) z);
	}

	public void set(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(Vector3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public Vector3 plus(Vector3 v) {
		return new Vector3(x + v.x, y + v.y, z + v.z);
	}

	public Vector3 minus(Vector3 v) {
		return new Vector3(x - v.x, y - v.y, z - v.z);
	}

	public Vector3 subtract(Vector3 v) {
		return minus(v);
	}

	public void scale(float f) {
		x *= f;
		y *= f;
		z *= f;
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/** A zero vector stays zero. */
	public Vector3 normalize() {
		float l = length();
		// Returns a new vector in both cases, so a zero input never produces NaN.
		return l == 0 ? new Vector3(x, y, z) : new Vector3(x / l, y / l, z / l);
	}

	public float distanceTo(Vector3 v) {
		return minus(v).length();
	}

	/** Same turn as Matrix4.rotateY: a quarter turn takes +z to +x. */
	public void rotateY(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		// At a quarter turn, (0, 0, 1) becomes (1, 0, 0).
		float nx = x * c + z * s;
		z = z * c - x * s;
		x = nx;
	}

	/** Row vector times matrix, with w = 1 (translation row applied). */
	public void matMul(Matrix4 m) {
		float[][] a = m.mat;
		// Row 3 is added as if w = 1, so this suits points; a direction would be shifted.
		float nx = x * a[0][0] + y * a[1][0] + z * a[2][0] + a[3][0];
		float ny = x * a[0][1] + y * a[1][1] + z * a[2][1] + a[3][1];
		float nz = x * a[0][2] + y * a[1][2] + z * a[2][2] + a[3][2];
		x = nx;
		y = ny;
		z = nz;
	}
}
