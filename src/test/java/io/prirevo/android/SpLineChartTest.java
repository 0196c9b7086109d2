/*
 * Draws an SpLineChart from the semicolon-separated strings the engine passes, pairs of numbers or
 * of a number and a label, and records the drawing on a Canvas subclass instead of pixels. The ops
 * list holds one entry per text, line or point drawn, so the test can check which labels appear,
 * each line's colour, width and ends, and where points fall. Touches on the chart reach the engine
 * only while touch is enabled.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.prirevo.android.charts.GraphicalView;
import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpLineChartTest {

	/** Records what the chart draws: texts, lines and points in the chart's colours. */
	static class Recorder extends Canvas {
		/**
		 * Each op is a trimmed text, a line as ARGB hex with rounded stroke width and ends, or a
		 * point's rounded centre; other drawing calls are not recorded.
		 */
		final List<String> ops = new ArrayList<String>();

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			ops.add("text " + text.trim());
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
			ops.add(String.format("line %08x w%.0f %.0f,%.0f-%.0f,%.0f", paint.getColor(), paint.getStrokeWidth(), x0, y0, x1, y1));
		}

		@Override
		public void drawCircle(float x, float y, float r, Paint paint) {
			ops.add(String.format("point %.0f,%.0f", x, y));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> draw(SpLineChart chart) {
		GraphicalView view = null;
		// Draws the chart's GraphicalView child (the last one, if there were several) straight
		// onto the recorder.
		for (int i = 0; i < chart.getChildCount(); i++)
			if (chart.getChildAt(i) instanceof GraphicalView)
				view = (GraphicalView) chart.getChildAt(i);
		Recorder r = new Recorder();
		view.draw(r);
		return r.ops;
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// A 10 ms tap at 50,50; idle runs what the chart posts in reply.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
		idle();
	}

	@Test
	public void drawsSeriesLabelsAndAxesFromEngineStringsAndPassesTouches() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpLineChart chart = new SpLineChart(app);
		app.currentPage.addView(chart);
		chart.setPosition__N(0, 0, 450, 300, 0, 0);
		// the pair "x;3" is not a number and is left out
		chart.setSeries__N("0;0;10;5;x;3");
		// Label pairs are position and text: "Jan" at x 0 and "Feb" at x 10.
		chart.setXAxisLabels__N("0;Jan;10;Feb");
		chart.setYAxisLabels__N("0;low;5;high");
		chart.drawChart__N(Color.RED, Color.BLUE, true, true, "Month", "Value", 1);
		idle();
		List<String> ops = draw(chart);
		// x from -0.91 to 10.99 and y from -0.45 to 5.50 over the plot area right of the y labels
		assertEquals(Arrays.asList("Jan", "Feb", "low", "high", "Month", "Value"), texts(ops));
		// The series line is red, width 3: with the plot starting at x 19 and 431 px wide, x 10
		// maps to 19 + (10 + 0.91) / 11.9 × 431 ≈ 414, and y 5 maps to 24.
		assertTrue(ops.toString(), ops.contains("line ffff0000 w3 52,261-414,24"));
		// The blue axis is 1 px wide along the bottom, from the plot's left edge to the chart's
		// right edge, and each data pair gets a point.
		assertTrue(ops.containsAll(Arrays.asList("line ff0000ff w1 19,283-450,283", "point 52,261", "point 414,24")));

		// decimal commas; axes hidden: no axes, no labels
		chart.setSeries__N("1,5;2;3;4;4,5;1");
		chart.drawChart__N(Color.GREEN, Color.BLUE, true, false, "", "", 1);
		idle();
		ops = draw(chart);
		assertEquals(Arrays.asList(), texts(ops));
		assertEquals(ops.toString(), Arrays.asList(2, 3, 0), Arrays.asList(count(ops, "line ff00ff00 w3"), count(ops, "point"), count(ops, "line ff0000ff")));

		// a lone "-" is not a number: its series pair and x label are left out
		chart.setSeries__N("-;1;2;3;4;5");
		chart.setXAxisLabels__N("-;Mar;2;Apr");
		chart.drawChart__N(Color.GREEN, Color.BLUE, true, true, "", "", 1);
		idle();
		ops = draw(chart);
		assertEquals(ops.toString(), Arrays.asList(2, Arrays.asList("Apr", "low", "high")), Arrays.asList(count(ops, "point"), texts(ops)));

		// Handle 77 gets event type 1, logged as fireNativeEvent(1, 77).
		chart.enableEvent__N(77, 1);
		chart.enableTouch__N(true, true);
		idle();
		EngineLog.clear();
		touch(chart);
		chart.enableTouch__N(false, true);
		// With touch disabled this second tap adds nothing, so the log holds the first tap alone.
		touch(chart);
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(1, 77)"), EngineLog.calls());
	}

	private static int count(List<String> ops, String prefix) {
		int n = 0;
		for (String op : ops)
			if (op.startsWith(prefix))
				n++;
		return n;
	}

	private static List<String> texts(List<String> ops) {
		List<String> t = new ArrayList<String>();
		for (String op : ops)
			if (op.startsWith("text "))
				t.add(op.substring(5));
		return t;
	}
}
