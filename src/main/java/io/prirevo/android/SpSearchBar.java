/*
 * Wraps a platform SearchView in a RelativeLayout so native code can show it either inline on a
 * page or as the action view of an action bar menu item. Query edits, submits and focus changes
 * are reported through fireNativeEvent with eventJniRef, which enableEvent__N stores. The
 * submitted flag links onQueryTextSubmit to the focus listener and onQueryTextChange: after a
 * submit, the change and focus-loss events are muted until the focus listener resets the flag.
 * Most view changes are posted with runOnUiThread. Ripple color, mask and drawable live in fields
 * and are combined only when the ripple is enabled.
 */
package io.prirevo.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import io.prirevo.walks.R;

import java.util.Random;

public class SpSearchBar extends RelativeLayout implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, SearchView.OnQueryTextListener, AndroidUI.WithAccessibilityIdentifier {
	/**
	 * One static helper is shared by every instance for geometry, animation, elevation and event
	 * wiring.
	 */
	private static AndroidUI androidUI = new AndroidUI();
	private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Native reference sent with every fired event; enableEvent__N assigns it even when it is -1.
	 */
	public long eventJniRef;

	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	/**
	 * Read by drawableHotspotChanged, so the hotspot only moves while the ripple was switched on
	 * through setRippleEffectEnabled__N.
	 */
	private boolean rippleEnabled=false;
	/**
	 * The two touch flags are only honoured together: touches reach this view and its search field
	 * only when both are true.
	 */
	private boolean touchEnable;
	private boolean parentTouchEnable;

	/**
	 * Remembered so that moving the search view into the action bar keeps it hidden when native
	 * code hid it.
	 */
	private boolean isVisible = true;
	/**
	 * Last query seen by either onQueryTextChange or onQueryTextSubmit, returned by getText__N.
	 */
	private String text = "";
	/**
	 * Set by onQueryTextSubmit and cleared on the next focus change, so the focus loss caused by
	 * the submit does not also fire event 67.
	 */
	private boolean submitted = false;

    private SearchView mSearchView;
    private SpratAndroidActivity spratAndroid;
    public SpPage parentPage;
    public MenuItem item;

