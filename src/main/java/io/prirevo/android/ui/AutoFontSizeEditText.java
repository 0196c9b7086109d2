/*
 * An EditText that sends its measure, text-change and size-change callbacks to an
 * AndroidUI.FontSizeAdjuster once one is set, and behaves as a plain EditText until then. After
 * the superclass measures, the adjuster's returned width and height become the measured size.
 */
package io.prirevo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import io.prirevo.android.AndroidUI;

public class AutoFontSizeEditText extends EditText implements AndroidUI.HasAutomaticFontSize {

	protected AndroidUI.FontSizeAdjuster adjuster;

	public AutoFontSizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (adjuster == null) {
			return;
		}
		// Index 0 of the adjuster's result is the width and index 1 the height. Both override what
		// super.onMeasure set.
		final int[] wh = adjuster.doOnMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(wh[0], wh[1]);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
		if (adjuster == null) {
			return;
		}
		adjuster.doOnTextChanged(text);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    	if(adjuster == null){
    		return;
    	}
		// The arguments are passed as new width, old width and new height.
		adjuster.doOnSizeChanged(w, oldw, h);
	}
    
    @Override
	public void setFontSizeAdjuster(AndroidUI.FontSizeAdjuster adjuster) {
		this.adjuster = adjuster;
	}
}
