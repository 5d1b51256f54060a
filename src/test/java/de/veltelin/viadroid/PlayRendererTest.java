package de.veltelin.viadroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.veltelin.geometry.Vector3;

import org.junit.Test;

public class PlayRendererTest extends PlayTestBase {

	/** A touch event with one pointer per x,y pair. */
	private MotionEvent touch(int action, float... xy) {
		// One pointer per x,y pair; an odd last value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the index, 0 to n-1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Meta state, buttons, device, edge flags, source and flags are 0; x and y precision are
		// 1.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The camera's offset from its look-at point: a pan leaves it unchanged, while a zoom or spin
	 * changes it.
	 */
	private Vector3 rel() {
		return play.camera.getPosition().minus(play.lookAtPoint);
	}

	/** A drag pans target and camera together, a pinch zooms and spins, at the next frame. */
	@Test
	public void gesturesMoveCamera() {
		openAndPlayIntro(KEY_AND_DOOR, 3, "Key and door");
		// Draws one frame first so the reference values are taken after any pending camera change.
		renderer.onDrawFrame(rec.gl);
		Vector3 target = new Vector3(play.lookAtPoint.x, play.lookAtPoint.y, play.lookAtPoint.z);
		Vector3 rel = rel();

		play.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		play.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 300));
		play.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
		assertEquals(target.x, play.lookAtPoint.x, 0.001f); // not before the frame
		renderer.onDrawFrame(rec.gl);
		assertTrue(play.lookAtPoint.distanceTo(target) > 1);
		assertEquals(0, rel().distanceTo(rel), 0.01f);
		// Lifting the finger leaves no pan velocity for later frames.
		assertEquals(0f, play.panVelocityX, 0f);

		play.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		play.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// The pointer pair goes from 100 px apart horizontally to 150 px apart vertically: spread
		// 1.5 times and turned a quarter.
		play.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 250)); // spread and turn by 90 degrees
		assertTrue(play.zoomVelocity > 0);
		assertNotEquals(0f, play.spinVelocity, 0f);
		renderer.onDrawFrame(rec.gl);
		Vector3 after = rel();
		assertTrue(after.y > rel.y); // closer: less far above the target
		double before = Math.atan2(rel.z, rel.x);
		assertNotEquals(before, Math.atan2(after.z, after.x), 0.1);
		// The frame uses up the zoom velocity.
		assertEquals(0f, play.zoomVelocity, 0f);

		// a small turn across the angle where atan2 jumps from pi to -pi stays small
		play.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 100, 100, 101));
		play.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 100, 100, 99));
		assertEquals(0.02f, play.spinVelocity, 0.001f);
	}

	/** Each frame is drawn through the engine onto the GL driver. */
	@Test
	public void drawsFrames() {
		openAndPlayIntro(KEY_AND_DOOR, 3, "Key and door");
		for (int frame = 0; frame < 2; frame++) {
			rec.clear();
			renderer.onDrawFrame(rec.gl);
			// Exactly one clear per frame.
			assertEquals(1, rec.count("glClear"));
			assertTrue(rec.count("glDrawArrays") > 0);
		}
	}
}
