/*
 * Declares update and draw; Geometry implements update and leaves draw to subclasses such as
 * SpriteGeometry.
 */
package com.veltelin.geometry;

public interface Renderable {
  void update();

  void draw();
}
