package com.veltelin.geometry;

import java.io.Serializable;

class LightList implements Serializable {
	/**
	 * Reused for every light and every call rather than allocating a matrix per update.
	 */
	private Matrix4 scratchMatrix = new Matrix4(); 
	int capacity;
	float[] dirX, dirY, dirZ;
	float[] fixedDistance;
	boolean[] enabled;
	int mode = 1;

	int count;

	float[] posX, posY, posZ;

	float[] eyeX, eyeY, eyeZ;
	Matrix4[] lightMatrices;
	boolean[] defined;
	float[] red, green, blue;

	LightList(int max) {
		capacity = max;
		count = 0;
		
		posX = new float[capacity];
		posY= new float[capacity];
		posZ = new float[capacity];

		eyeX = new float[capacity];
		eyeY= new float[capacity];
		eyeZ = new float[capacity];
	
		dirX = new float[capacity];
		dirZ = new float[capacity];
		dirY = new float[capacity];

		lightMatrices = new Matrix4[capacity];
		red = new float[capacity];
		green = new float[capacity];
		blue = new float[capacity];

		enabled = new boolean[capacity];
		attenuation = new float[capacity];
		range = new float[capacity];

		fixedDistance = new float[capacity];
		defined = new boolean[capacity];
		for (int i = 0; i < capacity; i++) {
			// Marks attenuation and range as never set.
			attenuation[i] = -2.0f;
			range[i] = -2.0f;
			// -1 marks fixedDistance as unset, and every slot starts with defined false.
			fixedDistance[i] = -1.0f;
			defined[i] = false;
		}
	}
	
	float[] attenuation, range;

	// A light source with an invalid id is treated as having 0 intensity.
	private boolean isValidLight(int lightNo) {
		boolean valid = false;
		// Valid means 0 <= lightNo < count with defined false; testing lightNo >= count first
		// keeps defined from being indexed past count. Numbers at or above count are logged, while
		// negative numbers and defined slots return false silently.
		if (lightNo >= 0 && (lightNo >= count || !defined[lightNo])) {
			if (lightNo < count) {
				valid = true;
			} else {
				Log2.log("Tried to modify an undefined light source!", 1);
			}
		}
		return valid;
	}
	
	float getAttenuation(int lightNo) {
		if (isValidLight(lightNo)) {
			return attenuation[lightNo];
		} else {
			return 0.0f;
		}
	}
	
	void updateEyePositions(Camera source) {
	 	Matrix4 transform = source.backMatrix;
	
		// Only slots below count are visited; lights with defined set keep their previous eye
		// coordinates.
		for (int i=0; i< count; i++) {
			if (enabled[i] && (!defined[i])) {
				
				scratchMatrix.setIdentity();
				
				scratchMatrix.translate(-source.x, -source.y, - source.z);
				scratchMatrix.matMul(transform);

				float m00 = scratchMatrix.mat[0][0];
				float m10 = scratchMatrix.mat[1][0];
				float m11 = scratchMatrix.mat[1][1];
				float m21 = scratchMatrix.mat[2][1];
				float m22 = scratchMatrix.mat[2][2];
				float m12 = scratchMatrix.mat[1][2];
				float m20 = scratchMatrix.mat[2][0];
				float m02 = scratchMatrix.mat[0][2];
				float m01 = scratchMatrix.mat[0][1];
				
				float m30 = scratchMatrix.mat[3][0];
				float m31 = scratchMatrix.mat[3][1];
				float m32 = scratchMatrix.mat[3][2];

				float x = posX[i];
				float y = posY[i];
				float z = posZ[i];
				
				// The position is used as the row vector (x, y, z, 1), so row 3 of the matrix
				// supplies the translation.
				eyeX[i] = m00 * x + m10 * y + z * m20 + m30;
				eyeY[i] = x * m01 + m11 * y + z * m21 + m31;
				eyeZ[i] = x * m02 + y * m12 + z * m22 + m32;
				
			}
		}
		
	}

}
