/*
 * Axis a Door's wings slide along, chosen in Door.render.
 */
package de.veltelin.viadroid;

enum Orientation {
    HORIZONTAL, VERTICAL;
}
