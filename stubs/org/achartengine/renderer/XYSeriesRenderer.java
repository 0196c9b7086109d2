/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: line colour and width, and the style of its points. */
public class XYSeriesRenderer {
  private int mColor = Color.BLUE;
  private float mLineWidth = 1;
  private boolean mFillPoints = false;
  private PointStyle mPointStyle = null;

  public int getColor() {
    return mColor;
  }

  public void setColor(int color) {
    mColor = color;
  }

  public float getLineWidth() {
    return mLineWidth;
  }

  public void setLineWidth(float lineWidth) {
    mLineWidth = lineWidth;
  }

  public boolean isFillPoints() {
    return mFillPoints;
  }

  public void setFillPoints(boolean fill) {
    mFillPoints = fill;
  }

  /** No point style (the default) draws the line only. */
  public PointStyle getPointStyle() {
    return mPointStyle;
  }

  public void setPointStyle(PointStyle style) {
    mPointStyle = style;
  }
}
