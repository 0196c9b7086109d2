/*
 * Lets native code drive a support-library ActionBar and its options Menu, both held in public
 * static fields that other code assigns. All state is static and shared: the active bar, the menu,
 * one color and one bitmap background drawable, the alpha and which background is in use. Most
 * setters do nothing while actionBar is null; otherwise they post their change to the UI thread
 * with runOnUiThread, so it lands later on the caller's timeline. Only setMenuItems__N(long[])
 * waits for the UI thread, one item at a time. Home-icon events go back to native code tagged with
 * the reference stored by setActionBarRef__N.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class SpActionBar {
	private static AndroidUI androidUi = new AndroidUI();
	/**
	 * Native reference passed back by homeIconItemSelectedEvent; it stays 0 until
	 * setActionBarRef__N is called.
	 */
	private static long currentActionBarRef = 0;
	static public ActionBar actionBar;
	
	private final static boolean COLOR_BACKGROUND = true;
	private final static boolean IMAGE_BACKGROUND = false;
	private static BitmapDrawable bitmapBackgroundDrawable = null;
	private static ColorDrawable colorBackgroundDrawable = null;
	private static int initialMenuItemTextColor; 
	private static float initialMenuItemTextSize;
	private static TextView menuItemProperties;
	public static Vector<SpActionMenuItem> menuItems = new Vector<SpActionMenuItem>();
	public static ArrayList<SpSearchBar> searchItems = new ArrayList<SpSearchBar>();  

	private static boolean isVisible = false; 
	public static int actionbarIconId = 0, actionbarLogoId = 0;
	private static String actionBarImagePath = null;
	private static float actionbarAlpha = 1.0f; 
	/**
	 * Records which drawable setAlpha__N and setBackGroundColor__N treat as the active background;
	 * setBackgroundDrawable changes it on the calling thread.
	 */
	private static boolean useColorBackground = COLOR_BACKGROUND;

	/**
	 * Dropping both drawables keeps a newly bound bar from picking up the previous bar's
	 * background on the next color or image call; alpha and the background mode are kept.
	 */
	public static void setActionBarRef__N(long actionBarRef){
		currentActionBarRef = actionBarRef;
		bitmapBackgroundDrawable = null;
		colorBackgroundDrawable = null;
	}
	
	public static void setHideOnContentScroll__N(final boolean hideOnContentScroll) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setHideOnContentScrollEnabled(hideOnContentScroll);

				}
			});
		}
	}

	/**
	 * Clearing the bitmap and path first means a failed load leaves no stale image to fall back
	 * to. If the bitmap cannot be loaded, the color drawable takes over if one exists; with
	 * neither, the bar is left as it is.
	 */
	public static void setBackGroundImage__N(String imagePath) {
		if (actionBar != null) {

			bitmapBackgroundDrawable = null;
			actionBarImagePath = null;
			Bitmap bgBitmap = SpratAndroidActivity.getInstance().getBitmap(imagePath);
			if (bgBitmap != null) {
				actionBarImagePath = imagePath;
				bitmapBackgroundDrawable = new BitmapDrawable(SpratAndroidActivity.getInstance().getResources(), bgBitmap);
				// Alpha is scaled from 0..1 to 0..255 and truncated, e.g. 0.5f gives 127 and 1.0f
				// gives 255.
				bitmapBackgroundDrawable.setAlpha((int) (actionbarAlpha * 255));
				setBackgroundDrawable(IMAGE_BACKGROUND);
			} else if (colorBackgroundDrawable != null) {
				colorBackgroundDrawable.setAlpha((int) (actionbarAlpha * 255));
				setBackgroundDrawable(COLOR_BACKGROUND);
			}

		}
	}

	public static void setBackGroundColor__N(int color) {
		if (actionBar != null) {
			// Swap red and blue channels and force full opacity
			int val  = 0xFF << 24;
			val |= (color & 0xFF0000) >> 16;
			val |= (color & 0xFF) << 16;
			val |= (color & 0xFF00);
			color = val;
			// One ColorDrawable is reused for every later color, so alpha changes and the fallback
			// in setBackGroundImage__N act on the same object.
			if (colorBackgroundDrawable == null)
				colorBackgroundDrawable = new ColorDrawable(color);
			colorBackgroundDrawable.setColor(color);
			colorBackgroundDrawable.setAlpha((int) (actionbarAlpha * 255));
			// While an image background is active, the color is only stored, and it shows again
			// once setBackGroundImage__N fails to load a bitmap.
			if (useColorBackground == COLOR_BACKGROUND)
			setBackgroundDrawable(COLOR_BACKGROUND);
		}
	}
	
	/**
	 * The parameter shadows the field. The runnable reads the static drawable fields when it runs,
	 * not when it is posted, so it uses any drawable assigned in between. The mode field is
	 * written at once on the calling thread.
	 */
	private static void setBackgroundDrawable(final boolean useColorBackground){
		SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (useColorBackground==COLOR_BACKGROUND) {
					actionBar.setBackgroundDrawable(colorBackgroundDrawable);
				}else{
					actionBar.setBackgroundDrawable(bitmapBackgroundDrawable);
				}
			}
		});	
		SpActionBar.useColorBackground = useColorBackground;
	}

	/**
	 * The new alpha goes to both drawables so that a later switch of background keeps it, and only
	 * the active one is sent back to the bar.
	 */
	public static void setAlpha__N(float alpha) {
		actionbarAlpha = alpha;

		if (colorBackgroundDrawable != null) {
			colorBackgroundDrawable.setAlpha((int) (actionbarAlpha * 255));
		}
		if (bitmapBackgroundDrawable != null) {
			bitmapBackgroundDrawable.setAlpha((int) (actionbarAlpha * 255));
		}
		if (actionBar != null && (useColorBackground == COLOR_BACKGROUND ? colorBackgroundDrawable : bitmapBackgroundDrawable) != null)
			setBackgroundDrawable(useColorBackground);
	}

	/**
	 * Only records the flag on the activity; below API 21 the call changes nothing.
	 */
	public static void setOverlay__N(boolean overlay) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			SpratAndroidActivity.getInstance().overlayEnabled = overlay;
		}

	}

	/**
	 * The path is resolved one of two ways. Paths with the prefix checked here, or any path when
	 * running on an emulator, are loaded as bitmaps through the activity. Otherwise the path is
	 * turned into a drawable resource name.
	 */
	public static void setHomeAsUpIndicator__N(String path) {
		if (actionBar != null) {
			boolean isTemporaryPath = false;
			if (path.startsWith("temp_adwnMx_")) {
				isTemporaryPath = true;
			}
			if (isTemporaryPath || SpratAndroidActivity.getInstance().isemulator == true) {
				Bitmap bitmap = SpratAndroidActivity.getInstance().getBitmap(path);
				if (bitmap != null) {
					// This constructor does not take Resources, so the bitmap is not scaled for
					// the display density.
					final BitmapDrawable upDrawable = new BitmapDrawable(bitmap);
					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							actionBar.setHomeAsUpIndicator(upDrawable);

						}
					});
				}
			} else {
				if (path.length() > 0) {

					// Everything from the first dot on is cut and the rest lowercased, e.g.
					// "Back.Arrow.png" becomes "back", to match resource naming.
					if (path.contains(".")) {
						path = path.substring(0, path.indexOf('.'));
					}

					path = path.toLowerCase();

					Context context = SpratAndroidActivity.getInstance();
					// getIdentifier returns 0 when no drawable has that name, and in that case
					// nothing is changed.
					final int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
					if (id != 0) {
						SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								try {
									
									actionBar.setHomeAsUpIndicator(id);
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}

							}
						});
					}
				} else {
				    // An empty path passes resource id 0, which puts back the theme's default up
				    // indicator.
				    SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				        public void run() {
				            actionBar.setHomeAsUpIndicator(0);
				        }
				    });
				}
			}
		}
	}

	/**
	 * Resolves the path the same way as setHomeAsUpIndicator__N. Only the resource path records
	 * actionbarIconId, and it does so on the calling thread before the UI thread applies the icon.
	 */
	public static void setIcon__N(String path) {
		if (actionBar != null) {

			boolean isTemporaryPath = false;
			if (path.startsWith("temp_adwnMx_")) {
				isTemporaryPath = true;
			}

			if (isTemporaryPath || SpratAndroidActivity.getInstance().isemulator == true) {
				Bitmap bitmap = SpratAndroidActivity.getInstance().getBitmap(path);
				if (bitmap != null) {
					final BitmapDrawable iconDrawable = new BitmapDrawable(bitmap);

					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							actionBar.setIcon(iconDrawable);
							
						}
					});
				}
			} else {
				if (path.length() > 0) {

					if (path.contains(".")) {
						path = path.substring(0, path.indexOf('.'));
					}

					path = path.toLowerCase();

					Context context = SpratAndroidActivity.getInstance();
					final int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
					if (id != 0) {

						SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								try {
									// Logo display is turned off so that the bar shows the icon
									// just set rather than a logo.
									actionBar.setDisplayUseLogoEnabled(false);
									actionBar.setIcon(id);
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}

							}
						});
						actionbarIconId = id;
					}
				}
			}

		}
	}

	/**
	 * Mirrors setIcon__N but turns logo display on and records actionbarLogoId. The bitmap path
	 * sets the logo drawable without changing whether the logo is displayed.
	 */
	public static void setLogo__N(String path) {
		if (actionBar != null) {

			boolean isTemporaryPath = false;
			if (path.startsWith("temp_adwnMx_")) {
				isTemporaryPath = true;
			}

			if (isTemporaryPath || SpratAndroidActivity.getInstance().isemulator == true) {
				Bitmap bitmap = SpratAndroidActivity.getInstance().getBitmap(path);
				if (bitmap != null) {
					final BitmapDrawable logoDrawable = new BitmapDrawable(bitmap);
					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							actionBar.setLogo(logoDrawable);
						}
					});
					
				}
			} else {
				if (path.length() > 0) {

					if (path.contains(".")) {
						path = path.substring(0, path.indexOf('.'));
					}

					path = path.toLowerCase();

					Context context = SpratAndroidActivity.getInstance();
					final int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
					if (id != 0) {

						SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
							public void run() {
								try {
									actionBar.setDisplayUseLogoEnabled(true);
									actionBar.setLogo(id);
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}

							}
						});
						actionbarLogoId = id;
					}
				}
			}

		}
	}

	public static void setTitle__N(final String title) {
		if (actionBar != null) {
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setTitle(title);

				}
			});
		}
	}

	public static void setSubtitle__N(final String subtitle) {
		if (actionBar != null) {
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setSubtitle(subtitle);
				}
			});
		}
	}

	/**
	 * Styles action menu item views through a LayoutInflater factory, so only item views inflated
	 * after this call are affected. Item views that already exist keep their style.
	 */
	public static void setItemProperties__N(final int RGB_Color, final float size, final boolean isSizeChanged,
			final boolean isColorChanged, final String fontName, final String fontFamily_android, final boolean isItalic,
			final boolean isBold) {
		if (actionBar != null) {

			try {

				final LayoutInflater inflater = SpratAndroidActivity.getInstance().getLayoutInflater();
				Field field;
				// LayoutInflater.setFactory throws once a factory is set, so this private flag is
				// reset by reflection to let the call below replace any earlier factory. If the
				// field is absent, the exception is logged and no factory is installed.
				field = LayoutInflater.class.getDeclaredField("mFactorySet");
				field.setAccessible(true);
				field.setBoolean(inflater, false);
				SpratAndroidActivity.getInstance().mFactory = new LayoutInflater.Factory() {

					@Override
					public View onCreateView(String name, Context context, AttributeSet attrs) {
						View view = null;
						// Only these menu item view class names are created here. Returning null
						// for any other name lets the inflater build that view as usual.
						if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")
								|| name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")
								|| name.equalsIgnoreCase("android.support.v7.internal.view.menu.ActionMenuItemView")) {

							try {

								LayoutInflater li = LayoutInflater.from(context);

								view = li.createView(name, null, attrs);

								TextView menuItemProperties = (TextView) view;

								if (isSizeChanged == true) {
									// Sizes of zero or below are ignored even when isSizeChanged
									// is true.
									if (size > 0) {
										menuItemProperties.setTextSize(size);
									}

								}
								if (isColorChanged == true) {
									// The same red and blue swap as setBackGroundColor__N, with
									// full opacity forced.
									int alpha = 255;
									int val = (alpha << 24);
									val |= (RGB_Color & 0xFF0000) >> 16;
									val |= (RGB_Color & 0xFF) << 16;
									val |= (RGB_Color & 0xFF00);
									menuItemProperties.setTextColor(val);
								}
								if (fontName != null) {
									Typeface tf = SpratAndroidActivity.getInstance().getFont(fontName, fontFamily_android,
											isItalic, isBold);
									menuItemProperties.setTypeface(tf);
								}

							} catch (InflateException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}

						return view;
					}
				};
				inflater.setFactory(SpratAndroidActivity.getInstance().mFactory);

			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			}

		}
	}
	
	/**
	 * Returns 1 if the requested state differs from isVisible and 0 otherwise. isVisible is
	 * written inside the posted runnable, so the comparison sees the state left by the last
	 * runnable that has already run.
	 */
	public static int setVisible__N(final boolean visible) {
		int result = 1;
		if (isVisible == visible) {
			result = 0;
		}

		SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
			
			public void run() {
				isVisible = visible; 
				if (actionBar != null) {
					if (visible) {
						actionBar.show();
					} else {
						actionBar.hide();
					}
				}
				
				// When the bar is shown and firstSliderDrawer is false, the page slider drawer's
				// lparams is set to null, if that drawer exists.
				if (isVisible == true) {
					if (SpratAndroidActivity.getInstance().firstSliderDrawer == false) {
						if (SpratAndroidActivity.getInstance().pageSliderDrawer != null) {
							SpratAndroidActivity.getInstance().pageSliderDrawer.lparams = null;
						}
					}
				}

			}
		});
		
		return result;
	 
	}
	
	public static void setDisplayHomeAsUpEnabled__N(final boolean displayHomeAsUpEnabled) {
		if (actionBar != null) {

			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
				}
			});
		}
	}

	public static void setDisplayShowTitleEnabled__N(final boolean displayShowTitleEnabled) {
		if (actionBar != null) {

			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setDisplayShowTitleEnabled(displayShowTitleEnabled);
				}
			});
		}
	}
	
	public static void setDisplayShowHomeEnabled__N(final boolean displayShowHomeEnabled) {
		if (actionBar != null) {

			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setDisplayShowHomeEnabled(displayShowHomeEnabled);
				}
			});
		}
	}
	
	/**
	 * Rebuilds menuItems from native references: it clears the Java list, then queues a clear of
	 * actionMenu. The menu items are then added on the UI thread in the same order.
	 */
	public static void setMenuItems__N(long[] menuItemRefs) {

		if (actionBar != null) {
			menuItems.clear();
				SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						actionMenu.clear();

					}
				});

			if (menuItemRefs != null) {
				for (int i = 0; i < menuItemRefs.length; i++) {
					 // Each item is made on the UI thread inside a FutureTask. f.get() blocks
					 // until it is added, which keeps each SpActionMenuItem paired with its
					 // reference in order. Called on the UI thread, runOnUiThread runs the task at
					 // once, so get() does not wait.
					 Callable<MenuItem> menuItemCallable = new Callable<MenuItem>() {
			                 @Override
			                 public MenuItem call() throws Exception {
			                	 MenuItem menuItem = actionMenu.add("");
			                	 return menuItem; 
			                 }
					  	};
					RunnableFuture<?> f = new FutureTask<MenuItem>(menuItemCallable);
					SpratAndroidActivity.getInstance().runOnUiThread(f);
					try {
						MenuItem item = (MenuItem) f.get();
						menuItems.add(new SpActionMenuItem(item, menuItemRefs[i]));
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
			}
			// The menu was just cleared, so each search bar's item is set to null and the bar is
			// added again with addToDrawerActionBar(true).
			for (int i=0; i<searchItems.size(); i++){
				searchItems.get(i).item = null;
				searchItems.get(i).addToDrawerActionBar(true);
			}
		}
	}

	/**
	 * Adds a fresh menu item for each entry and copies the old entry's id, title, visibility, icon
	 * and show-as-action onto it. All of this happens in one UI-thread pass without waiting, and
	 * the menu is not cleared first.
	 */
	public static void setMenuItems__N(final Vector<SpActionMenuItem> menuIt) {

		if (actionBar != null) {
			
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					int size = menuIt.size();
					for (int i = 0; i < size; i++) {
						MenuItem item = actionMenu.add("");
						SpActionMenuItem oldItem = menuIt.get(i);
						SpActionMenuItem actionMenuItem = new SpActionMenuItem(item, oldItem.nativeObjectRef);
						actionMenuItem.setItemProperties(oldItem.getId(), oldItem.getTitle(), oldItem.getVisible(), oldItem.getIcon(), oldItem.getShowAsAction());

					}
				}
			});
		}
	}
	
	/**
	 * Counts the Java-side list filled by setMenuItems__N(long[]), not the entries in actionMenu.
	 */
	public static int getItemCount() {
		return menuItems.size();
	}
	
	/**
	 * Reads the height directly on the calling thread and gives 0 when no bar is bound.
	 */
	public static int getHeight__N() {
		if (actionBar != null) {
			return actionBar.getHeight();
		}
		return 0;
	}
	
	/**
	 * viewType 0 builds a text title and viewType 1 an image title; any other type, or a null bar,
	 * does nothing. The views are built on the calling thread and only attached on the UI thread.
	 */
	public static void setTitleView__N(final int viewType, final String imagePath, final String titleText, final float size, final int textColor, final int alignment, final int x_offset, final int y_offset, final String fontName, final String fontFamily_android, final boolean isItalic, final boolean isBold) {
		if (actionBar != null && viewType >= 0 && viewType <= 1) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Alignment is a 3x3 grid in row-major order: row = alignment / 3 (top, center,
			// bottom) and column = alignment % 3 (left, center, right). For example, 5 is center
			// row, right column. Other values add no rules, so the view sits at the top-left.
			switch (alignment) {
			case 0:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case 1:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case 2:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case 3:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			case 4:
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case 5:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			case 6:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case 7:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case 8:
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;

			default:
				break;
			}

			final RelativeLayout titleViewLayout = new RelativeLayout(SpratAndroidActivity.getInstance());
			titleViewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			RelativeLayout innerLayout = new RelativeLayout(SpratAndroidActivity.getInstance());
			// -1 is MATCH_PARENT, so the offsets work as margins that shift the whole aligned area
			// right and down.
			RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
			innerLayoutParams.leftMargin = x_offset;
			innerLayoutParams.topMargin = y_offset;
			innerLayout.setLayoutParams(innerLayoutParams);
			
			if (viewType == 0) {
				final TextView titleView = new TextView(SpratAndroidActivity.getInstance());
				titleView.setText(titleText);
				if (fontName != null) {
					Typeface tf = SpratAndroidActivity.getInstance().getFont(fontName, fontFamily_android, isItalic, isBold);
					titleView.setTypeface(tf);
					// Style flags are applied only when a font name is given, and the size and
					// color are applied either way.
					androidUi.setTextStyle(titleView, isBold, isItalic,false);
				}
				titleView.setTextSize(size);
				titleView.setLayoutParams(layoutParams);
				innerLayout.addView(titleView);

				int alpha = 255;
				int val = (alpha << 24);
				val |= (textColor & 0xFF0000) >> 16;
				val |= (textColor & 0xFF) << 16;
				val |= (textColor & 0xFF00);
				titleView.setTextColor(val);
				titleView.setSingleLine();
				// Long titles stay on one line and end in an ellipsis instead of wrapping.
				titleView.setEllipsize(TextUtils.TruncateAt.END);

			} else if (viewType == 1) {
				ImageView titleView = new ImageView(SpratAndroidActivity.getInstance());
				// A missing path or a failed load leaves an empty ImageView that still takes the
				// layout slot.
				if (imagePath != null) {
					Bitmap bmp = SpBitmapRef.getBitmap(SpratAndroidActivity.getInstance(), imagePath, 0, 0,
							false);
					if (bmp != null) {
						titleView.setImageBitmap(bmp);
					}
				}
				titleView.setLayoutParams(layoutParams);
				innerLayout.addView(titleView);
			}
			titleViewLayout.addView(innerLayout);
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					// Custom view display is switched on here, so a later
					// setDisplayShowCustomEnabled__N(false) hides the title view again.
					actionBar.setDisplayShowCustomEnabled(true);
					actionBar.setCustomView(titleViewLayout);
				}
			});

		}
	}
	
	public static void setDisplayShowCustomEnabled__N(final boolean displayShowCustomEnabled) {
		if (actionBar != null) {

			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setDisplayShowCustomEnabled(displayShowCustomEnabled);
				}
			});
		}
	}
	
	public static Menu actionMenu; 
	static public boolean isVisible() {
		return isVisible;
	}
	
	/**
	 * Hands the event to native code with the reference from the last setActionBarRef__N call.
	 */
	public static void homeIconItemSelectedEvent() {
		fireHomeIconSelectedEvent(currentActionBarRef); 
	}
	
	private native static void fireHomeIconSelectedEvent (long actionBarRef);

}
