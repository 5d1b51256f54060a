package com.veltelin.geometry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All textures by name; a texture's id is its position, kept when it is replaced.
 */
public class AtlasRegistry {
	/**
	 * One registry for the process; ObjParser and Engine.draw both use it.
	 */
	private static final AtlasRegistry instance = new AtlasRegistry();
	private final HashMap<String, Integer> ids = new HashMap<>();
	private final ArrayList<AtlasRegion> regions = new ArrayList<>();
	/** the viewport the regions are drawn on */
	Viewport viewport;

	public static AtlasRegistry getInstance() {
		return instance;
	}

	public synchronized void add(String name, AtlasRegion region) {
		// A second add under a name is logged and ignored; the first region stays. Use replace to
		// swap it.
		if (ids.containsKey(name)) {
			Log2.log("A texture named '" + name + "' has already been added!", 0);
			return;
		}
		// Names are never removed, so an id stays the same for the life of the registry.
		ids.put(name, regions.size());
		regions.add(region);
	}

	public synchronized void replace(String name, AtlasRegion region) {
		Integer id = ids.get(name);
		if (id == null)
			Log2.log("Tried to replace an undefined texture: " + name, 0);
		else
			regions.set(id, region);
	}

	public synchronized boolean contains(String name) {
		return ids.containsKey(name);
	}

	/** -1 when no texture has this name. */
	public synchronized int getTextureId(String name) {
		Integer id = ids.get(name);
		return id == null ? -1 : id;
	}

	public synchronized AtlasRegion getRegion(int id) {
		// Any id out of range, -1 included, gives null; Engine.draw then uses grey.
		return id >= 0 && id < regions.size() ? regions.get(id) : null;
	}

	public void register(Viewport viewport) {
		this.viewport = viewport;
	}
}
