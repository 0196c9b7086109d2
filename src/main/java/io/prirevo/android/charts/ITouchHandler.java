package io.prirevo.android.charts;

import android.view.MotionEvent;

import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

/**
 * An interface for touch handlers (used for zooming and panning).
 */
public interface ITouchHandler {
  /**
   * Handles a touch event.
   * 
   * @param event the motion event
   * @return true if touch handling was successful, false otherwise
   */
  boolean handleTouch(MotionEvent event);

  /**
   * Adds a new pan listener.
   * 
   * @param listener the pan listener
   */
  void addPanListener(PanListener listener);
  
  /**
   * Removes an existing pan listener.
   * 
   * @param listener the pan listener
   */
  void removePanListener(PanListener listener);

  /**
   * Adds a new zoom listener.
   * 
   * @param listener the zoom listener
   */
  void addZoomListener(ZoomListener listener);
  
  /**
   * Removes an existing zoom listener.
   * 
   * @param listener the zoom listener
   */
  void removeZoomListener(ZoomListener listener);
}
