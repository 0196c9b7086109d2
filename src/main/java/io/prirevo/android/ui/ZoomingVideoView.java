/*
 * A VideoView whose measured size follows the video's own size and a chosen scale mode.
 * setOriginalVideoSize records the video dimensions on the UI thread and triggers a new layout,
 * and onMeasure then fits, fills, stretches or uses the raw size according to the mode set by
 * setVideoProperties.
 */
package io.prirevo.android.ui;

import android.view.View;
import android.widget.VideoView;

import io.prirevo.android.SpratAndroidActivity;

public class ZoomingVideoView extends VideoView {

	int videoWidth;
	int videoHeight;
	private SpratAndroidActivity spratActivity ;
	
	public ZoomingVideoView(SpratAndroidActivity spratActivity){
		super(spratActivity);
		this.spratActivity = spratActivity;
	}
	
	/**
	 * Runs on the UI thread. An unchanged size does nothing; a new size stores the values,
	 * invalidates, requests layout and makes the view visible.
	 */
	public  void setOriginalVideoSize( final int width, final int height) {
		Runnable action = new Runnable(){
			public void run() {
				if(videoWidth != width || videoHeight != height){
					videoWidth = width;
					videoHeight = height;
					invalidate();
					requestLayout();
					setVisibility(View.VISIBLE);
				}
			}
		};
		spratActivity.runOnUiThread(action);
	}
	
	public static final int VCS_NONE = 0;
	public static final int VCS_EMBEDDED = 1;
	public static final int VCS_FULLSCREEN = 2;
	
	public static final int MSM_NONE = 0;
	public static final int MSM_ASPECTFIT = 1;
	public static final int MSM_ASPECTFILL = 2;
	public static final int MSM_MODEFILL = 3;
	
	private int screenMode;
	
	
	
	/**
	 * Expects one of the MSM_ values. Any other value leaves the default measured size.
	 */
	public void setVideoProperties( int sc_mode) {
		screenMode = sc_mode;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until a positive video size is known, the default VideoView measurement is used.
		if(videoWidth <=0 || videoHeight <= 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		// Aspect fit shrinks one side to keep the ratio. For example, a 1920x1080 video in
		// 1000x1000 gives a height of 1080*1000/1920 = 562.
		if (screenMode == MSM_ASPECTFIT) {
			if (videoWidth * height > videoHeight * width) {
				height = videoHeight * width / videoWidth;
			} else if (videoWidth * height < videoHeight * width) {
				width = videoWidth * height / videoHeight;
			}
		} else if (screenMode == MSM_MODEFILL) {
			// keeps the default measured size
		} else if (screenMode == MSM_ASPECTFILL) {
			// Aspect fill grows one side instead. The same 1920x1080 video in 1000x1000 gives a
			// width of 1920*1000/1080 = 1777, larger than the space offered.
			if (videoWidth * height > videoHeight * width) {
				width = videoWidth * height / videoHeight;
			} else if (videoWidth * height < videoHeight * width) {
				height = videoHeight * width / videoWidth;
			}
		} else if (screenMode == MSM_NONE) {
			// MSM_NONE ignores the measure specs and uses the video's raw pixel size.
			width = videoWidth;
			height = videoHeight;
			
		}
		setMeasuredDimension(width, height);
	}
}
