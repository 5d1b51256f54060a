/*
 * Tutorial step naming a view id to highlight, plus a command string parsed alongside it.
 */
package de.veltelin.viadroid;

public class ButtonStep extends TutorialStep {
	int buttonId;
	String command;
	public ButtonStep(int buttonId, String command) {
		this.buttonId = buttonId;	
		this.command = command;
	}
	public String getCommand() {
		return command;
	}
	public int getButtonId() {
		return buttonId;
	}

}
