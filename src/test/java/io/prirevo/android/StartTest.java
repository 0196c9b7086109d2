/*
 * Starts the app activity from scratch and checks the startup path. The activity becomes the
 * shared instance and the engine library is loaded. The parent layout is the content view's first
 * child and holds the shown current page. JS classes queued before startup, including the SDK
 * plugin's classes, are registered with the engine. The handler's isInitialized flag is cleared by
 * reflection first, so createJSInterface queues the class instead of registering it at once.
 */
package io.prirevo.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import io.prirevo.engine.EngineLog;
import io.prirevo.plugin.SMFJS;
import io.prirevo.plugin.SMFJSHandler;
import io.prirevo.plugin.SMFPlugin;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startLoadsEngineShowsRootAndCreatesQueuedJsClasses() throws Exception {
		// A static field, so setBoolean takes a null target; this clears state an earlier test in
		// the same JVM may have set.
		Field initialized = SMFJSHandler.class.getDeclaredField("isInitialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
		// Queued until the system is ready.
		SMFJS.createJSInterface(Runnable.class, "probe");
		// Clears earlier calls so only startup calls are checked.
		EngineLog.clear();

		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();

		assertSame(app, SpratAndroidActivity.getInstance());
		assertTrue(SMFPlugin.loadedLibraries.contains("SpratEngine"));
		ViewGroup content = app.findViewById(android.R.id.content);
		assertSame(app.parent_layout, content.getChildAt(0));
		assertSame(app.parent_layout, app.currentPage.getParent());
		assertTrue(app.currentPage.isShown());
		// Registration uses the class's slash-separated name, with false as the second argument.
		assertTrue(EngineLog.calls().toString(), EngineLog.calls().contains(
				"io.prirevo.plugin.SMFJSHandler.initJSClass(\"java/lang/Runnable\", false)"));
		// The SDK's plugin, loaded by name, registered its entry classes and their result types.
		assertTrue(EngineLog.calls().contains("io.prirevo.plugin.SMFJSHandler.initJSClass("
				+ "\"com/cyvevex/digipass/sdk/obfuscated/DigipassActivator\", false)"));
		// The result type is registered as well as the entry class.
		assertTrue(EngineLog.calls().contains("io.prirevo.plugin.SMFJSHandler.initJSClass("
				+ "\"com/cyvevex/digipass/sdk/responses/GenerationResponse\", false)"));
	}
}
