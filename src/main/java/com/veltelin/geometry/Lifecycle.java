package com.veltelin.geometry;

import java.io.Serializable;

/**
 * Objects with a begin and end phase that can also be serialized.
 */
public abstract interface Lifecycle extends Serializable {
  public abstract void begin();

  public abstract void end();
}
