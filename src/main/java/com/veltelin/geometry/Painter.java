/*
 * Declares setters for texture, mode, colour, layer and scale, plus flush and a visibility query.
 */
package com.veltelin.geometry;

public interface Painter {
  void setTexture(SceneObject object);

  void setMode(Direction direction);

  void setColor(int color);

  void setLayer(int layer);

  void setScale(float scale);

  void flush();

  boolean isVisible();
}
