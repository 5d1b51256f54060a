/*
 * Drives mesh animation from stored key frames. interpolate maps a coordinate in [0,1] onto the
 * frame range of one sub-sequence, then either blends two neighbouring frames or copies one frame
 * into the owner's mesh vertices and normals. Sub-sequence ranges come from startValues and
 * endValues. wrapMode decides whether frame numbers clamp to that range or wrap round it.
 * owner.changed is raised when the mesh was rewritten, and transform applies one matrix to the
 * stored frames.
 */
package com.veltelin.geometry;

import java.io.Serializable;

public final class AnimationSequence implements Serializable {
    
	boolean looping;
	int frameCount;
	/**
	 * Per sub-sequence, the first frame number; endValues holds one past the last frame, and both
	 * are indexed up to lastSubSequence.
	 */
	int[] startValues;
	int[] endValues;
	/**
	 * 0 blends neighbouring frames and 4 copies the lower frame; any other value only logs a
	 * message and leaves the mesh alone.
	 */
	int interpolationMode;
	/**
	 * 1 clamps frame numbers to the sub-sequence and shortens the span by one, so coordinate 1
	 * lands on the last frame; 0 wraps numbers past the end back to the start.
	 */
	int wrapMode = 0;
	int lastSubSequence;
	/**
	 * Every index a sub-sequence can reach needs a non-null Frame here, while transform skips null
	 * entries.
	 */
	Frame[] frames;
	boolean dirty;
	/**
	 * Frame last copied by copyFrame; being transient it is 0 again after deserialization.
	 */
	private transient int lastIndex;
	boolean pendingClamp;
	/** interpolate to the start when the owner is set up for rendering (Config.animateOnBuild) */
	boolean autoApply;

