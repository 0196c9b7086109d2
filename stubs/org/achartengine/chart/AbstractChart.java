/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A chart that draws itself into the given area of a canvas. */
public abstract class AbstractChart {
  public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
