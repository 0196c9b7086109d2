/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series of the dataset as a polyline with optional point marks, inside the margins
 * of the renderer, mapped from its X/Y axis range; behind them the grid, the axes, the text
 * labels, evenly spaced numeric labels, the axis titles and the chart title.
 */
public class LineChart extends AbstractChart {
  private static final int GRID_COLOR = 0x4bc8c8c8;

  private final XYMultipleSeriesDataset mDataset;
  private final XYMultipleSeriesRenderer mRenderer;

  public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  public XYMultipleSeriesRenderer getRenderer() {
    return mRenderer;
  }

  /**
   * No legend is drawn, whatever the renderer's legend flag, unlike achartengine, which draws one
   * below the chart when that flag is set.
   */
  @Override
  public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    XYMultipleSeriesRenderer r = mRenderer;
    int[] margins = r.getMargins();
    int left = x + margins[1];
    int top = y + margins[0];
    int right = x + width - margins[3];
    int bottom = y + height - margins[2];
    paint.setAntiAlias(true);
    paint.setStyle(Style.FILL);
    paint.setColor(r.getBackgroundColor());
    canvas.drawRect(x, y, x + width, y + height, paint);
    paint.setColor(r.getMarginsColor());
    canvas.drawRect(x, y, x + width, top, paint);
    canvas.drawRect(x, bottom, x + width, y + height, paint);
    canvas.drawRect(x, top, left, bottom, paint);
    canvas.drawRect(right, top, x + width, bottom, paint);

    // The range comes only from the renderer (0 to 1 by default) and is never fitted to the data,
    // unlike achartengine, which works out an unset axis bound from the series.
    double minX = r.getXAxisMin();
    double minY = r.getYAxisMin();
    double rangeX = r.getXAxisMax() - minX;
    double rangeY = r.getYAxisMax() - minY;
    if (right <= left || bottom <= top || rangeX <= 0 || rangeY <= 0) {
      return;
    }
    double xScale = (right - left) / rangeX;
    double yScale = (bottom - top) / rangeY;

    Map<Double, String> xLabels = r.getXTextLabels();
    Map<Double, String> yLabels = r.getYTextLabels();
    int xCount = r.getXLabels();
    int yCount = r.getYLabels();
    for (int i = 0; i < xCount; i++) {
      // Numeric labels sit at even fractions of the range, leaving out both ends: 0 to 1 with 5
      // labels gives 0.17, 0.33, 0.50, 0.67 and 0.83, while achartengine picks rounded steps.
      double value = minX + rangeX * (i + 1) / (xCount + 1);
      xLabels.put(value, format(value));
    }
    for (int i = 0; i < yCount; i++) {
      double value = minY + rangeY * (i + 1) / (yCount + 1);
      yLabels.put(value, format(value));
    }
    paint.setStrokeWidth(1);
    paint.setTextSize(r.getLabelsTextSize());
    for (Map.Entry<Double, String> label : xLabels.entrySet()) {
      double value = label.getKey();
      if (value < minX || value > minX + rangeX) {
        continue;
      }
      float px = (float) (left + (value - minX) * xScale);
      if (r.isShowGrid()) {
        paint.setColor(GRID_COLOR);
        canvas.drawLine(px, top, px, bottom, paint);
      }
      if (r.isShowLabels() && r.getLabelsTextSize() > 0) {
        paint.setColor(r.getXLabelsColor());
        paint.setTextAlign(Align.CENTER);
        canvas.drawText(label.getValue(), px, bottom + r.getLabelsTextSize() * 4 / 3, paint);
      }
    }
    for (Map.Entry<Double, String> label : yLabels.entrySet()) {
      double value = label.getKey();
      if (value < minY || value > minY + rangeY) {
        continue;
      }
      float py = (float) (bottom - (value - minY) * yScale);
      if (r.isShowGrid()) {
        paint.setColor(GRID_COLOR);
        canvas.drawLine(left, py, right, py, paint);
      }
      if (r.isShowLabels() && r.getLabelsTextSize() > 0) {
        paint.setColor(r.getYLabelsColor(0));
        paint.setTextAlign(r.getYLabelsAlign(0));
        canvas.drawText(label.getValue(), left - r.getYLabelsPadding(),
            py - r.getYLabelsVerticalPadding(), paint);
      }
    }
    if (r.isShowAxes()) {
      paint.setColor(r.getAxesColor());
      canvas.drawLine(left, bottom, right, bottom, paint);
      canvas.drawLine(left, top, left, bottom, paint);
    }
    if (r.isShowLabels() && r.getAxisTitleTextSize() > 0) {
      paint.setColor(r.getLabelsColor());
      paint.setTextSize(r.getAxisTitleTextSize());
      paint.setTextAlign(Align.CENTER);
      if (r.getXTitle() != null && r.getXTitle().length() > 0) {
        canvas.drawText(r.getXTitle(), x + width / 2f, y + height - 2, paint);
      }
      if (r.getYTitle() != null && r.getYTitle().length() > 0) {
        canvas.save();
        canvas.rotate(-90, x + r.getAxisTitleTextSize(), y + height / 2f);
        canvas.drawText(r.getYTitle(), x + r.getAxisTitleTextSize(), y + height / 2f, paint);
        canvas.restore();
      }
      if (r.getChartTitle() != null && r.getChartTitle().length() > 0) {
        canvas.drawText(r.getChartTitle(), x + width / 2f, y + r.getAxisTitleTextSize(), paint);
      }
    }

    canvas.save();
    canvas.clipRect(left, top, right, bottom);
    int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
    for (int s = 0; s < count; s++) {
      XYSeries series = mDataset.getSeriesAt(s);
      XYSeriesRenderer seriesRenderer = r.getSeriesRendererAt(s);
      int points = series.getItemCount();
      float[] px = new float[points];
      float[] py = new float[points];
      for (int i = 0; i < points; i++) {
        px[i] = (float) (left + (series.getX(i) - minX) * xScale);
        py[i] = (float) (bottom - (series.getY(i) - minY) * yScale);
      }
      paint.setColor(seriesRenderer.getColor());
      paint.setStrokeWidth(seriesRenderer.getLineWidth());
      for (int i = 1; i < points; i++) {
        canvas.drawLine(px[i - 1], py[i - 1], px[i], py[i], paint);
      }
      if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
        paint.setStyle(seriesRenderer.isFillPoints() ? Style.FILL : Style.STROKE);
        for (int i = 0; i < points; i++) {
          canvas.drawCircle(px[i], py[i], r.getPointSize(), paint);
        }
        paint.setStyle(Style.FILL);
      }
    }
    canvas.restore();
  }

  private static String format(double value) {
    return value == Math.rint(value) ? String.valueOf(Math.round(value)) : String.format("%.2f", value);
  }
}
