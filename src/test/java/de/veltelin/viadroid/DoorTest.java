package de.veltelin.viadroid;

import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTest {

	@Test
	public void doorMovesOneSecondAndReversesFromWhereItIs() {
		Door d = new Door('a', 1, 1);
		// A closed door that was never toggled reports no motion.
		assertFalse(d.update(100));
		d.toggle();
		assertTrue(d.update(400));
		assertFalse(d.isOpen());
		// 400 + 700 ms passes the one-second travel; the update that arrives returns true and the
		// next one returns false.
		assertTrue(d.update(700)); // arrives: still reported as moving
		assertTrue(d.isOpen());
		assertFalse(d.update(100));
		// closing from open, reversed after 0.3 s: opens again from 0.7
		d.toggle();
		assertFalse(d.isOpen());
		assertTrue(d.update(300));
		d.toggle();
		// Closing 0.3 s from open leaves it at 0.7, so reopening needs 0.3 s: 200 ms is short, 150
		// ms more is enough.
		assertTrue(d.update(200));
		assertFalse(d.isOpen());
		d.update(150);
		assertTrue(d.isOpen());
		// reversed while opening at 0.4: closes from there within 0.4 s
		d.reset();
		d.toggle();
		d.update(400);
		d.toggle();
		assertTrue(d.update(300));
		d.update(150);
		assertFalse(d.update(10));
		// reset closes at once
		d.toggle();
		d.update(1000);
		d.reset();
		assertFalse(d.isOpen());
		assertFalse(d.update(100));
	}
}
