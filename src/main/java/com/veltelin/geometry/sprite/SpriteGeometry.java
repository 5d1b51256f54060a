package com.veltelin.geometry.sprite;

import com.veltelin.geometry.Geometry;
import com.veltelin.geometry.Vector3;

/**
 * Sprite mesh whose first four vertices are replaced by the corners set each frame.
 */
class SpriteGeometry extends Geometry {
  private Vector3[] corners;

  public void setCorners(Vector3 frontVertex, Vector3 backVertex, Vector3 rightVertex, Vector3 leftVertex) {
    this.corners[0] = frontVertex;
    this.corners[1] = backVertex;
    this.corners[2] = rightVertex;
    this.corners[3] = leftVertex;
  }

  @Override
  public void draw() {
    Vector3[] vertices = getVertices();
    // The corner vectors are stored by reference, not copied.
    vertices[0] = corners[0];
    vertices[1] = corners[1];
    vertices[2] = corners[2];
    vertices[3] = corners[3];
  }
}
