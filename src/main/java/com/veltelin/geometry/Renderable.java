package com.veltelin.geometry;

/**
 * Something that recomputes its data in update and renders it in draw.
 */
public abstract interface Renderable {
  public abstract void update();

  public abstract void draw();
}
