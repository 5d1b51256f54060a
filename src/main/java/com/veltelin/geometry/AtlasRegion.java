package com.veltelin.geometry;

import android.graphics.Bitmap;

import com.veltelin.geometry.sprite.BitmapLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A texture. The renderer here draws each texture as one flat colour, sampled from the bitmap in
 * prepare; no image is uploaded.
 */
public class AtlasRegion {
	/** whether prepare samples the bitmap */
	private static boolean enabled = true;
	private Bitmap bitmap;
	/**
	 * Engine.draw prepares a region on its first use only.
	 */
	boolean prepared;
	/** ARGB colour sampled by prepare; grey until then */
	int color = 0xff808080;

	public AtlasRegion(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public AtlasRegion(InputStream stream) throws IOException {
		this(BitmapLoader.decode(stream));
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/** Samples the average colour over an 8 x 8 grid of pixels (while sampling is enabled). */
	public void prepare() {
		// Set even when sampling is skipped, so a region without a bitmap stays grey and is not
		// sampled again.
		prepared = true;
		if (bitmap == null || !enabled)
			return;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		long a = 0, r = 0, g = 0, b = 0;
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++) {
				// Cell centres: with w = 160, x runs 10, 30 … 150. Since 15w/16 < w, every x and y
				// stays inside the bitmap.
				int c = bitmap.getPixel((2 * i + 1) * w / 16, (2 * j + 1) * h / 16);
				a += c >>> 24;
				r += (c >> 16) & 255;
				g += (c >> 8) & 255;
				b += c & 255;
			}
		// Each channel is averaged over the 64 samples. Each average is at most 255, so the
		// shifted fields never overlap.
		color = (int) (a / 64) << 24 | (int) (r / 64) << 16 | (int) (g / 64) << 8 | (int) (b / 64);
	}

	public int getWidth() {
		// 1 for a placeholder without a bitmap.
		return bitmap == null ? 1 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 1 : bitmap.getHeight();
	}
}
