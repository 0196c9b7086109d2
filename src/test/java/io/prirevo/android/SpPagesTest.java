package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;

/** The engine shows its pages, with each transition. */
public class SpPagesTest extends EngineDriven {

	@Test
	public void newPageTakesOldPagesPlaceWithEachTransition() {
		DrawerLayout layout = app.parent_layout;
		idle();
		for (int transition = 0; transition < 3; transition++) {
			SpPage old = app.currentPage, page = new SpPage(app);
			app.showPage__N(page, transition);
			// the engine's call alone; the transition runs on the next frames
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertSame(page, app.currentPage);
			assertSame(layout, page.getParent());
			if (transition == 1) {
				// the old page's snapshot curls away on the GL view over the new page
				assertNull(old.getParent());
				assertTrue(layout.getChildAt(layout.indexOfChild(page) + 1).getAnimation() instanceof CurlAnimation);
			}
			if (transition == 2) {
				assertTrue(old.getAnimation() instanceof FlipAnimation);
				assertTrue(page.getAnimation() instanceof FlipAnimation);
			}
			idle();
			assertNull(old.getParent());
			assertEquals(layout.getChildCount() - 1, layout.indexOfChild(page));
		}
	}
}
