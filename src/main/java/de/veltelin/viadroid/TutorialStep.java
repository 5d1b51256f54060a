/*
 * Base tutorial step; a plain instance is the overlay's control-panel fade-in step.
 */
package de.veltelin.viadroid;

public class TutorialStep {

}
