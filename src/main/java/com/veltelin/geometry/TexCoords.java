package com.veltelin.geometry;

import java.io.Serializable;

/**
 * Texture and u/v of a triangle's three corners, per texture layer; layer 0 is the main one.
 */
public class TexCoords implements Serializable {
	float[] firstU, firstV, secondU, secondV, thirdU, thirdV;
	int[] textures, modes;
	int layerCount = 1;

	public TexCoords(int texture, float u0, float v0, float u1, float v1, float u2, float v2) {
		// Arrays are sized when built. Layers above 0 stay zero, and layerCount starts at 1.
		int n = Config.maxTextureLayers;
		firstU = new float[n];
		firstV = new float[n];
		secondU = new float[n];
		secondV = new float[n];
		thirdU = new float[n];
		thirdV = new float[n];
		textures = new int[n];
		modes = new int[n];
		textures[0] = texture;
		firstU[0] = u0;
		firstV[0] = v0;
		secondU[0] = u1;
		secondV[0] = v1;
		thirdU[0] = u2;
		thirdV[0] = v2;
	}
}
