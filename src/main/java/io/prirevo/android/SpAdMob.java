/*
 * Hosts a Google Mobile Ads banner AdView inside an absolute layout and exposes it to native code.
 * The ad size and unit id can only be set while still unset. Targeting options accumulate in an
 * AdRequest.Builder, and load__N sends the request. The AdView's lifecycle callbacks are forwarded
 * to the activity as numbered events tagged with jniEventRef. Positioning scales the stored banner
 * size from dp to pixels. Geometry, visibility, animation and touch wiring go through a shared
 * AndroidUI helper, while ripple effects are handled locally.
 */
package io.prirevo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SpAdMob extends AbsoluteLayout implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithAnimatable, AndroidUI.WithEffects ,AndroidUI.WithEvents ,AndroidUI.WithAccessibilityIdentifier {

	SpratAndroidActivity sprat;
	AdView adview;
	/**
	 * Native reference attached to every ad event. It stays 0 until enableEvent__N sets it.
	 */
	long jniEventRef;
	boolean positionIsNotSet;
	/**
	 * Banner size in dp, set by setBannerSize__N. It stays 0 for smart banners or before a size is
	 * chosen, which makes setPosition__N use the caller's size unchanged.
	 */
	int width;
	int height;
	AdRequest.Builder mAdRequestbuilder;
	private AndroidUI.EventNativeBridge jniEvents;
	public SpAdMob(SpratAndroidActivity context) {
		super(context); 
		adview = new AdView(context);
		sprat = context; 
		positionIsNotSet = true;
		// The AdView fills this container, so the container's position and size decide where the
		// banner appears.
		adview.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
		addView(adview);
		// mAdListener is a field initializer, which Java runs before this constructor body, so it
		// is already non-null here.
		adview.setAdListener(mAdListener);
		mAdRequestbuilder = new AdRequest.Builder();
		width = 0;
		height = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			adview.setStateListAnimator(null);
		}
	}

	AdListener  mAdListener = new AdListener() {
	    @Override
	    public void onAdOpened() {
	        sprat.fireEvent(146,jniEventRef);
	        super.onAdOpened();
	    }

	    @Override
	    public void onAdClosed() {
			sprat.fireEvent(147,jniEventRef);
			super.onAdClosed();
	    }

	    @Override
	    public void onAdFailedToLoad(int errorCode) {
	    	// Only the failure event carries a payload: a JSON string such as {"errorCode":n}
	    	// built from the SDK error code.
	    	JSONObject js = new JSONObject();
			try {
				js.put("errorCode", errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sprat.fireNativeEvent(145,js.toString(),jniEventRef);
			//method calling after you get Error like network fail or NO Ads Found, here error type can find usign error code.
			super.onAdFailedToLoad(errorCode);
	    }

	    @Override
	    public void onAdLeftApplication() {
			sprat.fireEvent(148,jniEventRef);
			super.onAdLeftApplication();
	    }

	    @Override
	    public void onAdLoaded() {
			sprat.fireEvent(144,jniEventRef);
			super.onAdLoaded();
	    }
	};

	int bannerSize;
	public void setBannerSize__N(int size){
		// The size can be chosen once; after the AdView has a size, later calls are ignored. A
		// value outside 0 to 5 leaves it unset, so a later call can still set it.
		if(adview.getAdSize() == null) {
			bannerSize = size;
			if (bannerSize == 0) {
				width = 320;
				height = 50;
				adview.setAdSize(AdSize.BANNER);
			} else if (bannerSize == 1) {
				width = 320;
				height = 100;
				adview.setAdSize(AdSize.LARGE_BANNER);
			} else if (bannerSize == 2) {
				width = 300;
				height = 250;
				adview.setAdSize(AdSize.MEDIUM_RECTANGLE);
			} else if (bannerSize == 3) {
				width = 468;
				height = 60;
				adview.setAdSize(AdSize.FULL_BANNER);
			} else if (bannerSize == 4) {
				width = 728;
				height = 90;
				adview.setAdSize(AdSize.LEADERBOARD);
			} else if (bannerSize == 5) {
				// Smart banners keep width and height at 0, so their pixel size comes from the
				// caller of setPosition__N.
				adview.setAdSize(AdSize.SMART_BANNER);
			}
		}
	}

	public void setAdUnitId__N(String adUnitId){
		// The unit id is likewise set only once.
		if(adview.getAdUnitId() == null ) {
			adview.setAdUnitId(adUnitId);
		}
	}

	public void setTestDevices__N(Vector<String> testDevices){
		for(int i=0 ; i < testDevices.size() ; i++){
			// The literal "Emulator" maps to the SDK's emulator device id. Every other entry is
			// passed through as a device id.
			if(testDevices.get(i).equals("Emulator")){
				mAdRequestbuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			} else {
				mAdRequestbuilder.addTestDevice(testDevices.get(i));
			}
		}
	}

	public void setAdRequestGender__N(int gender){
			mAdRequestbuilder.setGender(gender);
	}

	public void setAdRequestBirthdate__N(String birthdateStr){
		// Parsed with the Date(String) constructor, which throws IllegalArgumentException for text
		// it cannot parse.
		Date d = new Date(birthdateStr);
		mAdRequestbuilder.setBirthday(d);
	}
	public void setAdRequestLocation__N(float lat, float lon){
			Location l = new Location("Location");
			l.setLatitude(lat);
			l.setLongitude(lon);
			mAdRequestbuilder.setLocation(l);
	}

	public void load__N(){//when Load , create adRequst with stored variables
		// The builder is reused and keeps every option set so far, so a later load sends the same
		// targeting plus anything added since.
		AdRequest request = mAdRequestbuilder.build();
		adview.loadAd(request);
	}
	/*********ANIMATION************/

	@Override
	public void animate__N(long uiObject,String property,
			String endValue, int ease, int duration, long eventJniRef) {
		androidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
	}

	/**
	 * A static field, initialised at class load, before any instance can call animate__N.
	 */
	private static AndroidUI androidUI = new AndroidUI();
	@Override
	public void revealAnimate__N(long uiObject, final String action, int x, int y, final int startRadius, final int endRadius, final long eventJniRef) {
		androidUI.revealAnimate(this, uiObject, action, x, y, startRadius, endRadius, eventJniRef);
	}

	@Override
	public void enableEvent__N(long jni, int event){
		// The reference is stored even for -1. In that case no handler is created, but ad
		// callbacks still report -1.
		jniEventRef =  jni;
		if(jni != -1){
			jniEvents = androidUI.createEventHandler(sprat, this, jniEvents, jni, event);
		}
	}

	@Override
	public void enableTouch__N(boolean touchEnabled, boolean parentsTouchEnable) {

		// Only the combined flag reaches AndroidUI; the two fields are kept for getTouchEnabled.
		this.parentTouchEnable = parentsTouchEnable;
		this.touchEnable = touchEnabled;
		jniEvents = androidUI.enableTouch(this, jniEvents, touchEnable && parentTouchEnable);
	}

	/*******EFFECTS**********/	
	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	private Drawable rippleContent = null;

	@Override
	public void setRippleEffectColor__N(int color) {
		setRippleEffectColor(color);
	}
	@Override
	public void setRippleEffectEnabled__N(boolean enabled) {
		setRippleEffectEnabled(this,enabled);
	}
	@Override
	public void setRippleEffectMask__N(String maskImage) {
		setRippleEffectMask(maskImage);
	}

	@Override
	public void resetZ__N(final float z) {
		// The ripple is turned off before the z reset.
		setRippleEffectEnabled(this, false);
		androidUI.resetZ(this, z);
	}
	/*************GEOMETRY**************/

	@Override
	public void setPosition__N(int left, int top, int width, int height, int right, int bottom){
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// scale the banner's dp size to pixels
		if(this.height != 0 && this.width != 0){
			// Only the parameters are replaced; this.width and this.height keep their dp values,
			// so repeated calls don't compound. For a 320x50 banner with densityDpi 480 above
			// xdpi, the factor is 480/160 = 3.0 and the banner is laid out at 960x150 pixels.
			height = Math.round( this.height * (Math.max(dm.xdpi, dm.densityDpi)/160));
			width = Math.round(this.width * ((Math.max(dm.xdpi, dm.densityDpi)/160)) );
		}
		androidUI.setPosition(this, left, top, width, height, right, bottom);
	}
	@Override
	public void setVisible__N(final boolean visible, final boolean enabled, final boolean wantLayout) {
		androidUI.setVisible(this, visible, enabled, wantLayout);
	}
	@Override
	public void setElevation__N(final float elevation) {
		androidUI.setElevation(this, elevation);
	}

	/****************GESTURES**********************/

	@Override
	public void addGesture__N(String nativeKey, String type, String direction, int tapCount, int fingerCount) {
	}

	@Override
	public void removeGesture__N(String nativeKey) {

	}
	@Override
	public boolean isPinchEnabled() {
		return false;
	}

	@Override
	public void setPinchEnabled(boolean enabled) {
	}
	boolean touchEnable;
	boolean parentTouchEnable;
	@Override
	public boolean getTouchEnabled() {
		return this.touchEnable;
	}

	void setRippleEffectColor(int rippleColor) {
		if (Build.VERSION.SDK_INT >= 21) {
			int alphaValue = 0xFF;
			alphaValue = alphaValue << 24;
			int redValue = (rippleColor & 0x00FF0000);
			redValue = redValue >> 16;
			int greenValue = (rippleColor & 0x0000FF00);
			// Same channel handling as the indicator: alpha is forced to 0xFF and the red and blue
			// bytes are swapped, so 0x00FF0000 is stored as 0xFF0000FF.
			int blueValue = (rippleColor & 0x000000FF) << 16 ;
			int colorParams = alphaValue | redValue | greenValue | blueValue;
			int[][] states = new int[][] {
					new int[] { android.R.attr.state_enabled}
			};
			int[] colors = new int[] {
					colorParams
			};
			rippleColorState = new ColorStateList(states, colors);
		}
	}
	void setRippleEffectEnabled(final View v ,boolean enabled) {
		if (Build.VERSION.SDK_INT >= 21) {
			Drawable localDrawable = v.getBackground();
			// Unlike the indicator, this re-wraps whenever the background is not the current
			// ripple, so repeated enables can nest ripples; disabling makes the view unclickable
			// and puts the wrapped background back while the ripple is still installed.
			if (enabled && (rippleDrawable == null || localDrawable == null || (localDrawable != null && rippleDrawable != null && (!localDrawable.equals(rippleDrawable))))) {
					// Colour and mask are read only when the ripple is built, with white as the
					// default colour.
					if (rippleColorState == null) {
						int[][] states = new int[][] {
								new int[] { android.R.attr.state_enabled}
						};
						int[] colors = new int[] {
								0xFFFFFFFF
						};
						rippleColorState = new ColorStateList(states, colors);
					}
					rippleDrawable = new RippleDrawable(rippleColorState, localDrawable, rippleMask);
					rippleContent = localDrawable;
					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setBackground(rippleDrawable);
							v.setClickable(true);
						}
					});
			} else if (enabled == false) {
				// Snapshots the current pair so the posted runnable acts on what existed at this
				// call, even if a later enable replaces the fields. The content is restored only
				// while the view still shows that ripple.
				final Drawable ripple = rippleDrawable;
				final Drawable content = rippleContent;
				sprat.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						v.setClickable(false);
						if (ripple != null && v.getBackground() == ripple)
							v.setBackground(content);
					}
				});
			}
		}
	}
	void setRippleEffectMask(String maskImage) {
		if (maskImage == null) {
			rippleMask = null;
		} else {
				String _iconCopy = maskImage;
				boolean isbuffer = false;
				if(_iconCopy.startsWith("temp_adwnMx_")){
					isbuffer = true;
				}
				// Temp-buffer names and all names on an emulator are loaded through getBitmap.
				// Otherwise the part before the first '.' is lowercased and looked up as a
				// drawable, and an unknown or empty name keeps the previous mask.
				if(  !(isbuffer) && !(SpratAndroidActivity.getInstance().isemulator) ){
					if(maskImage.length() > 0 ){
					if(_iconCopy.contains(".")){
						_iconCopy = _iconCopy.substring(0, _iconCopy.indexOf('.'));
					}
					_iconCopy = _iconCopy.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					int id = context.getResources().getIdentifier(_iconCopy,  "drawable", context.getPackageName());
					if (id != 0) {
						rippleMask  = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
					}
				}
			} else {
				Bitmap _bmp = SpratAndroidActivity.getInstance().getBitmap(maskImage);
				if (_bmp != null) {
					rippleMask = new BitmapDrawable(_bmp);

				}
			}
		}
	}

	@Override
	public void setAccessibilityIdentifier__N(String _id) {
		// An unknown name resolves to 0 through getIdentifier.
		this.setId(getResources().getIdentifier(_id, "id", sprat.getPackageName()));
	}

}
