/*
 * Launches WalksApp and prints its view tree, indented two spaces per level, with each view's
 * class, size and whether it is visible. It then prints the libraries SMFPlugin reports as loaded
 * and how many engine calls were recorded.
 */
package io.prirevo.walks;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.prirevo.engine.EngineLog;
import io.prirevo.plugin.SMFPlugin;

/**
 * Starts the program: mvn -B -q test -Dtest=StartWalksApp. Prints the view tree that WalksApp
 * shows and the calls that reached the stand-in engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWalksApp {

	@Test
	public void start() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		System.out.println("WalksApp shows:");
		print(app.getWindow().getDecorView(), "  ");
		System.out.println("Engine loaded: " + SMFPlugin.loadedLibraries);
		System.out.println("Calls that reached the engine (each printed above as engine <- ...): "
				+ EngineLog.calls().size());
	}

	/**
	 * Prints the view, then each child of a ViewGroup at two more spaces of indent, depth first.
	 * Views not VISIBLE are marked "(hidden)".
	 */
	private static void print(View v, String indent) {
		System.out.println(indent + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight()
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
