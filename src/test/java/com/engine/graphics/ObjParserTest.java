/*
 * Parses a small OBJ model with its MTL materials from in-memory streams and checks the result. A
 * group starts a new object, polygons are split into triangles, each triangle stores a texture id
 * from the atlas registry, and coordinates are scaled by the last argument.
 */
package com.engine.graphics;

import static org.junit.Assert.*;

import com.veltelin.geometry.AtlasRegion;
import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.RenderHandle;
import com.veltelin.geometry.SceneObject;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ObjParserTest {

	@Test
	public void groupsFacesSizeAndMaterials() throws Exception {
		AtlasRegistry registry = AtlasRegistry.getInstance();
		// The registry is a shared singleton, so the known texture is added only if an earlier run
		// has not added it already.
		if (!registry.contains("objtest/known.png"))
			registry.add("objtest/known.png", new AtlasRegion((android.graphics.Bitmap) null));
		String mtl = "newmtl red\nKd 1 0 0\nmap_Kd objtest/new.png\nnewmtl known\nmap_Kd objtest/known.png\nnewmtl plain\nKd 0 0 1\n";
		String obj = "o first\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 -1\nvt 0 0\nvt 1 0\nvt 1 1\n"
				+ "usemtl red\nf 1/1 2/2 3/3 4/1\n"
				+ "g second\nusemtl known\nf 1 2 3 4 5\nusemtl plain\n# a comment\nf -1 -2 -3\n";
		SceneObject[] objects = ObjParser.parse(new ByteArrayInputStream(obj.getBytes()),
				new ByteArrayInputStream(mtl.getBytes()), 10);
		assertEquals(2, objects.length);
		// Parsing registered the red material's texture, which was not in the registry yet, and
		// replacing its region keeps the id.
		int added = registry.getTextureId("objtest/new.png");
		assertTrue(added >= 0);
		registry.replace("objtest/new.png", new AtlasRegion((android.graphics.Bitmap) null));
		assertEquals(added, registry.getTextureId("objtest/new.png"));
		// a quad is two triangles, a pentagon three
		RenderHandle first = objects[0].getHandle(), second = objects[1].getHandle();
		assertEquals(2, first.size());
		// The pentagon gives three triangles. The line f -1 -2 -3 counts back from the last vertex
		// and adds a fourth.
		assertEquals(4, second.size());
		assertEquals(added, first.get(0));
		assertEquals(added, first.get(1));
		int known = registry.getTextureId("objtest/known.png");
		for (int i = 0; i < 3; i++)
			assertEquals(known, second.get(i));
		assertEquals(0, second.get(3)); // a material without map_Kd: no texture (-1 is stored as 0)
		float[] box = objects[0].getMesh().getBoundingBox();
		assertArrayEquals(new float[] {0, 10, 0, 10, 0, 0}, box, 1e-5f);
		box = objects[1].getMesh().getBoundingBox();
		assertArrayEquals(new float[] {0, 10, 0, 10, -10, 0}, box, 1e-5f);
	}
}
