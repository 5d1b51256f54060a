package com.veltelin.geometry;

/** Portal visibility of an object's sectors (nothing implements it here). */
public interface ObjectEffect {
	boolean isActive();

	/**
	 * The factors carry the names of Camera's xFactor and yFactor.
	 */
	int computeVisible(Matrix4 transform, float xFactor, float yFactor);

	Sector[] getVisible();
}
