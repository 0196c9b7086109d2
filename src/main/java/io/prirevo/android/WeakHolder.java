package io.prirevo.android;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A weak handle on a view, kept in the view's WEAK_HOLDER tag and handed to the engine.
 */
public class WeakHolder {

	private WeakReference<View> view;

	public WeakHolder(View v) {
		view = new WeakReference<View>(v);
	}

	public void free() {
		if (view != null)
			view.clear();
		view = null;
	}
}
