/*
 * A popup menu that inflates one row per ActionItem into a track container and reports clicks
 * through OnActionItemClickListener with the item's position and action id. addActionItem builds
 * the rows, inserts a separator before every row except the first and tracks the largest icon
 * size. show later uses that size to set each row's height and left margin, measures the root
 * view, works out where the popup fits around the anchor and picks an animation style. Layouts,
 * ids and styles are looked up by name at runtime through readId, which needs context to be set
 * first. On dismiss, the activity's showingMenu flag is cleared, and the external dismiss listener
 * runs only if no non-sticky item was clicked.
 */
package io.prirevo.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import io.prirevo.android.SpPage;
import io.prirevo.android.SpratAndroidActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window, shows action list as icon buttons or text.
 * 
 */
public class ContextMenuWithMenuIcon extends PopupWindows implements PopupWindow.OnDismissListener {
	private View mRootView;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	private ScrollView mScroller;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	private List<ActionItem> actionItems = new ArrayList<ActionItem>();

	private boolean mDidAction;

	private int mChildPos;
	private int mInsertPos;
	private int mAnimStyle;
	private int mOrientation;
	private int rootWidth = 0;
	private int maxItemHeight = 0;

	private int pictureHeight;
	private int pictureWidth;

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	/**
	 * Constructor for default vertical layout
	 * 
	 * @param context  Context
	 */
	public ContextMenuWithMenuIcon(Context context) {
		// Delegates to the two-argument constructor with VERTICAL orientation.
		this(context, ContextMenuWithMenuIcon.VERTICAL);
		this.context = context;
	}

	/**
	 * Constructor allowing orientation override
	 * 
	 * @param context    Context
	 * @param orientation Layout orientation, can be vartical or horizontal
	 */
	public ContextMenuWithMenuIcon(Context context, int orientation) {
		super(context);

		// Must be assigned before readId is called below, because readId resolves names through
		// this field.
		this.context = context;
		mOrientation = orientation;

		// The inflater must exist before setRootViewId, which inflates through it.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// mAnimStyle and mChildPos are set after the root view is built.
		setRootViewId(readId("layout", "contextmenuwithicon"));

		mAnimStyle = ANIM_AUTO;
		mChildPos = 0;
	}

	/**
	 * Get action item at an index
	 * 
	 * @param index  Index of item (position from callback)
	 * 
	 * @return  Action Item at the position
	 */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id Layout resource id
	 */
	public void setRootViewId(int id) {
		// The inflated layout must contain views named tracks, arrow_down, arrow_up and scroller.
		// A missing arrow makes findViewById return null, and the setVisibility calls below then
		// throw.
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(readId("id", "tracks"));
		mArrowDown = (ImageView) mRootView.findViewById(readId("id", "arrow_down"));
		mArrowUp = (ImageView) mRootView.findViewById(readId("id", "arrow_up"));

		// The arrows stay hidden, but setAnimationStyle still reads mArrowUp's measured width.
		mArrowDown.setVisibility(View.GONE);
		mArrowUp.setVisibility(View.GONE);

		mScroller = (ScrollView) mRootView.findViewById(readId("id", "scroller"));

		//-2 is 'wrap_content'
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Set listener on an item.
	 * 
	 * @param listener {@link OnActionItemClickListener}
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Scales by densityDpi/160 and truncates. For example, 10 dp at 240 dpi gives 15 px.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * The inverse scaling, without truncation: 15 px at 240 dpi gives 10 dp.
	 */
	private static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Add action item
	 * 
	 * @param action  {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		// The list index equals mChildPos for this item, which lets the click handler find it
		// again through getActionItem(pos).
		actionItems.add(action);

		String title = action.getTitle();
		Drawable icon = action.getIcon();

		View container = mInflater.inflate(readId("layout", "action_item_vertical"), null);

		ImageView img = (ImageView) container.findViewById(readId("id", "iv_icon"));
		TextView text = (TextView) container.findViewById(readId("id", "tv_title"));

		// Set when this icon raises the tallest icon height, so that in horizontal mode the titles
		// of all earlier rows are moved too.
		boolean height_changed = false;
		if (icon != null) {

			img.setImageDrawable(icon);
			// pictureHeight and pictureWidth keep the largest icon minimum size seen so far. show
			// uses them for row height and left margins.
			if (pictureHeight < icon.getMinimumHeight()) {
				pictureHeight = icon.getMinimumHeight();
				height_changed = true;
			}
			if (pictureWidth < icon.getMinimumWidth()) {
				pictureWidth = icon.getMinimumWidth();
			}

		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			// Every title is set to 10 dp, converted to pixels and applied in pixel units.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDpToPixel(10, context));
			text.setText(title);

		} else {
			text.setVisibility(View.GONE);
		}

		// Captured per row so each click listener reports its own position and action id.
		final int pos = mChildPos;
		final int actionId = action.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(ContextMenuWithMenuIcon.this, pos, actionId);
				}

				// A sticky item keeps the menu open. Any other item sets mDidAction so onDismiss
				// skips the external dismiss listener.
				if (!getActionItem(pos).isSticky()) {
					mDidAction = true;

					dismiss();
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// mInsertPos counts separators and rows alike, so it is the child index in mTrack, while
		// mChildPos counts rows only. For example, the third item gets a separator at index 3 and
		// its row at index 4.
		if (mChildPos != 0) {
			View separator = mInflater.inflate(readId("layout", "vertical_seperator"), null);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			separator.setLayoutParams(params);

			mTrack.addView(separator, mInsertPos);

			mInsertPos++;
		}

		mTrack.addView(container, mInsertPos);

		// In horizontal mode each title's AbsoluteLayout y is set to the tallest icon height so
		// titles sit below the icons. The title's layout params must be
		// AbsoluteLayout.LayoutParams, or the cast fails.
		if (mOrientation == ContextMenuWithMenuIcon.HORIZONTAL && height_changed == true) {
			for (int i = 0; i < mTrack.getChildCount(); i++) {
				View v = mTrack.getChildAt(i);
				TextView text1 = (TextView) v.findViewById(readId("id", "tv_title"));
				if (text1 != null) {
					AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) text1.getLayoutParams();
					l1.y = pictureHeight;
					text1.setLayoutParams(l1);
				}
			}
		} else if (mOrientation == ContextMenuWithMenuIcon.HORIZONTAL) {
			AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) text.getLayoutParams();
			l1.y = pictureHeight;
			text.setLayoutParams(l1);
		}

