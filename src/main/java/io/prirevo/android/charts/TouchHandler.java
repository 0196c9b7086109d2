/*
 * Turns touch events into panning and zooming of an XY chart by rewriting the axis bounds on the
 * shared renderer. handleTouch is called for each event in order and keeps the last finger
 * position and two-finger spread between calls. A pinch changes the range through zoom, and a
 * one-finger drag shifts it. After each change the registered listeners are told and the view is
 * invalidated, so it redraws with the new bounds.
 */
package io.prirevo.android.charts;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

/**
 * Pans an XY chart by dragging one finger and zooms it by spreading or pinching two, changing
 * the visible axis range of the renderer and redrawing the view.
 */
class TouchHandler implements ITouchHandler {
  private final View mView;
  private final XYMultipleSeriesRenderer mRenderer;
  private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
  private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
  private float mLastX;
  private float mLastY;
  private float mLastSpread;

  TouchHandler(View view, XYMultipleSeriesRenderer renderer) {
    mView = view;
    mRenderer = renderer;
  }

  @Override
  public boolean handleTouch(MotionEvent event) {
    int action = event.getActionMasked();
    if (event.getPointerCount() > 1) {
      // The spread is the distance in pixels between the first two pointers.
      float spread = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
      // The first move of a pinch only records the spread, because a rate needs an earlier spread
      // to compare against. For example, a spread of 300 after 200 gives a rate of 1.5.
      if (action == MotionEvent.ACTION_MOVE && mLastSpread > 0 && spread > 0) {
        float zoomRate = spread / mLastSpread;
        zoom(zoomRate);
        for (ZoomListener listener : mZoomListeners) {
          listener.zoomApplied(zoomRate);
        }
        mView.invalidate();
      }
      mLastSpread = spread;
      return true;
    }
    // Panning needs mLastSpread to be 0, and only ACTION_DOWN sets it back. This keeps the finger
    // left after a pinch from panning the chart.
    if (action == MotionEvent.ACTION_MOVE && mLastSpread == 0) {
      // The pixel change is multiplied by axis units per pixel. With X from 0 to 100 across 500
      // px, dragging left by 50 px moves both bounds up by 10. The Y difference is taken the other
      // way round because screen y grows downward.
      double dx = (mLastX - event.getX()) * range(mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mView.getWidth());
      double dy = (event.getY() - mLastY) * range(mRenderer.getYAxisMin(), mRenderer.getYAxisMax(), mView.getHeight());
      mRenderer.setXAxisMin(mRenderer.getXAxisMin() + dx);
      mRenderer.setXAxisMax(mRenderer.getXAxisMax() + dx);
      mRenderer.setYAxisMin(mRenderer.getYAxisMin() + dy);
      mRenderer.setYAxisMax(mRenderer.getYAxisMax() + dy);
      for (PanListener listener : mPanListeners) {
        listener.panApplied();
      }
      mView.invalidate();
    } else if (action == MotionEvent.ACTION_DOWN) {
      mLastSpread = 0;
    }
    // The position is stored on every one-finger event, including the down event, so the first
    // move is measured from where the touch began.
    mLastX = event.getX();
    mLastY = event.getY();
    return true;
  }

  /** Axis units per pixel. */
  private static double range(double min, double max, int pixels) {
    // Gives 0 while the view has no size, so a pan before layout moves nothing and avoids dividing
    // by zero.
    return pixels > 0 ? (max - min) / pixels : 0;
  }

  /** A rate above 1 narrows the visible range around its centre. */
  private void zoom(float zoomRate) {
    double centerX = (mRenderer.getXAxisMin() + mRenderer.getXAxisMax()) / 2;
    // The center stays fixed and the half-width is divided by the rate. For example, a range of 0
    // to 100 at rate 2 becomes 25 to 75.
    double halfX = (mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) / 2 / zoomRate;
    double centerY = (mRenderer.getYAxisMin() + mRenderer.getYAxisMax()) / 2;
    double halfY = (mRenderer.getYAxisMax() - mRenderer.getYAxisMin()) / 2 / zoomRate;
    mRenderer.setXAxisMin(centerX - halfX);
    mRenderer.setXAxisMax(centerX + halfX);
    mRenderer.setYAxisMin(centerY - halfY);
    mRenderer.setYAxisMax(centerY + halfY);
  }

  @Override
  public void addPanListener(PanListener listener) {
    mPanListeners.add(listener);
  }

  @Override
  public void removePanListener(PanListener listener) {
    mPanListeners.remove(listener);
  }

  @Override
  public void addZoomListener(ZoomListener listener) {
    mZoomListeners.add(listener);
  }

  @Override
  public void removeZoomListener(ZoomListener listener) {
    mZoomListeners.remove(listener);
  }
}
