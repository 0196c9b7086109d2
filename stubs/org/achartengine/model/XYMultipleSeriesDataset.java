/*
 * Small working replacement for the achartengine charting library (outside code that no
 * registry serves), not the real library: only the members this project calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series a chart draws; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
  private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

  public synchronized void addSeries(XYSeries series) {
    mSeries.add(series);
  }

  public synchronized void removeSeries(XYSeries series) {
    mSeries.remove(series);
  }

  public synchronized int getSeriesCount() {
    return mSeries.size();
  }

  public synchronized XYSeries getSeriesAt(int index) {
    return mSeries.get(index);
  }
}
