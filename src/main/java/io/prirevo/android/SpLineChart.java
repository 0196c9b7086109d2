/*
 * Draws a line chart with achartengine inside an AbsoluteLayout, over a background layer that
 * carries colors and picture layers. Series and axis labels arrive as separator-delimited strings.
 * They are parsed on the UI thread into the achartengine series and text labels, and into local
 * value vectors from which padded axis ranges are computed. Every input string and drawing option
 * is kept in a field, so setGraphicView can throw away the renderer, dataset and chart view and
 * rebuild them by replaying series, labels, titles and drawChart__N in that order. Line width,
 * point size and text sizes scale with the width given to setPosition__N, while touch, animation
 * and visibility go to the shared AndroidUI helper.
 */
package io.prirevo.android;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import io.prirevo.android.charts.GraphicalView;

import java.util.Vector;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SpLineChart extends AbsoluteLayout  implements  AndroidUI.WithGeometry, AndroidUI.WithBackground, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithBitmap, AndroidUI.WithAccessibilityIdentifier {
	/**
	 * One helper instance is shared by every SpLineChart for geometry, touch, text measuring and
	 * animation.
	 */
	static private AndroidUI androidUI = new AndroidUI();
 	
	private SpratAndroidActivity spratActivity;
	private XYMultipleSeriesRenderer graphRenderer;
	private XYSeriesRenderer seriesRenderer;
	private XYMultipleSeriesDataset dataset;
	private XYSeries series;
	private AbsoluteLayout background;
	
	private boolean touchEnable;
	private boolean parentTouchEnable;
	private AndroidUI.EventNativeBridge jniEvents;
	private long jniObjectRef;
	private long jniEventRef;
	private SpPicture bgImage;
	private SpPicture bgImageForTemplate;
	/**
	 * Stroke width, set in setPosition__N as ceil(width / 200) with a floor of 1; point size and
	 * both text sizes are derived from it.
	 */
	private int lineWidth = 1;
	/**
	 * Point size level: 1, 2 and 3 map to multipliers 1, 1.4 and 1.8 of lineWidth in
	 * setGraphicView, and any other value uses 0.5.
	 */
	private int pointSize = 0;
	private float labelTextSize = 1;
	private float axisTitleTextSize = 1;
	
	private GraphicalView mView;
	private AbstractChart mChart;
	
	/**
	 * Parallel lists: index i of each holds one accepted point, and they feed the axis range
	 * computations.
	 */
	private Vector<Double> xSeriesValues = new Vector<Double>(); 
	private Vector<Double> ySeriesValues = new Vector<Double>(); 
	
	/**
	 * Numeric positions of axis text labels; they widen the axis range even when a label's text is
	 * empty.
	 */
	private Vector<Double> xLabelsValues = new Vector<Double>(); 
	private Vector<Double> yLabelsValues = new Vector<Double>(); 
	
	private double xMax = 0; 
	private double xMin = 0;
	private double yMax = 0;
	private double yMin = 0;
	
	private int lineColor = 0;
	private int axisColor = 0;
	private boolean showHorizontalAxis = false;
	private boolean showVerticalAxis = false;
	private String horizontalAxisLabel = "";
	private String verticalAxisLabel = "";
	
	/**
	 * Single character splitting every series and label string; only the first character passed to
	 * setSeparator__N is kept.
	 */
	private char separator;
	
	/**
	 * Last strings and titles passed in, kept so setGraphicView can replay them onto a freshly
	 * built chart.
	 */
	private String seriesString = "";
	private String xLabelsString = "";
	private String yLabelsString = "";
	private String xTitle = "";
	private String yTitle = "";
	
	private final int YLABELS_PADDING = -8;
	/**
	 * Largest measured Y label width, reset on each setYAxisLabels__N run; drawChart__N adds it to
	 * the left margin when axes are shown.
	 */
	private int yAxisMargin = 0;
	
	
	public SpLineChart (SpratAndroidActivity spratActivity) {
		super(spratActivity);
		this.spratActivity = spratActivity;
		// The background child is added here, before the chart view that setGraphicView adds
		// later, so the chart draws above it.
		background = new AbsoluteLayout(spratActivity);
		LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
		background.setLayoutParams(layoutParams);
		this.addView(background);
		
		
		graphRenderer = new XYMultipleSeriesRenderer();
		seriesRenderer = new XYSeriesRenderer();
		
		graphRenderer.setYLabelsVerticalPadding(YLABELS_PADDING);
		graphRenderer.setYLabelsPadding(5);
		
		dataset = new XYMultipleSeriesDataset();
		series = new XYSeries("");
		
		graphRenderer.addSeriesRenderer(seriesRenderer);
		// The renderer, dataset and series created above are replaced when the posted rebuild
		// runs.
		setGraphicView();
		
		separator = ';';
	}
	
	public void setGraphicView () {
		spratActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: lineWidth 3 with pointSize 2 gives a point size of 3 × 1.4 = 4.2.
				float multiplier;
				multiplier = 0.5f;
				if (pointSize == 1) multiplier = 1;
				else if (pointSize == 2) multiplier = 1.4f;
				if (pointSize == 3) multiplier = 1.8f;
				
				// Drops the previous chart view before a new one is added.
				SpLineChart.this.removeView(mView);
				mChart = null;
				mView = null;
				{ // Create Chart
					// New renderer, dataset and series replace the fields, so anything set on the
					// old objects is lost until the replay below restores it.
					graphRenderer = new XYMultipleSeriesRenderer();
					seriesRenderer = new XYSeriesRenderer();
					
					graphRenderer.setYLabelsVerticalPadding(YLABELS_PADDING);
					
					dataset = new XYMultipleSeriesDataset();
					series = new XYSeries("");
					
					graphRenderer.addSeriesRenderer(seriesRenderer);
			    	 
			    	graphRenderer.setPointSize(lineWidth * multiplier);
					mChart = new LineChart(dataset, graphRenderer);
					mView = new GraphicalView(spratActivity, mChart);
					mView.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
					mView.setTouchEnabled(false);
			    	// style it
					graphRenderer.setBackgroundColor(Color.TRANSPARENT);
					graphRenderer.setMarginsColor(Color.TRANSPARENT);
					graphRenderer.setShowLegend(false);
					graphRenderer.setShowGrid(true);
					graphRenderer.setChartTitle("");
					// Zero automatic labels on both axes, so only the text labels from
					// setXAxisLabels__N and setYAxisLabels__N appear.
					graphRenderer.setXLabels(0);
					graphRenderer.setYLabels(0);
					graphRenderer.setShowLabels(true);
					graphRenderer.setInScroll(true);
					
					seriesRenderer.setFillPoints(true);
					seriesRenderer.setPointStyle(PointStyle.CIRCLE);
					seriesRenderer.setLineWidth(lineWidth);
				}
				// Replay order matters: setYAxisLabels__N computes yAxisMargin, which drawChart__N
				// reads for the left margin, and drawChart__N runs last so its axis titles replace
				// those from the title setters.
				SpLineChart.this.addView(mView);
				setSeries__N(seriesString);
				setXAxisLabels__N(xLabelsString);
				setYAxisLabels__N(yLabelsString);
				setXAxisTitle__N(xTitle);
				setYAxisTitle__N(yTitle);
				drawChart__N(lineColor, axisColor, showHorizontalAxis, showVerticalAxis, horizontalAxisLabel, verticalAxisLabel, pointSize);
				
			}
		});
	}
	
	public void setJniRefs__N(long jniObjectRef, long jniEventRef) {
    	this.jniObjectRef = jniObjectRef;
        this.jniEventRef = jniEventRef;
    }
	
	//Sets the separator character used when parsing values and labels
	public void setSeparator__N(String theSeparator){
		// An empty string leaves the current separator unchanged.
		if(theSeparator.length() > 0)
			this.separator = theSeparator.charAt(0);
	}
	
	/**
	 * Returns the token with a comma turned into a dot so it can be parsed as a double, or null
	 * for an empty token, one with a leading or trailing dot or comma, any character other than a
	 * digit, dot or comma after an optional leading minus, or more than one dot or comma. A lone
	 * "-" returns null as well.
	 */
	private String isNumber(String theString){
		String returnStr = null;
		String givenString = theString;
		
		if(theString.length() == 0) // To check if the string is empty
			return returnStr;
		
		// To check if the string starts with . or , or ends with . or ,
		if(theString.charAt(0) == '.' || theString.charAt(theString.length()-1) == '.' || theString.charAt(0) == ',' || theString.charAt(theString.length()-1) == ',') // To check if the string starts or ends with . or ,
			return returnStr;
		
		// Skip a leading minus sign
		if(theString.charAt(0) == '-')
			theString = theString.substring(1);
		if(theString.length() == 0)
			return returnStr;
		
		// To check if the given string contains letters or more than 1 . or , or not
		int containsSeparatorCounter = 0;
		for(int i = 0; i < theString.length(); i ++){
			char currentChar = theString.charAt(i);
			if( ! Character.isDigit(currentChar) && currentChar != '.' && currentChar != ',') 
				return returnStr;
			if(currentChar == '.' || currentChar == ',')
				containsSeparatorCounter ++;
		}
		if(containsSeparatorCounter > 1)
			return returnStr;
		
		// The given string, minus sign included, is returned: "-3,5" yields "-3.5", "-.5" passes
		// and parses as -0.5, while "1.2.3" and "12a" yield null.
		returnStr = givenString.replace(',', '.');
		
		return returnStr;
	}
	
	/**
	 * Precondition: theValues is non-empty, since get(0) throws otherwise; every caller checks
	 * size first.
	 */
	private double getMax(Vector <Double> theValues){
		double currentMax = theValues.get(0);
		for(int i = 0; i < theValues.size(); i ++){
			if(currentMax < theValues.get(i))
				currentMax = theValues.get(i);
		}
		
		return currentMax;
	}
	
	/**
	 * Same non-empty precondition as getMax.
	 */
	private double getMin(Vector <Double> theValues){
		double currentMin = theValues.get(0);
		for(int i = 0; i < theValues.size(); i ++){
			if(currentMin > theValues.get(i))
				currentMin = theValues.get(i);
		}
		
		return currentMin;
	}
	
	/**
	 * Upper X bound over both series and label positions: the larger maximum when both exist, else
	 * whichever exists, else 0. Example: labels {0, 10} and series {2, 8} give 10.
	 */
	private double getMaxValueForXAxis(){
		boolean labelsExist = false;
		boolean seriesExist = false;
		
		double labelsMax = 0;
		double seriesMax = 0;
		double actualMax = 0;
		
		if(xLabelsValues.size() > 0){
			labelsExist = true;
			labelsMax = getMax(xLabelsValues);
		}
		if(xSeriesValues.size() > 0){
			seriesExist = true;
			seriesMax = getMax(xSeriesValues);
		}
		
		if( (seriesMax < labelsMax) && labelsExist && seriesExist)
			seriesMax = labelsMax;
		
		if(seriesExist)
			actualMax = seriesMax;
		else
			actualMax = labelsMax;
		
		return actualMax;
		
	}
	
	/**
	 * Lower X bound by the same rule: labels {0, 10} and series {2, 8} give 0, and with neither
	 * present the result is 0.
	 */
	private double getMinValueForXAxis(){
		boolean labelsExist = false;
		boolean seriesExist = false;
		
		double labelsMin = 0;
		double seriesMin = 0;
		double actualMin = 0;
		
		if(xLabelsValues.size() > 0){
			labelsExist = true;
			labelsMin = getMin(xLabelsValues);
		}
		if(xSeriesValues.size() > 0){
			seriesExist = true;
			seriesMin = getMin(xSeriesValues);
		}
		
		if( (seriesMin > labelsMin) && labelsExist && seriesExist)
			seriesMin = labelsMin;
		
		if(seriesExist)
			actualMin = seriesMin;
		else
			actualMin = labelsMin;
		
		return actualMin;
		
	}
	
	/**
	 * Same rule as getMaxValueForXAxis, applied to the Y series values and Y label positions.
	 */
	private double getMaxValueForYAxis(){
		boolean labelsExist = false;
		boolean seriesExist = false;
		
		double labelsMax = 0;
		double seriesMax = 0;
		double actualMax = 0;
		
		if(yLabelsValues.size() > 0){
			labelsExist = true;
			labelsMax = getMax(yLabelsValues);
		}
		if(ySeriesValues.size() > 0){
			seriesExist = true;
			seriesMax = getMax(ySeriesValues);
		}
		
		if( (seriesMax < labelsMax) && labelsExist && seriesExist)
			seriesMax = labelsMax;
		
		if(seriesExist)
			actualMax = seriesMax;
		else
			actualMax = labelsMax;
		
		return actualMax;
		
	}
	
	/**
	 * Same rule as getMinValueForXAxis, applied to Y.
	 */
	private double getMinValueForYAxis(){
		boolean labelsExist = false;
		boolean seriesExist = false;
		
		double labelsMin = 0;
		double seriesMin = 0;
		double actualMin = 0;
		
		if(yLabelsValues.size() > 0){
			labelsExist = true;
			labelsMin = getMin(yLabelsValues);
		}
		if(ySeriesValues.size() > 0){
			seriesExist = true;
			seriesMin = getMin(ySeriesValues);
		}
		
		if( (seriesMin > labelsMin) && labelsExist && seriesExist)
			seriesMin = labelsMin;
		
		if(seriesExist)
			actualMin = seriesMin;
		else
			actualMin = labelsMin;
		
		return actualMin;
		
	}
	
	//Sets the series values
	public void setSeries__N(final String theSeriesString){
		// Rewrites the series, the value vectors and the axis range together on the UI thread;
		// tokens alternate x and y, so "1;2;3;4" gives points (1, 2) and (3, 4).
		spratActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				seriesString = theSeriesString;
				
				String givenString = theSeriesString;
				
				StringBuffer str = new StringBuffer();
				String xValue = null;
				
				// The series is detached and emptied here and added back at the end, so the
				// dataset holds it once.
				dataset.removeSeries(series);
				series.clear();
				xSeriesValues.clear();
				ySeriesValues.clear();
				
				
				// Each separator, or the final character, closes the token in str; the first token
				// of a pair waits in xValue until the second arrives.
				for(int i = 0; i < givenString.length(); i ++){
					char currentChar = givenString.charAt(i);
					
					boolean isLastChar = false;
					if(i == givenString.length()-1)
						isLastChar = true;
					
					if(currentChar == separator || isLastChar){
						
						// The final character joins the last token only if it is a digit, so a
						// trailing separator or letter is left out: "1;2;3;4x" still yields (3,
						// 4).
						if(isLastChar && Character.isDigit(currentChar))
							str.append(currentChar);
						
						if(xValue == null)
							xValue = str.toString();
						else{
							String yValue = str.toString();
							
							// A pair where either token fails isNumber is skipped whole, and a
							// trailing x with no y is never added.
							xValue = isNumber(xValue); // Check if the string is numeric or not
							yValue = isNumber(yValue);
							
							if(xValue != null && yValue != null){ // Add to the series collections
								double xvalue = Double.parseDouble(xValue);
								double yvalue = Double.parseDouble(yValue);
								
								xSeriesValues.add(xvalue);
								ySeriesValues.add(yvalue);
								
								series.add(xvalue, yvalue);
							}
							
							xValue = null;
							
						}
						str.delete(0, str.length());
					}
					else
						str.append(currentChar);
				}
				
				
				
				xMax = getMaxValueForXAxis();
				xMin = getMinValueForXAxis();
				
				yMax = getMaxValueForYAxis();
				yMin = getMinValueForYAxis();
				
				// Pads each range by one eleventh of its span; the min is padded first and then
				// feeds the max step. Example: data from 0 to 11 gives xMin -1 and xMax 11 + 12/11
				// ≈ 12.09. With no data every bound stays 0.
				xMin = xMin - (xMax-xMin)/11.f;
				yMin = yMin - (yMax-yMin)/11.f;
				xMax = xMax + (xMax -xMin)/11.f;
				yMax = yMax + (yMax - yMin)/11.f;
				
				
				// Set domain and ranges
				graphRenderer.setXAxisMin(xMin);
				graphRenderer.setXAxisMax(xMax);
				graphRenderer.setYAxisMax(yMax);
				graphRenderer.setYAxisMin(yMin);
				
				// Add the series to the dataset
				dataset.addSeries(series);
				
				
			}
		});
	}
	
	//Sets the labels of the X axis between X values
	public void setXAxisLabels__N(final String theXLabels){
		
		// Tokens pair a value with its text: "0;Jan;1;Feb" puts "Jan" at x = 0 and "Feb" at x = 1.
		// Unlike setSeries__N, any last character other than the separator is kept.
		spratActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				xLabelsString = theXLabels;
				
				String givenString = theXLabels;
				
				StringBuffer str = new StringBuffer();
				String xValue = null;
				
				xLabelsValues.clear();
				
				graphRenderer.clearXTextLabels();
				
				for(int i = 0; i < givenString.length(); i ++){
					char currentChar = givenString.charAt(i);
					
					boolean isLastChar = false;
					if(i == givenString.length()-1)
						isLastChar = true;
					
					if(currentChar == separator || isLastChar){
						
						if(isLastChar && (currentChar != separator))
							str.append(currentChar);
						
						if(xValue == null)
							xValue = str.toString();
						else{
							
							String xLbl = xValue;
							
							// Only the value token is checked, and a pair whose value is not
							// numeric is skipped.
							xLbl = isNumber(xLbl); // Check if the string is numeric or not
							
							if(xLbl != null){ // Add to the labels collections
								double theXvalue = Double.parseDouble(xLbl);
								
								// The value is recorded even when its text is empty, so it still
								// widens the range, but no text label is drawn for it.
								xLabelsValues.add(theXvalue);
								
								String label = str.toString();
								if(label != null && !label.isEmpty())
									graphRenderer.addXTextLabel(theXvalue, label);
							}
							
							xValue = null;
							
						}
						str.delete(0, str.length());
					}
					else
						str.append(currentChar);
				}
				
					
				
				// All four bounds are recomputed with the same padding as in setSeries__N, so the
				// Y range is reset here too.
				xMax = getMaxValueForXAxis();
				xMin = getMinValueForXAxis();
				
				yMax = getMaxValueForYAxis();
				yMin = getMinValueForYAxis();
				
				xMin = xMin - (xMax-xMin)/11.f;
				yMin = yMin - (yMax-yMin)/11.f;
				xMax = xMax + (xMax -xMin)/11.f;
				yMax = yMax + (yMax - yMin)/11.f;
				
				String tmp = "X values: ";
				for(int i = 0; i < xLabelsValues.size(); i ++)
					tmp += xLabelsValues.get(i) + " - ";
				
				// Set domain and ranges
				graphRenderer.setXAxisMin(xMin);
				graphRenderer.setXAxisMax(xMax);
				graphRenderer.setYAxisMax(yMax);
				graphRenderer.setYAxisMin(yMin);
				
			}
		});
	}
	
	//Sets the labels of the Y axis between Y values
	public void setYAxisLabels__N(final String theYLabels){
		
		// Same value-and-text pairing as setXAxisLabels__N; each accepted label is also measured
		// for the left margin.
		spratActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				yLabelsString = theYLabels;

				String givenString = theYLabels;
				
				StringBuffer str = new StringBuffer();
				String yValue = null;
				
				yLabelsValues.clear();
				
				graphRenderer.clearYTextLabels();
				
				yAxisMargin = 0;
				
				for(int i = 0; i < givenString.length(); i ++){
					char currentChar = givenString.charAt(i);
					
					boolean isLastChar = false;
					if(i == givenString.length()-1)
						isLastChar = true;
					
					if(currentChar == separator || isLastChar){
						
						if(isLastChar && (currentChar != separator))
							str.append(currentChar);
						
						if(yValue == null)
							yValue = str.toString();
						else{
							
							String yLbl = yValue;
							
							yLbl = isNumber(yLbl); // Check if the string is numeric or not
							
							if(yLbl != null){ // Add to the labels collections
								// Measures the label at labelTextSize from the last setPosition__N
								// and keeps the largest first bound returned.
								int [] bounds = androidUI.getTextSize__N(str.toString(), null, null, labelTextSize, false, false, false, 0, 0, 0, 0, false);
								if(yAxisMargin < bounds[0]) 
									yAxisMargin = bounds[0];
								
								double theYvalue = Double.parseDouble(yLbl);
								yLabelsValues.add(theYvalue);
								String label = str.toString();
								// Two spaces are appended to the drawn text, leaving a gap between
								// the right-aligned labels and the axis.
								if(label != null && !label.isEmpty())
									graphRenderer.addYTextLabel(theYvalue, label + "  ");
							}
							
							yValue = null;
							
						}
						str.delete(0, str.length());
					}
					else
						str.append(currentChar);
				}
				
					
				
				xMax = getMaxValueForXAxis();
				xMin = getMinValueForXAxis();
				
				yMax = getMaxValueForYAxis();
				yMin = getMinValueForYAxis();
				
				xMin = xMin - (xMax-xMin)/11.f;
				yMin = yMin - (yMax-yMin)/11.f;
				xMax = xMax + (xMax -xMin)/11.f;
				yMax = yMax + (yMax - yMin)/11.f;
				
				
				// Set domain and ranges
				graphRenderer.setXAxisMin(xMin);
				graphRenderer.setXAxisMax(xMax);
				graphRenderer.setYAxisMax(yMax);
				graphRenderer.setYAxisMin(yMin);
				
			}
		});
		
	}
	
	/**
	 * Runs on the calling thread, not posted like the parsers; the title is stored for replay and
	 * stays until drawChart__N sets its own.
	 */
	public void setXAxisTitle__N(String text){
		xTitle = text;
		graphRenderer.setXTitle(text);
	}
	
	public void setYAxisTitle__N(String text){
		yTitle = text;
		graphRenderer.setYTitle(text);
	}
	
	/**
	 * Point size is applied only when the chart is built, so a change rebuilds the whole view
	 * through setGraphicView.
	 */
	public void setPointSize__N(int size){
		pointSize = size;
		setGraphicView();
	}
	
	/**
	 * Stores every argument for replay, then styles the current renderers directly on the calling
	 * thread; pointSize is only stored here and takes effect at the next rebuild.
	 */
	public void drawChart__N(int color, int theAxisColor, boolean theShowHorizontalAxis, boolean theShowVerticalAxis, String theHorizontalAxisLabel, String theVerticalAxisLabel, int pointSize) {
		
		lineColor = color;
		axisColor = theAxisColor;
		showHorizontalAxis = theShowHorizontalAxis;
		showVerticalAxis = theShowVerticalAxis;
		horizontalAxisLabel = theHorizontalAxisLabel;
		verticalAxisLabel = theVerticalAxisLabel;
		
		// Color for the graph
		seriesRenderer.setColor(color);
		// Set axes colors
		graphRenderer.setAxesColor(theAxisColor);
		graphRenderer.setLabelsColor(theAxisColor);
		graphRenderer.setXLabelsColor(theAxisColor);
		graphRenderer.setYLabelsColor(0, theAxisColor);
		// Axes, labels and margins appear only when both show flags are true; if either is false,
		// all of them are hidden.
		graphRenderer.setShowAxes(theShowHorizontalAxis && theShowVerticalAxis);
		
		this.pointSize = pointSize;

		// Each non-empty axis title adds axisTitleTextSize to the margin on its side.
		int xLabelOffset = 0;
		if (theHorizontalAxisLabel != null && !theHorizontalAxisLabel.isEmpty())
			// Reserve room for the axis title.
			xLabelOffset = (int)axisTitleTextSize;
		int yLabelOffset = 0;
		if (theVerticalAxisLabel != null && !theVerticalAxisLabel.isEmpty())
			yLabelOffset = (int)axisTitleTextSize;
		
    	// Set Empty axis title initially.
    
   		graphRenderer.setXTitle("");
   		// Titles are cleared first, so a null label leaves its axis untitled.
   		graphRenderer.setYTitle("");
   		
   		if (theShowHorizontalAxis && theShowVerticalAxis) {
   			// Show labels
        	graphRenderer.setLabelsTextSize(labelTextSize);
        	graphRenderer.setAxisTitleTextSize(axisTitleTextSize);
        	// achartengine orders margins top, left, bottom, right. Left gets the widest Y label
        	// plus title room; bottom gets a sixth of the label size plus title room. Example:
        	// lineWidth 2 gives label size 8 and title size 10, so with an X title the bottom
        	// margin is 1 + 10 = 11.
        	int[] margins = graphRenderer.getMargins();
        	margins[0] = 0;
        	margins[1] = yAxisMargin + yLabelOffset;
        	margins[2] = (int)(labelTextSize / 6) + xLabelOffset;
        	margins[3] = 0;
        	graphRenderer.setMargins(margins);
    	}
    	else {
    		// Hide labels
    		graphRenderer.setLabelsTextSize(0);
    		graphRenderer.setAxisTitleTextSize(0);
    		int[] margins = graphRenderer.getMargins();
    		margins[0] = 0;
        	margins[1] = 0;
        	margins[2] = 0;
        	margins[3] = 0;
        	graphRenderer.setMargins(margins);
    	}
    	
    	// Align to right
    	graphRenderer.setYLabelsAlign(Paint.Align.RIGHT);
    	
    	//Set the X and Y Axes Titles
    	if(theHorizontalAxisLabel != null)
    		graphRenderer.setXTitle(theHorizontalAxisLabel);
    	if(theVerticalAxisLabel != null)
    		graphRenderer.setYTitle(theVerticalAxisLabel);
    	
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are handled only when both the own and parent flags from enableTouch__N are
		// true; otherwise false is returned and the event is not consumed.
		return touchEnable && parentTouchEnable ? super.onTouchEvent(event) : false;
	}

	@Override
	public void enableEvent__N(long eventNativeRef, int eventType) {
		// The returned handler replaces jniEvents and is passed to later enableTouch__N calls.
		jniEvents = androidUI.createEventHandler(spratActivity, this, jniEvents, eventNativeRef, eventType);
	}

	@Override
	public void enableTouch__N(boolean touchEnabled, boolean isRecursicve) {
		this.touchEnable = touchEnabled;
		this.parentTouchEnable = isRecursicve;
		jniEvents = androidUI.enableTouch(this, jniEvents, touchEnabled && parentTouchEnable);
	}
	
	@Override
	public boolean getTouchEnabled() {
		return this.touchEnable;
	} 
	
	@Override
	public void setBackground__N(boolean isColorDrawable, float top, float bottom, float left,
            int normalBackgroundColor, int normalBorderColor, int activeBackgroundColor, int activeBorderColor,
            int normalDisabledBackgroundColor, int activeDisabledBackgroundColor) {
		// The background child takes the normal color, or transparent when isColorDrawable is set;
		// the helper then styles this view with borders and the remaining colors.
		background.setBackgroundColor(normalBackgroundColor);
		if (isColorDrawable) background.setBackgroundColor(Color.TRANSPARENT);
		androidUI.setBackground(this, normalBackgroundColor, normalBorderColor, isColorDrawable, top, bottom, left,
				normalDisabledBackgroundColor, activeDisabledBackgroundColor);
	}
	
	@Override
	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		// One line-width unit per 200 of width, rounded up with a minimum of 1: width 450 gives
		// ceil(2.25) = 3, and width 0 gives 1.
		double lineWidthD = width / 200.0;
		int lineWidthActual = (int)Math.ceil(lineWidthD);
		if (lineWidthActual == 0) lineWidthActual++;
		// Only a change in line width triggers the rebuild, since point size is derived from it.
		if (this.lineWidth != lineWidthActual) {
			this.lineWidth = lineWidthActual;
			seriesRenderer.setLineWidth(lineWidth);
			setPointSize__N(pointSize);
		}
		// Text sizes scale with line width: lineWidth 3 gives labels of 12 and axis titles of 15.
		labelTextSize = lineWidth * 4;
		axisTitleTextSize = lineWidth * 5;
		androidUI.setPosition(this, left, top, width, height, right, bottom);
	}

	@Override
	public void setVisible__N(boolean visible, boolean isRecusive, boolean showOnTop) {
		androidUI.setVisible(this, visible, isRecusive, showOnTop);
	}
	
	@Override
	public void setElevation__N(float value) {
	}
	
	@Override
	public void resetZ__N(float value) {
	}
	
	@Override
	public void animate__N(long jniRef, String func, String paramStr, int transitionType, int duration, long jniRefEvent) {
		androidUI.animate(this, jniRef, func, paramStr, transitionType, duration, jniRefEvent);
	}

	@Override
	public void revealAnimate__N(long jniRef, String func, int cx, int cy,
			int startRadius, int endRadius, long jniRefEvent) {
		androidUI.revealAnimate(this, jniRef, func, cx, cy, startRadius, endRadius, jniRefEvent);
	}

	@Override
	public void setImages__N(float repeat, final int left, final int top, final String normalImagePath, final String activeImagePath, final String pressedImagePath,
			final String disabledImagePath, final boolean isRepeat, final int repeatBoxContainedRowIndex) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				// A non-null activeImagePath goes to the template layer and is loaded as its
				// normal image; otherwise the normal path goes to bgImage.
				if (activeImagePath != null) {
					if (bgImageForTemplate == null) {
						bgImageForTemplate = new SpPicture(spratActivity);
						ViewGroup.LayoutParams imgLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						background.addView(bgImageForTemplate, imgLayoutParams);
						// Keeps bgImage above the template layer when both exist.
						if (bgImage != null)
							background.bringChildToFront(bgImage);
					}
					// swap normal and selected
					bgImageForTemplate.setImages__N(repeat, left, top, activeImagePath, null, null, null, isRepeat, repeatBoxContainedRowIndex);
				}
				else {
					if (bgImage == null) {
						bgImage = new SpPicture(spratActivity);
						ViewGroup.LayoutParams imgLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						background.addView(bgImage, imgLayoutParams);
						// Each picture layer is created once and reused by later calls.
						background.bringChildToFront(bgImage);
					}
					
					bgImage.setImages__N(repeat, left, top, normalImagePath, null, null, null, isRepeat, repeatBoxContainedRowIndex);
				}
			}
		});
	}

	@Override
	public void setAccessibilityIdentifier__N(String accessibilityId) {
		// Resolves the identifier as an id resource name in the app package; getIdentifier gives 0
		// for an unknown name.
		setId(getResources().getIdentifier(accessibilityId, "id", spratActivity.getPackageName()));
	}
    
}
