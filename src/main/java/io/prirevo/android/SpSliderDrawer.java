/*
 * Wraps a DrawerLayout navigation drawer for natively driven pages. Child views go into an inner
 * container, mcontainer, not into this view, and the NavigationDrawerFragment is re-initialised
 * from this object after each content, side or margin change. addDrawerFragment attaches or hides
 * the fragment on the UI thread after a 20 ms delay, then reapplies the stored side and lock
 * state. setSliderDrawerTop derives the drawer's top margin from status bar, action bar, overlay
 * and shift flags. The static activity reference is shared by all instances and is set by each
 * constructor.
 */
package io.prirevo.android;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import io.prirevo.android.fragments.NavigationDrawerFragment;
import io.prirevo.walks.R;

public class SpSliderDrawer extends SpContainer implements AndroidUI.WithBackground, AndroidUI.WithForeground, AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier{
    /**
     * One helper shared by every drawer for elevation, Z order and event wiring.
     */
    private static AndroidUI androidUi = new AndroidUI();
    /**
     * Set true by addDrawerFragment(false); while true, show__N and lock changes do nothing.
     */
    private boolean isRemoved = false;
    public static SpratAndroidActivity sprat;
    public int _id = 1000;
    public DrawerLayout mDrawerLayout;
    public SpContainer mcontainer;
    public boolean left;
    private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Params last applied by setSliderDrawerTop; setting this to null forces the next call to
	 * apply params and re-initialise the fragment even if the margin is unchanged.
	 */
	public DrawerLayout.LayoutParams lparams;  
	private String fragmentTag;
	private NavigationDrawerFragment navigationDrawerFragment;
    public ActionBarDrawerToggle mDrawerToggle;  
    public boolean unlocked = true;
    
	/**
	 * Starts at -1, which equals MATCH_PARENT in LayoutParams, so the drawer fills the parent
	 * width until setPosition__N supplies one.
	 */
	private int sliderDrawerWidth;  
	private int toggleIcon;
	
	/**
	 * Bound to the constructing thread's looper; removeCallbacksAndMessages(null) cancels any
	 * pending show or hide so only the latest request runs.
	 */
	Handler handler = new Handler(); 
    /**
     * Stays 0 until setNativeObjectRef__N, and becomes the fragment tag when the fragment is first
     * created.
     */
    public long objectJniRef = 0;
    public long eventJniRef; 
    
	public SpSliderDrawer(SpratAndroidActivity activity) {
    	super(activity); 
    	sprat = activity;  
    	left = true;  
    	lparams = null;
    	sliderDrawerWidth = -1; 
    	mcontainer = new SpContainer(sprat); 
    	toggleIcon = 0;     
    }
	 	
	
	@Override 
	public void removeView (View view){
		if (mcontainer != null && mcontainer.indexOfChild(view) != -1){
			mcontainer.removeView(view);
			if (navigationDrawerFragment != null)
				navigationDrawerFragment.init(this);
		}
	}
	
	
	@Override
	public void insertViewAt__N(View view, int index){
		if (mcontainer != null){
			mcontainer.addView(view, index);
			if (view instanceof SpEditText){
				((SpEditText)view).parentIsSliderDrawer = true;
			}
			if (view instanceof SpMapWrapper){
				((SpMapWrapper)view).inSliderDrawer(true);
			}
		 	lparams = null;
	    	if (navigationDrawerFragment != null)
	    		navigationDrawerFragment.init(this);
		}
	}
	
	
	@Override
	public void addView (View view){ 
		// A view already parented by mcontainer is skipped, so adding it twice has no effect.
		if (mcontainer != null && (view.getParent() == null || !view.getParent().equals(mcontainer))){
			mcontainer.addView(view);
			if (view instanceof SpEditText){
				((SpEditText)view).parentIsSliderDrawer = true;
			}
			if (view instanceof SpMapWrapper){
				((SpMapWrapper)view).inSliderDrawer(true);
			}
		 	lparams = null;
	    	if (navigationDrawerFragment != null)
	    		navigationDrawerFragment.init(this);
		}
	}
	
    
	@Override
    public void removeAllViews() {
        if (mcontainer != null) {
            mcontainer.removeAllViews();
        }
        if (navigationDrawerFragment != null) {
        	navigationDrawerFragment.init(this);
        }
    }
    
    
    public static native void performLayout(long jniObj);
    
