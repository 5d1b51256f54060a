package com.veltelin.geometry;

/** A sector of an ObjectEffect (nothing implements it here). */
public interface Sector {
	/**
	 * Face.getSector gives -1 here, in place of any sector id.
	 */
	int getId();
}
