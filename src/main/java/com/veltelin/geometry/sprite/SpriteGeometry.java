/*
 * Quad geometry for Sprite: setCorners stores four corner vectors, and draw copies them into the
 * first four slots of the vertex array that Geometry.update reads.
 */
package com.veltelin.geometry.sprite;

import com.veltelin.geometry.Geometry;
import com.veltelin.geometry.Vector3;

class SpriteGeometry extends Geometry {
  private Vector3[] corners;

  public void setCorners(Vector3 upperLeft, Vector3 lowerLeft, Vector3 upperRight, Vector3 lowerRight) {
    // Stores the references themselves, so later changes to the passed vectors show through.
    this.corners[0] = upperLeft;
    this.corners[1] = lowerLeft;
    this.corners[2] = upperRight;
    this.corners[3] = lowerRight;
  }

  @Override
  public void draw() {
    Vector3[] vertices = getVertices();
    // Vertices 0 to 3 keep the order upper left, lower left, upper right, lower right.
    vertices[0] = corners[0];
    vertices[1] = corners[1];
    vertices[2] = corners[2];
    vertices[3] = corners[3];
  }
}
