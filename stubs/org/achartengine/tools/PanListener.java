/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.tools;

/** Told when a touch handler has moved the visible range of a chart. */
public interface PanListener {
  void panApplied();
}
