/*
 * Tutorial step holding text that the overlay shows in its text view.
 */
package de.veltelin.viadroid;

public class TextStep extends TutorialStep {
	String text;
	public TextStep(String text) {
		this.text = text;
	}
}
