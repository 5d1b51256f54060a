package com.veltelin.geometry;

import java.io.Serializable;

/**
 * Per-corner data of an object: u/v (count slots), extra u/v sets for texture layers 1.., and
 * colours; adds and finds vertices on its mesh.
 */
class VertexData implements Serializable {
	float[] uCoords, vCoords;
	float[][] multiUCoords, multiVCoords;
	int[] colors;
	int count;
	Frame mesh;

	VertexData(int capacity, Frame mesh) {
		count = capacity;
		uCoords = new float[capacity];
		vCoords = new float[capacity];
		this.mesh = mesh;
	}

	void setMesh(Frame mesh) {
		this.mesh = mesh;
	}

	int addVertex(float x, float y, float z) {
		// There is no bounds check: past the mesh's capacity the array write throws.
		int i = mesh.vertexCount++;
		mesh.xCoords[i] = x;
		mesh.yCoords[i] = y;
		mesh.zCoords[i] = z;
		return i;
	}

	/** The vertex at exactly this position, -1 if none. */
	int findVertex(float x, float y, float z) {
		// Exact float comparison: 0 and -0 match, NaN never does.
		for (int i = 0; i < mesh.vertexCount; i++)
			if (mesh.xCoords[i] == x && mesh.yCoords[i] == y && mesh.zCoords[i] == z)
				return i;
		return -1;
	}

	void initColors() {
		// Allocated once, with count slots.
		if (colors == null)
			colors = new int[count];
	}

	void initMultiCoords() {
		if (multiUCoords == null) {
			// Layer 0 lives in uCoords/vCoords, so only maxTextureLayers - 1 extra sets exist.
			multiUCoords = new float[Config.maxTextureLayers - 1][count];
			multiVCoords = new float[Config.maxTextureLayers - 1][count];
		}
	}

	/** Cuts the arrays down to the corners in use. */
	void compact() {
		int n = mesh.cornerCount;
		// Never grows the arrays; a cornerCount of 0 leaves them empty.
		if (n >= count)
			return;
		count = n;
		uCoords = java.util.Arrays.copyOf(uCoords, n);
		vCoords = java.util.Arrays.copyOf(vCoords, n);
		if (colors != null)
			colors = java.util.Arrays.copyOf(colors, n);
		if (multiUCoords != null)
			for (int i = 0; i < multiUCoords.length; i++) {
				multiUCoords[i] = java.util.Arrays.copyOf(multiUCoords[i], n);
				multiVCoords[i] = java.util.Arrays.copyOf(multiVCoords[i], n);
			}
	}
}
