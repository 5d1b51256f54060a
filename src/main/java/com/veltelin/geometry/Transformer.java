package com.veltelin.geometry;

import java.util.ArrayList;

/**
 * Collects the faces that pass the visibility test in one frame, object by object, and hands
 * them to the renderer (Engine.draw).
 */
class Transformer {
	final ArrayList<SceneObject> objects = new ArrayList<>();
	final ArrayList<ArrayList<Face>> faces = new ArrayList<>();

	void clear() {
		objects.clear();
		faces.clear();
	}

	/** A visible face; the sort key is not needed, as the faces are drawn with a depth test. */
	void insert(SceneObject object, float sortKey, int index, Face face) {
		int last = objects.size() - 1;
		// A new entry is made only when the object differs from the last one inserted. Interleaved
		// objects therefore get several entries and several draws.
		if (last < 0 || objects.get(last) != object) {
			objects.add(object);
			faces.add(new ArrayList<Face>());
			last++;
		}
		faces.get(last).add(face);
	}

	/** The mesh of a changed dynamic object is read again at its next draw. */
	void register(SceneObject object) {
		// Only clears the flag.
		object.changed = false;
	}
}
