package com.engine.graphics;

import com.veltelin.geometry.AtlasRegion;
import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.SceneObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads Wavefront OBJ text with its MTL file into objects, one per o/g group: v, vt, and f with 3
 * or more corners (fanned into triangles); coordinates are multiplied by size. A face's texture
 * is the map_Kd name of its usemtl material in the AtlasRegistry; a name not registered yet is
 * registered with a placeholder, so a later replace keeps its id.
 */
public class ObjParser {

	public static SceneObject[] parse(InputStream obj, InputStream mtl, float size) throws IOException {
		HashMap<String, String> maps = new HashMap<>();
		String material = null;
		// The MTL file is read first so that usemtl lines in the OBJ can resolve their map_Kd
		// names. Only the last map_Kd token is kept, so any options before the file name are
		// skipped.
		for (String[] t : lines(mtl)) {
			if (t[0].equals("newmtl") && t.length > 1)
				material = t[1];
			else if (t[0].equals("map_Kd") && t.length > 1 && material != null)
				maps.put(material, t[t.length - 1]);
		}
		AtlasRegistry registry = AtlasRegistry.getInstance();
		ArrayList<float[]> v = new ArrayList<>(), vt = new ArrayList<>();
		ArrayList<ArrayList<float[]>> groups = new ArrayList<>();
		ArrayList<float[]> group = null;
		// Faces before any usemtl carry -1. The value carries over o/g lines, so a new group keeps
		// the texture in force.
		int texture = -1;
		for (String[] t : lines(obj)) {
			if (t[0].equals("v"))
				v.add(new float[] {Float.parseFloat(t[1]) * size, Float.parseFloat(t[2]) * size, Float.parseFloat(t[3]) * size});
			else if (t[0].equals("vt"))
				vt.add(new float[] {Float.parseFloat(t[1]), t.length > 2 ? Float.parseFloat(t[2]) : 0});
			else if (t[0].equals("o") || t[0].equals("g"))
				group = null;
			else if (t[0].equals("usemtl")) {
				// A usemtl with no name, or a material without map_Kd, resets the texture to -1.
				String name = t.length > 1 ? maps.get(t[1]) : null;
				texture = -1;
				if (name != null) {
					// The placeholder has no bitmap, so it draws grey until replaced under the
					// same name.
					if (!registry.contains(name))
						registry.add(name, new AtlasRegion((android.graphics.Bitmap) null));
					texture = registry.getTextureId(name);
				}
			} else if (t[0].equals("f")) {
				// A group is only started by a face, so an o or g with no faces yields no object.
				if (group == null)
					groups.add(group = new ArrayList<>());
				float[][] c = new float[t.length - 1][];
				for (int i = 1; i < t.length; i++) {
					String[] ix = t[i].split("/");
					float[] p = v.get(index(ix[0], v.size()));
					// A corner without a vt index, as in "v" or "v//vn", gets u = v = 0.
					float[] uv = ix.length > 1 && !ix[1].isEmpty() ? vt.get(index(ix[1], vt.size())) : new float[2];
					c[i - 1] = new float[] {p[0], p[1], p[2], uv[0], uv[1]};
				}
				// Fan from corner 0: corners 0 1 2 3 give triangles (0,1,2) and (0,2,3). A face
				// with fewer than three corners adds nothing.
				for (int i = 2; i < c.length; i++) {
					float[] a = c[0], b = c[i - 1], d = c[i];
					// The texture id rides in slot 15 as a float and is cast back to int below.
					group.add(new float[] {a[0], a[1], a[2], a[3], a[4], b[0], b[1], b[2], b[3], b[4], d[0], d[1], d[2], d[3], d[4], texture});
				}
			}
		}
		SceneObject[] objects = new SceneObject[groups.size()];
		for (int g = 0; g < objects.length; g++) {
			ArrayList<float[]> tris = groups.get(g);
			SceneObject o = objects[g] = new SceneObject(tris.size());
			for (float[] p : tris)
				o.addPolygon(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14], (int) p[15]);
		}
		return objects;
	}

	/** 1-based, or negative counting back from the end */
	private static int index(String s, int count) {
		int i = Integer.parseInt(s);
		// With 10 vertices read so far, "3" gives 2 and "-1" gives 9, the last one read before
		// this face.
		return i < 0 ? count + i : i - 1;
	}

	private static ArrayList<String[]> lines(InputStream in) throws IOException {
		ArrayList<String[]> lines = new ArrayList<>();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		// Lines are trimmed, so after the split t[0] is the keyword and never empty. Blank and #
		// lines are dropped.
		for (String line; (line = r.readLine()) != null;) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				lines.add(line.split("\\s+"));
		}
		r.close();
		return lines;
	}
}
