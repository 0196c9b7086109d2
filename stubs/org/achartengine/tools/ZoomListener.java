/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.tools;

/** Told when a touch handler has scaled the visible range of a chart by zoomRate. */
public interface ZoomListener {
  void zoomApplied(float zoomRate);
}
