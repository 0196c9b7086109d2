package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import io.prirevo.android.ui.ZoomingVideoView;
import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpVideoTest {
	private WalksApp app;
	private SpVideo video;

	@Before
	public void start() {
		app = Robolectric.buildActivity(WalksApp.class).setup().get();
		video = new SpVideo(app);
		app.currentPage.addView(video);
		video.setPosition__N(10, 20, 320, 180, 0, 0);
		idle();
		EngineLog.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tiny clip in the app's data, known to the media player shadow as lasting 2 s. */
	private String clip() throws Exception {
		File f = new File(app.getFilesDir(), "clip.mp4");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 0, 0, 0, 8 });
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		return f.getPath();
	}

	private ZoomingVideoView play(String path, long ref) {
		video.playVideo__N(path, 0, false, ref);
		idle();
		ZoomingVideoView surface = (ZoomingVideoView) video.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
			c.surfaceCreated(holder);
		idle();
		return surface;
	}

	@Test
	public void playsInPageUntilCompletion() throws Exception {
		video.setProperties__N(2, 1, 0);
		ZoomingVideoView surface = play("resources://" + clip(), 42);
		System.out.println("CALLS " + EngineLog.calls());
		System.out.println("mp " + video.mediaPlayer + " playing " + surface.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		System.out.println("CALLS " + EngineLog.calls());
	}
}
