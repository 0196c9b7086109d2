/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.chart;

/** How the points of a series are marked. */
public enum PointStyle {
  CIRCLE
}
