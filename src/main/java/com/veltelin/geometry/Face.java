package com.veltelin.geometry;

import java.io.Serializable;

/** One compiled polygon of an object. */
class Face implements Serializable {
	/**
	 * Indexes both mesh.polygonCorners and the object's textureIds.
	 */
	int polygonIndex;

	Face(int polygonIndex) {
		this.polygonIndex = polygonIndex;
	}

	/** No sectors here: every face is always drawn. */
	int getSector() {
		return -1;
	}
}
