/*
 * Named steps of an outro sequence, from driving to the target through done.
 */
package de.veltelin.viadroid;

enum OutroStep {
    driveToTargetAndBlendControl, sinkTarget, closeDoors, blendLight, done
}