		mChildPos++;
		mInsertPos++;
	}

	/**
	 * Show popup window at the bottom of the anchor's window.
	 * 
	 */
	public void show(View anchor) {
		// Each row's left margin is pictureWidth minus its own icon width, or the full
		// pictureWidth when it has no icon. For example, a widest icon of 48 and an icon of 32
		// give a margin of 16.
		int viewSize = actionItems.size();
		int[] actionPictureWidth = new int[viewSize];
		int counter = 0;

		//find each action item's left margin from the drawable widths
		for (int i = 0; i < viewSize; i++) {
			if (actionItems.get(i).getIcon() == null) {
				actionPictureWidth[i] = pictureWidth;
			} else {
				actionPictureWidth[i] = (pictureWidth - (actionItems.get(i).getIcon().getMinimumWidth()));
			}
		}

		//arranging actionItem linearLayout parameters such as height and margin value. 
		for (int i = 0; i < mTrack.getChildCount(); i++) {
			LinearLayout v = (LinearLayout) mTrack.getChildAt(i);
			if (v.getChildCount() > 1) {
				LinearLayout.LayoutParams l1 = (LinearLayout.LayoutParams) v.getLayoutParams();
				// A pictureHeight of 0 means no item had an icon, so rows wrap their content.
				if (pictureHeight == 0) {
					l1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					l1.height = pictureHeight;
				}
				l1.leftMargin = actionPictureWidth[counter];
				v.setLayoutParams(l1);
				counter++;
			}
		}

		preShow();

		// Reset for each showing so onDismiss reflects only clicks made during this one.
		mDidAction = false;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		//SPratpage position change.
		if (anchor instanceof SpPage) {
			int rwHeight = anchor.getHeight();
			anchorRect = new Rect(0, 0, anchor.getWidth(), rwHeight / 3);
		}

		// we need to find the location of the root view
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();

		// The width is measured only on the first showing and reused afterwards.
		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		//automatically get X coord of popup (top left)
		int xPos;

		// If the popup would overflow the right edge, it is right-aligned with the anchor.
		// Otherwise it is centred on a wider anchor or left-aligned. For example, screen 1080,
		// left 900, rootWidth 300 and anchor width 100 give 900-200 = 700.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
		} else {
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		boolean onTop;
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// The popup goes above when there is more room above the anchor than below it. For
		// example, a screen of 1920 with the anchor bottom at 1800 leaves 120 below.
		onTop = (dyTop > dyBottom) ? true : false;

		int yPos;

		if (onTop) {
			// When the content is taller than the chosen side, the scroller height is capped:
			// above to dyTop minus the anchor height, below to dyBottom.
			if (rootHeight > dyTop) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = dyBottom;
			}
		}
		// The anchor's centre x and the chosen side select the animation.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		// Shown with bottom gravity in the anchor's window at zero offset.
		mWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left screen
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// ANIM_AUTO splits the screen into a left quarter, a middle half and a right quarter by
		// arrowPos. For example, a screen width of 1080 has a quarter of 270, so an arrowPos of
		// 500 picks the centre style. An unknown style value sets nothing.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
			case ANIM_GROW_FROM_LEFT:
				mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Left") : readId("style", "Animations_PopDownMenu_Left"));
				break;

			case ANIM_GROW_FROM_RIGHT:
				mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Right") : readId("style", "Animations_PopDownMenu_Right"));
				break;

			case ANIM_GROW_FROM_CENTER:
				mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Center") : readId("style", "Animations_PopDownMenu_Center"));
				break;

			case ANIM_REFLECT:
				mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Reflect") : readId("style", "Animations_PopDownMenu_Reflect"));
				break;

			case ANIM_AUTO:
				if (arrowPos <= screenWidth / 4) {
					mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Left") : readId("style", "Animations_PopDownMenu_Left"));
				} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
					mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Center") : readId("style", "Animations_PopDownMenu_Center"));
				} else {
					mWindow.setAnimationStyle((onTop) ? readId("style", "Animations_PopUpMenu_Right") : readId("style", "Animations_PopDownMenu_Right"));
				}

				break;
		}
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener dismiss listener
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		// this implements PopupWindow.OnDismissListener, so this call resolves to that overload
		// rather than recursing into this method.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Cleared on every dismiss, whether or not an item was clicked.
		SpratAndroidActivity.getInstance().showingMenu = false;

		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for item click
	 * 
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(ContextMenuWithMenuIcon source, int pos, int actionId);
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	private Context context;

	private Drawable leftShadow;
	private Drawable rightShadow;

	/**
	 * Looks up a resource by name and type in the app's own package. A missing resource is logged
	 * and 0 is still returned to the caller.
	 */
	public int readId(String type, String name) {
		int res = context.getResources().getIdentifier(name, type, context.getPackageName());

		if (res == 0) {
			System.err.println("Prirevo: Resource not found:" + type + "," + name);
		}

		return res;
	}
}
