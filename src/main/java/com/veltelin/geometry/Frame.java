package com.veltelin.geometry;

import java.io.Serializable;
import java.util.List;

/**
 * The mesh of an object: vertices with normals, corners (each pointing at a vertex) and triangles
 * (three corners each). A bounding box, when set, takes the eight vertices bboxStart..bboxEnd at
 * the end of the vertex list.
 */
public class Frame implements Serializable {
	/**
	 * The capacity bounds corners and vertices alike, since the coordinate arrays are sized by it.
	 */
	int maxCorners;
	int cornerCount, vertexCount, polygonCount;
	int[] cornerVertex;
	int[][] polygonCorners;
	float[] xCoords, yCoords, zCoords;
	float[] xNormals, yNormals, zNormals;
	int bboxStart, bboxEnd;
	boolean prepared, processed;
	List<Modifier> modifiers;
	Object morphData;

	public Frame(int capacity) {
		maxCorners = capacity;
		cornerVertex = new int[capacity];
		// Room for capacity / 3 + 1 triangles: a capacity of 10 gives 4 rows.
		polygonCorners = new int[capacity / 3 + 1][3];
		xCoords = new float[capacity];
		yCoords = new float[capacity];
		zCoords = new float[capacity];
		xNormals = new float[capacity];
		yNormals = new float[capacity];
		zNormals = new float[capacity];
	}

	/** A copy with its own arrays; without normals when withNormals is false. */
	public Frame cloneMesh(boolean withNormals) {
		Frame f = new Frame(maxCorners);
		f.cornerCount = cornerCount;
		f.vertexCount = vertexCount;
		f.polygonCount = polygonCount;
		f.bboxStart = bboxStart;
		f.bboxEnd = bboxEnd;
		f.prepared = prepared;
		f.processed = processed;
		// modifiers and morphData are shared with the copy, not duplicated.
		f.modifiers = modifiers;
		f.morphData = morphData;
		// The whole capacity is copied, unused slots included.
		System.arraycopy(cornerVertex, 0, f.cornerVertex, 0, maxCorners);
		for (int i = 0; i < polygonCorners.length; i++)
			System.arraycopy(polygonCorners[i], 0, f.polygonCorners[i], 0, 3);
		System.arraycopy(xCoords, 0, f.xCoords, 0, maxCorners);
		System.arraycopy(yCoords, 0, f.yCoords, 0, maxCorners);
		System.arraycopy(zCoords, 0, f.zCoords, 0, maxCorners);
		// Without normals, the copy's normal arrays stay zero until prepare runs.
		if (withNormals) {
			System.arraycopy(xNormals, 0, f.xNormals, 0, maxCorners);
			System.arraycopy(yNormals, 0, f.yNormals, 0, maxCorners);
			System.arraycopy(zNormals, 0, f.zNormals, 0, maxCorners);
		}
		return f;
	}

	/**
	 * Bakes the matrix (rotation, carrying the scale) into the vertices, turning them about the
	 * point (x, y, z); normals are turned and set back to unit length.
	 */
	void applyTransform(Matrix4 matrix, float x, float y, float z, float scale) {
		float[][] m = matrix.mat;
		for (int i = 0; i < vertexCount; i++) {
			// The pivot is subtracted and then added back, so the turn is about (x, y, z). Row 3
			// of the matrix is not applied.
			float vx = xCoords[i] - x, vy = yCoords[i] - y, vz = zCoords[i] - z;
			xCoords[i] = vx * m[0][0] + vy * m[1][0] + vz * m[2][0] + x;
			yCoords[i] = vx * m[0][1] + vy * m[1][1] + vz * m[2][1] + y;
			zCoords[i] = vx * m[0][2] + vy * m[1][2] + vz * m[2][2] + z;
			float nx = xNormals[i], ny = yNormals[i], nz = zNormals[i];
			float tx = nx * m[0][0] + ny * m[1][0] + nz * m[2][0];
			float ty = nx * m[0][1] + ny * m[1][1] + nz * m[2][1];
			float tz = nx * m[0][2] + ny * m[1][2] + nz * m[2][2];
			// Normals are rescaled because the matrix may carry scale. A zero normal stays zero,
			// since l is then taken as 1.
			float l = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
			if (l == 0)
				l = 1;
			xNormals[i] = tx / l;
			yNormals[i] = ty / l;
			zNormals[i] = tz / l;
		}
	}

	/** minX, maxX, minY, maxY, minZ, maxZ of the vertices before the bounding box vertices. */
	public float[] getBoundingBox() {
		// A bboxStart of 0 means no box, so all vertices count. With no vertices the result is all
		// zeros.
		int n = bboxStart != 0 ? bboxStart : vertexCount;
		float[] b = new float[6];
		for (int i = 0; i < n; i++) {
			float[] v = {xCoords[i], yCoords[i], zCoords[i]};
			for (int k = 0; k < 3; k++) {
				// The first vertex seeds min and max, so the zero start values never enter the
				// box.
				if (i == 0 || v[k] < b[2 * k])
					b[2 * k] = v[k];
				if (i == 0 || v[k] > b[2 * k + 1])
					b[2 * k + 1] = v[k];
			}
		}
		return b;
	}

	/** The centre of the bounding box. */
	public Vector3 getCenter() {
		float[] b = getBoundingBox();
		return new Vector3((b[0] + b[1]) / 2, (b[2] + b[3]) / 2, (b[4] + b[5]) / 2);
	}

	/** Vertex normals: the unit sum of the normals of the triangles around each vertex. */
	void prepare() {
		for (int i = 0; i < vertexCount; i++)
			xNormals[i] = yNormals[i] = zNormals[i] = 0;
		for (int p = 0; p < polygonCount; p++) {
			int a = cornerVertex[polygonCorners[p][0]], b = cornerVertex[polygonCorners[p][1]], c = cornerVertex[polygonCorners[p][2]];
			float ux = xCoords[b] - xCoords[a], uy = yCoords[b] - yCoords[a], uz = zCoords[b] - zCoords[a];
			float wx = xCoords[c] - xCoords[a], wy = yCoords[c] - yCoords[a], wz = zCoords[c] - zCoords[a];
			// This is the cross product (b - a) × (c - a). Its length is twice the triangle's
			// area, so larger triangles weigh more in the sum.
			float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
			for (int v : new int[] {a, b, c}) {
				xNormals[v] += nx;
				yNormals[v] += ny;
				zNormals[v] += nz;
			}
		}
		for (int i = 0; i < vertexCount; i++) {
			float l = (float) Math.sqrt(xNormals[i] * xNormals[i] + yNormals[i] * yNormals[i] + zNormals[i] * zNormals[i]);
			// A vertex in no triangle, or only in degenerate ones, keeps a zero normal.
			if (l != 0) {
				xNormals[i] /= l;
				yNormals[i] /= l;
				zNormals[i] /= l;
			}
		}
		prepared = true;
	}

	/** One Face a polygon, added to the object. */
	void compile(Engine world, SceneObject object) {
		// Face i is polygon i, which Engine.draw and its texture lookup rely on.
		for (int i = 0; i < polygonCount; i++)
			object.addFace(new Face(i));
	}

	/** Nothing to convert for this renderer. */
	void process(VertexData data) {
		processed = true;
	}

	/** Recomputes the normals after the vertices were changed. */
	public void update() {
		prepare();
	}
}
