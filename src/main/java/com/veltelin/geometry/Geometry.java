/*
 * Copies each vertex and normal into separate per-axis float arrays and appends the eight corners
 * of the axis-aligned bounding box after them. Subclasses must supply draw from Renderable. update
 * reads vertices and normals, which must each hold at least count entries. It writes posX through
 * normalZ, which need room for the box corners from mesh.bboxStart onward. The box slots in mesh
 * are reserved on the first update and reused on later ones.
 */
package com.veltelin.geometry;

import java.io.Serializable;

public abstract class Geometry implements Renderable, Serializable {
  private Vector3[] vertices;
  private Vector3[] normals;
  private float[] posX;
  private float[] posY;
  private float[] posZ;
  private float[] normalX;
  private float[] normalY;
  private float[] normalZ;
  private Frame mesh;
  private int count;
  /**
   * Scratch for the current vertex position during update; afterwards they hold the last vertex's
   * coordinates, not an origin.
   */
  private float originX, originY, originZ;

  public final Vector3[] getVertices() {
    return this.vertices;
  }

  public final void update() {
    // With no vertices there is no box to compute, so nothing is written and mesh is left
    // unchanged.
    if (this.count == 0)
      return;


    // Seeding min and max from the first vertex means min never exceeds max, so one value can
    // never be both below the minimum and above the maximum, and the else-if tests below are
    // enough.
    originX = vertices[0].x;
    originY = vertices[0].y;
    originZ = vertices[0].z;
    float minX = originX;
    float maxX = originX;
    float minY = originY;
    float maxY = originY;
    float minZ = originZ;
    float maxZ = originZ;
    for (int i = 0; i < count; i++) {
      Vector3 vertex = vertices[i];
      Vector3 normal = normals[i];
      originX = vertex.x;
      originY = vertex.y;
      originZ = vertex.z;

      posX[i] = originX;
      posY[i] = originY;
      posZ[i] = originZ;
      normalX[i] = normal.x;
      normalY[i] = normal.y;
      normalZ[i] = normal.z;

      if (originX < minX)
        minX = originX;
      else if (originX > maxX)
        maxX = originX;

      if (originY < minY)
        minY = originY;
      else if (originY > maxY)
        maxY = originY;

      if (originZ < minZ)
        minZ = originZ;
      else if (originZ > maxZ)
        maxZ = originZ;
    }

    // Reserve eight slots for the corners of the bounding box on first use.
    if (mesh.bboxStart == 0) {
      // Corners are stored after the current vertex count; bboxStart of 0 means not yet
      // reserved, so this block runs only once.
      mesh.bboxStart = mesh.vertexCount;
      mesh.bboxEnd = count + 7;
      mesh.vertexCount += 8;
    }

    // The slots cover every min/max combination: 0 to 3 lie at minY and 4 to 7 at maxY. For
    // vertices (0,0,0) and (2,1,3), slot 3 is (2,0,3) and slot 6 is (0,1,0).
    posX[mesh.bboxStart] = minX;
    posY[mesh.bboxStart] = minY;
    posZ[mesh.bboxStart] = minZ;
    posX[(mesh.bboxStart + 1)] = minX;
    posY[(mesh.bboxStart + 1)] = minY;
    posZ[(mesh.bboxStart + 1)] = maxZ;
    posX[(mesh.bboxStart + 2)] = maxX;
    posY[(mesh.bboxStart + 2)] = minY;
    posZ[(mesh.bboxStart + 2)] = minZ;
    posX[(mesh.bboxStart + 3)] = maxX;
    posY[(mesh.bboxStart + 3)] = minY;
    posZ[(mesh.bboxStart + 3)] = maxZ;
    posX[(mesh.bboxStart + 4)] = maxX;
    posY[(mesh.bboxStart + 4)] = maxY;
    posZ[(mesh.bboxStart + 4)] = minZ;
    posX[(mesh.bboxStart + 5)] = maxX;
    posY[(mesh.bboxStart + 5)] = maxY;
    posZ[(mesh.bboxStart + 5)] = maxZ;
    posX[(mesh.bboxStart + 6)] = minX;
    posY[(mesh.bboxStart + 6)] = maxY;
    posZ[(mesh.bboxStart + 6)] = minZ;
    posX[(mesh.bboxStart + 7)] = minX;
    posY[(mesh.bboxStart + 7)] = maxY;
    posZ[(mesh.bboxStart + 7)] = maxZ;
  }
}
