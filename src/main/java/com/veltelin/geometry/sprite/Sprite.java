package com.veltelin.geometry.sprite;

import com.veltelin.geometry.AtlasRegion;
import com.veltelin.geometry.AtlasRegistry;
import com.veltelin.geometry.Camera;
import com.veltelin.geometry.Engine;
import com.veltelin.geometry.Matrix4;
import com.veltelin.geometry.Projector;
import com.veltelin.geometry.RenderHandle;
import com.veltelin.geometry.SceneObject;
import com.veltelin.geometry.TexCoords;
import com.veltelin.geometry.Vector3;
import com.veltelin.geometry.Viewport;

import java.io.Serializable;

/**
 * Screen-space sprite whose four corners are projected each frame and written into its mesh.
 */
public class Sprite implements Serializable {
  private Engine engine;

  private SceneObject target;

  private SpriteGeometry mesh;

  private Vector3 frontVertex;

  private Vector3 backVertex;

  private Vector3 leftVertex;

  private Vector3 rightVertex;

  private Vector3 colorVertex;

  private Vector3 highlightVertex;

  private Matrix4 transform;

  private float alpha;

  private int columns;

  private int rows;

  private int width;

  private int height;

  private int pivotX;

  private int pivotY;

  private int offsetX;

  private int offsetY;

  private float scale;

  private int highlightId;

  private int highlightIndex;

  private boolean disposed;

  private boolean visible;

  private boolean hasHighlight;

  private static int instanceCounter = 0;

  public synchronized void dispose() {
    // Guarded so that an explicit call followed by finalize detaches the target from the engine
    // only once.
    if (!disposed) {
      this.disposed = true;
      this.engine.removeObject(this.target);

      this.target.setUserData(null);
      this.engine = null;
      this.target = null;
      this.mesh = null;
    }
  }

  public void draw(Viewport viewport) {
    if (!disposed && target.isEnabled()) {
      Vector3 projectedFront, projectedBack, projectedLeft, projectedRight, projectedHighlight;
      // -999999999 marks that there is no highlight point.
      boolean hadHighlight = this.highlightId != -999999999;
      RenderHandle handle;
      AtlasRegion region;
      float u0, v0, u1, v1;
      if (hasHighlight) {
        handle = target.getHandle();
        int textureId = handle.get(0);
        region = AtlasRegistry.getInstance().getRegion(textureId);
        // Texture coordinates are offsets and pivots divided by the atlas region size; for example
        // an offset of 32 in a 256-wide region gives 0.125.
        u0 = (float) offsetX / region.getWidth();
        v0 = (float) offsetY / region.getHeight();
        u1 = (float) pivotX / region.getWidth();
        v1 = (float) pivotY / region.getHeight();
        // Two triangles covering the quad share the u1,v0 and u0,v1 corners.
        handle.setTexCoords(0, new TexCoords(textureId, u0, v0, u0, v1, u1, v0));
        handle.setTexCoords(1, new TexCoords(textureId, u0, v1, u1, v1, u1, v0));
      }

      Camera camera = engine.getCamera();
      // Each corner pairs a different combination of columns or width with rows or height.
      projectedFront = Projector.project(camera, viewport, columns, rows, scale, frontVertex);
      projectedBack = Projector.project(camera, viewport, columns, height, scale, backVertex);
      projectedLeft = Projector.project(camera, viewport, width, height, scale, leftVertex);
      projectedRight = Projector.project(camera, viewport, width, rows, scale, rightVertex);
      if (hadHighlight)
        projectedHighlight = Projector.project(camera, viewport, highlightId, highlightIndex, scale, highlightVertex);
      else
        projectedHighlight = null;

      Matrix4 matrix1, matrix2;
      matrix1 = engine.getCamera().getMatrix();
      Vector3 cameraPosition = engine.getCamera().getPosition(colorVertex);
      // Camera position is transformed by the camera matrix and then added to every projected
      // corner before the combined matrix is applied.
      cameraPosition.matMul(matrix1);
      projectedFront.add(cameraPosition);
      projectedBack.add(cameraPosition);
      projectedLeft.add(cameraPosition);
      projectedRight.add(cameraPosition);
      matrix2 = matrix1.multiplied(transform);
      projectedFront.matMul(matrix2);
      projectedBack.matMul(matrix2);
      projectedLeft.matMul(matrix2);
      projectedRight.matMul(matrix2);
      if (hadHighlight) {
        projectedHighlight.add(cameraPosition);
        projectedHighlight.matMul(matrix2);
      }
      // Argument order is front, back, right, left, matching the setCorners signature.
      mesh.setCorners(projectedFront, projectedBack, projectedRight, projectedLeft);

      target.getMesh().update();
      if (this.visible) {
        target.getRotation().setIdentity();
        // Reuses frontVertex as scratch, so its previous contents are overwritten.
        Vector3 center = this.frontVertex;
        if (!hadHighlight) {
          // Without a highlight the centre is the average of the four corners.
          center.set(projectedFront);
          center.add(projectedBack);
          center.add(projectedRight);
          center.add(projectedLeft);
          center.scale(0.25F);
        } else {
          center.set(projectedHighlight);
        }

        target.setPosition(center);
        target.rotateAround(matrix2.getAxis(), this.alpha);
      }
      target.markChanged();
    }
  }

  @Override
  protected void finalize() {
    dispose();
  }
}
