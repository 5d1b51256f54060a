/*
 * Holds a mutable colour that Viewport.clear divides by 255 to get the GL clear colour.
 */
package com.veltelin.geometry;

import java.io.Serializable;

/** An RGB colour, 0..255 a channel. */
public class Attributes implements Serializable {
	public int red, green, blue;

	public Attributes() {
	}

	/**
	 * Channels are stored as given; nothing clamps them to 0..255.
	 */
	public Attributes(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