    public void addDrawerFragment(final boolean show) { 
    	isRemoved = !show;
    	// An attached drawer is the page's drawer, which the home button toggles.
    	if (show) {
    		sprat.pageSliderDrawer = this;
    		sprat.firstSliderDrawer = false;
    	}
    	else if (sprat.pageSliderDrawer == this) {
    		sprat.pageSliderDrawer = null;
    		sprat.firstSliderDrawer = true;
    	}
    	// The transaction is begun on the UI thread but committed 20 ms later inside the delayed
    	// runnable.
    	sprat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final FragmentManager fragManager = sprat.getFragmentManager();
				final FragmentTransaction fragTransaction = fragManager.beginTransaction();	
				if (show){
					// Cancelling pending work means a quick hide followed by show ends with the
					// drawer shown.
					handler.removeCallbacksAndMessages(null);
					if (mDrawerLayout != null)
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The layout is taken from the activity only when the delayed runnable
							// runs, so mDrawerLayout is null until the first show completes.
							mDrawerLayout = sprat.parent_layout;
							System.out.println("---------- creating drawer Layout");
							mDrawerLayout.setId(_id);
							if (navigationDrawerFragment == null) {
								navigationDrawerFragment = new NavigationDrawerFragment();
								// The tag is fixed when the fragment is created; a later
								// setNativeObjectRef__N does not change it.
								fragmentTag = String.valueOf(objectJniRef);
							}	
							
							navigationDrawerFragment.init(SpSliderDrawer.this);
							mDrawerToggle = navigationDrawerFragment.setUp(toggleIcon);
							  
							// A fragment already added is just shown; otherwise it is placed into
							// the DrawerLayout by the id set above.
							if (navigationDrawerFragment.isAdded()) {
								fragTransaction.show(navigationDrawerFragment);
							}
							else {
								fragTransaction.replace(mDrawerLayout.getId(), navigationDrawerFragment, fragmentTag);
							}
			 
							// commitAllowingStateLoss lets the commit run even after the activity
							// state has been saved.
							fragTransaction.commitAllowingStateLoss();
							// The argument means right, so passing !left reapplies the current
							// side, its layout params and the left shadow.
							setDrawerPosition__N(!left);				
							// Reapplies the stored lock state, since the show path unlocked the
							// drawer unconditionally.
							setSliderDrawerLock__N(unlocked);
						}
					},20);
				}
				else if (navigationDrawerFragment != null && mDrawerLayout != null){
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							navigationDrawerFragment.init(SpSliderDrawer.this);
							// Locking closed stops the user from swiping the hidden drawer open.
							mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
							fragTransaction.hide(navigationDrawerFragment).commitAllowingStateLoss();
						}	
					}, 20);
				}
			}    		
    	});
    }
     
       

	public void setDrawerIcon__N(String icon){
		SpActionBar.setHomeAsUpIndicator__N(icon);
		// Nulling lparams makes the following margin pass apply params and re-initialise the
		// fragment unconditionally.
		lparams = null;
		setSliderDrawerTop();
		
		
	}   
 
	  
	public void setSliderDrawerLock__N(final boolean unlockedValue){
		// The value is stored even when it cannot be applied yet, so addDrawerFragment can apply
		// it later.
		unlocked = unlockedValue;
		sprat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDrawerLayout != null && navigationDrawerFragment != null && !navigationDrawerFragment.isHidden() && !isRemoved){
					if (!unlockedValue)
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					else
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
			}  
		});    
	}
      
	
	public void setDrawerPosition__N(final boolean right){
		// The parameter means right; the field keeps the inverse. Only the left side gets the
		// shadow drawable.
		left = !right;
		sprat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDrawerLayout != null && navigationDrawerFragment != null) {
					lparams = null;
					if (!left) {
						DrawerLayout.LayoutParams lpRight = new DrawerLayout.LayoutParams(sliderDrawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
						lpRight.gravity = Gravity.RIGHT;
						mcontainer.setLayoutParams(lpRight);
						navigationDrawerFragment.init(SpSliderDrawer.this);
						setSliderDrawerTop();
					}
					else {
						DrawerLayout.LayoutParams lpLeft = new DrawerLayout.LayoutParams(sliderDrawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
						lpLeft.gravity = Gravity.LEFT;
						mcontainer.setLayoutParams(lpLeft);					
						mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
						navigationDrawerFragment.init(SpSliderDrawer.this);
						setSliderDrawerTop();
					}
				}		
			}
		});
	}

	  
	public void setSliderDrawerTop(){
		// Top margin, with status bar 24 and action bar 56: both bars visible and no overlay gives
		// 80; status bar hidden gives 56; action bar hidden and no overlay gives 24. Before Jelly
		// Bean the status bar counts as 0. Before the splash is shown, or for unmatched
		// combinations such as a visible action bar with overlay and no shift, the margin stays 0.
		DrawerLayout.LayoutParams oldLparams = lparams;
		if (left){
			lparams = new DrawerLayout.LayoutParams(sliderDrawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
			lparams.gravity = Gravity.LEFT;
		}
		else{
			lparams = new DrawerLayout.LayoutParams(sliderDrawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT);
			lparams.gravity = Gravity.RIGHT;
		}  
		
		int statusbarHeight = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			statusbarHeight = SpratAndroidActivity.getInstance().getStatusBarHeight__N();
		}
		int height = statusbarHeight + SpratAndroidActivity.getInstance().getActionbarHeight__N(); 
    		
		if (SpratAndroidActivity.splashShown == true){	
			if (SpStatusBar.statusBarVisible){
				if (SpActionBar.isVisible() && !SpratAndroidActivity.overlayEnabled){
					lparams.setMargins(0, height, 0, 0);
				}
				else if ((SpActionBar.isVisible() && SpratAndroidActivity.overlayEnabled && SpPage.shiftObjectsDown)){
					lparams.setMargins(0, height, 0, 0);
				} 
				else if (!SpActionBar.isVisible() && SpratAndroidActivity.overlayEnabled && !SpPage.shiftObjectsDown){
					lparams.setMargins(0, 0, 0, 0);
				}
				else if (!SpActionBar.isVisible() && SpratAndroidActivity.overlayEnabled && SpPage.shiftObjectsDown){
					lparams.setMargins(0, statusbarHeight, 0, 0);
				}
				else if (!SpActionBar.isVisible() && !SpratAndroidActivity.overlayEnabled){
					lparams.setMargins(0, statusbarHeight, 0, 0);
				}
			}
			else if (!SpStatusBar.statusBarVisible){
    			if (SpActionBar.isVisible() && !SpratAndroidActivity.overlayEnabled){
    				lparams.setMargins(0, sprat.getActionbarHeight__N(), 0, 0);
    			}
    			else if ((SpActionBar.isVisible() && SpratAndroidActivity.overlayEnabled && SpPage.shiftObjectsDown)){
    				lparams.setMargins(0, sprat.getActionbarHeight__N(), 0, 0);
    			} 
    			else if (!SpActionBar.isVisible() && SpratAndroidActivity.overlayEnabled && !SpPage.shiftObjectsDown){
    				lparams.setMargins(0, 0, 0, 0);
    			}
    			else if (!SpActionBar.isVisible() && SpratAndroidActivity.overlayEnabled && SpPage.shiftObjectsDown){
    				lparams.setMargins(0, 0, 0, 0);
    			}
    			else if (!SpActionBar.isVisible() && !SpratAndroidActivity.overlayEnabled){
    				lparams.setMargins(0, 0, 0, 0);
    			}
			}		      		 				
		}
		// Params are applied on the first call or when the top margin changes; width or gravity
		// changes alone are applied only after lparams is nulled.
		if (oldLparams == null || oldLparams.topMargin != lparams.topMargin){
			mcontainer.setLayoutParams(lparams);
			if (navigationDrawerFragment != null)
				navigationDrawerFragment.init(SpSliderDrawer.this);
		}
	}
	
	 
	public void show__N(){ 
		// Visibility and removal are checked on the calling thread; the drawer on the stored side
		// is opened on the UI thread.
		if (navigationDrawerFragment != null && !navigationDrawerFragment.isHidden() && !isRemoved){	
			sprat.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDrawerLayout != null && mcontainer != null && !left){
						mDrawerLayout.openDrawer(Gravity.RIGHT);
					}
					if (mDrawerLayout != null && mcontainer != null && left){
						mDrawerLayout.openDrawer(Gravity.LEFT);
					}				
				}			
			}); 
		}  
	}
	
	
	public void hide__N(){
		// Unlike show__N this runs on the calling thread, and closes the drawer only if it is
		// open.
		if (mDrawerLayout != null && mcontainer != null){
			if (left == false) { 
				if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					mDrawerLayout.closeDrawer(Gravity.RIGHT);
				}
			}
			else {
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				}
			}			
		}
	}
	

	@Override
   	public void setPosition__N(int left, int top, final int width, int height, int right, int bottom) {
   		if (mcontainer != null) {
   			sliderDrawerWidth = width;	
   			SpratAndroidActivity.runUiOperation(new Runnable() {
   				@Override
   				public void run() {
   					DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT);
   					
   					if (!SpSliderDrawer.this.left) {
   						params.gravity = Gravity.RIGHT;
   					}
   					else {
   						params.gravity = Gravity.LEFT;
   					} 
   					mcontainer.setLayoutParams(params);
   				}
   			});
   		}
   	}
	   

	/**
	 * Does nothing; visibility is driven by addDrawerFragment, show__N and hide__N.
	 */
	public void setVisible__N(boolean visible, boolean sidePrepareViewEnabled, boolean animated) { 
	}

	
	   
	public void setElevation__N(float value) {
		androidUi.setElevation(this, value);

	}
	
	 
	public void resetZ__N(float value) {
		// The ripple is turned off before Z is reset.
		setRippleEffectEnabled(this, false); 
		androidUi.resetZ(this, value); 
	}
	
	
	public void setRippleEffectColor__N(int nativeColor) {
		setRippleEffectColor(nativeColor);
	}
	 
	
	public void setRippleEffectEnabled__N(boolean rippleEnabled){
		setRippleEffectEnabled(this, rippleEnabled);
	}
	
	
	public void setRippleEffectMask__N(String rippleMaskIconName) {
		setRippleEffectMask(rippleMaskIconName);
	}
	
	
	void setRippleEffectColor(int nativeColor) {
		// Works only from Lollipop. The red and blue bytes are swapped and alpha forced opaque:
		// 0x00112233 gives red 0x11, blue 0x330000 and green 0x2200, so 0xFF332211.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int alpha = 255, red, green, blue;  
		    alpha = alpha << 24;
		    red = (nativeColor & 0x00FF0000) >> 16;
			blue = (nativeColor & 0x000000FF) << 16;
			green = (nativeColor & 0x0000FF00);
			int color = alpha | red | blue | green;
			int[] colors = new int[]{color};
			// A single enabled state means the colour applies whenever the container is enabled.
			int[][] states = new int[][] {
			    	new int[] {android.R.attr.state_enabled} 
			};
	        mcontainer.rippleColorState = new ColorStateList(states, colors);
		}
	}
	
	void setRippleEffectEnabled(View view, boolean rippleEnabled){
		// The view argument is ignored; the ripple is always set on mcontainer.
		mcontainer.setRippleEffectEnabled(mcontainer, rippleEnabled);
	}
	
	 
	void setRippleEffectMask(String fileName) {
		// Null clears the mask. Names with the shown prefix, or any name on an emulator, load as a
		// bitmap from the activity. Other names become a drawable resource name: text from the
		// first dot on is cut and the rest lowercased, so Mask.PNG becomes mask. An empty name, or
		// a resource id of 0, leaves the current mask unchanged.
		if (fileName == null) {
			mcontainer.rippleMask = null;
		}
		else {
			boolean networkFile = fileName.startsWith("temp_adwnMx_");
			if (networkFile || SpratAndroidActivity.getInstance().isemulator) {
				Bitmap bitmap = SpratAndroidActivity.getInstance().getBitmap(fileName);
				if (bitmap != null) {
					BitmapDrawable bDraw = new BitmapDrawable(bitmap);
					mcontainer.rippleMask = bDraw;
				}
			}
			else {
				if (fileName.length() > 0) {
					if (fileName.contains(".")) {
						fileName = fileName.substring(0, fileName.indexOf('.'));
					}
					fileName = fileName.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					int id = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
					if (id != 0) {
						mcontainer.rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
					}				
				}				
			}
		}
	}	


	
	/**
	 * Does nothing for this view type, as does revealAnimate__N.
	 */
	public void animate__N(long nativeObject, String animateObjChanges, String duration, int easing,int repeatCount, long callback){

    }

	
	public void revealAnimate__N(long nativeObject, String animateObjChanges, int from, int to, int x, int y, long callback) {
		
	}


	/**
	 * JNI Native method to enable event
	 * 
	 * @param _jniEvents
	 *            {@link long}
	 * @param eventID
	 *            {@link int}
	 * @return nothing.
	 */
    public void enableEvent__N(long _jniEvents, int eventID) {
    	// The reference is stored even when it is -1, but a handler is created only for other
    	// values.
    	eventJniRef = _jniEvents;
    	if (_jniEvents != -1) {
			jniEvents = androidUi.createEventHandler(sprat, this, jniEvents, _jniEvents, eventID);
		}
    }

    
    public void enableTouch__N(boolean touchEn, boolean parenttouchEnable){
    	// Both flags go to this view and the container; touch is enabled only when both are true.
    	touchEnable = touchEn;
    	parentTouchEnable = parenttouchEnable;
 		if (mcontainer != null){
 			mcontainer.touchEnable = touchEn;
 			mcontainer.parentTouchEnable = parenttouchEnable;
 			jniEvents = androidUi.enableTouch(mcontainer, jniEvents, touchEn && parenttouchEnable);
 		}
 	}
	
	
	public void closeKeyboard__N(){
		sprat.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)sprat.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses this view's window token to hide the soft keyboard for that window.
				IBinder token = getWindowToken();
				imm.hideSoftInputFromWindow(token, 0);	
			}
		});
	}

    
 	public boolean onTouchEvent(MotionEvent event) {
 		// Returns false, consuming nothing, unless both touch flags are true.
 		if (touchEnable && parentTouchEnable){
 			return super.onTouchEvent(event);
 		}
 		return false;		
 	} 

   	
    public void setForeground__N(String foregroundIconOrColor, String text, int color, int highlightColor, int textAlignH,
            int textAlignV,  float fontSize, float minFontSize, boolean wordWrap, boolean scrollBarEnabled, boolean multiLine, boolean autoAdjustFontSize, boolean bold, boolean italic, boolean underline, float alpha, boolean strikeThrough) {
	}
	
	
	public void setBackground__N(boolean invisible, float normalAlpha, float normalRadius, float normalStrokeWidth, int normalFillColor, int normalStrokeColor, int activeFillColor, int activeStrokeColor, final int nMask, int aMask) {
		// Background styling is applied to the inner container, not to this view.
		if (mcontainer != null){
			mcontainer.setBackground__N(invisible, normalAlpha, normalRadius, normalStrokeWidth, normalFillColor, normalStrokeColor, activeFillColor, activeStrokeColor, nMask, aMask);
		}
	}
	 

    /**
     * Must run before the first addDrawerFragment(true) for the fragment tag to carry this
     * reference.
     */
    public void setNativeObjectRef__N(long ref) {
        this.objectJniRef = ref;
    }
    
    
    public boolean getTouchEnabled(){
    	return touchEnable;
    }

    
    @Override
    public void setAccessibilityIdentifier__N(String identifier){
    	super.setAccessibilityIdentifier__N(identifier);
    }
}
