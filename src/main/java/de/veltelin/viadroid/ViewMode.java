/*
 * Two view modes: a detail view and an overview.
 */
package de.veltelin.viadroid;

enum ViewMode {
    showDetail, showOverview
}