	/**
	 * Only the first frameCount entries are visited.
	 */
	void transform(Matrix4 matrix, float x, float y, float z, float s) {
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			if (frames[frameIndex] != null) {
				frames[frameIndex].applyTransform(matrix, x, y, z, s);
			}
		}
	}

	void interpolate(SceneObject owner, int subSequenceNumber, float coordinate) {
		
		// Cleared on every call, including calls that then log and write nothing.
		dirty = false;

		// For solid owners, keep the coordinate off the exact ends of the sequence once
		if (pendingClamp && owner.solid) {
			if (coordinate == 0.0f) {
				coordinate = 0.0001f;
			} else if (coordinate == 1.0f) {
				coordinate = 0.99999f;
			}
			// Cleared only when the owner is solid, so for non-solid owners the flag stays set for
			// later calls.
			pendingClamp = false;
		}

		// Only numbers above lastSubSequence are rejected, and the mesh is left as it was.
		if (subSequenceNumber > lastSubSequence) {
			Log2.log("Sub-sequence number " + subSequenceNumber + " doesn't exist!", 0);
		} else {
			// Ensure that interpolation coordinate is within range
			if (coordinate > 1.0f) {
				coordinate = 1.0f;
			} else if (coordinate < 0.0f) {
				coordinate = 0.0f;
			}

			int endValue = endValues[subSequenceNumber];
			int startValue = startValues[subSequenceNumber];

			// Example with start 0, end 10: wrapMode 0 turns 0.55 into 5.5, floor 5, fraction 0.5,
			// blending frames 5 and 6; wrapMode 1 has span 9, so coordinate 1 yields 9.0, the last
			// frame.
			float spaceIndex = coordinate * (endValue - startValue - wrapMode) + startValue;

			if ((wrapMode == 1) && (spaceIndex >= endValue)) {
				spaceIndex = endValue - 1;
			} else if ((wrapMode == 1) && (spaceIndex < startValue)) {
				spaceIndex = startValue;
			}

			// The integer part picks the lower frame and the remainder becomes the weight of the
			// next frame.
			int spaceFloorValue = (int)spaceIndex;

			float blendFraction = spaceIndex - spaceFloorValue;

			switch (interpolationMode) {
				case 0 :
					blend(owner, spaceFloorValue, blendFraction, startValue, endValue);
					break;

				case 4 :

					copyFrame(owner, spaceFloorValue, startValue, endValue);

					break;

				default :
					Log2.log("Unsupported interpolation mode used!", 0);
			}
		}
	}

		void blend(
			SceneObject owner,
			int spaceFloorValue,
			float blendFraction,
			int startValue,
			int endValue) {

			// The weights sum to one, so a fraction of 0 reproduces priorFrame exactly.
			float invBlendFraction = 1.0f - blendFraction;

			int priorFrame = spaceFloorValue;
			int nextFrame = priorFrame + 1;
			
			// With wrapMode 1 the frame numbers are clamped to the sequence,
			// otherwise they wrap around it
			if (wrapMode == 1) {
				if (nextFrame >= endValue) {
					nextFrame = endValue - 1;
				} else if (nextFrame < startValue) {
					nextFrame = startValue;
				}

				if (priorFrame >= endValue) {
					priorFrame = endValue - 1;
				} else if (priorFrame < startValue) {
					priorFrame = startValue;
				}
			} else {
				// Example with start 0, end 10: spaceIndex 9.5 gives prior 9 and next 10, which
				// wraps to 0, so the last frame blends back into the first.
				if (nextFrame >= endValue) {
					nextFrame = startValue;
				} else if (nextFrame < startValue) {
					nextFrame = endValue - 1;
				}

				if (priorFrame >= endValue) {
					priorFrame = startValue;
				} else if (priorFrame < startValue) {
					priorFrame = endValue - 1;
				}
			}
			
			// The owner's mesh is overwritten in place; both frames need at least vertexCount
			// entries in every coordinate and normal array.
			Frame targetMesh = owner.mesh;
			int vertexCount = targetMesh.vertexCount;
			Frame[] f = frames;
			
			float[] dstx = targetMesh.xCoords;
			float[] dsty = targetMesh.yCoords;
			float[] dstz = targetMesh.zCoords;
			float[] src1x = f[priorFrame].xCoords;
			float[] src1y = f[priorFrame].yCoords;
			float[] src1z = f[priorFrame].zCoords;
			
			float[] dstnx = targetMesh.xNormals;
			float[] dstny = targetMesh.yNormals;
			float[] dstnz = targetMesh.zNormals;
			float[] src1nx = f[priorFrame].xNormals;
			float[] src1ny = f[priorFrame].yNormals;
			float[] src1nz = f[priorFrame].zNormals;
			float[] src2nx = f[nextFrame].xNormals;
			float[] src2ny = f[nextFrame].yNormals;
			float[] src2nz = f[nextFrame].zNormals;
			
			float[] src2x = f[nextFrame].xCoords;
			float[] src2y = f[nextFrame].yCoords;
			float[] src2z = f[nextFrame].zCoords;
			
			for (int i = 0; i < vertexCount; i++) {
				dstx[i] = (src1x[i] * invBlendFraction) + (src2x[i] * blendFraction);
				dsty[i] = (src1y[i] * invBlendFraction) + (src2y[i] * blendFraction);
				dstz[i] = (src1z[i] * invBlendFraction) + (src2z[i] * blendFraction);
			
				dstnx[i] = (src1nx[i] * invBlendFraction) + (src2nx[i] * blendFraction);
				dstny[i] = (src1ny[i] * invBlendFraction) + (src2ny[i] * blendFraction);
				dstnz[i] = (src1nz[i] * invBlendFraction) + (src2nz[i] * blendFraction);
			}

			// Set after every blend, even when the weights match the previous call.
			owner.changed = true;
		}


	void copyFrame(
			SceneObject owner,
			int spaceFloorValue,
			int startValue,
			int endValue) {

			int frameNo = spaceFloorValue;

			// Same clamp-or-wrap rule as blend, applied to the single frame number.
			if ((wrapMode == 1)) {
				if (frameNo >= endValue) {
					frameNo = endValue - 1;
				} else if (frameNo < startValue) {
					frameNo = startValue;
				}
			} else {
			
			if (frameNo >= endValue) {
				frameNo = startValue;
			} else if (frameNo < startValue) {
				frameNo = endValue - 1;
			}

		}
			Frame targetMesh = owner.mesh;
			Frame[] f = frames;
			// copy vertices and normals
			
			int vertexCount = targetMesh.vertexCount;

			float[] dstx = targetMesh.xCoords;
			float[] dsty = targetMesh.yCoords;
			float[] dstz = targetMesh.zCoords;
			float[] src1x = f[frameNo].xCoords;
			float[] src1y = f[frameNo].yCoords;
			float[] src1z = f[frameNo].zCoords;
			
			float[] dstnx = targetMesh.xNormals;
			float[] dstny = targetMesh.yNormals;
			float[] dstnz = targetMesh.zNormals;
			float[] src1nx = f[frameNo].xNormals;
			float[] src1ny = f[frameNo].yNormals;
			float[] src1nz = f[frameNo].zNormals;

			for (int i = 0; i < vertexCount; i++) {
				dstx[i] = (src1x[i]);
				dsty[i] = (src1y[i]);
				dstz[i] = (src1z[i]);
				
				dstnx[i] = (src1nx[i]);
				dstny[i] = (src1ny[i]);
				dstnz[i] = (src1nz[i]);
			}

			// Unlike blend, owner.changed is raised only when the frame differs from the one
			// copied last time.
			if (frameNo != lastIndex) {
				owner.changed = true;
				lastIndex = frameNo;
			}
		}

}
