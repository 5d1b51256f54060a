/*
 * Named steps of an intro sequence, from lighting up through done.
 */
package de.veltelin.viadroid;

enum IntroStep {
    lightUp, openDoor, enlight, cameraUpAndBlendControl, cameraAroundAndMove3D, done
}
