/*
 * Phases a Door passes through while sliding open and shut.
 */
package de.veltelin.viadroid;

enum DoorState {
    OPENING, OPEN, CLOSING, CLOSED
}
