/*
 * Prints tagged engine lines: errors and warnings go to standard error, messages to standard
 * output.
 */
package com.veltelin.geometry;

/**
 * Engine log; levels: 0 error, 1 warning, 2 message.
 */
public final class Log2 {
	public static void log(String msg) {
		log(msg, 2);
	}

	/**
	 * Any level above 2 prints like a message, with no prefix.
	 */
	public static void log(String msg, int level) {
		(level < 2 ? System.err : System.out).println("[engine] " + (level == 0 ? "ERROR: " : level == 1 ? "WARNING: " : "") + msg);
	}
}
