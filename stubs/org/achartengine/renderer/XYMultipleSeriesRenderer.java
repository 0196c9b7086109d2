/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of an XY chart: visible range, margins, colours, axes, grid, labels and titles,
 * plus one series renderer for each series of the dataset.
 */
public class XYMultipleSeriesRenderer {
  private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
  private String mChartTitle = "";
  private String mXTitle = "";
  private String mYTitle = "";
  private int mBackgroundColor = Color.TRANSPARENT;
  private int mMarginsColor = Color.TRANSPARENT;
  private int mAxesColor = Color.LTGRAY;
  private int mLabelsColor = Color.LTGRAY;
  private int mXLabelsColor = Color.LTGRAY;
  private int mYLabelsColor = Color.LTGRAY;
  private boolean mShowAxes = true;
  private boolean mShowLabels = true;
  private boolean mShowGrid = false;
  private boolean mShowLegend = true;
  private boolean mInScroll = false;
  private float mLabelsTextSize = 10;
  private float mAxisTitleTextSize = 12;
  private float mPointSize = 3;
  private float mYLabelsPadding = 0;
  private float mYLabelsVerticalPadding = 2;
  private Align mYLabelsAlign = Align.CENTER;
  /** Top, left, bottom, right. */
  private int[] mMargins = new int[] { 20, 30, 10, 20 };
  private int mXLabels = 5;
  private int mYLabels = 5;
  private double mMinX = 0;
  private double mMaxX = 1;
  private double mMinY = 0;
  private double mMaxY = 1;
  private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
  private final Map<Double, String> mYTextLabels = new TreeMap<Double, String>();

  public void addSeriesRenderer(XYSeriesRenderer renderer) {
    mRenderers.add(renderer);
  }

  public int getSeriesRendererCount() {
    return mRenderers.size();
  }

  public XYSeriesRenderer getSeriesRendererAt(int index) {
    return mRenderers.get(index);
  }

  public String getChartTitle() {
    return mChartTitle;
  }

  public void setChartTitle(String title) {
    mChartTitle = title;
  }

  public String getXTitle() {
    return mXTitle;
  }

  public void setXTitle(String title) {
    mXTitle = title;
  }

  public String getYTitle() {
    return mYTitle;
  }

  public void setYTitle(String title) {
    mYTitle = title;
  }

  public int getBackgroundColor() {
    return mBackgroundColor;
  }

  public void setBackgroundColor(int color) {
    mBackgroundColor = color;
  }

  public int getMarginsColor() {
    return mMarginsColor;
  }

  public void setMarginsColor(int color) {
    mMarginsColor = color;
  }

  public int getAxesColor() {
    return mAxesColor;
  }

  public void setAxesColor(int color) {
    mAxesColor = color;
  }

  /** The colour of the axis titles. */
  public int getLabelsColor() {
    return mLabelsColor;
  }

  public void setLabelsColor(int color) {
    mLabelsColor = color;
  }

  public int getXLabelsColor() {
    return mXLabelsColor;
  }

  public void setXLabelsColor(int color) {
    mXLabelsColor = color;
  }

  /** There is one Y scale, so the scale index is not used. */
  public int getYLabelsColor(int scale) {
    return mYLabelsColor;
  }

  public void setYLabelsColor(int scale, int color) {
    mYLabelsColor = color;
  }

  public boolean isShowAxes() {
    return mShowAxes;
  }

  public void setShowAxes(boolean show) {
    mShowAxes = show;
  }

  public boolean isShowLabels() {
    return mShowLabels;
  }

  public void setShowLabels(boolean show) {
    mShowLabels = show;
  }

  public boolean isShowGrid() {
    return mShowGrid;
  }

  public void setShowGrid(boolean show) {
    mShowGrid = show;
  }

  /** This replacement draws no legend; the flag is only kept. */
  public void setShowLegend(boolean show) {
    mShowLegend = show;
  }

  /** The chart always takes the whole area it is given; the flag is only kept. */
  public void setInScroll(boolean inScroll) {
    mInScroll = inScroll;
  }

  public float getLabelsTextSize() {
    return mLabelsTextSize;
  }

  public void setLabelsTextSize(float size) {
    mLabelsTextSize = size;
  }

  public float getAxisTitleTextSize() {
    return mAxisTitleTextSize;
  }

  public void setAxisTitleTextSize(float size) {
    mAxisTitleTextSize = size;
  }

  /** The radius of the point marks. */
  public float getPointSize() {
    return mPointSize;
  }

  public void setPointSize(float size) {
    mPointSize = size;
  }

  public float getYLabelsPadding() {
    return mYLabelsPadding;
  }

  public void setYLabelsPadding(float padding) {
    mYLabelsPadding = padding;
  }

  public float getYLabelsVerticalPadding() {
    return mYLabelsVerticalPadding;
  }

  public void setYLabelsVerticalPadding(float padding) {
    mYLabelsVerticalPadding = padding;
  }

  public Align getYLabelsAlign(int scale) {
    return mYLabelsAlign;
  }

  public void setYLabelsAlign(Align align) {
    mYLabelsAlign = align;
  }

  /** The margins array itself (top, left, bottom, right); changes take effect on setMargins. */
  public int[] getMargins() {
    return mMargins;
  }

  public void setMargins(int[] margins) {
    mMargins = margins;
  }

  /** The number of evenly spaced numeric labels on the X axis (0 for text labels only). */
  public int getXLabels() {
    return mXLabels;
  }

  public void setXLabels(int count) {
    mXLabels = count;
  }

  public int getYLabels() {
    return mYLabels;
  }

  public void setYLabels(int count) {
    mYLabels = count;
  }

  public double getXAxisMin() {
    return mMinX;
  }

  public void setXAxisMin(double min) {
    mMinX = min;
  }

  public double getXAxisMax() {
    return mMaxX;
  }

  public void setXAxisMax(double max) {
    mMaxX = max;
  }

  public double getYAxisMin() {
    return mMinY;
  }

  public void setYAxisMin(double min) {
    mMinY = min;
  }

  public double getYAxisMax() {
    return mMaxY;
  }

  public void setYAxisMax(double max) {
    mMaxY = max;
  }

  public synchronized void addXTextLabel(double x, String text) {
    mXTextLabels.put(x, text);
  }

  public synchronized void clearXTextLabels() {
    mXTextLabels.clear();
  }

  /** The X text labels by location, in ascending order. */
  public synchronized Map<Double, String> getXTextLabels() {
    return new TreeMap<Double, String>(mXTextLabels);
  }

  public synchronized void addYTextLabel(double y, String text) {
    mYTextLabels.put(y, text);
  }

  public synchronized void clearYTextLabels() {
    mYTextLabels.clear();
  }

  public synchronized Map<Double, String> getYTextLabels() {
    return new TreeMap<Double, String>(mYTextLabels);
  }
}
