package com.veltelin.geometry;

/**
 * The per-polygon texture ids of one object.
 */
public class RenderHandle {
	private final SceneObject object;

	RenderHandle(SceneObject object) {
		this.object = object;
	}

	public int size() {
		// When an object shares one id, this is 1 and any polygon index other than 0 is out of
		// range.
		return object.textureIds.length;
	}

	public int get(int polygon) {
		return object.textureIds[polygon];
	}

	public void set(int polygon, int textureId) {
		object.textureIds[polygon] = textureId;
	}

	/** Sets the polygon's texture and the u/v of its three corners (layer 0). */
	public void setTexCoords(int polygon, TexCoords t) {
		// The corner indices address uCoords and vCoords directly. Only layer 0 of t is used.
		int[] corners = object.mesh.polygonCorners[polygon];
		float[] u = {t.firstU[0], t.secondU[0], t.thirdU[0]}, v = {t.firstV[0], t.secondV[0], t.thirdV[0]};
		for (int k = 0; k < 3; k++) {
			object.vertexData.uCoords[corners[k]] = u[k];
			object.vertexData.vCoords[corners[k]] = v[k];
		}
		set(polygon, t.textures[0]);
	}
}
