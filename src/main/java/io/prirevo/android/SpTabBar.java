/*
 * A white page that holds a scrollable tab container and adds each tab with its normal and
 * selected icons loaded by the activity. It reports the container's height, measuring it first
 * when no layout has given it one yet.
 */
package io.prirevo.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.mobyfactory.uiwidgets.ScrollableTabbedContainer;

public class SpTabBar extends SpPage {
    private SpratAndroidActivity spratActivity;
    private ScrollableTabbedContainer tab;

    public SpTabBar(SpratAndroidActivity spratActivity) {
        super(spratActivity);

        tab = new ScrollableTabbedContainer(spratActivity);
        setBackgroundColor(Color.WHITE);
        addView(tab);

        this.spratActivity = spratActivity;
    }

    public void addTabView__N(View tabView, long pageThis, String tabName, String tabIconPath, String tabIconPathSelected, int color) {
        Bitmap iconNormal = spratActivity.getBitmap(tabIconPath);
        Bitmap iconSelected = spratActivity.getBitmap(tabIconPathSelected);
        tab.addTab(pageThis, tabName, iconNormal, iconSelected, tabView, color);
    }

    public int getTabBarHeight__N() {
        int tabHeight = tab.getHeight();
        // A height of zero or less means no layout pass has sized the container yet.
        if (tabHeight <= 0) {
            if(getLayoutParams() == null){
                // The view gets default layout params here when none are set, before it is
                // measured.
                setLayoutParams(generateDefaultLayoutParams());
            }
            // A zero measure spec is UNSPECIFIED, so the container reports its natural height.
            measure(0, 0);
            tabHeight = tab.getMeasuredHeight();
        }
        return tabHeight;
    }

    public void setCurrentTab(int index){tab.setCurrentTab(index);}

}
