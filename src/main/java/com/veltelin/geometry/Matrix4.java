package com.veltelin.geometry;

import java.io.Serializable;

/**
 * 4x4 matrix for row vectors (v' = v * M): rows 0..2 hold the rotated axes, row 3 the
 * translation. matMul, translate and the rotations multiply onto the right of this matrix.
 */
public class Matrix4 implements Serializable {
	public float[][] mat = new float[4][4];

	public Matrix4() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				mat[i][j] = i == j ? 1 : 0;
	}

	public void setTo(Matrix4 m) {
		for (int i = 0; i < 4; i++)
			System.arraycopy(m.mat[i], 0, mat[i], 0, 4);
	}

	public Matrix4 cloneMatrix() {
		Matrix4 m = new Matrix4();
		m.setTo(this);
		return m;
	}

	/** this = this * m */
	public void matMul(Matrix4 m) {
		float[][] b = m.mat;
		for (int i = 0; i < 4; i++) {
			float[] r = mat[i];
			// The row is saved first because r is overwritten while its old values are still
			// needed.
			float r0 = r[0], r1 = r[1], r2 = r[2], r3 = r[3];
			for (int j = 0; j < 4; j++)
				r[j] = r0 * b[0][j] + r1 * b[1][j] + r2 * b[2][j] + r3 * b[3][j];
		}
	}

	/** Returns this * m as a new matrix. */
	public Matrix4 multiplied(Matrix4 m) {
		Matrix4 r = cloneMatrix();
		r.matMul(m);
		return r;
	}

	public void translate(float x, float y, float z) {
		for (int i = 0; i < 4; i++) {
			// Right-multiplies by a translation: identity.translate(2, 0, 0) gives row 3 = (2, 0,
			// 0, 1).
			mat[i][0] += mat[i][3] * x;
			mat[i][1] += mat[i][3] * y;
			mat[i][2] += mat[i][3] * z;
		}
	}

	private void rotate(int a, int b, float angle) {
		Matrix4 r = new Matrix4();
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		// rotateX uses (1, 2): a quarter turn takes +y to +z. rotateY uses (2, 0), taking +z to
		// +x.
		r.mat[a][a] = c;
		r.mat[a][b] = s;
		r.mat[b][a] = -s;
		r.mat[b][b] = c;
		matMul(r);
	}

	public void rotateX(float angle) {
		rotate(1, 2, angle);
	}

	/** A quarter turn takes +z to +x. */
	public void rotateY(float angle) {
		rotate(2, 0, angle);
	}

	/** Rotation about the given axis through the origin. */
	public void rotateAxis(Vector3 axis, float angle) {
		Vector3 n = axis.normalize();
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
		float x = n.x, y = n.y, z = n.z;
		Matrix4 r = new Matrix4();
		float[][] m = r.mat;
		// The axis-angle matrix is laid out for row vectors, the transpose of the column-vector
		// form.
		m[0][0] = t * x * x + c;
		m[1][0] = t * x * y - s * z;
		m[2][0] = t * x * z + s * y;
		m[0][1] = t * x * y + s * z;
		m[1][1] = t * y * y + c;
		m[2][1] = t * y * z - s * x;
		m[0][2] = t * x * z - s * y;
		m[1][2] = t * y * z + s * x;
		m[2][2] = t * z * z + c;
		matMul(r);
	}

	/** Scales the rotation part (the upper 3x3). */
	public void scalarMul(float f) {
		// Row 3, the translation, is left unscaled.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				mat[i][j] *= f;
	}

	/** Writes the inverse of this matrix into target (Gauss-Jordan with pivoting). */
	public void invertInto(Matrix4 target) {
		// Works on a copy, so target may be this matrix.
		float[][] a = new float[4][8];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(mat[i], 0, a[i], 0, 4);
			a[i][4 + i] = 1;
		}
		for (int c = 0; c < 4; c++) {
			// Partial pivoting: the row with the largest entry in column c becomes the pivot,
			// which keeps the division stable.
			int p = c;
			for (int r = c + 1; r < 4; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
					p = r;
			float[] t = a[p];
			a[p] = a[c];
			a[c] = t;
			float d = a[c][c];
			// A column without a nonzero pivot is skipped rather than failing; the result is then
			// not an inverse.
			if (d == 0)
				continue;
			for (int j = 0; j < 8; j++)
				a[c][j] /= d;
			for (int r = 0; r < 4; r++) {
				float f = a[r][c];
				if (r != c && f != 0)
					for (int j = 0; j < 8; j++)
						a[r][j] -= f * a[c][j];
			}
		}
		for (int i = 0; i < 4; i++)
			System.arraycopy(a[i], 4, target.mat[i], 0, 4);
	}

	public void transposeInto(Matrix4 target) {
		// Goes through a temporary, so target may be this matrix.
		float[][] t = new float[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				t[j][i] = mat[i][j];
		for (int i = 0; i < 4; i++)
			System.arraycopy(t[i], 0, target.mat[i], 0, 4);
	}

	/** The z axis (row 2) of the rotation part. */
	public Vector3 getAxis() {
		return new Vector3(mat[2][0], mat[2][1], mat[2][2]);
	}

	/** Re-orthonormalises the rotation rows (Gram-Schmidt), removing drift from many products. */
	public void update() {
		for (int i = 0; i < 3; i++) {
			float[] r = mat[i];
			// Projections onto earlier rows are removed before normalising. Row 0 is only
			// normalised, and row 3 is untouched.
			for (int k = 0; k < i; k++) {
				float[] q = mat[k];
				float d = r[0] * q[0] + r[1] * q[1] + r[2] * q[2];
				r[0] -= d * q[0];
				r[1] -= d * q[1];
				r[2] -= d * q[2];
			}
			float l = (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
			if (l != 0) {
				r[0] /= l;
				r[1] /= l;
				r[2] /= l;
			}
		}
	}
}
