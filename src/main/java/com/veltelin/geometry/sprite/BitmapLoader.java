/*
 * Decodes a bitmap from a stream with Android's BitmapFactory. Unbuffered streams are wrapped in a
 * 2048-byte buffer, and the stream is closed even when decoding throws. Every tenth call also
 * forces a full garbage collection.
 */
package com.veltelin.geometry.sprite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader
{
  /**
   * Counts decodes since the last forced collection; it is static, so every caller shares it.
   */
  private static int loadCount = 0;

  public static Bitmap decode(InputStream stream)
    throws IOException
  {
    if (!(stream instanceof BufferedInputStream))
      stream = new BufferedInputStream(stream, 2048);
    collectGarbageEveryTenLoads();
    Bitmap bitmap;
    try
    {
      // decodeStream returns null rather than throwing when the data can't be decoded, so callers
      // must check the result.
      bitmap = BitmapFactory.decodeStream(stream);
    }
    finally
    {
      stream.close();
    }
    return bitmap;
  }

  private static void collectGarbageEveryTenLoads()
  {
    loadCount += 1;
    if (loadCount < 10)
      return;
    // Running gc again after runFinalization can reclaim objects whose finalizers ran in between.
    System.gc();
    System.runFinalization();
    System.gc();
    loadCount = 0;
  }
}
