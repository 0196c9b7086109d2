/*
 * Collects SpMenuItem objects and shows them as one of several Android menus, chosen by the type
 * argument and by whether the action bar is in use. A picked item is reported to native code
 * through fireNativeEvent with event code 15 and a JSON payload. Items must be added with
 * addItem__N before showMenu__N, because every branch reads the items list at show time. The view
 * also holds touch flags, elevation and a ripple background. The ripple's color, mask and wrapped
 * content stay in fields across calls, while the gesture, position and visibility callbacks do
 * nothing.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import io.prirevo.android.ui.ActionItem;
import io.prirevo.android.ui.ContextMenuWithMenuIcon;
import io.prirevo.android.ui.QuickAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpMenu extends View implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithEvents, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier {
    private boolean touchEnable, parentTouchEnable;
    private SpratAndroidActivity spratAndroid;
    private static AndroidUI androidUI = new AndroidUI();
    /**
     * Display order of the menu; an item's position here is the index reported in click events.
     */
    List<SpMenuItem> items = new ArrayList<SpMenuItem>();

    public SpMenu(SpratAndroidActivity activity) 
    {
        super(activity);
        this.spratAndroid = activity;
        if (Build.VERSION.SDK_INT >= 21)
        {
            setStateListAnimator(null);
        }
    }
    
	/**
	 * The cast throws ClassCastException for anything other than an SpMenuItem, and duplicates are
	 * kept, so they appear twice.
	 */
	public void addItem__N(Object item) {
		final SpMenuItem m_item = (SpMenuItem) item;
		items.add(m_item);
	}
	
	@Override
    public void enableEvent__N(long jni, int eventType) {
	}

	@Override
    public void enableTouch__N(boolean value, boolean parent) {
        touchEnable = value;
        parentTouchEnable = parent;
    }
	
	/**
	 * Type 0 asks for the options menu and type 1 for a context menu on bondageView; with the
	 * action bar enabled, type 0 is turned into type 1. Any other type shows a popup anchored to
	 * bondageView, or a menu on the current page when bondageView is null. Example: useActionBar
	 * false, type 2 and a null bondageView lead to the page menu on SDK above 11, and to showMenu
	 * otherwise.
	 */
	public void showMenu__N(View bondageView, String title, int type)
	{	
    	boolean menu_showed = false;
		if (SpratAndroidActivity.useActionBar  && type == 0)
        	type = 1;
		if (!SpratAndroidActivity.useActionBar  && type == 0)
		{
			// Clearing first drops entries from an earlier call, so the shared action-bar menu
			// holds only this menu's items.
			SpActionBar.actionMenu.clear();
            for (int i = 0; i < items.size(); i++)
            {
                final SpMenuItem m_item = items.get(i);
                // Captured per item for its click listener; because the menu was just cleared,
                // this equals the item's position in items (0 for the first, 1 for the second).
                final int id = SpActionBar.actionMenu.size();
                MenuItem mi = SpActionBar.actionMenu.add(m_item.getTitle());
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
    				@Override
    				public boolean onMenuItemClick(MenuItem item) {
    					JSONObject jsobj = new JSONObject();
    			        try 
    			        {
    			            jsobj.put("index", id);
    			            jsobj.put("title", item.getTitle());
    			            // The icon is put in as the picture path, as in the popup
    			            // branches.
    			            jsobj.put("image", m_item.getPicture());
    					} 
    			        catch (JSONException e) 
    					{
    						e.printStackTrace();
    					}
    			        spratAndroid.fireNativeEvent(15, jsobj.toString() , m_item.getEventJniRef());
    					
    					return true;
    				}
                    
                });
            }
		}

        if (type == 0) {
            spratAndroid.showMenu(SpMenu.this);
            menu_showed = true;
		} else if (type == 1) {
            spratAndroid.showContextMenu(bondageView, SpMenu.this);
            menu_showed = true;
        } else if (bondageView != null) {
			// In the popup path each ActionItem takes its position as id and copies the item's
			// native event reference, which the click listener later reads back from the source.
			final QuickAction menu = new QuickAction(spratAndroid, 0);
            for (int i = 0; i < items.size(); i++) {
                ActionItem ac = new ActionItem(i, items.get(i).getTitle(), items.get(i).createDrawable());
                ac.eventJniRef = items.get(i).getEventJniRef();
                menu.addActionItem(ac);
            }
            // For a repeat box the popup anchors to the view of the active row, and only when that
            // row index is zero or more.
            if (bondageView instanceof SpRepeatBoxNew) {
                int activeRow = ((SpRepeatBoxNew) bondageView).getActiveRow__N();
                if (activeRow >= 0) {
                    menu.show(((SpRepeatBoxNew) bondageView).getRowForMenuShow(activeRow));
                }
            } else {
                menu.show(bondageView);
            }
            menu_showed = true;
			// The listener is attached after show. Index, title and picture are read from items at
			// click time, while the native reference comes from the ActionItem built above.
			menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				public void onItemClick(QuickAction source, int pos, int actionId) {
					JSONObject jsobj = new JSONObject();
					try {
						jsobj.put("index", pos);
						jsobj.put("title", items.get(pos).getTitle());
						jsobj.put("image", items.get(pos).getPicture());
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    spratAndroid.fireNativeEvent(15, jsobj.toString() , source.getActionItem(pos).eventJniRef);
				}
			});
		}

		// Reached only when type is neither 0 nor 1 and bondageView is null.
		if (!menu_showed)
        {
            if (Build.VERSION.SDK_INT > 11)
            {
            	SpPage curPage = spratAndroid.currentPage;
            	// With no current page nothing is shown, though showingMenu is still set below.
            	if (curPage != null)
                {
                	final ContextMenuWithMenuIcon menu = new ContextMenuWithMenuIcon(spratAndroid, 1);
                    for (int i = 0; i < items.size(); i++)
                    {
                        ActionItem ac = new ActionItem(i, items.get(i).getTitle(), items.get(i).createDrawable());
                        ac.eventJniRef = items.get(i).getEventJniRef();
                        menu.addActionItem(ac);
                    }
                    
                    menu.show(curPage);
                	menu.setOnActionItemClickListener(new ContextMenuWithMenuIcon.OnActionItemClickListener() {
        				public void onItemClick(ContextMenuWithMenuIcon source, int pos, int actionId) {
        					JSONObject jsobj = new JSONObject();
        					try {
        						jsobj.put("index", pos);
        						jsobj.put("title", items.get(pos).getTitle());
        						jsobj.put("image", items.get(pos).getPicture());
        					} catch (JSONException e) {
        						e.printStackTrace();
        					}
                        	spratAndroid.fireNativeEvent(15, jsobj.toString() , source.getActionItem(pos).eventJniRef);
        				}
        			});
                }            }
            else
            	spratAndroid.showMenu(SpMenu.this);
        }
        // Set on every path through this method.
        spratAndroid.showingMenu = true;
	}

    @Override
    public void setPosition__N(int left, int top, int width, int height, int safePortState, int safeX) {

    }

    @Override
    public void setVisible__N(boolean visible, boolean inVisibility, boolean isPage) {

    }
    
    public void setElevation__N(float elevation){
    	androidUI.setElevation(this, elevation);
    }

    /**
     * The ripple is disabled first, then AndroidUI applies the z value.
     */
    @Override
    public void resetZ__N(float z) {
    	setRippleEffectEnabled(this, false);
    	androidUI.resetZ(this, z);
    }
	
	/**
	 * Rebuilds the given Menu from items in order; each SpMenuItem adds itself, sets its icon and
	 * records its own position.
	 */
	void updateMenu(Menu menu) 
	{
		menu.clear();

		for (SpMenuItem spMenuItem : items) {
			spMenuItem.update(menu);
		}
	}

    @Override
    public void setRippleEffectColor__N(int color) {
        setRippleEffectColor(color);
    }
    
    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
    	setRippleEffectEnabled(this, enabled);
    }
    
    @Override
    public void setRippleEffectMask__N(String maskPath) {
    	setRippleEffectMask(maskPath);
    }
    
    /**
     * Ripple state kept between calls: the built ripple, its color, an optional mask, and the
     * background it wraps so that disabling can hand it back.
     */
    private Drawable rippleDrawable = null;
    private ColorStateList rippleColorState = null;
    private  Drawable rippleMask = null;
    private Drawable rippleContent = null;

    
    /**
     * The color is only stored, not applied; it takes effect the next time the ripple is enabled
     * and rebuilt. Example: 0x00112233 gives r 0x11, g 0x2200 and b 0x330000, so the stored color
     * is 0xFF332211. Below API 21 the call does nothing.
     */
    void setRippleEffectColor(int color) {
    	if (Build.VERSION.SDK_INT >= 21) {
    		// swap red and blue channels and force full alpha
    		int a = 255, r = 0, b = 0, g = 0;
    		a = a << 24;
			r = color & 0x00ff0000;
			r = r >> 16;	
			b = color & 0x000000ff;
			b = b << 16;
			g = color & 0x0000FF00;
			color = a | r | b | g;
    		int [][] states = new int[][] {new int[] { android.R.attr.state_enabled}};
			int [] colors = new int[] {color};
	    	rippleColorState = new ColorStateList(states, colors);
    	}
			
    }
    void setRippleEffectEnabled(final View v, boolean enabled) {
    	if (Build.VERSION.SDK_INT >= 21) {
	    	Drawable list = v.getBackground();
	    	// A new ripple is built when none exists, when there is no background, or when the
	    	// current background is no longer the last ripple. This stops a ripple from being
	    	// wrapped around itself. Disabling puts the wrapped background back while the ripple
	    	// is still installed.
	    	if (enabled && (rippleDrawable == null || list == null ||  (list != null && rippleDrawable != null && !list.equals(rippleDrawable)))) {
	    		// With no color set, the ripple defaults to opaque white.
	    		if (rippleColorState == null) {
	    			int [][] states = new int[][] {new int[] { android.R.attr.state_enabled}};
					int [] colors = new int[] {0xffffffff};
	    			rippleColorState = new ColorStateList(states, colors);
	    		}
				rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask); 
				rippleContent = list;
	    		// setBackground and setClickable run on the UI thread through runOnUiThread, while
	    		// the ripple and content fields are assigned first, on the calling thread.
	    		SpratAndroidActivity.getInstance().runOnUiThread(new Runnable(){
	    			public void run(){
	    				v.setBackground(rippleDrawable);
				    	v.setClickable(true);
	    			}
	    		});

	    	} else if (!enabled && rippleDrawable != null) {
	    		androidUI.removeRipple(v, rippleDrawable, rippleContent);
	    	}
    	}
    }
    
    /**
     * A null path clears the mask, and like the color a new mask is used only when the ripple is
     * next built. Paths with the temp prefix, or any path on an emulator, load as bitmaps; other
     * paths resolve to a drawable resource. A failed bitmap load or an unknown resource leaves the
     * previous mask in place.
     */
    void setRippleEffectMask(String maskPath) {
    	if (maskPath == null)
    		rippleMask = null;
    	else {
	    	boolean nativeMaskImage = maskPath.startsWith("temp_adwnMx_");
	    	if (nativeMaskImage || SpratAndroidActivity.getInstance().isemulator) {
	    		Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(maskPath);
				if (iconBitmap != null)
				{
					rippleMask = new BitmapDrawable(iconBitmap);
				}
	    	}
	    	else {
	    		// Example: "Mask.Round.png" is cut at the first dot to "Mask" and lowercased to
	    		// "mask" before the drawable lookup; an empty path does nothing.
	    		if (maskPath.length() > 0) {
	    			if (maskPath.contains("."))
	                {
	                    maskPath = maskPath.substring(0, maskPath.indexOf('.'));
	                }
	                maskPath = maskPath.toLowerCase();
	                Context ctx = SpratAndroidActivity.getInstance();
	                int id = ctx.getResources().getIdentifier(maskPath, "drawable", ctx.getPackageName());
	                // getIdentifier returns 0 when no drawable has that name.
	                if (id != 0) {
	                	rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
	                }
	    		}
	        }
    	}
    }
    
	@Override
	public void addGesture__N(String eventType, String direction,
			String gestureType, int touchCount, int tapCount) {
				
	}

	@Override
	public void removeGesture__N(String eventType) {
	
		
	}

	@Override
	public boolean isPinchEnabled() {
		return false;
	}

	@Override
	public void setPinchEnabled(boolean value) {
		
		
	}

	/**
	 * Reports only the view's own flag; parentTouchEnable is stored but not consulted here.
	 */
	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}
	
    /**
     * Looks up an id resource with this name in the app package and uses it as the view id; an
     * unknown name gives 0.
     */
    public void setAccessibilityIdentifier__N(String id){
    	setId(getResources().getIdentifier(id, "id", spratAndroid.getPackageName()));
    }
}
