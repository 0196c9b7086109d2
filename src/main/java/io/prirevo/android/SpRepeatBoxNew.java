/*
 * Hosts a scrolling list of repeated rows whose content native code builds, inside a
 * pull-to-refresh list with an optional fixed header and optional pull-down and pull-up rows.
 * Native callers set geometry, item styles, row counts and events through the __N methods, most of
 * which post their work to the UI thread. The adapter's getView prepares the row layouts under
 * construction and asks native constructRow to fill them; views passed to addViewToRepeatRow__N go
 * into whichever row is under construction. Row touches drive selection, swipe, gesture and touch
 * events back through fireNativeEvent, and scroll position moves between this view and native
 * state.
 */
package io.prirevo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.prirevo.android.ui.rpbxpullitems.PullToRefreshAdapterViewBase;
import io.prirevo.android.ui.rpbxpullitems.PullToRefreshBase;
import io.prirevo.android.ui.rpbxpullitems.PullToRefreshListView;
import io.prirevo.android.ui.rpbxpullitems.internal.LoadingLayout;
import io.prirevo.walks.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list scroll listener and as the gesture and scale listener, so onScroll exists
 * twice: the AbsListView overload reports list scrolling and speed, while the GestureDetector
 * overload only returns false.
 */
public class SpRepeatBoxNew extends AbsoluteLayout implements
    AndroidUI.WithGeometry, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithEvents, AbsListView.OnScrollListener,
    AndroidUI.WithGesture, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, AndroidUI.WithOverScrollGlow, AndroidUI.WithAccessibilityIdentifier {
  /**
   * Edge glow colour read from the list in the constructor and kept so that a later request for -1
   * can put it back; it is -1 until then.
   */
  private int originalOverScrollGlowColor = -1;

  /**
   * A color of -1 asks for the original glow: it is restored only when one was recorded. Any other
   * value is applied directly. When both the request and the recorded colour are -1, nothing
   * changes.
   */
  public void setOverScrollGlowColor__N(int color) {
    if (color == -1 && originalOverScrollGlowColor != -1) {
      AndroidUI.setOverScrollGlowColor(listView, originalOverScrollGlowColor);
    }
    else if(color != -1) {
      AndroidUI.setOverScrollGlowColor(listView, color);
    }
  }

  @Override
  public void setAccessibilityIdentifier__N(String id) {
    // Looks the name up among the application's "id" resources. Resources.getIdentifier returns 0
    // when no such id exists, so an unknown name gives this box the id 0.
    this.setId(this.getResources().getIdentifier(id, "id", sprat.getPackageName()));
  }

    /**
     * Presents the row adapter as one long repeating sequence. The count comes from
     * circularMaxRowCount, and every position is folded back with modulo rowCount before it
     * reaches the inner adapter. For rowCount 3 the count is 1500 and position 1504 maps to row
     * 1504 % 3 = 1. Each per-position method checks rowCount for zero first, because position % 0
     * would throw ArithmeticException.
     */
    public class CircularListAdapter extends BaseAdapter {
        private RepeatAdapter mListAdapter;

        public CircularListAdapter (RepeatAdapter listAdapter) {
            // The inner adapter is required: every delegating method below calls it without a null
            // check.
            if (listAdapter == null) {
                throw new IllegalArgumentException("listAdapter cannot be null.");
            }
            mListAdapter = listAdapter;
        }

        @Override
        public int getCount() {
            // Reads the outer field live, so the count follows setRowCount__N without any copy
            // kept here.
            return SpRepeatBoxNew.this.circularMaxRowCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no rows, the recycled view is handed back unchanged, and it may be null.
            return SpRepeatBoxNew.this.rowCount == 0 ? convertView : mListAdapter.getView(position % SpRepeatBoxNew.this.rowCount, convertView, parent);
        }

        @Override
        public Object getItem(int position) {
            return SpRepeatBoxNew.this.rowCount == 0 ? null : mListAdapter.getItem(position % SpRepeatBoxNew.this.rowCount);
        }

        @Override
        public long getItemId(int position) {
            return SpRepeatBoxNew.this.rowCount == 0 ? -1 : mListAdapter.getItemId(position % SpRepeatBoxNew.this.rowCount);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mListAdapter.areAllItemsEnabled();
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is the value of Adapter.IGNORE_ITEM_VIEW_TYPE, so with no rows the list does not
            // recycle such views.
            return SpRepeatBoxNew.this.rowCount == 0 ? -1 : mListAdapter.getItemViewType(position % SpRepeatBoxNew.this.rowCount);
        }

        @Override
        public int getViewTypeCount() {
            return mListAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mListAdapter.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return SpRepeatBoxNew.this.rowCount == 0 ? false : mListAdapter.isEnabled(position % SpRepeatBoxNew.this.rowCount);
        }

        @Override
        public void notifyDataSetChanged() {
            // Both adapters are notified: the inner one for any observers registered on it, and
            // this one because the ListView observes the circular adapter while it is installed.
            mListAdapter.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            mListAdapter.notifyDataSetInvalidated();
            super.notifyDataSetInvalidated();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // With no rows there is nothing to delegate to, so no drop-down view is produced.
            return SpRepeatBoxNew.this.rowCount == 0 ? null : mListAdapter.getDropDownView(position % SpRepeatBoxNew.this.rowCount, convertView, parent);
        }

        @Override
        public boolean hasStableIds() {
            return mListAdapter.hasStableIds();
        }
    }
    private int savedScrollIndex; //original index that row starts
    private int savedScrollPosition; // original position that top of the row has been shown from that point
    /**
     * Pending scroll target set by scrollTo__N or setRepeatboxProperties__N. saveScrollPosition__N
     * reports this pair instead of the live list position until scrolledOnce turns true again.
     */
    private int scrollToRowIndex;
    private int scrollToRowPosition;
    /**
     * Number of native rows. setRowCount__N and addRowCount__N change it on the UI thread;
     * setThisUnusefulObject__N also zeroes it at once on the calling thread.
     */
    private int rowCount;
    private boolean enableScrolling = true;
    /**
     * Length the circular adapter reports; setRowCount__N sets it to rowCount * 500 while circular
     * mode is on.
     */
    private int circularMaxRowCount;
    private boolean allowReorderItems;
    /**
     * Per-type style slots indexed by the ITEM_ constants 0 to 5. A slot stays null until a setter
     * for that type runs, and getBackgroundDrawable and the row builders need it to exist.
     */
    private ItemProperties itemProperties[];
    private AbsoluteLayout pull_up_view_container;
    private AbsoluteLayout pull_up_view;

    /**
     * Row kinds stored in each row container's RPBX_ROW_TYPE tag and also used as itemProperties
     * indices. A row container switches between the active and inactive values when the selection
     * moves, without being rebuilt.
     */
    private static final int ITEM_ACTIVE = 0;
    private static final int ITEM_INACTIVE = 1;
    private static final int ITEM_HEADER = 2;
    private static final int ITEM_GROUPINGHEADER = 3;
    private static final int ITEM_PULL_DOWN = 4;
    private static final int ITEM_PULL_UP = 5;
    private static final int ITEM_TEMP_HEADER_FOR_DISSAPPEARED_PULL_DOWN = 9999;
    private static final int ITEM_TEMP_HEADER_FOR_DISSAPPEARED_PULL_UP = 9998;
    private static int TYPE_SECTION_HEADER = 0;
    private AbsoluteLayout pull_down_view_container;
    private AbsoluteLayout pull_down_view;
    private PullToRefreshListView pullToRefreshView;
    /**
     * Selected row index. It starts at -2, which neither a real index nor the -1 that
     * setActiveRow__N uses can equal, so the first setActiveRow__N call always runs.
     */
    private int activeRowPosition = -2;
    private boolean allowDeleteItems = false;
    /**
     * Separator colours kept by setItemProperties__N for active and inactive items; a change of
     * colour there counts toward its changed result.
     */
    private Paint activeSeperatorPaint = new Paint();
    private Paint inactiveSeperatorPaint = new Paint();
    /**
     * Last geometry from setPosition__N. The pull row containers are sized to half of
     * geometry_height, prepareHeader shortens the list by the header height from it, and
     * setTotalHeight computes against these values.
     */
    private int geometry_height = 0;
    private int geometry_top = 0;
    private int geometry_bottom = 0;
    private int geometry_left = 0;
    private int geometry_right = 0;
    private int geometry_width = 0;

    private Drawable editButtonDrawableDelete;
    private Drawable editButtonDrawableUp;
    private Drawable editButtonDrawableDown;
    private int oldOrientation;
    /**
     * Vertical drift in pixels after which a started row swipe is dropped. The constructor sets it
     * to a tenth of the screen dpi, so 320 dpi gives 32.
     */
    private int clearActiveAndInactiveRowsBackgroundsLimit = -1;
    /**
     * Index of an active row that received a rebuilt active background during touch-down, or -1;
     * clearActiveAndInactiveRowsBackgrounds resets it.
     */
    private int active_position_that_has_inactive_background;
    /**
     * Index of the inactive row repainted on touch-down; setRowCount__N resets it to -1.
     */
    private int inactive_position_that_has_active_background;
    /**
     * Native handles from setJniRefs__N: the object ref goes to the static native calls, the event
     * ref to fireNativeEvent.
     */
    private long jniObjectRef;
    private long jniEventRef;
    private boolean showHeader;
    private boolean showScrollBar;
    private boolean bgTransparent;
    private boolean isCircular = false;
    private RepeatAdapter listAdapter;
    private CircularListAdapter circularAdapter;
    /**
     * Set in the refresh listener when a pull starts and cleared when rows arrive, so a new row
     * count knows it has to end the refresh indicator.
     */
    private boolean pullDownRefreshing;
    private boolean pullUpRefreshing;
    private boolean cancelPullDownAction;
    private boolean cancelUpDownAction;
    private Handler pullDownCloser;
    private Handler pullUpCloser;
    /**
     * Once setThisUnusefulObject__N sets this, getView returns empty TextViews and the row-count,
     * view-adding and scroll-saving methods return early.
     */
    private boolean unusefulObject = false;
    private SpratAndroidActivity sprat;
    /**
     * True only while the list flings; it is handed to each row picture so it can follow the
     * scroll state.
     */
    private boolean isScrolling = false;
    private boolean isTouching = false;
    public ListView listView;
    /**
     * Holds the fixed header. It is added to this layout after the pull view, so it is drawn over
     * the list.
     */
    private AbsoluteLayout header_container_nonscrollable;
    private float pixelEdge;
    private int borderWidth;
    private boolean pullDownEnabled;
    private boolean pullUpEnabled;
    private boolean inScrollView;
    private int mCurrentScrollState;
    private int firstVisibleItem;
    private int visibleItemCount;
    /**
     * Collects the views added to the active or inactive layout under construction. getView stores
     * it on the finished row as its plain tag, and collectRowViews reads it back when that row is
     * recycled.
     */
    private ViewHolder currentViewHolder;
    /**
     * Layouts that getView is currently filling. addViewToRepeatRow__N and the item style setters
     * write into whichever is non-null. getView resets them at the start of each build, and
     * afterwards they keep pointing at the last row built.
     */
    private AbsoluteLayout currentConstructingActiveRow;
    private AbsoluteLayout currentConstructingInactiveRow;
    private AbsoluteLayout currentConstructingGroupingHeaderRow;
    private AbsoluteLayout header;
    /**
     * True while any gesture is registered; it suppresses the touch-end event (90) from rows.
     */
    private boolean onTouchEndDisabled = false;
    /**
     * Obtained only while gestures are registered. isVelocityTrackerRecycled marks that it was
     * recycled on ACTION_CANCEL, so the next touch obtains a new one instead of reusing it.
     */
    private VelocityTracker mVelocityTracker = null;
    /**
     * Defaults until setPosition__N rescales them from the box size; onFling compares fling
     * distances and velocity against them.
     */
    private int SWIPE_HORIZONTAL_MIN_DISTANCE = 100;
    private int SWIPE_VERTICAL_MIN_DISTANCE = 100;
    private int SWIPE_HORIZONTAL_MAX_OFF_PATH = 1000;
    private int SWIPE_VERTICAL_MAX_OFF_PATH = 1000;
    private int SWIPE_THRESHOLD_VELOCITY = 200;
    private boolean isVelocityTrackerRecycled = false;
    private boolean useActiveItem = false;
    /**
     * Shared helper instance. Its name obscures the AndroidUI type inside this class, so
     * expression uses such as AndroidUI.setPosition go through this field, while type uses such as
     * AndroidUI.WithEvents still resolve to the type.
     */
    private static AndroidUI AndroidUI = new AndroidUI();
    /**
     * Finished row containers keyed by row index. getView returns a cached row untouched and
     * prunes entries outside the visible range; setRowCount__N, refreshRows__N and
     * clearVisibleRowsCache__N empty it.
     */
    private HashMap<Integer, AbsoluteLayout> visibleRowsCache = new HashMap<Integer, AbsoluteLayout>();
    private int borderColor;
    private Drawable borderColorDrawable;
    private boolean parentTouchEnable;
    private boolean touchEnable;
    /**
     * Last first-child top and first visible index sent by notifyOnScrollEvent; used to skip list
     * notifications that would repeat them.
     */
    private int lastCTop = 0;
    private int lastFirstVisiblePos = 0;
    /**
     * State for onScroll's speed estimate, updated only when the first visible item changes.
     */
    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;
    private double speed = 0.0;
    private int lastScrollPosition = 0;
    /**
     * Row containers by index, read by getRowForMenuShow; grouping header containers go here, and
     * their inner header layouts go in cache_grouping_header.
     */
    private HashMap<Integer, AbsoluteLayout> cache = new HashMap<Integer, AbsoluteLayout>();
    private HashMap<Integer, AbsoluteLayout> cache_grouping_header = new HashMap<Integer, AbsoluteLayout>();
    /**
     * Indices getView has produced that are still near the visible range. A picture in a recycled
     * row keeps its load task if its new index is listed here or in rowsToRefresh.
     */
    Vector<Integer> rowIndexesOnScreen = new Vector<Integer>();

    /**
     * Builds the whole view tree once: the pull-to-refresh list fills the box, the pull-down and
     * pull-up containers go inside its header and footer layouts, and the fixed header container
     * lies over the list. The sprat field is assigned only after the listeners are registered;
     * they read it through SpRepeatBoxNew.this when they fire, which is later.
     */
    public SpRepeatBoxNew(final SpratAndroidActivity sprat) {
        super(sprat);
        pullToRefreshView = new PullToRefreshListView(sprat);
        pullToRefreshView.setRepeatBoxParent(this);
        // Pulling stays off until setRepeatboxProperties__N chooses a mode.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The mode the view is refreshing in decides the native event: 84 for a pull from
                // the start, 85 for a pull from the end. The matching refreshing flag stays set
                // until new rows arrive or the refresh is completed.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    pullDownRefreshing = true;
                    SpRepeatBoxNew.this.sprat.fireNativeEvent(84, jniEventRef);
                }
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    pullUpRefreshing = true;
                    SpRepeatBoxNew.this.sprat.fireNativeEvent(85, jniEventRef);
                }
            }
        });
        // Pull offsets are reported as non-list scroll events, so native code also sees the header
        // and footer being dragged.
        pullToRefreshView.setPullItemsScrollNotifier(new PullToRefreshAdapterViewBase.PullItemsScrollNotifier() {
            @Override
            public void onScroll(int top) {
                notifyOnScrollEvent(false, top);
            }
        });
        // Kept so onConfigurationChanged reacts only to a real orientation change.
        oldOrientation = sprat.getResources().getConfiguration().orientation;
        // The field starts at -1, so this always runs here; e.g. 480 dpi gives a drift limit of 48
        // px.
        if (clearActiveAndInactiveRowsBackgroundsLimit == -1) {
            int dpi = sprat.getScreenDpi__N();
            clearActiveAndInactiveRowsBackgroundsLimit = dpi / 10;
        }
        this.sprat = sprat;
        // The inner ListView does the actual scrolling; most methods below work on it rather than
        // on the pull-to-refresh wrapper.
        listView = pullToRefreshView.getRefreshableView();
        listView.setScrollingCacheEnabled(false);
        listView.setId(sprat.getNewViewId());
        // This box receives the list's scroll callbacks in onScroll and onScrollStateChanged.
        listView.setOnScrollListener(this);
        AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
            0,
            0);
        AbsoluteLayout.LayoutParams l2 = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            0,
            0);
        pullToRefreshView.setLayoutParams(l2);
        addView(pullToRefreshView);

        FrameLayout.LayoutParams l4 = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        pull_down_view_container = new AbsoluteLayout(sprat);
        pull_down_view_container.setLayoutParams(l4);
        // Tagging the pull containers with their row type lets code that reads RPBX_ROW_TYPE tell
        // them apart from list rows.
        pull_down_view_container.setTag(R.id.RPBX_ROW_TYPE, ITEM_PULL_DOWN);
        AbsoluteLayout.LayoutParams l5 = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
            0,
            0);
        pull_down_view = new AbsoluteLayout(sprat);
        pull_down_view.setLayoutParams(l5);
        pull_down_view_container.addView(pull_down_view);

        FrameLayout.LayoutParams l6 = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);
        pull_up_view_container = new AbsoluteLayout(sprat);
        pull_up_view_container.setTag(R.id.RPBX_ROW_TYPE, ITEM_PULL_UP);
        pull_up_view_container.setLayoutParams(l6);
        AbsoluteLayout.LayoutParams l7 = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
            0,
            0);
        pull_up_view = new AbsoluteLayout(sprat);
        pull_up_view.setLayoutParams(l7);
        pull_up_view_container.addView(pull_up_view);

        // The casts assume the first child of each pull layout is a FrameLayout; the custom
        // containers are placed inside it and receive the native-built pull rows.
        FrameLayout pullHeaderLayout = (FrameLayout) pullToRefreshView.getHeaderPullLayout().getChildAt(0);
        FrameLayout pullFooterLayout = (FrameLayout) pullToRefreshView.getFooterPullLayout().getChildAt(0);
        pullFooterLayout.addView(pull_up_view_container);
        pullHeaderLayout.addView(pull_down_view_container);

        header_container_nonscrollable = new AbsoluteLayout(sprat);
        header_container_nonscrollable.setId(sprat.getNewViewId());
        AbsoluteLayout.LayoutParams ll = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            AbsoluteLayout.LayoutParams.WRAP_CONTENT,
            0,
            0);
        header_container_nonscrollable.setLayoutParams(ll);
        // removeView does nothing when the view is not a child, so this order guarantees a single
        // attachment; adding after the list draws the header on top.
        removeView(header_container_nonscrollable);
        addView(header_container_nonscrollable);
        header_container_nonscrollable.setTag(R.id.RPBX_ROW_TYPE, ITEM_HEADER);

        listAdapter = new RepeatAdapter();
        // A transparent cache hint keeps the list from painting a solid colour behind rows while
        // scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        circularAdapter = new CircularListAdapter(listAdapter);
        // Posts the adapter choice; isCircular is still false here, so the plain row adapter is
        // installed.
        setIsCircular__N(isCircular);
        // Six slots, one per item type 0 to 5.
        itemProperties = new ItemProperties[6];
        // The detectors are created inside runOnUiThread because GestureDetector needs a thread
        // with a Looper for its internal Handler.
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                sgd = new ScaleGestureDetector(sprat, SpRepeatBoxNew.this);
                gd = new GestureDetector(SpRepeatBoxNew.this);
                gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // only the first registered tap gesture is reported
                        for (int i = 0; i < gestures.size(); i++) {
                            if (gestures.get(i).getGestureType().contentEquals("tap")) {
                                JSONObject jsobj = new JSONObject();
                                try {
                                    jsobj.put("tap", gestures.get(i).toString());
                                    jsobj.put("id", gestures.get(i).getId());
                                    jsobj.put("gestureType", gestures.get(i).getGestureType());
                                    jsobj.put("direction", gestures.get(i).getDirection());
                                    jsobj.put("requiredTouches", gestures.get(i).getRequiredTouches());
                                    jsobj.put("requiredTaps", gestures.get(i).getRequiredTaps());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                sprat.fireNativeEvent(60, jsobj.toString(), jniEventRef);
                                // Stores the event time in gestureEventTime, which the row touch
                                // listener compares against before sending its touch-end event;
                                // the method still returns false.
                                gestureEventTime = e.getEventTime();
                                break;
                            }
                        }
                        return false;
                    }
                });
            }
        });
        // From API 21, nested scrolling lets the list cooperate with scrolling parents, and a null
        // state list animator means no state-driven elevation animation runs on this box.
        if (Build.VERSION.SDK_INT >= 21) {
            listView.setNestedScrollingEnabled(true);
            setStateListAnimator(null);
        }
        // Per-row height overrides start empty; every row uses its type's default height until
        // setExceptionHeights__N adds entries.
        exceptionHeights = new HashMap<Integer, Integer>();
        activeExceptionHeights = new HashMap<Integer, Integer>();
        originalOverScrollGlowColor = SpratAndroidActivity.getDefaultEdgeColor(listView);
    }

    public double getSpeed() {
        return speed;
    }

    /**
     * Called for every scroll frame. Speed is recomputed only when the first visible index
     * changes: it is the reciprocal of the milliseconds since the previous change, scaled to a
     * per-second rate. A change 250 ms after the previous one gives 1.0 / 250 * 1000 = 4.0; two
     * changes within the same millisecond divide a double by zero and give Infinity.
     */
    @Override
    public void onScroll(AbsListView view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount) {
        notifyOnScrollEvent(true, 0);
        // Any real list scroll ends the pending programmatic target, so saveScrollPosition__N
        // reads the live position from now on.
        scrolledOnce = true;
        firstVisibleItem = _firstVisibleItem;
        visibleItemCount = _visibleItemCount;
        if (previousFirstVisibleItem != firstVisibleItem) {
            long currTime = System.currentTimeMillis();
            speed = 1.0 / (currTime - previousEventTime) * 1000.0;
            previousFirstVisibleItem = firstVisibleItem;
            previousEventTime = currTime;
        }
    }

    /**
     * Forwards scroll positions to native code only when scroll events are enabled (type 140 in
     * enableEvent__N). List scrolls send the first child's top and the first visible index, and
     * are dropped when neither changed since the last report. Pull scrolls always send the pull
     * offset with a top of 0.
     */
    private void notifyOnScrollEvent(boolean listViewScroll, int pullTop) {
        if (!on_scroll_enabled) {
            return;
        }
        if (listViewScroll) {
            if (listView != null && listView.getChildCount() > 0) {
                View c = listView.getChildAt(0);
                // The child at 0 is the first visible row, so its top is the offset within that
                // row; e.g. a top of -30 means 30 px of it are scrolled away.
                if (lastCTop != c.getTop() || lastFirstVisiblePos != listView.getFirstVisiblePosition()) {
                    lastCTop = c.getTop();
                    lastFirstVisiblePos = listView.getFirstVisiblePosition();
                    notifyOnScroll(jniObjectRef, listViewScroll, c.getTop(), listView.getFirstVisiblePosition(), 0);
                }
            }
        } else {
            notifyOnScroll(jniObjectRef, listViewScroll, 0, listView.getFirstVisiblePosition(), pullTop);
        }
    }

    /**
     * Any state other than a fling clears isScrolling and pushes it to the pictures of every
     * visible row; a fling only sets the flag, so rows built during it pick the value up in
     * getView.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolledOnce = true;
        mCurrentScrollState = scrollState;
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            isScrolling = false;
            for (int i = 0; i < listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                int i1 = i + listView.getFirstVisiblePosition();
                if (v != null && v.getTag(R.id.RPBX_PICTURES) != null) {
                    Vector<SpPicture> pictures = (Vector) v.getTag(R.id.RPBX_PICTURES);
                    for (int j = 0; j < pictures.size(); j++) {
                        pictures.get(j).setScrolling(isScrolling);
                    }
                }
            }
        } else {
            isScrolling = true;
        }
    }

    public void setInScrollView(boolean inscollview) {
        inScrollView = inscollview;
    }

    public void setUseActiveItem__N(boolean useActiveItem) {
        this.useActiveItem = useActiveItem;
    }

    /**
     * Stores the box style and behaviour flags at once, then applies them on the UI thread: scroll
     * bar, pull mode, border and divider, and the initial scroll target.
     */
    public void setRepeatboxProperties__N(float pixelEdge, int borderWidt, final int borderColor, boolean bgTransparent,
                                          boolean enableScrolling, boolean scrollableHeader, boolean allowReorderItems,
                                          boolean pullUpEnable, boolean pullDownEnable, final boolean showScrollBar,
                                          final int scrollIndex, final int scrollPosition) {
        this.pixelEdge = pixelEdge;
        this.borderColor = borderColor;
        borderWidth = borderWidt;
        // Border widths above 10 fall back to 1: 12 becomes 1, while 10 stays 10.
        if (borderWidt > 10) {
            borderWidth = 1;
        }
        this.showScrollBar = showScrollBar;
        this.bgTransparent = bgTransparent;
        this.enableScrolling = enableScrolling;
        this.allowReorderItems = allowReorderItems;
        pullUpEnabled = pullUpEnable;
        pullDownEnabled = pullDownEnable;
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                listView.setVerticalScrollBarEnabled(showScrollBar);
                // Every branch except the both-pulls one first completes a running refresh before
                // switching mode, so no refresh indicator is left open under a mode that no longer
                // allows it.
                if (pullUpEnabled && pullDownEnabled) {
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
                } else if (pullUpEnabled) {
                    pullToRefreshView.onRefreshComplete();
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                } else if (pullDownEnabled) {
                    pullToRefreshView.onRefreshComplete();
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    pullToRefreshView.onRefreshComplete();
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
                }
                // Sums the heights of the rows now laid out, plus the pull-up row when its style
                // exists, to decide below whether pull-up can be offered.
                int visibleItemHeight = 0;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    visibleItemHeight += listView.getChildAt(i).getHeight();
                }
                if (pullUpEnabled && itemProperties != null && itemProperties[ITEM_PULL_UP] != null) {
                    visibleItemHeight += itemProperties[ITEM_PULL_UP].rowHeight;
                }
                // pull up is not offered while the rows do not fill the box
                if (pullUpEnabled && rowCount == 0
                    || pullUpEnabled && visibleItemHeight < getHeight() && rowCount < listView.getChildCount()) {
                    // The && tests bind before ||: pull-up is dropped when there are no rows, or
                    // when the laid-out rows plus the pull row are shorter than the box and
                    // rowCount is below the child count; pull-down, if enabled, stays available.
                    if (pullDownEnabled) {
                        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                } else if (pullUpEnabled) {
                    if (pullDownEnabled) {
                        pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }
                }
                // The border colour doubles as the divider drawable, and the same width pads the
                // pull view on every side, so rows sit inside the border drawn on the box.
                borderColorDrawable = new ColorDrawable(borderColor);
                int pads = (int) SpRepeatBoxNew.this.pixelEdge;
                // Corner radius and padding both come from pixelEdge; e.g. 8.6 is truncated to 8
                // px of padding on each axis.
                AndroidUI.setBackground(SpRepeatBoxNew.this, 0, borderColor, true, 1.0f, SpRepeatBoxNew.this.pixelEdge,
                    borderWidth, pads, pads);
                listView.setDivider(borderColorDrawable);
                listView.setDividerHeight(borderWidth);
                pullToRefreshView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
                // The requested index and offset become both the saved position and the pending
                // target, and scrolledOnce is cleared, so saveScrollPosition__N reports this
                // target until the list actually scrolls.
                savedScrollIndex = scrollIndex;
                savedScrollPosition = scrollPosition;
                scrollToRowIndex = savedScrollIndex;
                scrollToRowPosition = savedScrollPosition;
                scrolledOnce = false;
                restoreScrollPosition__N(false);
            }
        });
    }

    public boolean getEnableScrolling() {
        return enableScrolling;
    }

    /**
     * Touch counts as enabled only when both this box and its parent allow it.
     */
    public boolean isTouchEnabled() {
        return touchEnable && parentTouchEnable;
    }

    private StopListFling stop_fling_animation;

    /**
     * Largest child count seen while rows outnumbered the list's children; getView prunes its
     * caches only when they grow past it.
     */
    private int visibleRowCount = 0;

    /**
     * Indices named by the latest refreshRows__N; pictures at these indices keep their load tasks
     * while their rows are rebuilt.
     */
    private Vector<Integer> rowsToRefresh = new Vector<Integer>();

    /**
     * Created on first use and then reused, so the reflection lookups run only once per box.
     */
    private StopListFling stop_fling_animation() {
        if (stop_fling_animation == null) {
            stop_fling_animation = new StopListFling();
        }
        return stop_fling_animation;
    }

    private GestureDetector gd;
    /**
     * Registered gestures in registration order. Tap and swipe lookups scan it, and its size gates
     * velocity tracking, pinch handling and the touch-end event.
     */
    public Vector<GestureParams> gestures = new Vector<GestureParams>();
    private ScaleGestureDetector sgd;
    private boolean pinchEnabled = false;

    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }

    public int getGestureCount() {
        return gestures.size();
    }

    public VelocityTracker getVelocityTracker() {
        return mVelocityTracker;
    }

    public boolean isVelocityTrackerRecycled() {
        return isVelocityTrackerRecycled;
    }
    public void setVelocityTrackerRecycled(boolean isVelocityTrackerRecycled) {
        this.isVelocityTrackerRecycled = isVelocityTrackerRecycled;
    }

    public GestureDetector getGestureDetector() {
        return gd;
    }

    public long getEventJniRef() {
        return jniEventRef;
    }

    /**
     * Move events are consumed here when scrolling or touch is disabled, so the list never drags;
     * down and up events still pass, which keeps taps and clicks working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!enableScrolling || !isTouchEnabled()) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Event time of the last event a gesture handler claimed, or -1; the row touch listener skips
     * the touch-end event when the times match.
     */
    long gestureEventTime = -1;
    private boolean on_long_touch_enabled;
    private boolean on_swipe_enabled;
    private boolean on_scroll_enabled;

    /**
     * Views a native row added to the active or inactive layout, stored on the row container as
     * its plain tag for reuse when the container is recycled.
     */
    static class ViewHolder {
        Vector<View> views = new Vector<View>();
    }



    /**
     * Per-row height overrides for inactive and active layouts, keyed by row index; rows without
     * an entry use the item type's rowHeight.
     */
    private Map<Integer, Integer> exceptionHeights;
    private Map<Integer, Integer> activeExceptionHeights;

    /**
     * Sets an item's background image and repaints the matching live view. The image settings are
     * replaced only when a key built from colour, path, position, mode and height differs from the
     * stored backgroundHash. On a change the cached image is dropped and backgroundImgCreated
     * cleared, so getBackgroundDrawable rebuilds it. A null or empty path gives a key of only the
     * colour, e.g. "c:-16777216".
     */
    public void setItemBackgroundImage__N(int item, String backgroundImgPath, int drawMode, int drawPosition) {
        if (itemProperties[item] == null) itemProperties[item] = new ItemProperties();
        // The slot needs a hash before the comparison below; makeBackgroundHash adds a
        // transparency part that the key built here leaves out.
        if (itemProperties[item].backgroundHash == null) itemProperties[item].makeBackgroundHash();
        String newHash;
        if (backgroundImgPath != null && backgroundImgPath.length() != 0) {
            newHash = "c:" + itemProperties[item].backgroundColor + ",i:" + backgroundImgPath + ",p:" + drawPosition + ",m:" + drawMode + ",h:" + itemProperties[item].rowHeight;
        } else {
            newHash = "c:" + itemProperties[item].backgroundColor;
        }
        if (!newHash.equals(itemProperties[item].backgroundHash)) {
            itemProperties[item].backgroundHash = newHash;
            itemProperties[item].backgroundImgCreated = false;
            itemProperties[item].backgroundImg = null;
            itemProperties[item].backgroundImgPath = backgroundImgPath;
            itemProperties[item].drawMode = drawMode;
            itemProperties[item].drawPosition = drawPosition;
        }
        // Only a layout still under construction, or a pull view whose pull is enabled, is
        // repainted now; rows already on screen keep their background until they are rebuilt.
        if (item == 0 && currentConstructingActiveRow != null) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(0) != null) {
                        currentConstructingActiveRow.setBackgroundDrawable(getBackgroundDrawable(0));
                    }
                }
            });
        } else if (item == 1 && currentConstructingInactiveRow != null) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(1) != null)  {
                        SpRepeatBoxNew.this.currentConstructingInactiveRow.setBackgroundDrawable(getBackgroundDrawable(1));
                    }
                }
            });
        } else if (item == ITEM_PULL_DOWN && pullDownEnabled) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(ITEM_PULL_DOWN) != null) {
                        pull_down_view.setBackgroundDrawable(getBackgroundDrawable(ITEM_PULL_DOWN));
                    }
                    FrameLayout pullHeaderLayout = (FrameLayout) pullToRefreshView.getHeaderPullLayout().getChildAt(0);
                    // On a transparent box both pull backgrounds are cleared; otherwise both take
                    // the pull item's colour behind the drawable.
                    if (bgTransparent == false) {
                        pullHeaderLayout.setBackgroundColor(itemProperties[ITEM_PULL_DOWN].backgroundColor);
                        pull_down_view_container.setBackgroundColor(itemProperties[ITEM_PULL_DOWN].backgroundColor);
                    } else {
                        pullHeaderLayout.setBackgroundColor(0);
                        pull_down_view_container.setBackgroundColor(0);
                    }

                }
            });
        } else if (item == ITEM_PULL_UP && pullUpEnabled) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(ITEM_PULL_UP) != null) {
                        pull_up_view.setBackgroundDrawable(getBackgroundDrawable(ITEM_PULL_UP));
                    }
                    FrameLayout pullFooterLayout = (FrameLayout) pullToRefreshView.getFooterPullLayout().getChildAt(0);
                    if (bgTransparent == false) {
                        pullFooterLayout.setBackgroundColor(itemProperties[ITEM_PULL_UP].backgroundColor);
                        pull_up_view_container.setBackgroundColor(itemProperties[ITEM_PULL_UP].backgroundColor);
                    } else {
                        pullFooterLayout.setBackgroundColor(0);
                        pull_up_view_container.setBackgroundColor(0);
                    }
                }
            });
        }
    }

    /**
     * Sets an item's colour and clears backgroundImgCreated, so the next getBackgroundDrawable
     * call builds a fresh drawable, then repaints the same live targets as
     * setItemBackgroundImage__N.
     */
    public void setItemBackgroundColor__N(int item, int color) {
        if (itemProperties[item] == null) itemProperties[item] = new ItemProperties();
        itemProperties[item].backgroundImgCreated = false;
        itemProperties[item].backgroundColor = color;
        itemProperties[item].makeBackgroundHash();
        if (item == 0 && currentConstructingActiveRow != null) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(0) != null) {
                        SpRepeatBoxNew.this.currentConstructingActiveRow.setBackgroundDrawable(getBackgroundDrawable(0));
                    }
                }
            });
        } else if (item == 1 && currentConstructingInactiveRow != null) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(1) != null) {
                        currentConstructingInactiveRow.setBackgroundDrawable(getBackgroundDrawable(1));
                    }
                }
            });
        } else if (item == ITEM_PULL_DOWN && pullDownEnabled) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(ITEM_PULL_DOWN) != null) {
                        SpRepeatBoxNew.this.pull_down_view.setBackgroundDrawable(getBackgroundDrawable(ITEM_PULL_DOWN));
                    }
                    FrameLayout pullHeaderLayout = (FrameLayout) pullToRefreshView.getHeaderPullLayout().getChildAt(0);
                    if (bgTransparent == false) {
                        pullHeaderLayout.setBackgroundColor(itemProperties[ITEM_PULL_DOWN].backgroundColor);
                        pull_down_view_container.setBackgroundColor(itemProperties[ITEM_PULL_DOWN].backgroundColor);
                    } else {
                        pullHeaderLayout.setBackgroundColor(0);
                        pull_down_view_container.setBackgroundColor(0);
                    }
                }
            });
        } else if (item == ITEM_PULL_UP && pullUpEnabled) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(ITEM_PULL_UP) != null) {
                        SpRepeatBoxNew.this.pull_up_view.setBackgroundDrawable(getBackgroundDrawable(ITEM_PULL_UP));
                    }
                    FrameLayout pullFooterLayout = (FrameLayout) pullToRefreshView.getFooterPullLayout().getChildAt(0);
                    if (bgTransparent == false) {
                        pullFooterLayout.setBackgroundColor(itemProperties[ITEM_PULL_UP].backgroundColor);
                        pull_up_view_container.setBackgroundColor(itemProperties[ITEM_PULL_UP].backgroundColor);
                    } else {
                        pullFooterLayout.setBackgroundColor(0);
                        pull_up_view_container.setBackgroundColor(0);
                    }
                }
            });
        }
    }

    /**
     * Stores the new height for the item type. Only a layout under construction is resized, and
     * its cached background is dropped when the new height changes the hash. Pull item heights are
     * only stored here; the pull rows take them when they are first built in setRowCount__N or
     * addRowCount__N.
     */
    public void setItemHeight__N(int item, int rowHeight, final int index) {
        if (itemProperties[item] == null) itemProperties[item] = new ItemProperties();
        itemProperties[item].rowHeight = rowHeight;
        if (item == 0 && currentConstructingActiveRow != null) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    int rowHeight = itemProperties[0].rowHeight;
                    // An override for this index wins over the type default and is also written
                    // back into the type's rowHeight, which later reads of that field then see.
                    if (activeExceptionHeights.containsKey(index)) {
                        rowHeight = activeExceptionHeights.get(index);
                        itemProperties[0].rowHeight = rowHeight;
                    }
                    AbsoluteLayout.LayoutParams ll = new AbsoluteLayout.LayoutParams(
                        AbsoluteLayout.LayoutParams.FILL_PARENT,
                        rowHeight,
                        0,
                        0);
                    SpRepeatBoxNew.this.currentConstructingActiveRow.setLayoutParams(ll);
                    String oldHash = itemProperties[0].backgroundHash;
                    itemProperties[0].makeBackgroundHash();
                    String newHash = itemProperties[0].backgroundHash;
                    // Height is part of the hash only when an image path is set, so for
                    // colour-only backgrounds a height change keeps the cached drawable.
                    if (oldHash == null || !oldHash.equals(newHash)) {
                        itemProperties[0].backgroundImgCreated = false;
                        itemProperties[0].backgroundImg = null;
                    }
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(0) != null) {
                        currentConstructingActiveRow.setBackgroundDrawable(getBackgroundDrawable(0));
                    }
                }
            });
        } else if (item == 1 && currentConstructingInactiveRow != null) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    int rowHeight = itemProperties[1].rowHeight;
                    if (exceptionHeights.containsKey(index)) {
                        rowHeight = exceptionHeights.get(index);
                        itemProperties[1].rowHeight = rowHeight;
                    }
                    AbsoluteLayout.LayoutParams ll = new AbsoluteLayout.LayoutParams(
                        AbsoluteLayout.LayoutParams.FILL_PARENT,
                        rowHeight,
                        0,
                        0);
                    SpRepeatBoxNew.this.currentConstructingInactiveRow.setLayoutParams(ll);

                    String oldHash = itemProperties[1].backgroundHash;
                    itemProperties[1].makeBackgroundHash();
                    String newHash = itemProperties[1].backgroundHash;
                    if (oldHash == null || !oldHash.equals(newHash)) {
                        itemProperties[1].backgroundImgCreated = false;
                        itemProperties[1].backgroundImg = null;
                    }
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(1) != null) {
                        SpRepeatBoxNew.this.currentConstructingInactiveRow.setBackgroundDrawable(getBackgroundDrawable(1));
                    }
                }
            });
        } else if (item == ITEM_PULL_DOWN && pullDownEnabled) {
        } else if (item == ITEM_PULL_UP && pullUpEnabled) {
        }
    }

    /**
     * Drops every per-row height override and rebinds the list, so rows return to their type
     * heights as they are rebuilt.
     */
    public void resetExceptionalHeights__N() {
        exceptionHeights.clear();
        activeExceptionHeights.clear();
        notifyDataSetChanged__N();
    }

    /**
     * Adds overrides pairwise: indices[i] gets heights[i], activeIndices[i] gets activeHeights[i].
     * A later entry for the same index replaces an earlier one, and overrides not named here stay.
     * Each height vector must be at least as long as its index vector.
     */
    public void setExceptionHeights__N(Vector<Integer> indices, Vector<Integer> heights, Vector<Integer> activeIndices, Vector<Integer> activeHeights) {
        for (int i = 0; i < indices.size(); i++) {
            exceptionHeights.put(indices.get(i), heights.get(i));
        }
        for (int i = 0; i < activeIndices.size(); i++) {
            activeExceptionHeights.put(activeIndices.get(i), activeHeights.get(i));
        }
        notifyDataSetChanged__N();
    }

    /**
     * Replaces every style field of one item type and returns 1 when anything differs from before,
     * or the slot was just created, else 0. The cached image is always marked for rebuild, and an
     * image built earlier counts as a change. Active and inactive items pass their border colour
     * to the separator paints; the pull items repaint their live views when their pull is enabled.
     */
    public int setItemProperties__N(final int item, int rowHeight, int backgroundColor, int borderColor,
                                    int drawPosition, int drawMode, String imagePath, boolean backgroundTransparent) {
        int changed = 0;
        if (itemProperties[item] == null) {
            itemProperties[item] = new ItemProperties();
            changed = 1;
        }
        if (itemProperties[item].rowHeight != rowHeight) {
            itemProperties[item].rowHeight = rowHeight;
            changed = 1;
        }
        if (itemProperties[item].backgroundColor != backgroundColor) {
            itemProperties[item].backgroundColor = backgroundColor;
            changed = 1;
        }
        if (itemProperties[item].drawPosition != drawPosition) {
            itemProperties[item].drawPosition = drawPosition;
            changed = 1;
        }
        if (drawMode != itemProperties[item].drawMode) {
            changed = 1;
        }
        // drawMode is compared before it is assigned, so the change check sees the old value.
        itemProperties[item].drawMode = drawMode;
        if (itemProperties[item].backgroundImgPath != imagePath) {
            itemProperties[item].backgroundImgPath = imagePath;
            changed = 1;
        }
        if (itemProperties[item].backgroundImg != null) {
            itemProperties[item].backgroundImg = null;
            changed = 1;
        }
        itemProperties[item].backgroundImgCreated = false;
        if (itemProperties[item].backgroundTransparent != backgroundTransparent) {
            itemProperties[item].backgroundTransparent = backgroundTransparent;
            changed = 1;
        }
        // The hash is rebuilt after every field is assigned, so it reflects the new style.
        itemProperties[item].makeBackgroundHash();
        if (item == 0) {
            if (activeSeperatorPaint.getColor() != borderColor) {
                changed = 1;
            }
            activeSeperatorPaint.setColor(borderColor);
            activeSeperatorPaint.setStyle(Paint.Style.FILL);
        } else if (item == 1) {
            if (inactiveSeperatorPaint.getColor() != borderColor) {
                changed = 1;
            }
            inactiveSeperatorPaint.setColor(borderColor);
            inactiveSeperatorPaint.setStyle(Paint.Style.FILL);
        } else if (pullDownEnabled && item == ITEM_PULL_DOWN) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(ITEM_PULL_DOWN) != null) {
                        SpRepeatBoxNew.this.pull_down_view.setBackgroundDrawable(getBackgroundDrawable(ITEM_PULL_DOWN));
                    }
                    FrameLayout pullHeaderLayout = (FrameLayout) pullToRefreshView.getHeaderPullLayout().getChildAt(0);
                    if (bgTransparent == false) {
                        pullHeaderLayout.setBackgroundColor(itemProperties[ITEM_PULL_DOWN].backgroundColor);
                        pull_down_view_container.setBackgroundColor(itemProperties[ITEM_PULL_DOWN].backgroundColor);
                    } else {
                        pullHeaderLayout.setBackgroundColor(0);
                        pull_down_view_container.setBackgroundColor(0);
                    }
                }
            });
        } else if (pullUpEnabled && item == ITEM_PULL_UP) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    if (SpRepeatBoxNew.this.getBackgroundDrawable(ITEM_PULL_UP) != null) {
                        SpRepeatBoxNew.this.pull_up_view.setBackgroundDrawable(getBackgroundDrawable(ITEM_PULL_UP));
                    }
                    FrameLayout pullFooterLayout = (FrameLayout) pullToRefreshView.getFooterPullLayout().getChildAt(0);
                    if (bgTransparent == false) {
                        pullFooterLayout.setBackgroundColor(itemProperties[ITEM_PULL_UP].backgroundColor);
                        pull_up_view_container.setBackgroundColor(itemProperties[ITEM_PULL_UP].backgroundColor);
                    } else {
                        pullFooterLayout.setBackgroundColor(0);
                        pull_up_view_container.setBackgroundColor(0);
                    }
                }
            });
        }
        return changed;
    }


    /**
     * Rebinds on the UI thread; callers may be on any thread.
     */
    public void notifyDataSetChanged__N() {
        this.sprat.runOnUiThread(new Runnable() {
            public void run() {
                SpRepeatBoxNew.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Notifies whichever adapter is installed; the ListView listens only to the one set by
     * setIsCircular__N.
     */
    private void notifyDataSetChanged() {
        if (isCircular) {
            circularAdapter.notifyDataSetChanged();
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    public int getActiveRow__N() {
        return activeRowPosition;
    }

    /**
     * False while a programmatic scroll target is pending; every list scroll callback sets it back
     * to true.
     */
    private boolean scrolledOnce = true;

    /**
     * Moves the selection to row p on the UI thread, where a negative p clears it; nothing runs
     * when that row is already active. Visible rows are retagged: the target becomes active and,
     * with useActiveItem, shows its active layout, while any other active row returns to its
     * inactive layout and a wrap-content height.
     */
    public void setActiveRow__N(int p) {
        final int i1;
        if (p < 0) {
            i1 = -1;
        } else {
            i1 = p;
        }
        if (SpRepeatBoxNew.this.activeRowPosition != i1) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    int pos = i1;
                    // Only containers tagged active or inactive are touched; grouping headers and
                    // pull rows carry other types.
                    for (int i = 0; i < SpRepeatBoxNew.this.listView.getChildCount(); i++) {
                        if (listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE) != null) {
                            int r_rowtype = (Integer) listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE);
                            if (r_rowtype == ITEM_ACTIVE || r_rowtype == ITEM_INACTIVE) {
                                final AbsoluteLayout row = (AbsoluteLayout) listView.getChildAt(i);
                                int r_position = (Integer) row.getTag(R.id.RPBX_ROW_INDEX);
                                if (pos == r_position) {
                                    row.setTag(R.id.RPBX_ROW_TYPE, ITEM_ACTIVE);
                                    AbsoluteLayout activeRow = (AbsoluteLayout) row.getTag(R.id.RBOX_ACTIVE_ROW_CHILD);
                                    if (useActiveItem && activeRow != null) {
                                        row.removeAllViews();
                                        if (activeRow.getParent() != null) {
                                            activeRow.removeView(activeRow);
                                        }
                                        row.addView(activeRow);
                                    }
                                } else {
                                    if (r_rowtype == ITEM_ACTIVE) {
                                        row.removeAllViews();
                                        row.setTag(R.id.RPBX_ROW_TYPE, ITEM_INACTIVE);
                                        AbsoluteLayout inactiveRow = (AbsoluteLayout) row.getTag(R.id.RBOX_INACTIVE_ROW_CHILD);
                                        if (inactiveRow.getParent() != null) {
                                            inactiveRow.removeView(inactiveRow);
                                        }
                                        row.addView(inactiveRow);
                                        row.setLayoutParams(new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.FILL_PARENT,
                                            AbsListView.LayoutParams.WRAP_CONTENT));
                                    }
                                }
                            }
                        }
                    }
                    // In circular mode the selection is placed near the middle of the repeated
                    // range. For rowCount 3: circularMaxRowCount 1500, halfWay 750, 750 % 3 = 0,
                    // midpoint 751, so p = 2 selects list position 753.
                    int midpoint = 0;
                    if (isCircular && rowCount > 0) {
                        int halfWay = circularMaxRowCount / 2;
                        midpoint = halfWay - (halfWay % rowCount) + 1;
                    }
                    // Clearing the selection moves nothing; only a real row index calls
                    // setSelection.
                    if (pos == -1) {
                        if (isCircular && rowCount > 0) {
                            savedScrollPosition = 0;
                        }
                        SpRepeatBoxNew.this.listView.setSelected(false);
                    } else {
                        SpRepeatBoxNew.this.listView.setSelected(true);
                        SpRepeatBoxNew.this.listView.setSelection(midpoint + pos);
                        if (isCircular && rowCount > 0) {
                            savedScrollIndex = midpoint + pos;
                            savedScrollPosition = 0;
                        }
                    }
                    // The stored active index includes the circular offset; outside circular mode
                    // midpoint is 0, so clearing leaves -1.
                    SpRepeatBoxNew.this.activeRowPosition = (midpoint + pos);
                }
            });
        }
    }

    /**
     * Appends count rows on the UI thread without clearing any cache, unlike setRowCount__N.
     * Arriving rows end a pull refresh without animation, and each visible picture cancels its
     * animation once before the list rebinds. Missing pull rows are built here the first time.
     */
    public synchronized void addRowCount__N(int count) {
        if (unusefulObject) return;
          final int i = count;
          SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
              rowCount += i;
              if (pullUpRefreshing || pullDownRefreshing) {
                pullUpRefreshing = false;
                pullDownRefreshing = false;
                pullToRefreshView.resetWithoutAnimation();
              }
              // Rows without a pictures tag, such as grouping headers, are skipped.
              for (int i = 0; i < SpRepeatBoxNew.this.listView.getChildCount(); i++)  {
                Vector<SpPicture> pictures = (Vector) (listView.getChildAt(i).getTag(R.id.RPBX_PICTURES));
                if (pictures != null)  {
                  for (int j = 0; j < pictures.size(); j++)  {
                    pictures.get(j).cancelAnimatinOnce();
                  }
                }
              }
              notifyDataSetChanged();

              // Builds the pull-down row once. Its container and the header pull layout get half
              // the box height and bottom gravity, and the native row sits at the bottom of that
              // area. With geometry_height 1000 and a row height of 120, the area is 500 high and
              // the row's y is 380. The loading views are sized to the row height. This path needs
              // the pull-down item style to exist already.
              if (pullDownEnabled && !pullDownConstructed) {
                SpratAndroidActivity.runUiOperation(new Runnable() {
                  public void run() {
                    pullDownConstructed = true;
                    FrameLayout.LayoutParams l0 = (FrameLayout.LayoutParams) pull_down_view_container.getLayoutParams();
                    FrameLayout pullHeaderLayout = (FrameLayout) pullToRefreshView.getHeaderPullLayout().getChildAt(0);
                    pullHeaderLayout.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams paramsLP = (FrameLayout.LayoutParams) pullHeaderLayout.getLayoutParams();
                    l0.height = (geometry_height / 2);
                    paramsLP.height = (geometry_height / 2);
                    paramsLP.gravity = Gravity.BOTTOM;
                    paramsLP.width = FrameLayout.LayoutParams.FILL_PARENT;
                    paramsLP.bottomMargin = 0;
                    paramsLP.topMargin = 0;
                    paramsLP.leftMargin = 0;
                    paramsLP.rightMargin = 0;
                    pullHeaderLayout.setLayoutParams(paramsLP);

                    l0.height = (geometry_height / 2);
                    l0.gravity = Gravity.BOTTOM;
                    l0.width = FrameLayout.LayoutParams.FILL_PARENT;
                    l0.bottomMargin = 0;
                    l0.topMargin = 0;
                    l0.leftMargin = 0;
                    l0.rightMargin = 0;

                    pull_down_view_container.setLayoutParams(l0);

                    AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) pull_down_view.getLayoutParams();
                    l1.height = itemProperties[ITEM_PULL_DOWN].rowHeight;
                    l1.y = l0.height - itemProperties[ITEM_PULL_DOWN].rowHeight;
                    pull_down_view.setLayoutParams(l1);

                    FrameLayout pullHeaderLoadingView = (FrameLayout) pullToRefreshView.getHeaderLoadingView().getChildAt(0);
                    pullHeaderLoadingView.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams hlvParams = (FrameLayout.LayoutParams) pullHeaderLoadingView.getLayoutParams();
                    hlvParams.height = l1.height;
                    hlvParams.width = FrameLayout.LayoutParams.FILL_PARENT;
                    pullHeaderLoadingView.setLayoutParams(hlvParams);

                    LoadingLayout headerLoadingViewParent = pullToRefreshView.getHeaderLoadingView();
                    FrameLayout.LayoutParams hlvpParams = (FrameLayout.LayoutParams) headerLoadingViewParent.getLayoutParams();
                    hlvpParams.height = l1.height;
                    headerLoadingViewParent.setLayoutParams(hlvpParams);

                    pull_down_view.removeAllViews();
                    // Position 0 and no reuse arrays: the pull row is always built fresh into the
                    // emptied pull view.
                    constructRow(jniObjectRef, 0, ITEM_PULL_DOWN, -1, null, null, null);
                  }
                });
              }
              // Builds the pull-up row once: its container and the footer pull layout get half the
              // box height and top gravity, the row sits at the top, and the loading views match
              // the row height.
              if (pullUpEnabled && !pullUpConstructed) {
                SpratAndroidActivity.runUiOperation(new Runnable() {
                  public void run() {
                    pullUpConstructed = true;
                    FrameLayout pullFooterLayout = (FrameLayout) pullToRefreshView.getFooterPullLayout().getChildAt(0);
                    pullFooterLayout.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams paramsLP = (FrameLayout.LayoutParams) pullFooterLayout.getLayoutParams();
                    FrameLayout.LayoutParams l0 = (FrameLayout.LayoutParams) pull_up_view_container.getLayoutParams();
                    l0.height = itemProperties[ITEM_PULL_UP].rowHeight * 5 + geometry_height;
                    l0.height = (geometry_height / 2);
                    paramsLP.height = (geometry_height / 2);
                    paramsLP.gravity = Gravity.TOP;
                    paramsLP.width = FrameLayout.LayoutParams.FILL_PARENT;
                    paramsLP.bottomMargin = 0;
                    paramsLP.topMargin = 0;
                    paramsLP.leftMargin = 0;
                    paramsLP.rightMargin = 0;
                    pullFooterLayout.setLayoutParams(paramsLP);

                    l0.height = (geometry_height / 2);
                    l0.gravity = Gravity.TOP;
                    l0.width = FrameLayout.LayoutParams.FILL_PARENT;
                    l0.bottomMargin = 0;
                    l0.topMargin = 0;
                    l0.leftMargin = 0;
                    l0.rightMargin = 0;

                    pull_up_view_container.setLayoutParams(l0);

                    AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) pull_up_view.getLayoutParams();
                    l1.height = itemProperties[ITEM_PULL_UP].rowHeight;
                    pull_up_view.setLayoutParams(l1);

                    FrameLayout pullFooterLoadingView = (FrameLayout) pullToRefreshView.getFooterLoadingView().getChildAt(0);
                    pullFooterLoadingView.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams flvParams = (FrameLayout.LayoutParams) pullFooterLoadingView.getLayoutParams();
                    flvParams.height = l1.height;
                    flvParams.width = FrameLayout.LayoutParams.FILL_PARENT;
                    pullFooterLoadingView.setLayoutParams(flvParams);

                    LoadingLayout footerLoadingViewParent = pullToRefreshView.getFooterLoadingView();
                    FrameLayout.LayoutParams flvpParams = (FrameLayout.LayoutParams) footerLoadingViewParent.getLayoutParams();
                    flvpParams.height = l1.height;
                    footerLoadingViewParent.setLayoutParams(flvpParams);
                    pull_up_view.removeAllViews();
                    constructRow(jniObjectRef, 0, ITEM_PULL_UP, -1, null, null, null);
                  }
                });
              }
            }

          });
    }

    /**
     * Keep each pull row from being built more than once for the life of the box.
     */
    private boolean pullDownConstructed = false;
    private boolean pullUpConstructed = false;


    /**
     * Replaces the row count and rebuilds all rows: the caches are cleared, the circular length is
     * recomputed and the list rebinds. rowIndexesOnScreen is cleared immediately on the calling
     * thread; the rest runs on the UI thread.
     */
    public synchronized void setRowCount__N(final int rowCount) {
        rowIndexesOnScreen.clear();
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                // A running refresh ends without animation here only when rows grew and the
                // refresh is a pull-up; any other refresh is left for the completion step at the
                // end.
                if ((pullUpRefreshing || pullDownRefreshing) && SpRepeatBoxNew.this.rowCount < rowCount) {
                    if (pullUpRefreshing) {
                        pullUpRefreshing = false;
                        pullDownRefreshing = false;
                        pullToRefreshView.resetWithoutAnimation();
                    }
                }
                // Rows repeat 500 times in circular mode: 4 rows give 2000 list positions.
                if (isCircular) circularMaxRowCount = rowCount * 500;
                SpRepeatBoxNew.this.visibleRowsCache.clear();
                SpRepeatBoxNew.this.rowCount = rowCount;
                // Cached rows are about to be dropped, so no row keeps its touch-down repaint.
                SpRepeatBoxNew.this.inactive_position_that_has_active_background = -1;
                cache.clear();
                cache_grouping_header.clear();
                notifyDataSetChanged();
            }
        });
        // Unlike addRowCount__N, this path checks that the pull styles exist before reading their
        // heights, keeping the layout defaults otherwise.
        if (pullDownEnabled && !pullDownConstructed) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    pullDownConstructed = true;
                    FrameLayout.LayoutParams l0 = (FrameLayout.LayoutParams) pull_down_view_container.getLayoutParams();
                    FrameLayout pullHeaderLayout = (FrameLayout) pullToRefreshView.getHeaderPullLayout().getChildAt(0);
                    pullHeaderLayout.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams paramsLP = (FrameLayout.LayoutParams) pullHeaderLayout.getLayoutParams();
                    l0.height = (geometry_height / 2);
                    paramsLP.height = (geometry_height / 2);
                    paramsLP.gravity = Gravity.BOTTOM;
                    paramsLP.width = FrameLayout.LayoutParams.FILL_PARENT;
                    paramsLP.bottomMargin = 0;
                    paramsLP.topMargin = 0;
                    paramsLP.leftMargin = 0;
                    paramsLP.rightMargin = 0;
                    pullHeaderLayout.setLayoutParams(paramsLP);

                    l0.height = (geometry_height / 2);
                    l0.gravity = Gravity.BOTTOM;
                    l0.width = FrameLayout.LayoutParams.FILL_PARENT;
                    l0.bottomMargin = 0;
                    l0.topMargin = 0;
                    l0.leftMargin = 0;
                    l0.rightMargin = 0;

                    pull_down_view_container.setLayoutParams(l0);

                    AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) pull_down_view.getLayoutParams();
                    if (itemProperties[ITEM_PULL_DOWN] != null) {

                        l1.height = itemProperties[ITEM_PULL_DOWN].rowHeight;
                        l1.y = l0.height - itemProperties[ITEM_PULL_DOWN].rowHeight;
                    }
                    pull_down_view.setLayoutParams(l1);

                    FrameLayout pullHeaderLoadingView = (FrameLayout) pullToRefreshView.getHeaderLoadingView().getChildAt(0);
                    pullHeaderLoadingView.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams hlvParams = (FrameLayout.LayoutParams) pullHeaderLoadingView.getLayoutParams();
                    hlvParams.height = l1.height;
                    hlvParams.width = FrameLayout.LayoutParams.FILL_PARENT;
                    pullHeaderLoadingView.setLayoutParams(hlvParams);

                    LoadingLayout headerLoadingViewParent = pullToRefreshView.getHeaderLoadingView();
                    FrameLayout.LayoutParams hlvpParams = (FrameLayout.LayoutParams) headerLoadingViewParent.getLayoutParams();
                    hlvpParams.height = l1.height;
                    headerLoadingViewParent.setLayoutParams(hlvpParams);

                    pull_down_view.removeAllViews();
                    constructRow(jniObjectRef, 0, ITEM_PULL_DOWN, -1, null, null, null);
                }
            });
        }
        if (pullUpEnabled && !pullUpConstructed) {
            SpratAndroidActivity.runUiOperation(new Runnable() {
                public void run() {
                    pullUpConstructed = true;
                    FrameLayout pullFooterLayout = (FrameLayout) pullToRefreshView.getFooterPullLayout().getChildAt(0);
                    pullFooterLayout.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams paramsLP = (FrameLayout.LayoutParams) pullFooterLayout.getLayoutParams();

                    FrameLayout.LayoutParams l0 = (FrameLayout.LayoutParams) pull_up_view_container.getLayoutParams();
                    if (itemProperties[ITEM_PULL_UP] != null) {
                        l0.height = itemProperties[ITEM_PULL_UP].rowHeight * 5 + geometry_height;
                    }
                    l0.height = (geometry_height / 2);
                    paramsLP.height = (geometry_height / 2);
                    paramsLP.gravity = Gravity.TOP;
                    paramsLP.width = FrameLayout.LayoutParams.FILL_PARENT;
                    paramsLP.bottomMargin = 0;
                    paramsLP.topMargin = 0;
                    paramsLP.leftMargin = 0;
                    paramsLP.rightMargin = 0;
                    pullFooterLayout.setLayoutParams(paramsLP);

                    l0.height = (geometry_height / 2);
                    l0.gravity = Gravity.TOP;
                    l0.width = FrameLayout.LayoutParams.FILL_PARENT;
                    l0.bottomMargin = 0;
                    l0.topMargin = 0;
                    l0.leftMargin = 0;
                    l0.rightMargin = 0;

                    pull_up_view_container.setLayoutParams(l0);

                    AbsoluteLayout.LayoutParams l1 = (AbsoluteLayout.LayoutParams) pull_up_view.getLayoutParams();
                    if (itemProperties[ITEM_PULL_UP] != null) {
                        l1.height = itemProperties[ITEM_PULL_UP].rowHeight;
                    }
                    pull_up_view.setLayoutParams(l1);

                    FrameLayout pullFooterLoadingView = (FrameLayout) pullToRefreshView.getFooterLoadingView().getChildAt(0);
                    pullFooterLoadingView.setPadding(0, 0, 0, 0);
                    FrameLayout.LayoutParams flvParams = (FrameLayout.LayoutParams) pullFooterLoadingView.getLayoutParams();
                    flvParams.height = l1.height;
                    flvParams.width = FrameLayout.LayoutParams.FILL_PARENT;
                    pullFooterLoadingView.setLayoutParams(flvParams);

                    LoadingLayout footerLoadingViewParent = pullToRefreshView.getFooterLoadingView();
                    FrameLayout.LayoutParams flvpParams = (FrameLayout.LayoutParams) footerLoadingViewParent.getLayoutParams();
                    flvpParams.height = l1.height;
                    footerLoadingViewParent.setLayoutParams(flvpParams);
                    pull_up_view.removeAllViews();
                    constructRow(jniObjectRef, 0, ITEM_PULL_UP, -1, null, null, null);
                }
            });

        }
        // Ends any refresh still running with the normal completion animation.
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                if ((pullUpRefreshing || pullDownRefreshing)) {
                    pullUpRefreshing = false;
                    pullDownRefreshing = false;
                    pullToRefreshView.onRefreshComplete();
                }
            }
        });
    }

  /**
   * Retires the box: rowCount is zeroed at once and again on the UI thread before the rebind, so
   * the adapter reports no rows and later native calls return early.
   */
  public void setThisUnusefulObject__N() {
    this.unusefulObject = true;
    this.rowCount = 0;

    sprat.runOnUiThread(new Runnable() {
      public void run() {
        rowCount = 0;
        notifyDataSetChanged();
      }
    });
  }

    /**
     * Swaps the adapter on the UI thread. Both adapters read the same rowCount, so no row data
     * moves, but the list rebinds from scratch.
     */
    public void setIsCircular__N(boolean isCircular) {
        final boolean isCircular1 = isCircular;
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                SpRepeatBoxNew.this.isCircular = isCircular1;
                if (isCircular1) {
                    SpRepeatBoxNew.this.listView.setAdapter(circularAdapter);
                } else {
                    SpRepeatBoxNew.this.listView.setAdapter(listAdapter);
                }
            }
        });
    }

  /**
   * Takes one native-built view into the row type it names. Each view is tagged with its native
   * refs, the index of the row being rendered and a weak link to this box; an existing WeakHolder
   * is freed before a new one is set, and the view leaves any old parent before it is added.
   * Active and inactive views are also recorded in currentViewHolder so the row can be recycled
   * later; they are dropped when no such layout is under construction.
   */
  public void addViewToRepeatRow__N(int type, final View view, long baseObjectRef, long copyObjectRef) {
    if (unusefulObject) return;
    if (view != null) {
      view.setTag(R.id.RPBX_BASE_OBJECT_REF, baseObjectRef);
      view.setTag(R.id.RPBX_COPY_OBJECT_REF, copyObjectRef);

      // renderingPosition is the index getView is building, so this is only meaningful while a row
      // is being constructed.
      view.setTag(R.id.RPBX_ROW_INDEX, renderingPosition);
      view.setTag(R.id.RPBX_PARENT, new WeakReference<SpRepeatBoxNew>(this));

      if (view.getTag(R.id.WEAK_HOLDER) != null) {
        WeakHolder holder = (WeakHolder) view.getTag(R.id.WEAK_HOLDER);
        holder.free();
      }

      view.setTag(R.id.WEAK_HOLDER, new WeakHolder(view));
      if (view instanceof SpTextViewNew) {
        ((SpTextViewNew) view).setIsInRepeatBox__N(true);
      }
      if (view.getParent() != null) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
    }

    // Header views need prepareHeader to have created the header layout; pull views go straight
    // into their pull views.
    if (type == ITEM_INACTIVE) {
      if (view != null && currentConstructingInactiveRow != null) {
        currentConstructingInactiveRow.addView(view);
        currentViewHolder.views.add(view);
      }
    } else if (type == ITEM_ACTIVE) {
      if (view != null && currentConstructingActiveRow != null) {
        currentConstructingActiveRow.addView(view);
        currentViewHolder.views.add(view);
      }
    } else if (type == ITEM_GROUPINGHEADER) {
      if (view != null && currentConstructingGroupingHeaderRow != null) {
        currentConstructingGroupingHeaderRow.addView(view);
      }
    } else if (type == ITEM_HEADER) {
      if (view != null) {
        header.addView(view);
      }
    } else if (type == ITEM_PULL_DOWN) {
      pull_down_view.addView(view);
    } else if (type == ITEM_PULL_UP) {
      pull_up_view.addView(view);
    }

  }

    /**
     * On an orientation change the scroll position is saved, the row count set to itself to
     * rebuild all rows, and the saved position clamped again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (oldOrientation != newConfig.orientation) {
            oldOrientation = newConfig.orientation;
            saveScrollPosition__N();
            setRowCount__N(rowCount);
            restoreScrollPosition__N(false);

        }
    }

    /**
     * Empties the index caches and redraws the visible rows, so the next layout pass rebuilds
     * them.
     */
    public void clearCaches__N() {
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                SpRepeatBoxNew.this.cache.clear();
                SpRepeatBoxNew.this.cache_grouping_header.clear();
                SpRepeatBoxNew.this.listView.invalidateViews();
            }
        });
    }


    /**
     * Collects the direct SpPicture children of the inactive layout, and of the active one when
     * active items are used, and stores them on the container for scroll and reload handling.
     * Pictures nested deeper inside a child are not collected.
     */
    private void fillChildPictures(AbsoluteLayout mainView, AbsoluteLayout activeRow, AbsoluteLayout inactiveRow) {
        Vector<SpPicture> pictures = new Vector<SpPicture>();
        if (useActiveItem) {
            for (int i = 0; i < activeRow.getChildCount(); i++) {
                View v = activeRow.getChildAt(i);
                if (v instanceof SpPicture) {
                    pictures.add((SpPicture) v);
                }
            }
        }
        for (int i = 0; i < inactiveRow.getChildCount(); i++) {
            View v = inactiveRow.getChildAt(i);
            if (v instanceof SpPicture) {
                pictures.add((SpPicture) v);
            }
        }
        mainView.setTag(R.id.RPBX_PICTURES, pictures);
    }


    /**
     * Gathers the views a recycled row holds so native code can reuse them for the new position.
     * Only rows tagged active or inactive that carry a ViewHolder contribute. For each view it
     * records the SMFID, copy ref and base ref tags, cancels picture tasks and retags the view
     * with the new position. Otherwise all four arrays stay null, and rowPosition stays -1 unless
     * the old row had an index tag.
     */
    private void collectRowViews(RowViewsInfo info, View convertView, int position) {
        int[] unusedchilds_ids = null;
        long[] unusedchilds_owners = null;
        long[] unusedchilds_bases = null;
        Object[] unusedchilds = null;

        if (convertView != null && convertView.getTag(R.id.RPBX_ROW_INDEX) != null) {
            info.rowPosition = (Integer) convertView.getTag(R.id.RPBX_ROW_INDEX);
        }
        if (convertView != null && (((Integer) convertView.getTag(R.id.RPBX_ROW_TYPE)) == ITEM_ACTIVE
            || ((Integer) convertView.getTag(R.id.RPBX_ROW_TYPE)) == ITEM_INACTIVE)) {
            ViewGroup group = (ViewGroup) convertView;
            Object unused_row_index_obj = convertView.getTag(R.id.RPBX_ROW_INDEX);
            Object unused_row_type_obj = convertView.getTag(R.id.RPBX_ROW_TYPE);
            if (unused_row_type_obj != null && unused_row_index_obj != null) {
                int unused_row_type = (Integer) unused_row_type_obj;
                if (unused_row_type == ITEM_ACTIVE || unused_row_type == ITEM_INACTIVE) {
                    Vector<Integer> childs_smfids = new Vector<Integer>();
                    Vector<Long> childs_owners = new Vector<Long>();
                    Vector<Long> childs_bases = new Vector<Long>();
                    Vector<Object> childs = new Vector<Object>();
                    int i;
                    ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                    // Views come from the holder in add order, and the four arrays built below
                    // stay index-aligned with one another.
                    for (i = 0; viewHolder != null && i < viewHolder.views.size(); i++) {
                        View v = viewHolder.views.get(i);
                        int smf_id = (Integer) v.getTag(R.id.SMFID);
                        long owner = (Long) v.getTag(R.id.RPBX_COPY_OBJECT_REF);
                        long base = (Long) v.getTag(R.id.RPBX_BASE_OBJECT_REF);
                        if (v instanceof SpPicture) {
                            ((SpPicture) v).cancelTask();
                        }
                        childs_smfids.add(smf_id);
                        childs_owners.add(owner);
                        if (v instanceof SpPicture) {
                            ((SpPicture) v).cancelDownloadTask();
                        }
                        childs.add(v);
                        childs_bases.add(base);
                        v.setTag(R.id.RPBX_ROW_INDEX, position);
                    }
                    // Vectors are copied into plain arrays for the native calls; an empty holder
                    // gives arrays of length 0 rather than null.
                    unusedchilds_ids = new int[childs_smfids.size()];
                    unusedchilds_owners = new long[childs_smfids.size()];
                    unusedchilds_bases = new long[childs_smfids.size()];
                    unusedchilds = new Object[childs_smfids.size()];
                    for (i = 0; i < unusedchilds_ids.length; i++) {
                        unusedchilds_ids[i] = childs_smfids.get(i);
                        unusedchilds_owners[i] = childs_owners.get(i);
                        unusedchilds_bases[i] = childs_bases.get(i);
                        unusedchilds[i] = childs.get(i);
                    }
                }
            }
        }
        info.childs_ids = unusedchilds_ids;
        info.childs_owners = unusedchilds_owners;
        info.childs_views = unusedchilds;
        info.childs_bases = unusedchilds_bases;
    }

    public void clearVisibleRowsCache__N() {
        rowIndexesOnScreen.clear();
        visibleRowsCache.clear();
    }

    /**
     * Falls back to this box when no row is cached at the index, so callers always get a layout to
     * anchor to.
     */
    public AbsoluteLayout getRowForMenuShow(int position) {
        if (cache.get(position) != null) {
            return cache.get(position);
        }
        return this;
    }

    /**
     * Undoes the touch-down repaints: each active or inactive row gets back the background saved
     * under RPBX_SAVED_BACKGROUND, and the tag is cleared, so a second call changes nothing.
     */
    private void clearActiveAndInactiveRowsBackgrounds() {
        this.active_position_that_has_inactive_background = -1;
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE) != null) {
                int type = (Integer) listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE);
                if (type == ITEM_ACTIVE || type == ITEM_INACTIVE) {
                    final AbsoluteLayout r = (AbsoluteLayout) listView.getChildAt(i);
                    AbsoluteLayout activeRow = null;
                    if (r != null) {
                        activeRow = (AbsoluteLayout) r.getTag(
                            R.id.RBOX_ACTIVE_ROW_CHILD);
                    }
                    if (activeRow != null) {
                        if (activeRow.getTag(R.id.RPBX_SAVED_BACKGROUND) != null) {
                            activeRow.setBackgroundDrawable((Drawable) activeRow
                                .getTag(R.id.RPBX_SAVED_BACKGROUND));
                            activeRow.setTag(R.id.RPBX_SAVED_BACKGROUND, null);
                        }
                    }
                    AbsoluteLayout inactiveRow = null;
                    if (r != null) {
                        inactiveRow = (AbsoluteLayout) r.getTag(
                            R.id.RBOX_INACTIVE_ROW_CHILD);
                    }
                    if (inactiveRow != null) {
                        if (inactiveRow.getTag(R.id.RPBX_SAVED_BACKGROUND) != null) {
                            inactiveRow.setBackgroundDrawable(
                                (Drawable) inactiveRow
                                    .getTag(R.id.RPBX_SAVED_BACKGROUND));
                            inactiveRow.setTag(R.id.RPBX_SAVED_BACKGROUND, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation before deleting the row behind v. Texts come from native code; each
     * empty one falls back to a built-in default, switched to the alternative texts when the
     * default locale's display language equals the name in the check. The dialog cannot be
     * dismissed without a button, and confirming saves the scroll position and deletes through
     * deleteRow__N(View).
     */
    private void showDeleteItemAlert(final View v) {
        String message = getDeleteAlertText(jniObjectRef);
        String positiveButton = getDeleteAlertPositiveButtonText(jniObjectRef);
        String negativeButton = getDeleteAlertNegativeButtonText(jniObjectRef);

        if (message == null || message.length() == 0) {
            message = "Continue deleting item";
            if (Locale.getDefault().getDisplayLanguage().contentEquals("T\u00fcrk\u00e7e")) {
                message = "Nesneyi silmeye devam et";
            }
        }
        if (positiveButton == null || positiveButton.length() == 0) {
            positiveButton = "Ok";
            if (Locale.getDefault().getDisplayLanguage().contentEquals("T\u00fcrk\u00e7e")) {
                positiveButton = "Tamam";
            }
        }
        if (negativeButton == null || negativeButton.length() == 0) {
            negativeButton = "Cancel";
            if (Locale.getDefault().getDisplayLanguage().contentEquals("T\u00fcrk\u00e7e")) {
                negativeButton = "\u0130ptal et";
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(sprat);
        // set dialog message
        alertDialogBuilder
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SpRepeatBoxNew.this.saveScrollPosition__N();
                    int pos = (Integer) v.getTag(R.id.RPBX_ROW_INDEX);
                    deleteRow__N(v);
                }
            })
            .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Long press opens the delete confirmation when deletes are allowed, otherwise selects the row
     * with the long-touch event. Returning true consumes the long press, so Android does not
     * follow it with a click.
     */
    private OnLongClickListener items_long_touch_listener = new OnLongClickListener() {
        public boolean onLongClick(View v) {
            if (!touchEnable || !parentTouchEnable) {
                return false;
            }
            if (SpRepeatBoxNew.this.allowDeleteItems) {
                showDeleteItemAlert(v);
            } else {
                SpRepeatBoxNew.this.item_select(v, false, true, true, false);
            }
            return true;
        }
    }; // items_long_touch_listener

    /**
     * A click rebinds the list and then selects the row, firing the select and change events.
     */
    private OnClickListener items_click_listener = new OnClickListener() {
        public void onClick(View v) {
            SpRepeatBoxNew.this.notifyDataSetChanged__N();
            SpRepeatBoxNew.this.item_select(v, true, true, false, false);
        }
    }; // items_click_listener

    /**
     * Touch handling shared by every row container. It tracks a horizontal swipe across a third of
     * the row, repaints backgrounds on touch-down, reports touch start and end coordinates to
     * native code and feeds the gesture detectors. Its fields hold the state of one touch
     * sequence, and one instance serves all rows.
     */
    private View.OnTouchListener items_touch_listener =
        new View.OnTouchListener() {

            long last_on_swipe_fired_time;
            float startx;
            float starty;
            float oldx;
            float oldy;
            int moving_y_distance;
            int moving_distance;
            boolean starging_swipe;

            public boolean onTouch(View v, MotionEvent event) {
                if (!touchEnable || !parentTouchEnable) {
                    return false;
                }
                // Grouping headers consume the touch without any handling.
                int mRowtype = (Integer) v.getTag(R.id.RPBX_ROW_TYPE);
                if (mRowtype == ITEM_GROUPINGHEADER) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A swipe can start only once per down time, so a swipe already fired during
                    // this press cannot start again.
                    if (SpRepeatBoxNew.this.on_swipe_enabled && this.last_on_swipe_fired_time != event.getDownTime()) {
                        this.last_on_swipe_fired_time = event.getDownTime();
                        starging_swipe = true;
                    }
                    this.moving_distance = 0;
                    this.moving_y_distance = 0;
                    startx = oldx = event.getX();
                    starty = oldy = event.getY();
                    // The container's index and type tags tell which row was touched and whether
                    // it currently shows its active layout.
                    final int position = ((Integer) v.getTag(R.id.RPBX_ROW_INDEX));
                    final int rowtype = ((Integer) v.getTag(R.id.RPBX_ROW_TYPE));
                    final AbsoluteLayout row = (AbsoluteLayout) v;
                    // With active items in use, touching an inactive row gives its inactive layout
                    // its height and a fresh background, saving the old background for
                    // clearActiveAndInactiveRowsBackgrounds to put back.
                    if (rowtype == ITEM_INACTIVE && row.getChildCount() > 0 && useActiveItem) {
                        AbsoluteLayout inactiveRow = (AbsoluteLayout) row.getChildAt(0);
                        int rowHeight;
                        if (exceptionHeights.containsKey(position)) {
                            rowHeight = exceptionHeights.get(position);
                            itemProperties[ITEM_INACTIVE].rowHeight = rowHeight;
                        } else {
                            rowHeight = itemProperties[ITEM_INACTIVE].rowHeight;
                        }
                        final AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
                            AbsoluteLayout.LayoutParams.FILL_PARENT,
                            rowHeight,
                            0,
                            0);
                        inactiveRow.setLayoutParams(l1);
                        Drawable d = getBackgroundDrawable(rowtype);
                        Drawable willSave = inactiveRow.getBackground();
                        if (d instanceof ColorDrawable) {
                            if (!itemProperties[rowtype].backgroundTransparent) {
                                inactiveRow.setBackgroundColor(itemProperties[rowtype].backgroundColor);
                            } else {
                                inactiveRow.setBackgroundColor(Color.TRANSPARENT);

                            }
                        } else {
                            inactiveRow.setBackgroundDrawable(d);
                        }
                        inactiveRow.setTag(R.id.RPBX_SAVED_BACKGROUND, willSave);
                        inactive_position_that_has_active_background = position;
                    }
                    // Then the first active row other than the touched one gets a rebuilt active
                    // background, saved the same way; the loop stops after it.
                    SpRepeatBoxNew.this.active_position_that_has_inactive_background = -1;
                    for (int i = 0; i < SpRepeatBoxNew.this.listView.getChildCount(); i++) {
                        if (listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE) != null) {
                            int r_rowtype = (Integer) listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE);
                            if (r_rowtype == ITEM_ACTIVE) {
                                if (useActiveItem) {
                                    final AbsoluteLayout rowContainer = (AbsoluteLayout) listView.getChildAt(i);
                                    int r_position = (Integer) rowContainer.getTag(R.id.RPBX_ROW_INDEX);
                                    if (position != r_position) {
                                        final AbsoluteLayout activeRow = (AbsoluteLayout) rowContainer.getTag(R.id.RBOX_ACTIVE_ROW_CHILD);
                                        int rowHeight;
                                        if (activeExceptionHeights.containsKey(position)) {
                                            rowHeight = activeExceptionHeights.get(position);
                                            itemProperties[ITEM_ACTIVE].rowHeight = rowHeight;
                                        } else {
                                            rowHeight = itemProperties[ITEM_ACTIVE].rowHeight;
                                        }
                                        final AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
                                            AbsoluteLayout.LayoutParams.FILL_PARENT,
                                            rowHeight,
                                            0,
                                            0);
                                        activeRow.setLayoutParams(l1);
                                        Drawable d = getBackgroundDrawable(r_rowtype);
                                        Drawable willSave = activeRow.getBackground();
                                        activeRow.setBackgroundDrawable(d);
                                        activeRow.setTag(R.id.RPBX_SAVED_BACKGROUND, willSave);
                                        SpRepeatBoxNew.this.active_position_that_has_inactive_background = r_position;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Distances use the previous point: moving_distance sums path length, while
                    // moving_y_distance sums vertical steps, positive when moving up. Once the
                    // vertical sum exceeds the drift limit it resets and the pending swipe is
                    // dropped.
                    float difx = oldx - event.getX();
                    float dify = oldy - event.getY();

                    moving_distance = (int) (moving_distance + Math.sqrt(difx * difx + dify * dify));
                    moving_y_distance += dify;

                    oldx = event.getX();
                    oldy = event.getY();
                    if (Math.abs(moving_y_distance) > clearActiveAndInactiveRowsBackgroundsLimit) {
                        moving_y_distance = 0;
                        starging_swipe = false;
                    }
                }
                boolean fire_swipe = false;

                // A swipe fires once the finger is more than a third of the row width from where
                // it went down; for a 900 px row that is more than 300 px.
                if (starging_swipe && Math.abs(event.getX() - startx) > (v.getWidth() / 3)) {
                    fire_swipe = true;
                }
                // Touch start goes to native code as event 57, with coordinates shifted by this
                // box's left and top, so they are relative to the box's parent.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("left", event.getX() + getLeft());
                        js.put("top", event.getY() + getTop());
                        js.put("x", event.getX() + getLeft());
                        js.put("y", event.getY() + getTop());
                    } catch (JSONException e) {

                    }
                    sprat.fireNativeEvent(57, js.toString(), jniEventRef);
                }
                // A cancelled touch never reaches item_select, so the touch-down repaints are
                // undone here.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    SpRepeatBoxNew.this.clearActiveAndInactiveRowsBackgrounds();
                }
                // Selects the row with only the change and swipe flags; the swipe event itself is
                // posted later by item_select.
                if (fire_swipe) {
                    starging_swipe = false;
                    this.last_on_swipe_fired_time = event.getDownTime();
                    SpRepeatBoxNew.this.item_select(v, false, true, false, true);
                }
                int action = event.getAction();
                int i = (int) (event.getY());
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Velocity is tracked only while gestures are registered: on down a new
                        // tracker is obtained if none exists or the last was recycled, otherwise
                        // the existing one is cleared.
                        if ((mVelocityTracker == null || isVelocityTrackerRecycled) && gestures.size() > 0) {
                            mVelocityTracker = VelocityTracker.obtain();
                            isVelocityTrackerRecycled = false;
                        } else if (gestures.size() > 0) {
                            mVelocityTracker.clear();
                        }
                        if (gestures.size() > 0) {
                            mVelocityTracker.addMovement(event);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (gestures.size() > 0) {
                            if (mVelocityTracker == null || isVelocityTrackerRecycled) {
                                mVelocityTracker = VelocityTracker.obtain();
                                isVelocityTrackerRecycled = false;
                            }
                            mVelocityTracker.addMovement(event);
                            mVelocityTracker.computeCurrentVelocity(1000);
                        }
                        break;
                    // Recycling on cancel and setting the flag keeps later moves from feeding a
                    // recycled tracker.
                    case MotionEvent.ACTION_CANCEL:
                        if (!isVelocityTrackerRecycled && mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            isVelocityTrackerRecycled = true;
                        }
                        break;
                }
                boolean gResult = false;
                boolean pResult = false;
                // The gesture detector always sees the event; the scale detector sees it only when
                // a pinch gesture is registered.
                gResult = gd.onTouchEvent(event);
                if ( gestures.size() > 0 && isPinchEnabled()) {
                    pResult = sgd.onTouchEvent(event);
                }

                // Touch end (event 90) is reported for up or cancel unless any gesture is
                // registered or a gesture handler already claimed this event time.
                if ((event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) &&
                    !onTouchEndDisabled && gestureEventTime != event.getEventTime()) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("left", event.getX() + getLeft());
                        js.put("top", event.getY() + getTop());
                        js.put("x", event.getX() + getLeft());
                        js.put("y", event.getY() + getTop());
                    } catch (JSONException e) {

                    }
                    sprat.fireNativeEvent(90, js.toString(), jniEventRef);
                }
                // The row consumes the event only when a detector did; otherwise the list and the
                // click handling see it too.
                if (gResult || pResult) {
                    return true;
                } else {
                    return false;
                }
            }
        }; // items_touch_listener


    /**
     * Selects the row behind v and fires the requested events. With active items, an inactive row
     * swaps to its active layout: other active rows revert first, native code learns of the
     * selection and the reused views, and the row is re-rendered and resized. In every other case
     * only the index is recorded and the events fire. Saved touch repaints are restored at the
     * end.
     */
    private void item_select(final View v, boolean on_select, boolean on_change, boolean on_long_touch, boolean on_swipe) {
        if (!touchEnable || !parentTouchEnable) {
            return;
        }
        final int position = ((Integer) v.getTag(R.id.RPBX_ROW_INDEX));
        int rowtype = ((Integer) v.getTag(R.id.RPBX_ROW_TYPE));
        if (rowtype == ITEM_INACTIVE && useActiveItem) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                if (listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE) != null) {
                    int r_rowtype = (Integer) listView.getChildAt(i).getTag(R.id.RPBX_ROW_TYPE);
                    if (r_rowtype == ITEM_ACTIVE) {
                        AbsoluteLayout rowContainer = (AbsoluteLayout) listView.getChildAt(i);
                        int r_position = (Integer) rowContainer.getTag(R.id.RPBX_ROW_INDEX);

                        if (position != r_position) {
                            rowContainer.removeAllViews();
                            rowContainer.setTag(R.id.RPBX_ROW_TYPE, ITEM_INACTIVE);
                            AbsoluteLayout inactiveRow = (AbsoluteLayout) rowContainer.getTag(R.id.RBOX_INACTIVE_ROW_CHILD);
                            if (inactiveRow.getParent() != null) {
                                ((ViewGroup) inactiveRow.getParent()).removeView(inactiveRow);
                            }
                            rowContainer.addView(inactiveRow);
                            // In edit mode the reverted row gets its edit buttons back, since
                            // removeAllViews dropped them.
                            if (editModeEnabled) {
                                rowContainer.addView(getEditModeButtons(r_position));
                            }

                            // The container's height follows the inactive layout, so the list row
                            // resizes along with the swap.
                            AbsListView.LayoutParams l1 = (AbsListView.LayoutParams) rowContainer
                                .getLayoutParams();
                            l1.height = inactiveRow.getLayoutParams().height;
                            rowContainer.setLayoutParams(l1);
                        }
                    }
                }
            }
            AbsoluteLayout rowContainer = (AbsoluteLayout) v;
            rowContainer.removeAllViews();
            rowContainer.setTag(R.id.RPBX_ROW_TYPE, ITEM_ACTIVE);
            activeRowPosition = position;
            // Native code hears about the selection before the old views are handed over; the
            // handed views are freed right after fireOnRowRender.
            notifySelectedRow(jniObjectRef, position, true);
            RowViewsInfo info = new RowViewsInfo();
            collectRowViews(info, v, position);
            notifyViewsForOnRowRender(jniObjectRef, info.childs_ids, info.childs_bases, info.childs_views, info.childs_owners);

            fireOnRowRender(jniObjectRef, position);
            freeNotifiedViews(jniObjectRef, info.childs_bases, info.childs_owners);

            AbsoluteLayout activeRow = (AbsoluteLayout) rowContainer.getTag(R.id.RBOX_ACTIVE_ROW_CHILD);
            // Without an active layout the row stays empty, no events fire and the repaint restore
            // at the end is skipped.
            if (activeRow == null) {
                System.err.println("item_select.activeRow=null this is error.");
                return;
            }
            if (activeRow.getParent() != null) {
                ((ViewGroup) activeRow.getParent()).removeView(activeRow);
            }
            rowContainer.addView(activeRow);
            AbsListView.LayoutParams l1 = (AbsListView.LayoutParams) rowContainer.getLayoutParams();
            l1.height = activeRow.getLayoutParams().height;
            rowContainer.setLayoutParams(l1);

            // The position is saved before the events fire, so native handlers see the current
            // scroll state.
            saveScrollPosition__N();
            if (on_select) {
                sprat.fireNativeEvent(15, jniEventRef);
            }
            if (on_long_touch) {
                sprat.fireNativeEvent(59, jniEventRef);
            }
            if (on_swipe) {
                // The swipe event is posted 200 ms later and reads mSwipeDirection when it runs;
                // onFling sets that field, and the initial -1 yields the type "null".
                postDelayed(new Runnable() {
                    public void run() {
                        JSONObject jsobj = new JSONObject();
                        try {
                            jsobj.put("gestureDirection", mSwipeDirection);
                            jsobj.put("rowIndex", position);
                            switch (mSwipeDirection) {
                                case SWIPE_RIGHT:
                                    jsobj.put("type", "swipeRight");
                                    break;
                                case SWIPE_DOWN:
                                    jsobj.put("type", "swipeDown");
                                    break;
                                case SWIPE_LEFT:
                                    jsobj.put("type", "swipeLeft");
                                    break;
                                case SWIPE_UP:
                                    jsobj.put("type", "swipeUp");
                                    break;
                                default:
                                    jsobj.put("type", "null");
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sprat.fireNativeEvent(88, jsobj.toString(), jniEventRef);
                    }
                }, 200);
            }
            if (on_change) {
                sprat.fireNativeEvent(14, jniEventRef);
            }
            // Pictures in the new active layout take the current scroll state and reload for the
            // new position.
            restoreScrollPosition__N(false);
            Vector<SpPicture> pictures = (Vector) rowContainer.getTag(R.id.RPBX_PICTURES);
            if (pictures != null) {
                for (int i = 0; i < pictures.size(); i++) {
                    pictures.get(i).setScrolling(isScrolling);
                    pictures.get(i).reloadForRepeatBox();
                }
            }
        } else {
            // A row without an active layout, or any row when active items are off, keeps its
            // current content.
            activeRowPosition = position;
            notifySelectedRow(jniObjectRef, position, true);
            if (on_select) {
                sprat.fireNativeEvent(15, jniEventRef);
            }
            if (on_long_touch) {
                sprat.fireNativeEvent(59, jniEventRef);
            }
            if (on_swipe) {
                postDelayed(new Runnable() {
                    public void run() {
                        JSONObject jsobj = new JSONObject();
                        try {
                            jsobj.put("gestureDirection", mSwipeDirection);
                            jsobj.put("rowIndex", position);
                            switch (mSwipeDirection) {
                                case SWIPE_RIGHT:
                                    jsobj.put("type", "swipeRight");
                                    break;
                                case SWIPE_DOWN:
                                    jsobj.put("type", "swipeDown");
                                    break;
                                case SWIPE_LEFT:
                                    jsobj.put("type", "swipeLeft");
                                    break;
                                case SWIPE_UP:
                                    jsobj.put("type", "swipeUp");
                                    break;
                                default:
                                    jsobj.put("type", "null");
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sprat.fireNativeEvent(88, jsobj.toString(), jniEventRef);
                    }
                }, 200);
            }
            if (on_change) {
                sprat.fireNativeEvent(14, jniEventRef);
            }
        }
        this.clearActiveAndInactiveRowsBackgrounds();
    }

    public void clearCopiedObjectsOnMainThread__N() {
        this.sprat.runOnUiThread(new Runnable() {
            public void run() {
                SpRepeatBoxNew.this.clearCopiedObjectsOnMainThread(jniObjectRef);
            }
        });
    }

    /**
     * Saves the current position and sends the saved pair to native code.
     */
    public void saveScrollPositionToNDK() {
        if (unusefulObject) return;
        saveScrollPosition__N();
        saveScrollPositionToNDK(jniObjectRef, savedScrollIndex, savedScrollPosition);
    }

    /**
     * Records the scroll position and pushes it to native code. After a real scroll it reads the
     * first visible index and its top offset: index 5 with the row shifted 40 px up saves (5,
     * -40). Before that it keeps the pending target from scrollTo__N or setRepeatboxProperties__N.
     */
    public void saveScrollPosition__N() {
        if (unusefulObject) return;
        if (scrolledOnce) {
            int idx = listView.getFirstVisiblePosition();
            View vfirst = listView.getChildAt(0);
            int pos = 0;
            if (vfirst != null) {
                pos = vfirst.getTop();
            }
            savedScrollIndex = idx;
            savedScrollPosition = pos;
        } else {
            savedScrollIndex = scrollToRowIndex;
            savedScrollPosition = scrollToRowPosition;
        }
        saveScrollPositionToNDK(jniObjectRef, savedScrollIndex, savedScrollPosition);
    }

    /**
     * Adjusts the saved position on the UI thread once rows exist; it only changes the saved
     * fields and does not move the list.
     */
    public void restoreScrollPosition__N(final boolean reset) {
        SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (rowCount > 0) {
                    if (reset) {
                        savedScrollIndex = 0;
                        savedScrollPosition = 0;
                    }
                    // An index at or past rowCount, or the last row with a positive offset, resets
                    // the saved index to 0; e.g. index 12 with 10 rows becomes 0.
                    if (savedScrollIndex >= rowCount || (savedScrollIndex == rowCount - 1 && savedScrollPosition > 0)) {
                        savedScrollIndex = rowCount - 1;
                        savedScrollIndex = 0;
                    }
                }
            }
        });
    }

    /**
     * Builds a new grouping header layout at the type's height, has native code fill it and caches
     * it by index. The grouping header item style must exist.
     */
    private AbsoluteLayout getGroupingHeaderRowLayout(final int position) {
        this.currentConstructingGroupingHeaderRow = new AbsoluteLayout(sprat);
        AbsListView.LayoutParams l1 = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.FILL_PARENT,
            itemProperties[ITEM_GROUPINGHEADER].rowHeight);

        this.currentConstructingGroupingHeaderRow.setLayoutParams(l1);
        if (getBackgroundDrawable(ITEM_GROUPINGHEADER) != null) {
            this.currentConstructingGroupingHeaderRow.setBackgroundDrawable(getBackgroundDrawable(ITEM_GROUPINGHEADER));
        }
        constructRow(jniObjectRef, position, ITEM_GROUPINGHEADER, -1, null, null, null);
        cache_grouping_header.put(position, this.currentConstructingGroupingHeaderRow);
        return this.currentConstructingGroupingHeaderRow;
    }

    /**
     * Index of the row getView is building; addViewToRepeatRow__N tags each incoming view with it.
     */
    private int renderingPosition;

    /**
     * Sizes and paints the reusable inactive layout, releases recycled pictures and asks native
     * code to fill it for the position. An override height wins over the default and is written
     * back into the type's rowHeight.
     */
    private AbsoluteLayout getInactiveRowLayout(final int position, int unusedRowPosition,
                                                int[] unusedObjectSmfids,
                                                long[] unusedObjectOwners,
                                                Object[] unusedObjects) {
        int rowHeight;
        if (exceptionHeights.containsKey(position)) {
            rowHeight = exceptionHeights.get(position);
            itemProperties[ITEM_INACTIVE].rowHeight = rowHeight;
        } else {
            rowHeight = itemProperties[ITEM_INACTIVE].rowHeight;
        }
        AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT, rowHeight, 0, 0);
        this.currentConstructingInactiveRow.setLayoutParams(l1);
        Drawable drawable = getBackgroundDrawable(ITEM_INACTIVE);
        if (drawable != null) {
            // Colour-only backgrounds are set as plain colours, transparent when the item is
            // marked so; image or layered drawables are set as they are.
            if (drawable instanceof ColorDrawable) {
                if (itemProperties[ITEM_INACTIVE].backgroundTransparent == false) {
                    this.currentConstructingInactiveRow.setBackgroundColor(itemProperties[ITEM_INACTIVE].backgroundColor);
                } else {
                    this.currentConstructingInactiveRow.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                this.currentConstructingInactiveRow.setBackgroundDrawable(drawable);
            }
        }
        // Pictures taken from the recycled row lose their WeakHolder; their load task is cancelled
        // unless the new index is being refreshed or already on screen.
        if (unusedObjects != null) {
            for (int i = 0; i < unusedObjects.length; i++) {
                Object o = unusedObjects[i];
                if (o instanceof SpPicture) {
                    SpPicture p = (SpPicture) (o);
                    if (p.getTag(R.id.WEAK_HOLDER) != null) {
                        WeakHolder w = (WeakHolder) p.getTag(R.id.WEAK_HOLDER);
                        w.free();
                    }
                    p.setTag(R.id.WEAK_HOLDER, null);
                    if (!rowsToRefresh.contains(position) && !rowIndexesOnScreen.contains(position)) {
                        p.cancelTask();
                    }
                }
            }
        }

        SpRepeatBoxNew.this.constructRow(jniObjectRef, position, ITEM_INACTIVE, unusedRowPosition, unusedObjectSmfids, unusedObjectOwners, unusedObjects);
        return this.currentConstructingInactiveRow;
    }

    private boolean editModeEnabled;

    /**
     * Builds the edit-mode strip for a row: a delete button when deletes are allowed, up and down
     * buttons when reordering is allowed. The icons are loaded once with alpha 100 and shared by
     * every row.
     */
    private View getEditModeButtons(final int position) {
        LinearLayout editModeButtons = new LinearLayout(sprat);
        editModeButtons.setOrientation(LinearLayout.HORIZONTAL);

        if (editButtonDrawableDelete == null) {
            editButtonDrawableDelete = sprat.getResources().getDrawable(
                R.drawable.delete);
            editButtonDrawableDelete.setAlpha(100);
        }
        // Spacing to the right of each button is half the delete icon's minimum width, at least 3
        // px; a 40 px icon gives 20, a 4 px one gives 3.
        int rightPad = (editButtonDrawableDelete.getMinimumWidth() / 2);
        if (rightPad < 3) {
            rightPad = 3;
        }
        if (allowDeleteItems) {
            ImageButton delete = new ImageButton(sprat);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            dl.gravity = Gravity.CENTER_VERTICAL;
            delete.setLayoutParams(dl);
            delete.setPadding(0, 0, rightPad, 0);
            delete.setImageDrawable(editButtonDrawableDelete);
            delete.setBackgroundDrawable(null);
            editModeButtons.addView(delete);
            delete.setOnClickListener(new View.OnClickListener() {
                // Deletes natively, shrinks the count by one and, when the active index equals
                // rowCount, moves the selection to rowCount - 1, then clears the caches.
                public void onClick(View v) {
                    saveScrollPosition__N();
                    deleteRow(jniObjectRef, position);
                    setRowCount__N(rowCount - 1);

                    if (getActiveRow__N() == rowCount) {
                        setActiveRow__N(rowCount - 1);
                    }
                    clearCaches__N();
                    restoreScrollPosition__N(false);
                }
            });
        }
        if (allowReorderItems) {
            ImageButton up = new ImageButton(sprat);
            LinearLayout.LayoutParams ul = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            ul.gravity = Gravity.CENTER_VERTICAL;
            up.setPadding(0, 0, rightPad, 0);
            up.setLayoutParams(ul);
            if (editButtonDrawableUp == null) {
                editButtonDrawableUp = sprat.getResources().getDrawable(
                    R.drawable.up);
                editButtonDrawableUp.setAlpha(100);
            }
            up.setImageDrawable(editButtonDrawableUp);
            up.setBackgroundDrawable(null);
            editModeButtons.addView(up);
            up.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveScrollPosition__N();
                    moveRow(jniObjectRef, position, true);
                    // The selection follows the row it moved, except at the top for up and at the
                    // bottom for down.
                    if (activeRowPosition == position && position > 0) {
                        setActiveRow__N(position - 1);
                    }
                    clearCaches__N();
                    restoreScrollPosition__N(false);
                }
            });
            ImageButton down = new ImageButton(sprat);
            LinearLayout.LayoutParams dol = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            dol.gravity = Gravity.CENTER_VERTICAL;
            down.setPadding(0, 0, rightPad, 0);

            down.setLayoutParams(dol);
            if (editButtonDrawableDown == null) {
                editButtonDrawableDown = sprat.getResources().getDrawable(
                    R.drawable.down);
                editButtonDrawableDown.setAlpha(100);
            }
            down.setImageDrawable(editButtonDrawableDown);
            down.setBackgroundDrawable(null);
            editModeButtons.addView(down);
            down.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveScrollPosition__N();
                    moveRow(jniObjectRef, position, false);
                    if (activeRowPosition == position && position < rowCount - 1) {
                        setActiveRow__N(position + 1);
                    }
                    clearCaches__N();
                    restoreScrollPosition__N(false);
                }
            });
        }
        // The strip is as wide as its buttons and as tall as the row, placed at the row's
        // top-left.
        AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            AbsoluteLayout.LayoutParams.FILL_PARENT,
            0,
            0);
        editModeButtons.setLayoutParams(l1);
        return editModeButtons;
    }

    /**
     * Returns the cached background for an item type, building it first when backgroundImgCreated
     * is false. With an image, a transparent box uses the image alone, otherwise the item colour
     * is layered under it; without one, the colour or a transparent colour is used. The flag is
     * set before building, so a failed image load is not retried until a setter clears it.
     */
    private Drawable getBackgroundDrawable(int type) {
        if (!itemProperties[type].backgroundImgCreated) {
            itemProperties[type].backgroundImgCreated = true;
            itemProperties[type].backgroundImg = null;
            Bitmap bitmap = null;
            if (itemProperties[type].backgroundImgPath != null)
            if (itemProperties[type].backgroundImgPath.length() > 0) {
                bitmap = sprat.getBitmap(itemProperties[type].backgroundImgPath);
                // Mode 4 scales the bitmap by the smaller of the width and height ratios, so it
                // fits both the box width and the row height. Width 1080 with a 540 × 200 bitmap
                // and 100 px rows: ratios 2.0 and 0.5, factor 0.5, giving 270 × 100.
                if (itemProperties[type].drawMode == 4 && bitmap != null) {
                    float widthRatio = (float) (getWidth()) / bitmap.getWidth();
                    float heightRatio = (float) (itemProperties[type].rowHeight) / bitmap.getHeight();
                    float zoomAmountToFit = widthRatio;
                    if (heightRatio < widthRatio) {
                        zoomAmountToFit = heightRatio;
                    }
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap, (int) (bitmap.getWidth() * zoomAmountToFit), (int) (bitmap.getHeight() * zoomAmountToFit), true);
                }
                itemProperties[type].backgroundImg =
                    AndroidUI.createDrawable(sprat.getResources(), 1.0f, itemProperties[type].drawMode, itemProperties[type].drawPosition, bitmap);
            }
            if (itemProperties[type].backgroundImg != null) {

                // Layering follows the box-wide bgTransparent, not the item's own
                // backgroundTransparent.
                if (bgTransparent) {
                    itemProperties[type].background = itemProperties[type].backgroundImg;
                } else {
                    Drawable d[] = new Drawable[]{
                        new ColorDrawable(itemProperties[type].backgroundColor),
                        itemProperties[type].backgroundImg};
                    itemProperties[type].background = new LayerDrawable(d);
                }

            } else {
                if (bgTransparent == false) {
                    itemProperties[type].background = new ColorDrawable(itemProperties[type].backgroundColor);
                } else {
                    itemProperties[type].background = new ColorDrawable(Color.TRANSPARENT);
                }
            }
        }
        return itemProperties[type].background;
    }

    /**
     * Same steps as getInactiveRowLayout for the active layout: override or default height,
     * background, released pictures, then the native fill with ITEM_ACTIVE.
     */
    public AbsoluteLayout getActiveRowLayout(final int position, int unusedRowPosition,
                                             int[] unusedObjectSmfids,
                                             long[] unusedObjectOwners,
                                             Object[] unusedObjects) {
        int rowHeight;
        if (activeExceptionHeights.containsKey(position)) {
            rowHeight = activeExceptionHeights.get(position);
            itemProperties[ITEM_ACTIVE].rowHeight = rowHeight;
        } else {
            rowHeight = itemProperties[ITEM_ACTIVE].rowHeight;
        }
        AbsoluteLayout.LayoutParams l1 = new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.FILL_PARENT, rowHeight, 0, 0);
        this.currentConstructingActiveRow.setLayoutParams(l1);
        Drawable drawable = getBackgroundDrawable(ITEM_ACTIVE);
        if (drawable != null) {
            if (drawable instanceof ColorDrawable) {
                if (itemProperties[ITEM_ACTIVE].backgroundTransparent == false) {
                    this.currentConstructingActiveRow.setBackgroundColor(itemProperties[ITEM_ACTIVE].backgroundColor);
                } else {
                    this.currentConstructingActiveRow.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                this.currentConstructingActiveRow.setBackgroundDrawable(drawable);
            }
        }
        if (unusedObjects != null) {
            for (int i = 0; i < unusedObjects.length; i++) {
                Object o = unusedObjects[i];
                if (o instanceof SpPicture) {
                    SpPicture p = (SpPicture) (o);
                    if (p.getTag(R.id.WEAK_HOLDER) != null) {
                        WeakHolder w = (WeakHolder) p.getTag(R.id.WEAK_HOLDER);
                        w.free();
                    }
                    p.setTag(R.id.WEAK_HOLDER, null);
                    if (!rowsToRefresh.contains(position) && !rowIndexesOnScreen.contains(position)) {
                        p.cancelTask();
                    }
                }
            }
        }

        SpRepeatBoxNew.this.constructRow(jniObjectRef, position, ITEM_ACTIVE, unusedRowPosition, unusedObjectSmfids, unusedObjectOwners, unusedObjects);
        return this.currentConstructingActiveRow;
    }

    /**
     * Rebuilds the fixed header when it is shown: a new layout at the header height, filled by
     * native code with position -1, after which the list is moved down and shortened by that
     * height. A box 800 high with a 60 px header puts the list at y 60 with height 740. Hiding
     * only empties the container; the list keeps its place until setPosition__N runs again.
     */
    private void prepareHeader(boolean showHeader) {
        AbsoluteLayout.LayoutParams l1 = null;
        if (showHeader) {
            header = new AbsoluteLayout(sprat);
            if (itemProperties[ITEM_HEADER] != null) {
                l1 = new AbsoluteLayout.LayoutParams(
                    AbsoluteLayout.LayoutParams.FILL_PARENT,
                    itemProperties[ITEM_HEADER].rowHeight,
                    0,
                    0);
                header.setLayoutParams(l1);
                AndroidUI.setBackground(header,
                    itemProperties[ITEM_HEADER].backgroundColor,
                    0,
                    false,
                    1.0f,
                    0,
                    0,
                    0,
                    0);

            }
            constructRow(jniObjectRef, -1, ITEM_HEADER, -1, null, null, null);
            // The drawable replaces the colour set through setBackground above.
            Drawable d = getBackgroundDrawable(ITEM_HEADER);
            header.setBackgroundDrawable(d);
            header.setTag(R.id.RPBX_ROW_INDEX, ITEM_HEADER);
            header_container_nonscrollable.removeAllViews();
            header_container_nonscrollable.addView(header);

            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) pullToRefreshView.getLayoutParams();
            lay.y = itemProperties[ITEM_HEADER].rowHeight;
            lay.height = geometry_height - itemProperties[ITEM_HEADER].rowHeight;
            pullToRefreshView.setLayoutParams(lay);

        } else {
            header_container_nonscrollable.removeAllViews();
        }


    }

    /**
     * showHeader is stored at once, so setPosition__N can place the list below the header before
     * the UI thread builds it.
     */
    public void prepareHeader__N(final boolean showHeader) {
        this.showHeader = showHeader;
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                prepareHeader(showHeader);
            }
        });
    }

    public void setJniRefs__N(long jniObjectRef, long jniEventRef) {
        this.jniObjectRef = jniObjectRef;
        this.jniEventRef = jniEventRef;
    }

    /**
     * Marks rows to rebuild and rebinds. refreshAll marks each visible child's index, counting
     * from the first visible one, and clears both on-screen records. Otherwise listed rows lose
     * their cached container when visible, and every listed row is marked whether visible or not.
     */
    public void refreshRows__N(final boolean refreshAll, final int rows[]) {
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                int start = SpRepeatBoxNew.this.listView.getFirstVisiblePosition();
                int end = SpRepeatBoxNew.this.listView.getLastVisiblePosition();
                SpRepeatBoxNew.this.rowsToRefresh.clear();
                if (refreshAll) {
                    for (int i = 0; i < SpRepeatBoxNew.this.listView.getChildCount(); i++) {
                        SpRepeatBoxNew.this.rowsToRefresh.add(start + i);
                    }
                    rowIndexesOnScreen.clear();
                    visibleRowsCache.clear();
                } else {
                    for (int i = 0; i < rows.length; i++) {
                        if (rows[i] >= start && rows[i] <= end) {
                            if (visibleRowsCache.containsKey(rows[i])) {
                                visibleRowsCache.remove(rows[i]);
                            }
                        }
                        SpRepeatBoxNew.this.rowsToRefresh.add(rows[i]);
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Shrinks the box to content shorter than its geometry, growing the bottom value by the
     * difference; taller content restores the full geometry. Height 800, bottom 100 and h 600 give
     * a bottom value of 300.
     */
    public void setTotalHeight(int h) {
        if (h < geometry_height) {
            int newBottom = geometry_bottom + (geometry_height - h);
            AndroidUI.setPosition(
                this,
                geometry_left,
                geometry_top,
                geometry_width,
                h,
                geometry_right,
                newBottom);
        } else {
            AndroidUI.setPosition(
                this,
                geometry_left,
                geometry_top,
                geometry_width,
                geometry_height,
                geometry_right,
                geometry_bottom);
        }

    }


    /**
     * Replaces child x of row y with v; coordinates out of range do nothing.
     */
    private static void replaceCellInRows(List<AbsoluteLayout> rows, int x, int y, View v) {
        if (y >= 0 && y < rows.size()) {
            AbsoluteLayout row = rows.get(y);
            if (x >= 0 && x < row.getChildCount()) {
                replaceCellOnRow(row, x, v);
            }
        }
    }

    /**
     * v takes the old child's layout params and its index, so it appears in the same spot; an
     * empty slot is left as it is.
     */
    private static void replaceCellOnRow(AbsoluteLayout row, int index, View v) {
        View oldChild = row.getChildAt(index);
        if (oldChild != null) {
            v.setLayoutParams(oldChild.getLayoutParams());
            row.removeViewAt(index);
            row.addView(v, index);
        }
    }

    /**
     * Stores the geometry, places the box and puts the list below the header when it is shown.
     * Swipe thresholds follow the box size: a 1080 × 1920 box gives minimum distances of 216 and
     * 384 px and off-path limits of 1188 and 2112 px.
     */
    @Override
    public void setPosition__N(final int left,
                               final int top,
                               final int width,
                               final int height,
                               final int right,
                               final int bottom) {
        this.geometry_height = height;
        this.geometry_width = width;
        this.geometry_left = left;
        this.geometry_top = top;
        this.geometry_right = right;
        this.geometry_bottom = bottom;
        AndroidUI.setPosition(this, left, top, width, height, right, bottom);

        int pullToRefreshTop = 0;
        if (this.showHeader) {
            pullToRefreshTop = itemProperties[SpRepeatBoxNew.ITEM_HEADER].rowHeight;
        }

        AndroidUI.setPosition(this.pullToRefreshView, 0, pullToRefreshTop, width, height - pullToRefreshTop, right, bottom);
        restoreScrollPosition__N(false);
        SWIPE_HORIZONTAL_MIN_DISTANCE = (int) (width * 0.2);
        SWIPE_VERTICAL_MIN_DISTANCE = (int) (height * 0.2);
        SWIPE_HORIZONTAL_MAX_OFF_PATH = (int) (width * 1.1);
        SWIPE_VERTICAL_MAX_OFF_PATH = (int) (height * 1.1);
    }

  /**
   * Turns on events native code asked for: 59 long touch, 88 swipe, 140 scroll reports. Other
   * types are ignored here, and these flags are never turned off again.
   */
  @Override
  public void enableEvent__N(long jni, int eventType) {
    if (eventType == 59) {
      on_long_touch_enabled = true;
    }
    else if (eventType == 88) {
      on_swipe_enabled = true;
    }
    else if (eventType == 140) {
        on_scroll_enabled = true;
    }
  }

  /**
   * Stores both flags, then passes this box's own flag as the parent flag to each touchable
   * descendant that takes events, keeping that child's own setting.
   */
  @Override
  public void enableTouch__N(boolean touchEnable, boolean parentTouchEnable) {
      this.parentTouchEnable = parentTouchEnable;
      this.touchEnable = touchEnable;
      for(View v : this.listView.getTouchables()){
          if(v instanceof AndroidUI.WithEvents){
              AndroidUI.WithEvents view = ((AndroidUI.WithEvents)v);
              view.enableTouch__N(view.getTouchEnabled(), touchEnable);
          }
      }
  }

  /**
   * Closes any open pull row with the normal completion animation.
   */
  public void closePullItems__N() {
      sprat.runOnUiThread(new Runnable() {
          public void run() {
              pullToRefreshView.onRefreshComplete();
          }
      });
  }

  @Override
  public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
    AndroidUI.setVisible(this, visible, enabled, showOnTop);
  }

  @Override
  public void setElevation__N(float elevation) {
    AndroidUI.setElevation(this, elevation);
  }

  @Override
  public void resetZ__N(float alpha) {
    AndroidUI.resetZ(this, alpha);
  }

  @Override
  public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
    AndroidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
  }

  @Override
  public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {
    AndroidUI.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
  }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Turns a fling into one registered swipe event and records mSwipeDirection. Flings that stray
     * too far off either axis are ignored. The first direction whose distance, velocity and
     * registration all pass fires its event (504 left, 502 right, 501 up, 503 down) and stamps
     * gestureEventTime. Any exception is swallowed, and the method always returns false, so the
     * fling is never consumed here.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        try {
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_VERTICAL_MAX_OFF_PATH)
                return false;
            if (Math.abs(e1.getX() - e2.getX()) > SWIPE_HORIZONTAL_MAX_OFF_PATH)
                return false;
            boolean leftSwipe = false, rightSwipe = false, upSwipe = false, downSwipe = false;
            int leftIndex = -1, rightIndex = -1, upIndex = -1, downIndex = -1;
            // For each direction the last registered swipe gesture wins, since a later match
            // overwrites the index.
            for (int i = 0; i < gestures.size(); i++) {
                if (gestures.get(i).getGestureType().contentEquals("swipe")) {
                    if (gestures.get(i).getDirection().contentEquals("left")) {
                        leftSwipe = true;
                        leftIndex = i;
                    } else if (gestures.get(i).getDirection().contentEquals("right")) {
                        rightSwipe = true;
                        rightIndex = i;
                    } else if (gestures.get(i).getDirection().contentEquals("up")) {
                        upSwipe = true;
                        upIndex = i;
                    } else if (gestures.get(i).getDirection().contentEquals("down")) {
                        downSwipe = true;
                        downIndex = i;
                    }
                }
            }
            float xDiff = Math.abs(e1.getX() - e2.getX());
            float yDiff = Math.abs(e1.getY() - e2.getY());
            // The dominant axis rules out swipes along the other axis; equal distances keep both
            // possible.
            if (xDiff > yDiff) {
                upSwipe = false;
                downSwipe = false;
            } else if (yDiff > xDiff) {
                leftSwipe = false;
                rightSwipe = false;
            }
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && leftSwipe) {
                JSONObject jsobj = new JSONObject();
                jsobj.put("swipe_left", gestures.get(leftIndex).toString());
                jsobj.put("id", gestures.get(leftIndex).getId());
                jsobj.put("gestureType", gestures.get(leftIndex).getGestureType());
                jsobj.put("direction", gestures.get(leftIndex).getDirection());
                jsobj.put("requiredTouches", gestures.get(leftIndex).getRequiredTouches());
                jsobj.put("requiredTaps", gestures.get(leftIndex).getRequiredTaps());
                sprat.fireNativeEvent(504, jsobj.toString(), jniEventRef);
                gestureEventTime = e2.getEventTime();
            }  // left to right swipe
            else if (e2.getX() - e1.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && rightSwipe) {
                JSONObject jsobj = new JSONObject();
                jsobj.put("swipe_right", gestures.get(rightIndex).toString());
                jsobj.put("id", gestures.get(rightIndex).getId());
                jsobj.put("gestureType", gestures.get(rightIndex).getGestureType());
                jsobj.put("direction", gestures.get(rightIndex).getDirection());
                jsobj.put("requiredTouches", gestures.get(rightIndex).getRequiredTouches());
                jsobj.put("requiredTaps", gestures.get(rightIndex).getRequiredTaps());
                sprat.fireNativeEvent(502, jsobj.toString(), jniEventRef);
                gestureEventTime = e2.getEventTime();
            } else if (e1.getY() - e2.getY() > SWIPE_VERTICAL_MIN_DISTANCE
                && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && upSwipe) {  // bottom to top swipe
                JSONObject jsobj = new JSONObject();
                jsobj.put("swipe_up", gestures.get(upIndex).toString());
                jsobj.put("id", gestures.get(upIndex).getId());
                jsobj.put("gestureType", gestures.get(upIndex).getGestureType());
                jsobj.put("direction", gestures.get(upIndex).getDirection());
                jsobj.put("requiredTouches", gestures.get(upIndex).getRequiredTouches());
                jsobj.put("requiredTaps", gestures.get(upIndex).getRequiredTaps());
                sprat.fireNativeEvent(501, jsobj.toString(), jniEventRef);
                gestureEventTime = e2.getEventTime();
            } // top to bottom swipe
            else if (e2.getY() - e1.getY() > SWIPE_VERTICAL_MIN_DISTANCE
                && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && downSwipe) {
                JSONObject jsobj = new JSONObject();
                jsobj.put("swipe_down", gestures.get(downIndex).toString());
                jsobj.put("id", gestures.get(downIndex).getId());
                jsobj.put("gestureType", gestures.get(downIndex).getGestureType());
                jsobj.put("direction", gestures.get(downIndex).getDirection());
                jsobj.put("requiredTouches", gestures.get(downIndex).getRequiredTouches());
                jsobj.put("requiredTaps", gestures.get(downIndex).getRequiredTaps());
                sprat.fireNativeEvent(503, jsobj.toString(), jniEventRef);
                gestureEventTime = e2.getEventTime();
            }


            // Separately, mSwipeDirection is recorded for item_select's delayed swipe event; both
            // axes here are measured against the vertical minimum distance.
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_VERTICAL_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (diffX > 0) { // right
                        mSwipeDirection = SWIPE_RIGHT;
                    } else { // left
                        mSwipeDirection = SWIPE_LEFT;
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_VERTICAL_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    if (diffY > 0) { // down
                        mSwipeDirection = SWIPE_DOWN;
                    } else { // up
                        mSwipeDirection = SWIPE_UP;
                    }
                }
            }
        } catch (Exception e) {
            // nothing
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Replaces any gesture with the same id, then appends the new one. Any registered gesture
     * disables the touch-end event; a pinch also becomes the pinch gesture and enables scale
     * handling.
     */
    public void addGesture__N(final String gestureId, final String type, final String direction, final int requiredTouches, final int requiredTaps) {
        removeGesture__N(gestureId);
        gestures.add(new GestureParams(gestureId, type, direction, requiredTouches, requiredTaps));
        if (gestures.size() > 0) {
            onTouchEndDisabled = true;
            if (type.equals("pinch")) {
                gesturePinchIndex = gestures.size() - 1;
                setPinchEnabled(true);
            }
        }
    }
    public void setPullUpRefreshing__N(boolean val)
    {

    }
    /**
     * Removes the gesture with this id, if present, then rescans: the last remaining pinch becomes
     * the pinch gesture and re-enables scaling. Null or empty ids are ignored, and touch-end
     * reporting returns once no gestures remain.
     */
    public void removeGesture__N(final String gestureId) {
        if (gestureId == null || gestureId.length() == 0) {
            return;
        }
        int index = -1;
        for (int i = 0; i < gestures.size(); i++) {
            if (gestureId.contentEquals(gestures.get(i).getId())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            gesturePinchIndex = -1;
            if (gestures.get(index).getGestureType().equals("pinch")) {
                setPinchEnabled(false);
                gestures.remove(index);
            } else {
                gestures.remove(index);
            }
            for (int i = 0; i < gestures.size(); i++) {
                if (gestures.get(i).getGestureType().equals("pinch")) {
                    gesturePinchIndex = i;
                    setPinchEnabled(true);
                }
            }
        }
        if (gestures.size() == 0) {
            onTouchEndDisabled = false;
        }
    }

    private int gesturePinchIndex = -1;

    /**
     * Reports each scale step as event 515 with the factor and the tracked speed, which is the
     * length of the velocity vector: 300 and 400 px/s give 500. Returning false means the detector
     * keeps accumulating from the last handled event, so each factor is measured from the start of
     * the pinch.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float velocity = 0f;
        if (!isVelocityTrackerRecycled && (mVelocityTracker != null)) {
            velocity = (float) Math.sqrt(Math.pow(mVelocityTracker.getXVelocity(), 2) + Math.pow(mVelocityTracker.getYVelocity(), 2));
        }
        JSONObject js = new JSONObject();
        try {
            js.put("velocity", velocity);
            js.put("scale", detector.getScaleFactor());
            if (gesturePinchIndex != -1) {
                js.put("id", gestures.get(gesturePinchIndex).getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sprat.fireNativeEvent(515, js.toString(), jniEventRef);
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A scale gesture begins only while a pinch is registered.
        return isPinchEnabled();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The end time is stamped so the row touch listener skips its touch-end event for that
        // event.
        gestureEventTime = detector.getEventTime();
    }

    @Override
    public boolean isPinchEnabled() {
        return pinchEnabled;
    }

    public void setPinchEnabled(boolean value) {
        pinchEnabled = value;
    }

    /**
     * Scrolls to a row and a fraction of it, measured in inactive row heights, and keeps this as
     * the pending target. With rowHeight 50 and rowPosition 1, fromTop is -((int)(50 * 0.99) + 50)
     * = -99. An index of 0 or less scrolls from the very top, and a rowPosition of exactly 100
     * moves to the next row with offset 0.
     */
    public void scrollTo__N(final int groupingIndex, final int _rowIndex, final int _rowPosition) {
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                int rowIndex = _rowIndex;
                int rowPosition = _rowPosition;
                int rowHight = itemProperties[ITEM_INACTIVE].rowHeight;
                if (rowIndex <= 0) {
                    rowIndex = 0;
                    rowHight = 0;
                }
                int fromTop;
                if (rowPosition == 100) {
                    fromTop = 0;
                    rowIndex++;
                } else {
                    fromTop = -((int) (itemProperties[ITEM_INACTIVE].rowHeight * (rowPosition - 0.01f)) + rowHight);
                }
                listView.setSelectionFromTop(rowIndex, fromTop);
                scrollToRowIndex = rowIndex;
                scrollToRowPosition = fromTop;
                // Keeps the target pending so saveScrollPosition__N reports it until the list
                // scrolls.
                scrolledOnce = false;
            }
        });
    }

    /**
     * Scrolls the list by y pixels on the UI thread; positive values move the content up.
     */
    public void setScrollY__N(final int y) {
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                listView.scrollListBy(y);
            }
        });
    }

    private int mSwipeDirection = -1;
    /**
     * Direction codes written into the swipe event's "gestureDirection" field.
     */
    static final int SWIPE_LEFT = 2;
    static final int SWIPE_RIGHT = 0;
    static final int SWIPE_UP = 3;
    static final int SWIPE_DOWN = 1;

    private int deleteAnimationtype = -1;

    public void setDeleteAnimationType__N(int type) {
        this.deleteAnimationtype = type;
    }

    /**
     * Deletes a row by index, announcing it first as event 150 with its index. Native deletion
     * waits for the 600 ms animation only when the row is visible and the type is 0 (fade out) or
     * 1 (slide out right); otherwise it runs at once.
     */
    public void deleteRow__N(final int rowPosition) {
        boolean animationVisible = true;
        int fstVisPos = listView.getFirstVisiblePosition();
        int lastVisPos = listView.getLastVisiblePosition();
        if (rowPosition > lastVisPos || rowPosition < fstVisPos)
            animationVisible = false;
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("rowIndex", rowPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sprat.fireNativeEvent(150, jobj.toString(), jniEventRef);

        // The child lookup adds one to the offset from the first visible index; with first visible
        // 10 and row 12 it reads child 3.
        final View v = listView.getChildAt(rowPosition + 1 - fstVisPos);
        if (v == null)
            animationVisible = false;
        if (animationVisible && deleteAnimationtype > -1 && deleteAnimationtype < 2) {
            Animation anim = null;
            switch (deleteAnimationtype) {
                case 0:
                    anim = AnimationUtils.loadAnimation(sprat,
                        android.R.anim.fade_out);
                    break;
                case 1:
                    anim = AnimationUtils.loadAnimation(sprat,
                        android.R.anim.slide_out_right);
                    break;
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    deleteRow(jniObjectRef, rowPosition);
                }
            });
            anim.setDuration(600);
            final Animation _anim = anim;
            sprat.runOnUiThread(new Runnable() {
                public void run() {
                    if (v != null) {
                        v.startAnimation(_anim);
                    }
                }
            });
        } else {
            deleteRow(jniObjectRef, rowPosition);
        }
    }

    /**
     * Same flow as the index version, but the row index comes from the view's tag and the
     * animation runs on v itself.
     */
    public void deleteRow__N(View v) {
        boolean animationVisible = true;
        int fstVisPos = listView.getFirstVisiblePosition();
        int lastVisPos = listView.getLastVisiblePosition();
        final int rowPosition = (Integer) v.getTag(R.id.RPBX_ROW_INDEX);
        if (rowPosition > lastVisPos || rowPosition < fstVisPos)
            animationVisible = false;

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("rowIndex", rowPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sprat.fireNativeEvent(150, jobj.toString(), jniEventRef);

        if (animationVisible && deleteAnimationtype > -1 && deleteAnimationtype < 2) {
            Animation anim = null;
            switch (deleteAnimationtype) {
                case 0:
                    anim = AnimationUtils.loadAnimation(sprat,
                        android.R.anim.fade_out);
                    break;
                case 1:
                    anim = AnimationUtils.loadAnimation(sprat,
                        android.R.anim.slide_out_right);
                    break;
            }
            anim.setDuration(600);
            if (v != null) {
                v.startAnimation(anim);
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    deleteRow(jniObjectRef, rowPosition);
                }
            });
        } else {
            deleteRow(jniObjectRef, rowPosition);
        }

    }

    @Override
    public void setRippleEffectColor__N(int color) {
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
    }

    @Override
    public void setRippleEffectMask__N(String mask) {
    }

    /**
     * Alpha is applied to the list only, so this box's own background and border stay opaque.
     */
    public void setAlpha__N(final float alpha) {
        sprat.runOnUiThread(new Runnable() {
            public void run() {
                listView.setAlpha(alpha);
            }
        });
    }

    public void enableScroll__N(boolean value) {
        enableScrolling = value;
    }

    public void deletingAllowationUpdated__N(boolean value) {
        allowDeleteItems = value;
    }

    private static final boolean time_debug = false;
    static HashMap<Integer, Integer> times = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> counters = new HashMap<Integer, Integer>();

  public native void clearCopiedObjectsOnMainThread(long objectRef);

  /**
   * Queried for every row in getView to choose the grouping header path.
   */
  public static native boolean isGroupingHeader(long objectRef,
                                                int rowIndex);

  public static native void moveRow(long objectRef, int position, boolean up);

  private static native void saveScrollPositionToNDK(long objectRef, int scrollIndex, int scrollPosition);

  public static native void freeNotifiedViews(long objectRef,
                                              long[] childBases,
                                              long[] childOwners);


  public static native void deleteRow(long objectRef, int position);

  public static native void fireOnRowRender(long objectRef, int position);

  public static native void constructRow(long objectRef,
                                         int position,
                                         int rowType,
                                         int unusedRowPosition,
                                         int[] unusedObjectSmfids,
                                         long[] unusedObjectOwners,
                                         Object[] unusedObjects);
  public static native void notifySelectedRow(long objectRef, int position, boolean selected);

  public static native void notifyViewsForOnRowRender(long objectRef,
                                                      int[] childSmfids,
                                                      long[] childBases,
                                                      Object[] childViews,
                                                      long[] childOwners);

  private static native String getDeleteAlertTitle(long objectRef);
  private static native String getDeleteAlertText(long objectRef);
  private static native String getDeleteAlertNegativeButtonText(long objectRef);
  private static native String getDeleteAlertPositiveButtonText(long objectRef);
  private static native void notifyOnScroll(long objectRef, boolean listViewScroll, int top, int firstVisibleItem, int pullTop);

  /**
   * Plain adapter over rowCount rows whose items and ids are the positions themselves; getView
   * builds each row through the native constructRow path.
   */
  class RepeatAdapter extends BaseAdapter {
      public RepeatAdapter() {
      }

      public void notifyDataSetChanged() {
          super.notifyDataSetChanged();
      }

      public int getCount() {
          return rowCount;
      }

      public Object getItem(int position) {
          return position;
      }

      public long getItemId(int position) {
          return position;
      }

      /**
       * Timing wrapper around getView that adds the elapsed milliseconds and one count per SMFID
       * to the static times and counters maps. The SMFID read here is this box's own tag, since
       * getTag resolves to the enclosing view; without that tag nothing is recorded.
       */
      public View getView2(int position, View convertView, ViewGroup parent) {
          long ti = System.currentTimeMillis();
          View v = getView(position, convertView, parent);
          ti = System.currentTimeMillis() - ti;
          int t, c, i, smfid = 0;
          if(getTag(R.id.SMFID) != null)
              smfid = (Integer) getTag(R.id.SMFID);
          if (smfid != 0) {
              if (times.containsKey(smfid)) {
                  t = times.get(smfid);
              } else {
                  t = 0;
              }
              if (counters.containsKey(smfid)) {
                  c = counters.get(smfid);
              } else {
                  c = 0;
              }
              t += ti;
              c++;
              i = t / c;
              times.put(smfid, t);
              counters.put(smfid, c);
          }
          return v;
      }

    /**
     * Builds or reuses the container for one row. It prunes the caches, cancels stale picture
     * loads, returns a cached container if one exists, and otherwise reclaims the recycled layouts
     * and builds either a grouping header or the active and inactive layouts through native calls.
     * Each container is tagged with its index, type and layouts, wired to the shared listeners and
     * given its ViewHolder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (unusefulObject) {
            return new TextView(sprat);
        }
        AbsoluteLayout rowContainer = null;

        // Once more containers are cached than the visible count, entries outside the visible
        // index range are dropped.
        if (visibleRowsCache.size() > visibleRowCount && listView.getChildCount() > 0) {
            Object[] values = visibleRowsCache.values().toArray();
            for (int counter = 0; counter < values.length; counter++) {
                int pst = Integer.parseInt(((AbsoluteLayout) values[counter]).getTag(R.id.RPBX_ROW_INDEX).toString());
                if (pst < listView.getFirstVisiblePosition()
                    || pst > listView.getLastVisiblePosition()) {
                    visibleRowsCache.remove(pst);
                }
            }
        }

        // The same pruning for rowIndexesOnScreen allows one row past the last visible one.
        if (rowIndexesOnScreen.size() > visibleRowCount && listView.getChildCount() > 0) {
            Object[] values = rowIndexesOnScreen.toArray();
            for (int counter = 0; counter < values.length; counter++) {
                int pst = Integer.parseInt(values[counter].toString());
                if (pst < listView.getFirstVisiblePosition() || pst > listView.getLastVisiblePosition() + 1) {
                    if (rowIndexesOnScreen.contains(pst)) {
                        Integer pos = new Integer(pst);
                        rowIndexesOnScreen.remove(pos);
                    }
                }
            }
        }
        // visibleRowCount only grows, and only while rows outnumber the list's children.
        if (visibleRowCount < listView.getChildCount()) {
            if (listView.getChildCount() < rowCount) {
                visibleRowCount = listView.getChildCount();
            }
        }
        if (convertView != null) {

            // A recycled row's pictures stop loading unless its new index is cached, being
            // refreshed or already on screen.
            if (convertView.getTag(R.id.RPBX_PICTURES) != null) {
                if (!visibleRowsCache.containsKey(position)
                    && !rowsToRefresh.contains(position)
                    && !rowIndexesOnScreen.contains(position)) {
                    Vector<SpPicture> pictures = (Vector) (convertView.getTag(R.id.RPBX_PICTURES));
                    for (int i = 0; i < pictures.size(); i++) {
                        pictures.get(i).cancelTask();
                    }
                }
            }
        }
        if (!rowIndexesOnScreen.contains(position)) {
            rowIndexesOnScreen.add(position);
        }

        // A cached container is returned as it is; no native work runs and its tags stay
        // unchanged.
        if (visibleRowsCache.containsKey(position)) {
            rowContainer = visibleRowsCache.get(position);
            return rowContainer;
        }
        currentConstructingActiveRow = null;
        currentConstructingInactiveRow = null;
        if (convertView == null) {
            rowContainer = new AbsoluteLayout(sprat);
            AbsListView.LayoutParams l1 = new
                AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
            rowContainer.setLayoutParams(l1);
        }
        else {
            // A recycled container hands over its active and inactive layouts, emptied and
            // detached, to be refilled as the layouts under construction.
            rowContainer = (AbsoluteLayout) convertView;
            if (rowContainer.getTag(R.id.RBOX_ACTIVE_ROW_CHILD) != null) {
                AbsoluteLayout a = (AbsoluteLayout) rowContainer.getTag(R.id.RBOX_ACTIVE_ROW_CHILD);
                a.removeAllViews();
                if (a.getParent() != null) {
                    ((ViewGroup)a.getParent()).removeView(a);
                }
                currentConstructingActiveRow = a;
            }

            if (rowContainer.getTag(R.id.RBOX_INACTIVE_ROW_CHILD) != null) {
                AbsoluteLayout a = (AbsoluteLayout) rowContainer.getTag(R.id.RBOX_INACTIVE_ROW_CHILD);
                a.removeAllViews();
                if (a.getParent() != null) {
                    ((ViewGroup)a.getParent()).removeView(a);
                }
                currentConstructingInactiveRow = a;
            }

            rowContainer.removeAllViews();
        }
        rowContainer.setTag(R.id.RPBX_ROW_INDEX, position);
        // Set before any native call, so views delivered during construction are tagged with this
        // index.
        renderingPosition = position;
        rowContainer.setTag(R.id.RPBX_ROW_TYPE, ITEM_INACTIVE);
        // Native code decides whether this index is a grouping header; such rows skip the
        // selection, listener and ViewHolder handling.
        boolean isGroupingHeader = SpRepeatBoxNew.isGroupingHeader(jniObjectRef, position);
        if (isGroupingHeader) {
            AbsoluteLayout groupingHeaderRow = getGroupingHeaderRowLayout(position);
            rowContainer.addView(groupingHeaderRow);
            rowContainer.setTag(R.id.RPBX_ROW_TYPE, ITEM_GROUPINGHEADER);
            cache.put(position, rowContainer);
            AbsListView.LayoutParams l1 = (AbsListView.LayoutParams) rowContainer.getLayoutParams();
            l1.height = itemProperties[ITEM_GROUPINGHEADER].rowHeight;
            rowContainer.setLayoutParams(l1);
        }
        else {
            // The views the recycled container held are collected first, so the native build can
            // reuse them.
            RowViewsInfo info = new RowViewsInfo();
            collectRowViews(info, convertView, position);
            if (currentConstructingActiveRow == null) {
                currentConstructingActiveRow = new AbsoluteLayout(sprat);
            }
            if (currentConstructingInactiveRow == null) {
                currentConstructingInactiveRow = new AbsoluteLayout(sprat);
            }
            currentViewHolder = new ViewHolder();
            // The selected row is built active: other active rows revert, native code is told the
            // row is not selected, and both layouts are built although only the active one is
            // shown.
            if (activeRowPosition == position && useActiveItem) {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View v = listView.getChildAt(i);
                    if (v.getTag(R.id.RPBX_ROW_TYPE) != null) {
                        if ((Integer) v.getTag(R.id.RPBX_ROW_TYPE) == ITEM_ACTIVE) {
                            AbsoluteLayout row = (AbsoluteLayout) v;
                            int r_position = (Integer) row.getTag(R.id.RPBX_ROW_INDEX);
                            if (position != r_position) {
                                row.removeAllViews();
                                row.setTag(R.id.RPBX_ROW_TYPE, ITEM_INACTIVE);
                                AbsoluteLayout inactiveRow = (AbsoluteLayout) row.getTag(R.id.RBOX_INACTIVE_ROW_CHILD);
                                if (inactiveRow.getParent() != null) {
                                    inactiveRow.removeView(inactiveRow);
                                }
                                row.addView(inactiveRow);
                            }
                        }
                    }
                }
                notifySelectedRow(jniObjectRef, position, false);
                fireOnRowRender(jniObjectRef, position);
                AbsoluteLayout activeRow = getActiveRowLayout(
                    position,
                    info.rowPosition,
                    info.childs_ids,
                    info.childs_owners,
                    info.childs_views);
                rowContainer.setTag(R.id.RBOX_ACTIVE_ROW_CHILD, activeRow);
                if (activeRow.getParent() != null) {
                    ((ViewGroup)activeRow.getParent()).removeView(activeRow);
                }
                AbsoluteLayout inactiveRow = getInactiveRowLayout(
                    position,
                    info.rowPosition,
                    info.childs_ids,
                    info.childs_owners,
                    info.childs_views);
                rowContainer.setTag(R.id.RBOX_INACTIVE_ROW_CHILD, inactiveRow);
                rowContainer.setTag(R.id.RPBX_ROW_TYPE, ITEM_ACTIVE);
                rowContainer.addView(activeRow);
                fillChildPictures(rowContainer, activeRow, inactiveRow);
                rowContainer.setOnTouchListener(items_touch_listener);
                rowContainer.setOnClickListener(items_click_listener);
                rowContainer.setOnLongClickListener(items_long_touch_listener);
                AbsListView.LayoutParams l1 = (AbsListView.LayoutParams) rowContainer.getLayoutParams();
                l1.height = activeRow.getLayoutParams().height;
                rowContainer.setLayoutParams(l1);
            }
            else {
                // Not selected: the active layout is built too when active items are used, so a
                // later selection can swap it in without a native rebuild.
                long ti = System.currentTimeMillis();
                fireOnRowRender(jniObjectRef, position);
                long l  = System.currentTimeMillis() - ti;
                AbsoluteLayout activeRow = null;
                if (useActiveItem) {
                    activeRow = getActiveRowLayout(
                        position,
                        info.rowPosition,
                        info.childs_ids,
                        info.childs_owners,
                        info.childs_views);
                }
                ti = System.currentTimeMillis();
                AbsoluteLayout inactiveRow = getInactiveRowLayout(
                    position,
                    info.rowPosition,
                    info.childs_ids,
                    info.childs_owners,
                    info.childs_views);
                long l1 = System.currentTimeMillis() - ti;
                rowContainer.addView(inactiveRow);
                rowContainer.setTag(R.id.RBOX_INACTIVE_ROW_CHILD, inactiveRow);
                if (useActiveItem) {
                    rowContainer.setTag(R.id.RBOX_ACTIVE_ROW_CHILD, activeRow);
                }
                fillChildPictures(rowContainer, activeRow, inactiveRow);
                rowContainer.setOnTouchListener(items_touch_listener);
                rowContainer.setOnClickListener(items_click_listener);
                rowContainer.setOnLongClickListener(items_long_touch_listener);
                AbsListView.LayoutParams l11 = (AbsListView.LayoutParams) rowContainer.getLayoutParams();
                l11.height = inactiveRow.getLayoutParams().height;
                rowContainer.setLayoutParams(l11);
            }
        }
        // Pictures take the current scroll state and reload for the position they now show.
        Vector<SpPicture> pictures = (Vector) rowContainer.getTag(R.id.RPBX_PICTURES);

        if (pictures != null) {
            for (int i = 0; i < pictures.size(); i++) {
                pictures.get(i).setScrolling(isScrolling);
                pictures.get(i).reloadForRepeatBox();
            }
        }
        // Grouping headers get no ViewHolder, so collectRowViews finds nothing to reuse from them.
        if (!isGroupingHeader) {
            rowContainer.setTag(currentViewHolder);
            currentViewHolder = null;
        }
        // Edit buttons are added last, over the row's layout, and rebuilt on every bind.
        if (editModeEnabled) {
            rowContainer.addView(getEditModeButtons(position));
        }
        return rowContainer;
    }
  }

    /**
     * Output of collectRowViews: the arrays stay null when nothing can be reused, and rowPosition
     * stays -1 when the old index is unknown.
     */
    private class RowViewsInfo {
        int[] childs_ids = null;
        long[] childs_owners = null;
        long[] childs_bases = null;
        Object[] childs_views = null;
        int rowPosition = -1;
    }

    /**
     * Style of one item type together with its cached drawable; backgroundImgCreated false means
     * the next getBackgroundDrawable call rebuilds background.
     */
    private class ItemProperties {
        int rowHeight;
        int backgroundColor;
        BitmapDrawable backgroundImg;
        boolean backgroundImgCreated;
        String backgroundImgPath;
        int drawMode;
        int drawPosition;
        String backgroundHash;
        Drawable background;
        boolean backgroundTransparent;

        /**
         * Builds a key from the fields that shape the background; height, position and mode count
         * only when an image path is set. Colour -1 with no image and no transparency gives
         * "c:-1,bgTransparent:false".
         */
        void makeBackgroundHash() {
            if (this.backgroundImgPath != null && this.backgroundImgPath.length() != 0) {
                this.backgroundHash = "c:" + this.backgroundColor +
                    ",i:" + this.backgroundImgPath +
                    ",p:" + this.drawPosition +
                    ",m:" + this.drawMode + ",h:" + this.rowHeight +
                    ",bgTransparent:" + this.backgroundTransparent;
            } else {
                this.backgroundHash = "c:" + this.backgroundColor +
                    ",bgTransparent:" + this.backgroundTransparent;
            }
        }
    }

    /**
     * Stops a list fling by reaching AbsListView's private mFlingRunnable field and calling its
     * endFling method through reflection. If either lookup fails, stop falls back to
     * clearAnimation, and errors during the call are ignored.
     */
    static class StopListFling {
        private Field mFlingEndField = null;
        private Method mFlingEndMethod = null;

        private StopListFling() {
            try {
                mFlingEndField = AbsListView.class.getDeclaredField("mFlingRunnable");
                mFlingEndField.setAccessible(true);
                mFlingEndMethod = mFlingEndField.getType().getDeclaredMethod("endFling");
                mFlingEndMethod.setAccessible(true);
            } catch (Exception e) {
                mFlingEndMethod = null;
            }
        }

        public void stop(final ListView list) {
            if (mFlingEndMethod != null) {
                try {
                    // The field may hold null when no fling has run yet; the resulting exception
                    // is swallowed below.
                    final Object flingRunnable = mFlingEndField.get(list);
                    mFlingEndMethod.invoke(flingRunnable);
                } catch (Exception e) {
                    //
                }
            } else {
                list.clearAnimation();
            }
        }
    }
}
