/*
 * Applies status bar settings to the window of the single SpratAndroidActivity instance, posting
 * each window change to the UI thread so callers on other threads can use it. Visibility toggles
 * FLAG_FULLSCREEN, color and translucency act only on API 21 or higher, and the translucency
 * choice is recorded in SpPage.transparentStatusBar. The height comes from the visible display
 * frame, with a density-based estimate as fallback.
 */
package io.prirevo.android;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SpStatusBar {

	/**
	 * The requested state, applied to the window; the caller redraws when the return value is 1.
	 */
	public static boolean statusBarVisible = false;
	/**
	 * 0xffffffff means no color has been set yet; the first set then turns on drawing of system
	 * bar backgrounds.
	 */
	private static int sColor = 0xffffffff;

	public static int setVisible__N(boolean statusBarVisible) {
		int doRedraw = 0;
		// Only a change posts window work and returns 1; repeating the current state returns 0.
		if (SpStatusBar.statusBarVisible != statusBarVisible) {
			doRedraw = 1;
			SpStatusBar.statusBarVisible = statusBarVisible;
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					applyVisible(SpratAndroidActivity.getInstance().getWindow());
				}
			});
		}
		return doRedraw;
	}

	/** Shows or hides the window's status bar as statusBarVisible says. */
	static void applyVisible(Window window) {
		if (statusBarVisible)
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setBackGroundColor__N(final int color) {
		if (Build.VERSION.SDK_INT >= 21 && sColor != color) {	
			// Build an opaque status bar color, swapping the red and blue channels of the given value.
			int i_alpha = 255;
			i_alpha = i_alpha << 24;
			int i_red = (color & 0xFF0000) >> 16;
			int i_green = (color & 0xFF00);
			int i_blue = (color & 0xFF) << 16;
			// For 0x123456: red 0x12, green 0x3400, blue 0x560000, giving 0xFF563412.
			final int colorWitChannels = i_alpha | i_red | i_blue | i_green;
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					if (sColor == 0xffffffff) {
						// Let the window draw the system bar backgrounds so the color is shown
						SpratAndroidActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					}
					sColor = color;
					SpratAndroidActivity.getInstance().getWindow().setStatusBarColor(colorWitChannels);
				}
			});
		}
	}

	public static void setTransparent__N(final boolean value) {
		if (Build.VERSION.SDK_INT >= 21) {
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					Window window = SpratAndroidActivity.getInstance().getWindow(); 
					if (value) {
						window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						// 1 records a translucent bar, 2 an opaque bar with the layout extended
						// under it.
						SpPage.transparentStatusBar = 1;
					} else {
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
						SpPage.transparentStatusBar = 2;
					}
				}
			});
		}
	}

	public static int getStatusBarHeight__N() {
		int result = 0;
		Rect rectangle = new Rect();
		Window window = SpratAndroidActivity.getInstance().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		// A top of 0, as when the bar is hidden, falls through to the estimate below.
		if (rectangle.top > 0) {
			result = rectangle.top;
		}
		if (result == 0) {
			DisplayMetrics metrics = SpratAndroidActivity.getInstance().getResources().getDisplayMetrics();
			// 25 dp scaled by the larger of xdpi and densityDpi over 160; densityDpi 480 with xdpi
			// 403 gives round(25 × 3) = 75 px.
			result = Math.round(25f * (Math.max(metrics.xdpi, metrics.densityDpi) / 160F));
		}
		return result;
	}
}
