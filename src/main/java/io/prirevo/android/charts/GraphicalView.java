package io.prirevo.android.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.LineChart;

/**
 * A view that draws a chart over its whole area and, while touch is enabled, passes touches to
 * the chart's touch handler (pan and zoom of an XY chart).
 */
public class GraphicalView extends View {
  private final AbstractChart mChart;
  private final Paint mPaint = new Paint();
  private ITouchHandler mTouchHandler;
  private boolean mTouchEnabled = true;

  public GraphicalView(Context context, AbstractChart chart) {
    super(context);
    mChart = chart;
    if (chart instanceof LineChart) {
      mTouchHandler = new TouchHandler(this, ((LineChart) chart).getRenderer());
    }
  }

  /** With touch disabled the view leaves every touch to its parent. */
  public void setTouchEnabled(boolean enabled) {
    mTouchEnabled = enabled;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mTouchEnabled && mTouchHandler != null && mTouchHandler.handleTouch(event)) {
      return true;
    }
    return super.onTouchEvent(event);
  }
}
