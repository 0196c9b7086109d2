package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import io.prirevo.android.ui.ZoomingVideoView;
import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpVideoTest {
	private static final String FIRE = "io.prirevo.android.SpratAndroidActivity.fireNativeEvent";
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

	/** Makes a tiny clip in the app's data, known to the media player shadow as lasting 2 s. */
	private String clip(String name) throws Exception {
		File f = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 0, 0, 0, 8 });
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		return f.getPath();
	}

	/** The engine plays target in the page: the video view's surface is created, so it gets the video. */
	private ZoomingVideoView open(String target, long ref) {
		video.playVideo__N(target, 0, false, ref);
		idle();
		ZoomingVideoView surface = (ZoomingVideoView) video.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
			c.surfaceCreated(holder);
		return surface;
	}

	/**
	 * Plays as the device's VideoView would once its surface exists: the path it was given goes to a
	 * MediaPlayer (the shadow), whose callbacks reach the listeners SpVideo set on the view.
	 */
	private ZoomingVideoView play(String target, long ref) {
		ZoomingVideoView surface = open(target, ref);
		final ShadowVideoView view = shadowOf(surface);
		final MediaPlayer mp = new MediaPlayer();
		mp.setOnCompletionListener(view.getOnCompletionListener());
		mp.setOnErrorListener(view.getOnErrorListener());
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer p) {
				view.getOnPreparedListener().onPrepared(p);
				if (view.getCurrentVideoState() == ShadowVideoView.START)
					p.start();
			}
		});
		try {
			mp.setDataSource(view.getVideoPath());
			mp.prepareAsync();
		} catch (Exception e) {
			view.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		idle();
		return surface;
	}

	@Test
	public void playsInPageWithControllerAndFullScreenUntilCompletion() throws Exception {
		video.setProperties__N(2, ZoomingVideoView.MSM_ASPECTFIT, 0);
		ZoomingVideoView surface = play("resources://" + clip("clip.mp4"), 42);
		assertEquals(View.VISIBLE, surface.getVisibility());
		assertTrue(video.mediaPlayer.isPlaying());
		// the player reports the clip's size: the view is measured by the scaling mode
		surface.setOriginalVideoSize(1920, 1080);
		idle();
		int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		surface.measure(exactly, exactly);
		assertEquals(562, surface.getMeasuredHeight());
		video.setProperties__N(2, ZoomingVideoView.MSM_ASPECTFILL, 0);
		idle();
		exactly = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY);
		surface.measure(exactly, exactly);
		assertEquals(1600, surface.getMeasuredWidth());

		// the user touches the video: the controller shows at the bottom of the video
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		assertEquals(View.VISIBLE, video.fsMediaController.getVisibility());
		assertEquals(video, ((View) video.fsMediaController.getParent()).getParent());
		// pause and play on the controller: playing from it fills the page
		View pause = video.fsMediaController.findViewById(app.getResources().getIdentifier("pause", "id", "android"));
		pause.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(surface).getCurrentVideoState());
		pause.performClick();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(View.GONE, video.fsMediaController.getVisibility());
		assertEquals(Arrays.asList(FIRE + "(32, 42)", FIRE + "(37, 42)", FIRE + "(6, 42)"), EngineLog.calls());
		assertEquals(320, video.getLayoutParams().width);
	}

	@Test
	public void missingFileAndSystemPlayer() throws Exception {
		play(new File(app.getFilesDir(), "none.mp4").getPath(), 7);
		assertEquals(Arrays.asList(FIRE + "(33, 7)"), EngineLog.calls());

		EngineLog.clear();
		video.playVideo__N("https://h/x.mp4", 0, true, 8);
		idle();
		Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("video/mp4", started.getType());
		// the user comes back from the system's player
		shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
		video.playVideo__N(null, 0, true, 9);
		idle();
		assertEquals(Arrays.asList(FIRE + "(32, 8)", FIRE + "(37, 8)", FIRE + "(6, 8)", FIRE + "(33, 9)"), EngineLog.calls());
	}

	/** A bundled video: the video view gets a URI of the video provider, which opens the clip among the assets. */
	@Test
	public void bundledVideoOpensThroughTheProvider() throws Exception {
		Uri uri = Uri.parse(shadowOf(open("walk.mp4", 5)).getVideoURIString());
		assertEquals(8, app.getContentResolver().openAssetFileDescriptor(uri, "r").getLength());
	}
}
