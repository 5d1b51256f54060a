/*
 * Checks the geometry classes with row vectors multiplied by matrices: rotations, axis rotation,
 * translation order and inversion, then a copied scale, camera orientation and the engine's
 * culling of objects outside the view.
 */
package com.veltelin.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryTest {

	private static Vector3 times(float x, float y, float z, Matrix4 m) {
		Vector3 v = new Vector3(x, y, z);
		v.matMul(m);
		return v;
	}

	private static void assertVector(float x, float y, float z, Vector3 v) {
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
	}

	/** A point as the camera sees it: x right, y down, z depth */
	private static Vector3 seen(Camera c, float x, float y, float z) {
		// Subtracts the camera position before the camera matrix is applied, so the result is
		// relative to the camera.
		return times(x - c.x, y - c.y, z - c.z, c.getMatrix());
	}

	@Test
	public void matrixRotationsTranslationAndInverse() {
		Matrix4 m = new Matrix4();
		m.rotateY((float) (Math.PI / 2));
		assertVector(1, 0, 0, times(0, 0, 1, m));
		Vector3 v = new Vector3(0, 0, 1);
		v.rotateY((float) (Math.PI / 2));
		assertVector(1, 0, 0, v);
		Matrix4 axis = new Matrix4();
		// The axis has length 2. Matching rotateY at the same angle shows that the axis is
		// normalised before use.
		axis.rotateAxis(new Vector3(0, 2, 0), 0.7f);
		Matrix4 y = new Matrix4();
		y.rotateY(0.7f);
		assertVector(times(0.3f, 0, 1, y).x, 0, times(0.3f, 0, 1, y).z, times(0.3f, 0, 1, axis));
		// translation comes after the rotation for row vectors
		m.translate(1, 2, 3);
		// Turning (0,0,1) a quarter about y gives (1,0,0), and adding (1,2,3) afterwards gives
		// (2,2,3).
		assertVector(2, 2, 3, times(0, 0, 1, m));
		m.rotateX(0.4f);
		m.scalarMul(2);
		Matrix4 inverse = new Matrix4();
		m.invertInto(inverse);
		// A point taken through m and then its inverse must come back unchanged, despite the
		// rotation and the factor 2.
		Vector3 p = times(0.5f, -1.5f, 4, m);
		p.matMul(inverse);
		assertVector(0.5f, -1.5f, 4, p);
		Matrix4 product = m.multiplied(inverse);
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				assertEquals(i == j ? 1 : 0, product.mat[i][j], 1e-5f);
	}

	@Test
	public void aCopyKeepsTheScaleOfItsSource() {
		SceneObject box = new SceneObject(2);
		box.scale(2);
		SceneObject copy = box.copy();
		assertEquals(2, copy.getScale(), 0);
		copy.setScale(1);
		// setScale replaces the copied scale of 2 rather than multiplying it, so the rotation's
		// first diagonal entry returns to 1.
		assertEquals(1, copy.getRotation().mat[0][0], 1e-6f);
	}

	@Test
	public void cameraLooksAtTheTargetWithWorldDownScreenDown() {
		Camera c = new Camera();
		c.setPosition(0, -10, 0); // above the maze
		c.lookAt(new Vector3(0, 0, 10));
		// From (0,-10,0), the target (0,0,10) lies 10 down and 10 ahead, so its depth is
		// sqrt(200), about 14.14.
		assertVector(0, 0, (float) Math.sqrt(200), seen(c, 0, 0, 10));
		assertTrue(seen(c, 0, 5, 10).y > 0);
		assertTrue(seen(c, 5, 0, 10).x > 0);
		// straight down
		c.lookAt(new Vector3(0, 0, 0));
		assertVector(0, 0, 10, seen(c, 0, 0, 0));
		Vector3 side = seen(c, 3, 0, 0);
		assertEquals(10, side.z, 1e-4f);
		// Looking straight down leaves the on-screen side direction open, so only the distance
		// from the centre, 3, is checked.
		assertEquals(3, Math.hypot(side.x, side.y), 1e-4f);
	}

	@Test
	public void objectsOutsideTheViewAreNotDrawn() {
		Engine engine = new Engine();
		engine.setClippingPlanes(1, 1000);
		SceneObject box = new SceneObject(2);
		box.addPolygon(-1, -1, 0, 0, 0, 1, -1, 0, 1, 0, 1, 1, 0, 1, 1, 0);
		box.addPolygon(-1, -1, 0, 0, 0, 1, 1, 0, 1, 1, -1, 1, 0, 0, 1, 0);
		engine.addObject(box);
		engine.prepareScene();
		Viewport viewport = new Viewport(new gl.RecordingGL10().gl, 320, 240);
		// The four places are in front at 50, behind the camera, far to the side, and beyond the
		// far plane at 1000.
		float[][] places = {{0, 0, 50}, {0, 0, -50}, {200, 0, 50}, {0, 0, 2000}};
		boolean[] drawn = {true, false, false, false};
		for (int i = 0; i < places.length; i++) {
			box.resetTranslation();
			box.translate(places[i][0], places[i][1], places[i][2]);
			engine.renderScene(viewport);
			assertEquals("place " + i, drawn[i], engine.transformer.objects.contains(box));
		}
		// turned around, the camera sees what was behind it
		engine.getCamera().lookAt(new Vector3(0, 0, -1));
		box.resetTranslation();
		box.translate(0, 0, -50);
		engine.renderScene(viewport);
		assertTrue(engine.transformer.objects.contains(box));
	}
}
