package com.veltelin.geometry;

/** Not used here; only a field type. */
class HitTester {
}
