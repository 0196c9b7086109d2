/*
 * Shows an SpSliderDrawer's container as a drawer inside the activity's DrawerLayout and ties it
 * to the action bar home button. init must run first: it copies the slider's container, side and
 * event reference, and takes the activity's parent_layout as the drawer. onCreateView then lays
 * out the slider through its native reference and returns that container. setUp builds an
 * ActionBarDrawerToggle that sends open and close events back through fireEvent.
 * onOptionsItemSelected opens or closes the drawer on the stored side when the home item is
 * tapped.
 */
package io.prirevo.android.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.prirevo.android.SpActionBar;
import io.prirevo.android.SpActionMenuItem;
import io.prirevo.android.SpContainer;
import io.prirevo.android.SpEditText;
import io.prirevo.android.SpSliderDrawer;
import io.prirevo.android.SpratAndroidActivity;
import io.prirevo.walks.R;

import java.util.Vector;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	private SpContainer mContainer;
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mToggle;
	boolean mLeft;
	private SpSliderDrawer sliderDrawer;
	long eventRef;

	public NavigationDrawerFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Needs init to have run first, since sliderDrawer is only assigned there.
		sliderDrawer.lparams = null;
		SpSliderDrawer.performLayout(sliderDrawer.objectJniRef);

		return mContainer;
	}

	/**
	 * Must come before onCreateView, setUp and menu handling, which all read the fields set here.
	 */
	public void init(final SpSliderDrawer sdrawer) {
		sliderDrawer = sdrawer;
		mContainer = sliderDrawer.mcontainer;
		mDrawer = SpratAndroidActivity.getInstance().parent_layout;
		mLeft = sdrawer.left;
		eventRef = sdrawer.eventJniRef;
	}

	/**
	 * Returns null when there is no DrawerLayout. A toggleIc of 0 keeps the default
	 * R.drawable.icon, so setUp(0) uses the app icon. The toggle is installed as the drawer
	 * listener, which replaces any listener set before.
	 */
	public ActionBarDrawerToggle setUp(int toggleIc) {
		if (mDrawer == null)
			return null;
		int toggleIcon = R.drawable.icon;
		if (toggleIc != 0)
			toggleIcon = toggleIc;

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mToggle = new ActionBarDrawerToggle(SpratAndroidActivity.getInstance(),
		/* host Activity */

		mDrawer,
		/* DrawerLayout object */

		toggleIcon,
		/* nav drawer image to replace 'Up' caret */

		R.string.app_name,
		/* "open drawer" description for accessibility */

		R.string.app_name
		/* "close drawer" description for accessibility */
		) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Closing sends code 11 and opening sends code 10, both with the eventRef captured
				// in init.
				SpratAndroidActivity.getInstance().fireEvent(
						11,
						eventRef);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				SpratAndroidActivity.getInstance().fireEvent(
						10,
						eventRef);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// While the drawer slides, its view is raised to the front and a layout pass is
				// requested, so it draws above the other children during the drag.
				mDrawer.bringChildToFront(drawerView);
				mDrawer.requestLayout();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawer.setDrawerListener(mToggle);
		return mToggle;
	}

	/**
	 * Overrides the default with an empty body, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The options menu is only requested when the activity uses an action bar.
		if (SpratAndroidActivity.getInstance().useActionBar)
			setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (SpActionBar.menuItems != null) {
			Vector<SpActionMenuItem> menuItems = SpActionBar.menuItems;

			// The menu is inflated and then cleared, so it starts empty. It is kept in
			// SpActionBar.actionMenu so that restoreActionbar can refill it.
			inflater.inflate(R.menu.activity_main, menu);
			menu.clear();
			SpActionBar.actionMenu = menu;
			SpratAndroidActivity.getInstance().restoreActionbar();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean supered = false;
		// Home is only handled when the fragment is attached and visible, a page slider drawer
		// exists, the slider is absent or unlocked, and both init and setUp have set their fields.
		// Otherwise false is returned so other handlers can take the item.
		if (isAdded() && !isRemoving() && !isHidden() && SpratAndroidActivity.getInstance().pageSliderDrawer != null
				&& (sliderDrawer == null || sliderDrawer.unlocked)
				&& mContainer != null && mToggle != null) {
			if (item.getItemId() == android.R.id.home) {
				//Used to open or close sliders
				final View focused = SpratAndroidActivity.getInstance().getCurrentFocus();
				// Any open keyboard of the focused SpEditText is closed before the drawer moves.
				if (focused != null && focused instanceof SpEditText) {
					((SpEditText) focused).closeKeyboard__N();
				}
				// mLeft picks the side: an open drawer is closed and a closed one is opened.
				if (!mLeft) {
					if (mDrawer.isDrawerOpen(Gravity.RIGHT))
						mDrawer.closeDrawer(Gravity.RIGHT);
					else if (!mDrawer.isDrawerOpen(Gravity.RIGHT))
						mDrawer.openDrawer(Gravity.RIGHT);
				} else {
					if (mDrawer.isDrawerOpen(Gravity.LEFT))
						mDrawer.closeDrawer(Gravity.LEFT);
					else if (!mDrawer.isDrawerOpen(Gravity.LEFT))
						mDrawer.openDrawer(Gravity.LEFT);
				}

				super.onOptionsItemSelected(item);
				supered = true;
			}
		}
		// True only when the home item was handled here.
		return supered;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	// Pass any configuration change to the drawer toggle
		super.onConfigurationChanged(newConfig);
		// mToggle is null until setUp succeeds.
		if (mToggle != null)
			mToggle.onConfigurationChanged(newConfig);
	}
}
