package com.hg.gunsandglory.harness;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: what a device's compositor does for a SurfaceView. The holder hands out a Canvas over
 * a Bitmap and keeps the last posted frame; the harness fires the callbacks as a device would.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurfaceView extends ShadowSurfaceView {
  /**
   * One holder serves the view for its whole life, so the callbacks the game adds stay reachable
   * by create and destroy.
   */
  private final BitmapHolder holder = new BitmapHolder();

  @Implementation
  protected SurfaceHolder getHolder() {
    return holder;
  }

  /** The surface's holder as the game sees it. */
  public static class BitmapHolder implements SurfaceHolder {
    public final List<Callback> callbacks = new ArrayList<>();
    private Bitmap buffer;
    /**
     * Written on the game's drawing thread and read by the test thread.
     */
    public volatile Bitmap lastFrame;
    public volatile int postedFrames;

    /** Fires surfaceCreated and surfaceChanged with a surface of the given size. */
    public void create(int width, int height) {
      // Each create makes a new buffer; a frame posted earlier stays in lastFrame.
      buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // Iterating over a copy lets a callback add or remove callbacks without
      // ConcurrentModificationException.
      for (Callback c : new ArrayList<>(callbacks)) {
        c.surfaceCreated(this);
        c.surfaceChanged(this, 0, width, height);
      }
    }

    /** Fires surfaceDestroyed. */
    public void destroy() {
      for (Callback c : new ArrayList<>(callbacks)) {
        c.surfaceDestroyed(this);
      }
      // After destroy, lockCanvas returns null and posts are not counted.
      buffer = null;
    }

    @Override public void addCallback(Callback callback) { callbacks.add(callback); }
    @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Surface getSurface() { return null; }
    @Override public Rect getSurfaceFrame() {
      return buffer == null ? new Rect() : new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    @Override
    public synchronized Canvas lockCanvas() {
      // The Canvas draws straight into the buffer; only lock and post are synchronized.
      return buffer == null ? null : new Canvas(buffer);
    }

    @Override
    public synchronized Canvas lockCanvas(Rect dirty) {
      return lockCanvas();
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
      if (buffer != null) {
        // The frame is copied, so drawing the next frame into the buffer leaves the posted one
        // unchanged.
        lastFrame = buffer.copy(Bitmap.Config.ARGB_8888, false);
        postedFrames++;
      }
    }
  }
}
