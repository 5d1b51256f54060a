/*
 * Maps an integer rectangle onto a quad in the 3D scene whenever draw runs. draw projects the four
 * corners, and an optional pivot, through the camera and viewport at one depth. It offsets them by
 * the camera's transformed position, multiplies them by the camera matrix combined with the
 * sprite's transform, and hands them to SpriteGeometry. It can crop an atlas region through
 * texture coordinates and rotate the target about the centre or pivot. dispose removes the object
 * from the engine and drops references, after which draw does nothing; finalize also calls
 * dispose.
 */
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

public class Sprite implements Serializable {
  private Engine engine;

  private SceneObject target;

  private SpriteGeometry mesh;

  /**
   * The corner vectors are passed as the last argument of each Projector.project call;
   * upperLeftVertex is also reused for the rotation centre.
   */
  private Vector3 upperLeftVertex;

  private Vector3 lowerLeftVertex;

  private Vector3 lowerRightVertex;

  private Vector3 upperRightVertex;

  /**
   * Receives the camera position in draw.
   */
  private Vector3 cameraVertex;

  private Vector3 rotationPivotVertex;

  private Matrix4 transform;

  /**
   * Angle passed to rotateAround, used only when applyRotation is set.
   */
  private float rotationAngle;

  /**
   * The upper-left and lower-right pairs give all four corners: lower left is (upperLeftX,
   * lowerRightY) and upper right is (lowerRightX, upperLeftY).
   */
  private int upperLeftX;

  private int upperLeftY;

  private int lowerRightX;

  private int lowerRightY;

  /**
   * Source rectangle edges, divided by the atlas region size in draw and read only when
   * useSourceRect is true.
   */
  private int sourceRight;

  private int sourceBottom;

  private int sourceLeft;

  private int sourceTop;

  /**
   * Every projection in draw uses this same depth.
   */
  private float depth;

  private int rotationPivotX;

  private int rotationPivotY;

  /**
   * Once true, engine, target and mesh are null, and draw and dispose do nothing.
   */
  private boolean disposed;

  private boolean applyRotation;

  private boolean useSourceRect;

  private static int instanceCounter = 0;

  /**
   * synchronized together with the disposed flag, so a repeat call, such as from finalize after an
   * explicit dispose, does nothing.
   */
  public synchronized void dispose() {
    if (!disposed) {
      this.disposed = true;
      // Removal and the user-data reset come before references are cleared, since both need engine
      // and target.
      this.engine.removeObject(this.target);

      this.target.setUserData(null);
      this.engine = null;
      this.target = null;
      this.mesh = null;
    }
  }

  public void draw(Viewport viewport) {
    // target is touched only after disposed is checked, because dispose nulls it.
    if (!disposed && target.isEnabled()) {
      Vector3 projectedUpperLeft, projectedLowerLeft, projectedLowerRight, projectedUpperRight, projectedRotationPivot;
      // -999999999 marks that there is no rotation pivot.
      boolean hasRotationPivot = this.rotationPivotX != -999999999;
      RenderHandle handle;
      AtlasRegion region;
      float u0, v0, u1, v1;
      if (useSourceRect) {
        handle = target.getHandle();
        int textureId = handle.get(0);
        region = AtlasRegistry.getInstance().getRegion(textureId);
        // Texture coordinates are the source rectangle's edges divided by the atlas region size; for
        // example a left edge of 32 in a 256-wide region gives 0.125.
        u0 = (float) sourceLeft / region.getWidth();
        v0 = (float) sourceTop / region.getHeight();
        u1 = (float) sourceRight / region.getWidth();
        v1 = (float) sourceBottom / region.getHeight();
        // Set 0 gets (u0,v0),(u0,v1),(u1,v0) and set 1 gets (u0,v1),(u1,v1),(u1,v0), so the two
        // share the (u0,v1) and (u1,v0) values and together span the whole source rectangle.
        handle.setTexCoords(0, new TexCoords(textureId, u0, v0, u0, v1, u1, v0));
        handle.setTexCoords(1, new TexCoords(textureId, u0, v1, u1, v1, u1, v0));
      }

      Camera camera = engine.getCamera();
      // The four screen corners of the sprite.
      projectedUpperLeft = Projector.project(camera, viewport, upperLeftX, upperLeftY, depth, upperLeftVertex);
      projectedLowerLeft = Projector.project(camera, viewport, upperLeftX, lowerRightY, depth, lowerLeftVertex);
      projectedLowerRight = Projector.project(camera, viewport, lowerRightX, lowerRightY, depth, lowerRightVertex);
      projectedUpperRight = Projector.project(camera, viewport, lowerRightX, upperLeftY, depth, upperRightVertex);
      if (hasRotationPivot)
        projectedRotationPivot = Projector.project(camera, viewport, rotationPivotX, rotationPivotY, depth, rotationPivotVertex);
      else
        projectedRotationPivot = null;

      Matrix4 cameraMatrix, spriteMatrix;
      cameraMatrix = engine.getCamera().getMatrix();
      // The camera position is transformed by the camera matrix and then added to each projected
      // point before the combined matrix is applied.
      Vector3 cameraPosition = engine.getCamera().getPosition(cameraVertex);
      cameraPosition.matMul(cameraMatrix);
      projectedUpperLeft.add(cameraPosition);
      projectedLowerLeft.add(cameraPosition);
      projectedLowerRight.add(cameraPosition);
      projectedUpperRight.add(cameraPosition);
      // The order matters because matrix products don't commute: this is the camera matrix times
      // the sprite's transform.
      spriteMatrix = cameraMatrix.multiplied(transform);
      projectedUpperLeft.matMul(spriteMatrix);
      projectedLowerLeft.matMul(spriteMatrix);
      projectedLowerRight.matMul(spriteMatrix);
      projectedUpperRight.matMul(spriteMatrix);
      // The pivot goes through the same offset and matrix as the corners, so it stays in their
      // space.
      if (hasRotationPivot) {
        projectedRotationPivot.add(cameraPosition);
        projectedRotationPivot.matMul(spriteMatrix);
      }
      // Argument order is upper left, lower left, upper right, lower right, as setCorners takes them.
      mesh.setCorners(projectedUpperLeft, projectedLowerLeft, projectedUpperRight, projectedLowerRight);

      target.getMesh().update();
      if (this.applyRotation) {
        // Resetting the rotation each call makes rotateAround start from identity instead of
        // accumulating across frames.
        target.getRotation().setIdentity();
        // Reuses upperLeftVertex as scratch, so its previous contents are overwritten.
        Vector3 center = this.upperLeftVertex;
        if (!hasRotationPivot) {
          // Without a rotation pivot the centre is the average of the four corners.
          center.set(projectedUpperLeft);
          center.add(projectedLowerLeft);
          center.add(projectedUpperRight);
          center.add(projectedLowerRight);
          // Corners at x = 0, 0, 4, 4 give a centre x of 2.
          center.scale(0.25F);
        } else {
          center.set(projectedRotationPivot);
        }

        target.setPosition(center);
        target.rotateAround(spriteMatrix.getAxis(), this.rotationAngle);
      }
      // Runs whether or not rotation was applied, after all geometry changes.
      target.markChanged();
    }
  }

  @Override
  protected void finalize() {
    // Relies on the disposed flag in dispose, so a sprite already disposed is not removed twice.
    dispose();
  }
}
