package io.prirevo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * A page: the absolute layout that holds a screen's controls.
 */
public class SpPage extends AbsoluteLayout {

	/** Whether the page content is moved below an overlaid action bar. */
	public static boolean shiftObjectsDown = false;
	/** 0 default, 1 translucent status bar, 2 cleared and laid out full screen (SpStatusBar). */
	public static int transparentStatusBar = 0;

	private final AndroidUI.DrawOrder drawOrder = new AndroidUI.DrawOrder();

	public SpPage(SpratAndroidActivity activity) {
		super(activity);
		setChildrenDrawingOrderEnabled(true);
	}

	public AndroidUI.DrawOrder getDrawOrder() {
		return drawOrder;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return drawOrder.getChildDrawingOrder(this, childCount, i);
	}

	/** A snapshot of the view as it is drawn now. */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
}
