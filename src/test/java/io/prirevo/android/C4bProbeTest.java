package io.prirevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class C4bProbeTest {
	@Test
	public void probe() {
		System.out.println("GM " + ConfigurationRegistry.get(GraphicsMode.Mode.class));
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		for (View v : new View[] { new SpToggle(app), new SpSwitch(app), new SpSwitchButton(app) }) {
			app.currentPage.addView(v);
			((AndroidUI.WithGeometry) v).setPosition__N(0, 0, 200, 100, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 200, 100);
			Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			b.setDensity(480);
			Canvas c = new Canvas(b);
			System.out.println("density " + c.getDensity() + " bg " + v.getBackground() + " w " + v.getWidth());
			v.draw(c);
			int n = 0;
			for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) if (b.getPixel(x, y) != 0) n++;
			System.out.println(v.getClass().getSimpleName() + " painted=" + n + " after density " + c.getDensity());
		}
	}
}
