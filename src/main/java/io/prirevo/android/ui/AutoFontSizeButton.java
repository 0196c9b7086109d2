/*
 * A Button that hands its measure, text-change and size-change callbacks to an
 * AndroidUI.FontSizeAdjuster once one is set through setFontSizeAdjuster, and acts as a plain
 * Button until then. When an adjuster is present, the width and height it returns from doOnMeasure
 * replace the size measured by the superclass. A separate helper can drop the vertical padding and
 * scroll the text block for centre or bottom gravity within a given height.
 */
package io.prirevo.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import io.prirevo.android.AndroidUI;

public class AutoFontSizeButton extends Button implements AndroidUI.HasAutomaticFontSize {

	protected AndroidUI.FontSizeAdjuster adjuster;

	public boolean isInRepeatBox = false;

	public AutoFontSizeButton(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (adjuster == null) {
			return;
		}
		// The superclass must measure first; the adjuster's result then overrides it, index 0
		// giving the width and index 1 the height.
		final int[] wh = adjuster.doOnMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(wh[0], wh[1]);
	}

	/**
	 * Acts only when allowedHeight is positive and the gravity is CENTER_VERTICAL or BOTTOM. The
	 * text height is line count times line height. Example: allowedHeight 100, two lines of 20 and
	 * descent 4 give a centred scroll of (100-40-4)/2 = 28 and a bottom scroll of 56.
	 */
	protected void alignVerticalAlingment(int internalGravity, int allowedHeight) {
		int contentSizeHeightOnView = getLineCount() * getLineHeight();
		if (allowedHeight > 0) {
			if (internalGravity == Gravity.CENTER_VERTICAL) {
				setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
				int topScrollSize = (allowedHeight - contentSizeHeightOnView - (int) getPaint().descent()) / 2;
				scrollTo(0, topScrollSize);
			} else if (internalGravity == Gravity.BOTTOM) {
				setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
				int topScrollSize = allowedHeight - contentSizeHeightOnView - (int) getPaint().descent();
				scrollTo(0, topScrollSize);
			}

		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if (adjuster == null) {
			return;
		}
		adjuster.doOnTextChanged(text);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (adjuster == null) {
			return;
		}
		// The adjuster takes the new width, the old width and the new height, which is not the
		// order this callback receives them in.
		adjuster.doOnSizeChanged(w, oldw, h);
	}

	@Override
	public void setFontSizeAdjuster(AndroidUI.FontSizeAdjuster adjuster) {
		this.adjuster = adjuster;
	}

	/**
	 * Holds the value passed to setNativeObjectRef__N and starts at 0.
	 */
	private long objectJniRef = 0;
	public void setNativeObjectRef__N(long reference) {
		this.objectJniRef = reference;
	}
}
