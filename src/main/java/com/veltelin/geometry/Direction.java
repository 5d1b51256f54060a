package com.veltelin.geometry;

/** Per-object render settings (nothing creates one here). */
public class Direction {
	/**
	 * Package-visible; defaults are false and 0.
	 */
	boolean convertMeshes;
	int sortGroup;
}
