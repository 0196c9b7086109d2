package io.prirevo.android;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

/**
 * Touch listener that pages the scroll view on finger release in each enabled direction.
 */
public class SpScrollPager implements View.OnTouchListener {
	
	private SpScrollView mScrollView;
	VelocityTracker mVelocityTracker;
	int scrollWidth;
	private boolean vertical, horizontal;
	
	public SpScrollPager(SpratAndroidActivity spratAndroid, SpScrollView aScrollView, ViewGroup aContentView) {
		mScrollView = aScrollView;
		mScrollView.currentPageNum = 0 ;
		this.scrollWidth = 0;
	}

	public void setDirs(boolean vertical, boolean horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
	}
	
	public boolean isVerticalPagingEnabled() {
		return vertical;
	}
	
	public boolean isHorizontalPagingEnabled() {
		return horizontal;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if( vertical || horizontal ){
			if( mVelocityTracker == null )
				mVelocityTracker = VelocityTracker.obtain();
			
			mVelocityTracker.addMovement( event );
			// Every event stops any running fling and pending scroll task, so only the finger moves
			// the view while it is down (the scroll view follows it).
			mScrollView.scroller.forceFinished( true );
			mScrollView.removeCallbacks( mScrollView.scrollerTask );

			// The scroll view's swipe threshold is used as the velocity time unit.
			mVelocityTracker.computeCurrentVelocity( mScrollView.SWIPE_THRESHOLD_VELOCITY );
			float xVelocity = mVelocityTracker.getXVelocity();
			float yVelocity = mVelocityTracker.getYVelocity();
			
			if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
				mScrollView.scrollWithEvent = true;
				
				if( vertical )
					mScrollView.doVerticalScroll( yVelocity, true, 0, 0 );
				
				if( horizontal )
					mScrollView.doHorizontalScroll( xVelocity, true, 0, 0 );
				
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				
				// Only ACTION_UP and ACTION_CANCEL are consumed; other events still reach the scroll view.
				result = true;
			}
		}
		return result;
	}
}
