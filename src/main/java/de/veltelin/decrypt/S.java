/*
 * Loads the native library mp when the class is first used and wraps its three native methods.
 * openAsset and initialize are public, while decode is package-private and called by
 * DecryptingInputStream.
 */
package de.veltelin.decrypt;

import android.content.Context;

import java.io.InputStream;

public class S {
    static {
        System.loadLibrary("mp");
    }

	static native InputStream g(Context context, String path);

	static native void i(Context context);

	static native void e(byte[] data, int length, int offset,
			byte key, long position);

	public static InputStream openAsset(Context context, String path) {
        return 	g(context, path);
	}

	public static void initialize(Context context) {
		i(context);
	}

	static void decode(byte[] data, int length, int offset, byte key, long position) {
		e(data, length, offset, key, position);
	}
}
