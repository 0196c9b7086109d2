/*
 * A TextView that forwards measure, text-change and size-change callbacks to an
 * AndroidUI.FontSizeAdjuster after setFontSizeAdjuster is called. With no adjuster set, each
 * callback returns early and it behaves as a plain TextView.
 */
package io.prirevo.android.ui;

import android.content.Context;
import android.widget.TextView;

import io.prirevo.android.AndroidUI;

public class AutoFontSizeTextView extends TextView implements AndroidUI.HasAutomaticFontSize {

	protected AndroidUI.FontSizeAdjuster adjuster;

	public boolean touchEnable;
	public boolean parentTouchEnable;

	public boolean isInRepeatBox = false;

	public AutoFontSizeTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (adjuster == null) {
			return;
		}
		// The adjuster is told about the measure pass, but its returned array is ignored, so the
		// measured size stays the one the superclass chose.
		adjuster.doOnMeasure(widthMeasureSpec, heightMeasureSpec);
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
		// The argument order is new width, old width, new height, matching the other auto-size
		// views.
		adjuster.doOnSizeChanged(w, oldw, h);
	}

	@Override
	public void setFontSizeAdjuster(AndroidUI.FontSizeAdjuster adjuster) {
		this.adjuster = adjuster;
	}

	private long objectJniRef = 0;
	public void setNativeObjectRef__N(long reference) {
	}

}
