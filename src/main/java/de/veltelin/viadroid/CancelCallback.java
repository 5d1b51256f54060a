/*
 * Receives a boolean result; CancelListener reports true through it when its dialog is cancelled.
 */
package de.veltelin.viadroid;

public interface CancelCallback {
	void onResult(boolean result);
}
