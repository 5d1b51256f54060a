/*
 * Declares a serializable type with two no-argument hooks, begin and end.
 */
package com.veltelin.geometry;

import java.io.Serializable;

public interface Lifecycle extends Serializable {
  void begin();

  void end();
}
