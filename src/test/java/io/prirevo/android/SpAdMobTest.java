/*
 * Puts two ad views on the page, one fully configured and one with no ad unit, loads both, and
 * checks the banner's size and unit and the engine events its listener sends. The view without a
 * unit is expected to report a failed load with errorCode 1 under its own type, 145, for reference
 * 78.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpAdMobTest {
	private static final String ACT = "io.prirevo.android.SpratAndroidActivity.";

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerSizedOnceLoadsAndReportsItsLifecycle() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpAdMob ad = new SpAdMob(app);
		SpAdMob noUnit = new SpAdMob(app);
		app.currentPage.addView(ad);
		app.currentPage.addView(noUnit);
		ad.enableEvent__N(77, 144);
		noUnit.enableEvent__N(78, 145);
		// Size 2 is expected to be the medium rectangle, 300 by 250 dp.
		ad.setBannerSize__N(2);
		ad.setBannerSize__N(0); // a second size is ignored
		ad.setAdUnitId__N("unit-1");
		// Only the first unit id is kept, as asserted on adview below.
		ad.setAdUnitId__N("unit-2");
		ad.setTestDevices__N(new Vector<String>(Arrays.asList("Emulator", "abc")));
		ad.setAdRequestGender__N(1);
		ad.setAdRequestBirthdate__N("Jan 1, 1990");
		ad.setAdRequestLocation__N(41.0f, 29.0f);
		ad.setPosition__N(5, 6, 9, 9, 0, 0);
		idle();
		EngineLog.clear();
		ad.load__N();
		noUnit.load__N();
		idle();

		ViewGroup.LayoutParams lp = ad.getLayoutParams();
		// The expected pixels scale dp by the larger of xdpi and densityDpi over 160. At 320 dpi
		// that gives 600 by 500.
		float scale = Math.max(app.getResources().getDisplayMetrics().xdpi, app.getResources().getDisplayMetrics().densityDpi) / 160;
		assertEquals(Arrays.asList(Math.round(300 * scale), Math.round(250 * scale)), Arrays.asList(lp.width, lp.height));
		assertEquals(AdSize.MEDIUM_RECTANGLE, ad.adview.getAdSize());
		assertEquals("unit-1", ad.adview.getAdUnitId());

		// Opened, left-application and closed are expected to report 146, 148 and 147 in call
		// order, all for reference 77, after the load's 144.
		ad.mAdListener.onAdOpened();
		ad.mAdListener.onAdLeftApplication();
		ad.mAdListener.onAdClosed();
		assertEquals(Arrays.asList(ACT + "fireEvent(144, 77)", ACT + "fireNativeEvent(145, \"{\"errorCode\":1}\", 78)",
				ACT + "fireEvent(146, 77)", ACT + "fireEvent(148, 77)", ACT + "fireEvent(147, 77)"), EngineLog.calls());
	}
}
