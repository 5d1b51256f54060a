package com.veltelin.geometry;

/**
 * Drawing state setter that is flushed explicitly, with a visibility query.
 */
public abstract interface Painter {
  public abstract void setTexture(SceneObject object);

  public abstract void setMode(Direction direction);

  public abstract void setColor(int color);

  public abstract void setLayer(int layer);

  public abstract void setScale(float scale);

  public abstract void flush();

  public abstract boolean isVisible();
}