    public SpSearchBar(SpratAndroidActivity spratAndroid) {
        super(spratAndroid);
        this.spratAndroid = spratAndroid;
        this.parentPage = null;

    	mSearchView = new SearchView(this.spratAndroid);
        mSearchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		mSearchView.setOnQueryTextListener(this);
		
		mSearchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus fires 141; losing focus fires 67 unless it directly follows a
				// submit.
				if(hasFocus)
					SpSearchBar.this.spratAndroid.fireNativeEvent(141, eventJniRef);
				else if(!submitted)
					SpSearchBar.this.spratAndroid.fireNativeEvent(67, eventJniRef);
				
				submitted = false;
			}
		});

		// Passing null selects the default search icon; nothing is posted when the activity has no
		// support action bar.
		setIcon__N(null);
        
        addView(mSearchView);
        // Removing the state list animator stops the default press elevation animation on API 21
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	setStateListAnimator(null);
        }
    }

    /**
     * Recurses only into LinearLayout and RelativeLayout children, but sets the listener on every
     * direct child, containers included; the view passed in does not get the listener itself.
     */
    public static void setSearchViewOnTouchListener(View view, View.OnTouchListener onTouchListener) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof LinearLayout || childView instanceof RelativeLayout) {
                    setSearchViewOnTouchListener(childView, onTouchListener);
                }
                childView.setOnTouchListener(onTouchListener);
            }
        }

    }
    /**
     * Only acts for an action view that has no menu item yet; on the UI thread it detaches the bar
     * from its page and, if visible, hosts the search view in a new menu item whose id comes from
     * Random.nextInt().
     */
    public void addToDrawerActionBar(boolean isActionView ) {
    	if(isActionView && this.item == null) {
    		spratAndroid.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if(parentPage != null) {
						parentPage.removeView(SpSearchBar.this);
            		}
                	if(isVisible){
                		
                		item = SpActionBar.actionMenu.add(0, new Random().nextInt(), 0, "" );
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        item.setActionView(mSearchView);
                	}
                }
			});
    	}
	}

    /**
     * True tears down any existing menu item, restores the inline layout, then adds a fresh menu
     * item hosting the search view and registers it in SpActionBar.searchItems; false only
     * performs the teardown and returns the bar to its page.
     */
    public void SetActionView__N(boolean isActionView) {
    	if(isActionView) {
			spratAndroid.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Collapses the search field before it moves, so it does not carry an open
					// query into its new parent.
					cancel__N();
					if(parentPage != null) {
						parentPage.removeView(SpSearchBar.this);
	        		}
		        	if(item != null){
						SpActionBar.actionMenu.removeItem(item.getItemId());
						SpActionBar.searchItems.remove(SpSearchBar.this);
						item = null;
						// A view can have only one parent, so the search view is detached from the
						// action bar first; addView would otherwise throw IllegalStateException.
						if(mSearchView.getParent() != null) {
                            ((ViewGroup)mSearchView.getParent()).removeView(mSearchView);
                        }
		        		addView(mSearchView);
			        	if(parentPage != null) {
			        		parentPage.addView(SpSearchBar.this);
			        	}
		        	}

		        	item = SpActionBar.actionMenu.add(0, new Random().nextInt(), 0, "" );
		            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		            item.setActionView(mSearchView);
		            // A bar hidden through setVisible__N stays GONE inside the menu item as well.
		            if(!isVisible) {
						mSearchView.setVisibility(View.GONE);
					}
					SpActionBar.searchItems.add(SpSearchBar.this);
				}
			});
    	} else {
			spratAndroid.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(item != null){
						SpActionBar.actionMenu.removeItem(item.getItemId());
						SpActionBar.searchItems.remove(SpSearchBar.this);
						item = null;
						if(mSearchView.getParent() != null) {
                            ((ViewGroup)mSearchView.getParent()).removeView(mSearchView);
                        }
		        		addView(mSearchView);
			        	if(parentPage != null) {
			        		parentPage.addView(SpSearchBar.this);
			        	}
		        	}
				}
			});
    	}

	}

    public String getText__N() {
    	return text;
    }

    /**
     * Skips setQuery when the text already matches, which avoids an extra onQueryTextChange and
     * event 143; a null text clears the query. The false argument sets the text without submitting
     * it.
     */
    public void setQueryText__N(String text) {
    	if (mSearchView != null && text != null) {
    		if (!mSearchView.getQuery().toString().equals(text)) {
    			mSearchView.setQuery(text, false);
    		}
		} else {
			if(mSearchView != null) {
				mSearchView.setQuery("", false);
			}
		}
	}

	public void setPlaceHolderString__N(final String hint) {
		spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if (mSearchView != null && hint != null) {
					mSearchView.setQueryHint(hint);
				} else {
					if(mSearchView != null) {
						mSearchView.setQueryHint("");
					}
				}
			}
		});
	}

	@Override
	public void setPosition__N(int positionX, int positionY, int minWidth, int minHeight, int widthSpec, int bottomMargin) {
		// Height is always -2, the value of LayoutParams.WRAP_CONTENT, so minHeight is ignored and
		// the search view decides its own height.
		androidUI.setPosition(this, positionX, positionY, minWidth, -2, widthSpec, bottomMargin);
	}
	@Override
    public void setVisible__N(boolean isVisible, boolean setFrame, boolean isVisibleWidthSpec) {
    	this.isVisible = isVisible;
        androidUI.setVisible(mSearchView, isVisible, setFrame, isVisibleWidthSpec);
    }

    public void setAlpha__N(float alpha) {
    	mSearchView.setAlpha(alpha);
    }

    @Override
    public void setElevation__N(float elevation) {
    	androidUI.setElevation(this, elevation);
    }

    @Override
    public void resetZ__N(float z) {
    	// The ripple is removed before the z reset, so its background does not survive the change.
    	setRippleEffectEnabled(this, false);
    	androidUI.resetZ(this, z);
	}

	@Override
	public void animate__N(long uiObject, String propName, String propValue, int ease, int duration, long jniRef) {
		androidUI.animate(this, uiObject, propName, propValue, ease, duration, jniRef);
	}

	@Override
	public void revealAnimate__N(long uiObject, String propName, int centerX, int centerY, int startRadius, int endRadius, long jniRef) {
		androidUI.revealAnimate(this, uiObject, propName, centerX, centerY, startRadius, endRadius, jniRef);
	}
	
	@Override
 	public void enableEvent__N(long nativeRef, final int event) {
		eventJniRef = nativeRef;
        if (nativeRef != -1) {
			// A reference of -1 records the value but creates no handler.
			jniEvents = androidUI.createEventHandler(spratAndroid, this, jniEvents, nativeRef, event);
        }		
	}

	@Override
	public void enableTouch__N(final boolean enable, final boolean passThrough) {
		touchEnable = enable;
		parentTouchEnable = passThrough;
		// When touch is disabled or not passed through, every child listener returns true and
		// swallows the touch, so the search field ignores it; returning false lets the children
		// handle touches as usual.
		jniEvents = androidUI.enableTouch(this, jniEvents, enable && passThrough);

		if(touchEnable && parentTouchEnable) {
         	setSearchViewOnTouchListener(mSearchView, new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
		} else {
			setSearchViewOnTouchListener(mSearchView, new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
		}

    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Same condition as enableTouch__N: unless both flags are set, the layout reports touches
		// as unhandled.
		if(touchEnable && parentTouchEnable) {
            return super.onTouchEvent(event);
		} else {
			return false;
		}
		
	}

	public void setIcon__N(final String icon) {
		if (spratAndroid.getSupportActionBar() != null) {
			spratAndroid.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Drawable iconDrawable;
					// The literal string "null" is treated like a null icon.
					if (icon != null && !icon.equals("null")) {
						iconDrawable = new BitmapDrawable(SpratAndroidActivity.getInstance().getBitmap(icon));
					} else {
						iconDrawable = SpratAndroidActivity.getInstance().getResources().getDrawable(R.drawable.ic_action_search);
					}
					
					if(iconDrawable != null){
						// The framework's search button ImageView is located by resource name; if
						// it is not found, the icon stays unchanged.
						int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
						ImageView icon = (ImageView) mSearchView.findViewById(id);
						if(icon != null) {
							icon.setImageDrawable(iconDrawable);
						}
					}
				}
			});
		}
	}

	public void cancel__N() {
		spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// With a non-empty query the first setIconified(true) call only clears the text,
            	// so the second call is the one that collapses the view.
            	mSearchView.setIconified(true);
            	mSearchView.setIconified(true);
			}
		});
	}

	public void closeKeyboard__N() {
		spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	InputMethodManager imm = (InputMethodManager) spratAndroid.getSystemService(Context.INPUT_METHOD_SERVICE);
		        // The keyboard is hidden through the search view's window token, so this has an
		        // effect only while the view is attached to a window.
		        IBinder windowToken = mSearchView.getWindowToken();
		        imm.hideSoftInputFromWindow(windowToken, 0);
			}
		});
	}

	@Override
    public boolean onQueryTextSubmit(String query) {
		// The query is stored before event 142 fires, so native code can read it through
		// getText__N while handling the event.
		text = query;
		spratAndroid.fireNativeEvent(142, eventJniRef);
		submitted = true;
	 	cancel__N();
    	// Returning false leaves the SearchView's default submit handling in place.
    	return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
    	text = newText;
    	// The text is still recorded after a submit, but event 143 is muted while submitted is
    	// set.
    	if(!submitted)
    		spratAndroid.fireNativeEvent(143, eventJniRef);
        return true;
    }


    
    @Override
    public void setRippleEffectColor__N(int color) {
        setRippleEffectColor(color);
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
        setRippleEffectEnabled(this, enabled);
        rippleEnabled = enabled;
    }

    @Override
    public void setRippleEffectMask__N(String mask) {
        setRippleEffectMask(mask);
    }

    /**
     * The incoming int is read as 0xRRGGBB with red and blue swapped and alpha forced to 255: for
     * 0x112233, rC is 0x11, gC is 0x2200 and bC is 0x330000, giving 0xFF332211. The color is only
     * stored and takes effect the next time the ripple is enabled.
     */
    void setRippleEffectColor(int color) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            int a = 255;
            a = a << 24;
            int rC = ((color&0xFF0000)>>16);
            int bC = ((color&0xFF)<<16);
            int gC = (color&0xFF00);
            
            int newColor = a | rC | gC | bC;
            
            int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}
            };
            int[] colors = new int[] {
            		newColor
            };
            rippleColorState = new ColorStateList(states, colors);
        }
    }
    
    /**
     * Rebuilds the ripple when enabling and either there is no ripple yet, no background, or the
     * current background is not the last ripple. The current background becomes the ripple
     * content, and white is the default color. Disabling clears the background and clickability.
     */
    void setRippleEffectEnabled(final View v, final boolean enabled) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Drawable bkg = v.getBackground();
            if (enabled && (rippleDrawable == null ||
                    bkg == null ||
                    (bkg != null && rippleDrawable != null && !bkg.equals(rippleDrawable)))
                    ) {
                if (rippleColorState == null) {
                    int[][] states = new int[][] {
                        new int[] { android.R.attr.state_enabled}
                    };
                    int[] colors = new int[] {
                        Color.WHITE
                    };
                    rippleColorState = new ColorStateList(states, colors);
                }
                rippleDrawable = new RippleDrawable(rippleColorState, bkg, rippleMask);
                SpratAndroidActivity.getInstance().runOnUiThread(new Runnable(){
					@Override public void run() {
						v.setBackground(rippleDrawable);
	        	        v.setClickable(true);
	        	        // A second ripple is built around this bar's own background and set on it
	        	        // as well.
	        	        RippleDrawable _rippleDrawable = new RippleDrawable(rippleColorState, SpSearchBar.this.getBackground(), rippleMask);
                    	setBackground(_rippleDrawable);
					}
            	});
            } else if (!enabled) {
            	spratAndroid.runOnUiThread(new Runnable(){
					@Override public void run() {
            			v.setBackground(null);
	        	        v.setClickable(false);
	                	rippleDrawable = null;
            		}
            	});
            }
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {

        if (android.os.Build.VERSION.SDK_INT >= 21) {
		    super.drawableHotspotChanged(x, y);
            // The hotspot follows the touch only when touches pass through and the ripple is
            // enabled and built.
            if (touchEnable && parentTouchEnable && rippleDrawable != null && rippleEnabled) {
                rippleDrawable.setHotspot(x, y);
                rippleDrawable.setVisible(true, true);
            }
        }
    }

    /**
     * Null clears the mask. Names starting with "temp_adwnMx_", or any name on an emulator, are
     * loaded as bitmaps through getBitmap. Other names are cut at the first dot and lower-cased,
     * so "Mask.PNG" looks up the drawable "mask". An empty name, an unknown resource (id 0) or a
     * null bitmap leaves the previous mask in place.
     */
    void setRippleEffectMask(String mask) {
        if (mask == null) {
            rippleMask = null;
        } else {
        	boolean isFromNetwork = false;
        	if(mask.startsWith("temp_adwnMx_")) {
    			isFromNetwork = true;
    		}
    		if (isFromNetwork || SpratAndroidActivity.getInstance().isemulator) {
    			Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(mask);
    			if(iconBitmap != null) {
    			rippleMask = new BitmapDrawable(iconBitmap);
    			}
			} else {
				if (mask.length() > 0) {
					if (mask.contains(".")) {
						mask = mask.substring(0, mask.indexOf('.'));
					}

					mask = mask.toLowerCase();
					Context ctx = SpratAndroidActivity.getInstance();
					int id = ctx.getResources().getIdentifier(mask, "drawable", ctx.getPackageName());

					if (id != 0) {

						rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
					}
				}
			}
        }
    }

	@Override
	public boolean getTouchEnabled() {
		// Reports only the enable flag, not the pass-through flag that onTouchEvent also checks.
		return this.touchEnable;
	}

	@Override
	public void setPinchEnabled(boolean isMobile) {
		// Not applicable for this class
	}

	@Override
	public boolean isPinchEnabled() {
		// Not applicable for this class
		return false;
	}

	@Override
	public void removeGesture__N(String gestureID) {
		// Not applicable for this class
	}

	@Override
	public void addGesture__N(String gestureID, String type, String orientation, int touches, int taps) {
		// Not applicable for this class
	}

	@Override
	public void setAccessibilityIdentifier__N(String identifier) {
		// The identifier is resolved as an "id" resource in the app package; an unknown name makes
		// getIdentifier return 0, which becomes the view id.
		setId(this.getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName()));
	}
}
