/*
 * Lock states of a section; SectionAdapter draws red text for the last two.
 */
package de.veltelin.viadroid;

enum LockState {
    locked,
    unlocked,
    showVideotoUnlock;
}
