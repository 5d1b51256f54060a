package com.veltelin.geometry;

/** A mesh modifier (nothing creates one here). */
public abstract class Modifier {
	/**
	 * Package-visible; false by default.
	 */
	boolean modified;

	public abstract boolean isAnimated();
}
