/*
 * Embeds video playback in a FrameLayout driven by native calls. The __N control methods post
 * their work to the activity's UI thread, where playVideo__N either hands the target to an outside
 * viewer through an ACTION_VIEW intent or lazily adds a ZoomingVideoView surface and calls
 * openVideo. openVideo resumes a paused player or, once both a path and a surface holder exist,
 * releases the old player and builds a new one in createMediaPlayer, which resolves the path to a
 * file, URL or content URI and starts it. Playback milestones go back to native code as numbered
 * events, using the event reference from the last play call. hideBeforeAnimation stops the video
 * and makes play requests wait in the animation_ fields until showAfterAnimation replays them or
 * the last path, while geometry, visibility, animation and touch go to one AndroidUI shared by
 * every instance.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.VideoView;

import io.prirevo.android.ui.FullscreenMediaController;
import io.prirevo.android.ui.ZoomingVideoView;

public class SpVideo  extends FrameLayout implements
SurfaceHolder.Callback,
AndroidUI.WithAnimatable,
AndroidUI.WithGesture,
AndroidUI.WithEvents,
AndroidUI.WithGeometry,
AndroidUI.WithEffects,
AndroidUI.WithAccessibilityIdentifier
{

    /**
     * True while the media controller is on screen; a touch on the video only shows the controller
     * when this is false, and the focus listener and the delayed hide reset it.
     */
    boolean controlsShown=false;

    /**
     * Values of videoControlStyle: NONE creates no controller and makes setFullscreen do nothing,
     * EMBEDDED and FULLSCREEN both create a controller, and only FULLSCREEN resizes the view to
     * fill its parent.
     */
    private final static int VCS_NONE = 0;
    private final static int VCS_EMBEDDED = 1;
    private final static int VCS_FULLSCREEN = 2;


    FullscreenMediaController fsMediaController;
    MediaPlayer mediaPlayer;
    ZoomingVideoView surfaceView;
    private SurfaceHolder surfaceHolder;
    private VideoView videoView;

    /**
     * Path of the current player; a play call with a different path releases that player first,
     * while the same path keeps it so a paused video can resume.
     */
    private String playingVideoPath;

    /**
     * Static, so every SpVideo instance goes through this one helper for position, visibility,
     * elevation, events, touch and animation.
     */
    private static AndroidUI androidUi = new AndroidUI();
    /**
     * Layout params saved on entering fullscreen; non-null means fullscreen is active, and
     * setFullscreen uses it both as that flag and to restore the size.
     */
    private ViewGroup.LayoutParams embeddedLayoutParams;
    AndroidUI.EventNativeBridge jniEvents;



    SpratAndroidActivity spratActivity;
    /**
     * Native reference passed with every playback event (32, 37, 33, 6); each play call replaces
     * it, so events always report against the latest request.
     */
    long playActionsEventJni;

    /**
     * Arguments of a play call that came while animationTime was set; showAfterAnimation replays
     * them when animation_target is non-null.
     */
    private long animation_eventJni;
    private int animation_loopcount;
    private String animation_target;
    private boolean animation_playInDefaultPlayer;
    private long eventJniRef;
    /**
     * Start offset in milliseconds, taken from seconds in setProperties__N and used by seekTo on
     * every fresh start.
     */
    private int initialPlayTime;

    /**
     * Ripple state: the color list and mask are set on their own and only used when
     * setRippleEffectEnabled builds a new RippleDrawable.
     */
    private Drawable rippleDrawable = null;
    private ColorStateList rippleColorState = null;
    private Drawable rippleMask = null;

    /**
     * Set by openVideo and cleared by stop, pause and completion; showAfterAnimation replays the
     * last path only while it is true.
     */
    private boolean wasPlaying = false;
    private boolean touchEnable;
    private boolean parentTouchEnable;
    /**
     * While true, playVideo__N only stores its arguments instead of playing.
     */
    private boolean animationTime;
    private int movieScalingMode;
    private int videoControlStyle;
    private String path;
    /**
     * Set on pause and cleared by release and by every branch of openVideo; it decides whether
     * openVideo resumes or builds a new player.
     */
    private boolean paused;
    /**
     * Visibility to restore after an animation: setVisible__N records what was asked for, and
     * hideBeforeAnimation records the current value.
     */
    private int visibityInAnimation;

    public SpVideo(SpratAndroidActivity spratActivity) {
        super(spratActivity);
        this.spratActivity = spratActivity;
        this.playingVideoPath = null;
        // Black background behind the letterboxed video; disabling the ripple resets to this same
        // color.
        this.setBackgroundColor(Color.BLACK);
        this.initialPlayTime = 0;
        if (Build.VERSION.SDK_INT >= 21){
            // From API 21 the default state list animator can change elevation on press; removing
            // it leaves the elevation set through setElevation__N as the only one.
            SpVideo.this.setStateListAnimator(null);
        }
    }
    public void setVideoVisible(int v){
        // Checked when the call is made, so a call before the first play does nothing, even if a
        // play is already queued on the UI thread.
        if (surfaceView != null) {
            this.spratActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    surfaceView.setVisibility(v);
                }
            }
            );
        }
    }

    public void playVideo__N(final String _target, final  int  loopcount,final  boolean playInOSVideoPlayer,final long eventsJni){
        spratActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){

                String target  = _target;
                if (target!=null && target.startsWith("resources://")) {
                    target = target.substring(12);
                }
                // During an animation the request is only recorded; a later call in the same
                // animation overwrites an earlier one, so only the last is replayed.
                if (animationTime) {
                    animation_eventJni = eventsJni;
                    animation_loopcount = loopcount;
                    animation_target = target;
                    animation_playInDefaultPlayer = playInOSVideoPlayer;
                } else {
                    animation_eventJni = 0;
                    animation_loopcount = 0;
                    animation_target = null;
                    playActionsEventJni = eventsJni;
                    if (playInOSVideoPlayer) {
                        try {
                            Intent intent;
                            if (target.toLowerCase().startsWith("http://") || target.toLowerCase().startsWith("https://")){//be sure it is video not something else
                                 intent = new Intent(Intent.ACTION_VIEW);
                                 intent.setDataAndType(Uri.parse(target), "video/mp4");
                            } else {
                                 // Non-web targets get no MIME type, so the system picks a viewer
                                 // from the URI alone.
                                 intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                            }
                            // Events 32 and 37 are fired around the activity launch, the same pair
                            // onPreparedListener fires around mp.start(). The reference is stored
                            // on the activity, which reports the result for request code 113
                            // against it.
                            spratActivity.fireNativeEvent(32,playActionsEventJni);
                            spratActivity.setPlayVideoEventJniRef(playActionsEventJni);
                            spratActivity.startActivityForResult(intent, 113);
                            spratActivity.fireNativeEvent(37,playActionsEventJni);
                        } catch (Exception e) {
                            // Any failure to build or launch the intent, such as no app handling
                            // it, is reported as event 33 instead of being thrown.
                            e.printStackTrace();
                            spratActivity.fireNativeEvent(33, playActionsEventJni);
                        }
                    } else {
                        // The surface is created once and reused; registering this class as holder
                        // callback means surfaceCreated runs after addView attaches it, which is
                        // when the holder becomes available.
                        if (surfaceView==null){
                            surfaceView = new ZoomingVideoView(spratActivity);
                            surfaceView.setVideoProperties(movieScalingMode);
                            surfaceView.getHolder().addCallback(SpVideo.this);
                            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                            FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.CENTER);
                            surfaceView.setLayoutParams(l1);
                        }
                        if (surfaceView.getParent()==null){
                            SpVideo.this.addView(surfaceView);
                        }
                        path = target;
                        playActionsEventJni = eventsJni;

                        // Switching, for example, from a.mp4 to b.mp4 releases the current player,
                        // which also clears paused, so openVideo starts b.mp4 fresh instead of
                        // resuming a.mp4.
                        if(SpVideo.this.playingVideoPath != null && SpVideo.this.path != null && !SpVideo.this.path.equals(SpVideo.this.playingVideoPath) ){
                            SpVideo.this.release();
                        }
                        playingVideoPath = path;
                        surfaceView.setVisibility(View.VISIBLE);
                        // If the surface holder does not exist yet, openVideo does nothing and
                        // surfaceCreated starts playback once the surface is ready.
                        openVideo();
                    }
                }
            }
        });
    }

    public void setProperties__N(int controlStyle, final int _movieScalingMode, int playTime) {
        this.videoControlStyle = controlStyle;
        final int scalingMode = _movieScalingMode; 
        this.movieScalingMode = scalingMode;
        // Seconds to milliseconds: playTime 5 gives 5000, which seekTo uses on the next fresh
        // start; a player that is already running is not moved.
        this.initialPlayTime = playTime * 1000;
        if (this.surfaceView != null) {
            this.spratActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the scaling mode is pushed to an existing surface; the control style
                    // takes effect the next time createMediaPlayer runs.
                    surfaceView.setVideoProperties(scalingMode);
                }
            }
            );
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void stopVideo__N(){
        spratActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Clearing wasPlaying and a stored play stops showAfterAnimation from restarting the video.
                wasPlaying = false;
                animation_target = null;
                release();
                if (surfaceView != null) {
                    // GONE rather than INVISIBLE, so the surface takes no space and its last frame
                    // is not kept on screen.
                    surfaceView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setAnimationTime__N(boolean animationTime) {
        this.animationTime = animationTime;
    }

    public void hideBeforeAnimation(){
        spratActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Set here as well as through setAnimationTime__N, so play calls arriving during
                // the animation are deferred even if native code did not set the flag.
                animationTime = true;
                // release leaves wasPlaying as it is, so a video playing now is replayed by
                // showAfterAnimation.
                release();
                visibityInAnimation = getVisibility();
                if (surfaceView!=null){
                    surfaceView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showAfterAnimation(){
        spratActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                setVisibility(visibityInAnimation);
                // Must be cleared before the replay below, or playVideo__N would just store the
                // request again.
                animationTime = false;
                if (animation_target != null){
                    // Plays with the arguments stored during the animation.
                    playVideo__N(animation_target, animation_loopcount, animation_playInDefaultPlayer, animation_eventJni);
                } else if (wasPlaying){
                    if (path != null){
                        // No play call came during the animation: replays the embedded path with
                        // the event reference of the last play.
                        playVideo__N(path, animation_loopcount, false, playActionsEventJni);
                    }
                }
            }
        });

    }

    /**
     * Runs on the UI thread, like the other control methods. paused makes the next
     * openVideo resume instead of recreating the player.
     */
    public void pauseVideo__N(){
        spratActivity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                wasPlaying = false;
                animation_target = null;
                // videoView is checked first because once createMediaPlayer has run it stays set,
                // and the mediaPlayer branch applies only when no VideoView was created.
                if (videoView != null){
                    paused = true; videoView.pause();
                    stopLogging();
                }else if (mediaPlayer != null){
                    paused = true;
                    mediaPlayer.pause();
                    stopLogging();
                }
            }
        });
    }

    @Override
    public void setPosition__N(final int left, final int top, final int width, final int height,final int right, int bottom) {
        androidUi.setPosition(this, left, top, width, height, right,bottom);
    }

    @Override
    public void setVisible__N(boolean visible, boolean enabled,boolean showOnTop) {
        visibityInAnimation = visible?View.VISIBLE:View.GONE;
        androidUi.setVisible(this,visible,enabled,showOnTop);
    }

    @Override
    public void setElevation__N(float elevationValue) {
        androidUi.setElevation(this,elevationValue);
    }

    @Override
    public void resetZ__N(float original) {
        setRippleEffectEnabled(this,false);
        androidUi.resetZ(this,original);
    }

    @Override
    public void enableEvent__N(long jniEventRef, int event) {
        eventJniRef = jniEventRef;
        // The helper gets the current handler and returns the one to keep, so repeated calls for
        // different events can build on the same handler.
        jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, jniEventRef, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only when both this view and its parent allow it; otherwise
        // returning false passes the event on.
        if(touchEnable && parentTouchEnable)
        return super.onTouchEvent(event);

        return false;
    }

    @Override
    public void enableTouch__N(boolean touchEnabled, boolean parentTouchEnable) {
        this.parentTouchEnable = parentTouchEnable;
        touchEnable = touchEnabled;
        // The helper gets the combined flag, so a disabled parent turns touch off even when this
        // view enables it.
        jniEvents = androidUi.enableTouch(this, jniEvents, touchEnabled&&parentTouchEnable);
    }

    private void release(){
        // Clearing paused makes the next openVideo build a new player instead of resuming the
        // stopped one.
        paused = false;
        if (videoView != null){
            // Only the VideoView is stopped here; mediaPlayer may still point to the player it
            // handed to onPrepared, and it is not released separately.
            videoView.stopPlayback();
            stopLogging();
        }else if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            stopLogging();
        }
    }

    public void openVideo() {
        // Set even when no branch below runs, for example when the surface is not ready yet, so a
        // later showAfterAnimation still replays the path.
        wasPlaying = true;
        if (this.paused && videoView != null){
            paused = false;
            this.videoView.start();
            startLogging();
        } else if (this.paused && mediaPlayer != null) {
            paused = false;
            this.mediaPlayer.start();
            startLogging();
        } else if (path != null && this.surfaceHolder != null) {
            paused = false;
            this.release();
            createMediaPlayer();
        } 
    }

    /**
     * Events 32 and 37 come on either side of mp.start(), so native code sees the same pair as for
     * the external player launch.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener(){
        @Override
        public void onPrepared(MediaPlayer mp) {
            spratActivity.fireNativeEvent(32,playActionsEventJni);
            mp.getVideoWidth();
            mp.getVideoHeight();
            mp.start();
            mp.getVideoWidth();
            mp.getVideoHeight();
            spratActivity.fireNativeEvent(37,playActionsEventJni);
            startLogging();
        }
    };

    MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener () {
        @Override
        public boolean onError(MediaPlayer mp,int what, int extra) {
            spratActivity.fireNativeEvent(33,playActionsEventJni);
            // A false return marks the error as not handled; a bare MediaPlayer then also calls
            // its completion listener, so event 6 can follow event 33.
            return false;
        }
    };

    MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Passes the decoded frame size to the zooming view; the player only exists once the
            // surface does, so surfaceView is set here.
            surfaceView.setOriginalVideoSize(width, height);
        }
    };

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Cleared so that a finished video is not replayed after a later animation.
            wasPlaying = false;
            spratActivity.fireNativeEvent(6,playActionsEventJni);
            // Completion also leaves fullscreen; setFullscreen(false) does nothing unless
            // fullscreen was entered.
            setFullscreen(false);
        }
    };

    void startPlayingViaMediaPlayer() {
        // Listeners are set before the data source, so a failing source still reaches
        // onErrorListener; the display is set before prepareAsync, which returns at once and
        // leaves the start to onPreparedListener.
        this.mediaPlayer.setOnPreparedListener(onPreparedListener);

        this.mediaPlayer.setOnErrorListener(onErrorListener);

        this.mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);

        setPathToMediaPlayer();

        this.mediaPlayer.setDisplay(surfaceHolder);

        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        this.mediaPlayer.prepareAsync();
        this.mediaPlayer.setOnCompletionListener(onCompletionListener);
        this.mediaPlayer.seekTo(initialPlayTime);

        this.requestFocus();
        this.invalidate();
    }

    private void createMediaPlayer() {
        // ZoomingVideoView is used as the VideoView, so from here on release, pause and openVideo
        // take the videoView branches.
        videoView  = surfaceView;

        if (videoControlStyle == VCS_EMBEDDED || videoControlStyle == VCS_FULLSCREEN) {
            // A new controller is made on each fresh start, but only for the two styles with
            // controls; with VCS_NONE fsMediaController stays as it was.
            fsMediaController = new FullscreenMediaController(spratActivity, this);
        }


        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (videoControlStyle == VCS_EMBEDDED || videoControlStyle == VCS_FULLSCREEN) {
                    if (!controlsShown) {
                        showHideMediaController();
                    }
                }

                // Every touch on the video is consumed, whether or not controls are shown, so it
                // does not go on to other handlers.
                return true;
            }
        });

        videoView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (controlsShown) {
                    // Losing or gaining focus hides a shown controller at once instead of waiting
                    // for the delayed hide.
                    fsMediaController.setVisibility(View.GONE);
                    fsMediaController.hideActually();
                    controlsShown = false;
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The VideoView's internal player is stored so the size listener can be attached;
                // VideoView starts playback itself because start() was already requested below.
                mediaPlayer = mp;
                mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
                spratActivity.fireNativeEvent(32,playActionsEventJni);
                spratActivity.fireNativeEvent(37,playActionsEventJni);
                startLogging();
                requestFocus();
                invalidate();
            }
        });

        videoView.setOnErrorListener(onErrorListener);


        videoView.setOnCompletionListener(onCompletionListener);

        setPathToMediaPlayer();
        // Only a fresh start gets here; the seek follows the path, which resets a pending seek.
        videoView.seekTo(initialPlayTime);

        // Called before preparation ends; the VideoView keeps it as its target state and begins
        // playing once prepared.
        videoView.start();
    }

    protected void showHideMediaController() {
        // Set first so touches during the next three seconds do not show the controller again.
        controlsShown = true;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoView.getLayoutParams();
        videoView.setLayoutParams(params);
        videoView.setMediaController(fsMediaController);
        // The 3000 ms timeout here matches the delayed hide posted at the end, which also resets
        // controlsShown.
        fsMediaController.show(3000);
        fsMediaController.setVisibility(View.VISIBLE);

        // The controller's own FrameLayout is moved under the video's parent, spanning its width
        // at the bottom; this needs the controller to already sit in a FrameLayout inside a
        // ViewGroup.
        final FrameLayout f = ((FrameLayout)fsMediaController.getParent());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.BOTTOM;
        ((ViewGroup)f.getParent()).removeView(f);
        ((FrameLayout)videoView.getParent()).addView(f,lp);

        fsMediaController.setAnchorView(videoView);

        fsMediaController.setMediaPlayer(videoView);
        final Runnable action = new Runnable() {

            @Override
            public void run() {
                try {
                    fsMediaController.hideActually();
                    fsMediaController.setVisibility(View.GONE);

                    controlsShown = false;
                } catch (RuntimeException e) {
                   e.printStackTrace();
                }
            }
        };
        fsMediaController.postDelayed(action, 3000);
    }

    private void setPathToMediaPlayer() {
        String name = null;
        Uri uri = null;
        // Absolute paths under the app's database folder, external storage or /mnt/ext and network
        // URLs are passed as names; anything else is served by a content provider.
        if (this.path.startsWith(this.spratActivity.getDbPath__N())
                || this.path.startsWith(Environment
                .getExternalStorageDirectory().toString())
                || this.path.startsWith("/mnt/ext")) {
            name = this.path;
        } else if (this.path.startsWith("http://")
                || this.path.startsWith("https://")
                || this.path.startsWith("rtsp://")) {
            name = this.path;
        } else {
            String usingPath = this.path;
            // "/datatables/a.mp4" becomes "datatables/a.mp4" so it can be joined after the
            // provider's authority.
            if (usingPath.startsWith("/datatables")) {
                usingPath = usingPath.substring(1);
            }
            // The provider authority uses the activity class name's second-to-last segment:
            // "x.y.demo.MainActivity" gives "demo", and "demo.Main" also gives "demo" because the
            // second lastIndexOf returns -1.
            String sprat = this.spratActivity.getClass().getName();
            int last_loc1 = sprat.lastIndexOf('.');
            int last_loc0 = sprat.lastIndexOf('.', last_loc1 - 1) + 1;
            String package_name = sprat.substring(last_loc0, last_loc1);
            uri = Uri.parse("content://biz.mobinex.android.apps."
                    + package_name + ".videoprovider/" + usingPath);
        }
        if (name != null) {
            playVideoFromName(name);
        } else if (uri != null) {
            playVideoFromUri(uri);
        }
    }

    private void playVideoFromUri(Uri uri) {
        // With a VideoView the URI is only stored; with a bare MediaPlayer a failing setDataSource
        // is reported as event 33 and not thrown.
        if (this.videoView != null) {
            this.videoView.setVideoURI(uri);
        } else {
            try {
                this.mediaPlayer.setDataSource(this.spratActivity, uri);
            } catch (Exception e) {
                e.printStackTrace();
                this.spratActivity.fireNativeEvent(33, this.playActionsEventJni);
            }
        }
    }

    private void playVideoFromName(String name) {
        // Same split as playVideoFromUri, for file paths and network URLs.
        if (this.videoView != null) {
            this.videoView.setVideoPath(name);
        } else {
            try {
                this.mediaPlayer.setDataSource(name);
            } catch (Exception e) {
                e.printStackTrace();
                this.spratActivity.fireNativeEvent(33, this.playActionsEventJni);
            }
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder is kept so openVideo can start a fresh player after a later play call.
        this.surfaceHolder = holder;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        // Only starts playback the first time a surface appears; after createMediaPlayer has run,
        // playVideo__N calls openVideo directly.
        if (this.videoView == null){
            this.openVideo();
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    void startLogging(){
        // Starts a timed "VideoPlaying" event on the activity; each stop, pause or release ends it
        // through stopLogging.
        spratActivity.flurryLogEvent__N("VideoPlaying", true,null,null);
    }
    private void stopLogging() {
        spratActivity.flurryEndTimedEvent__N("VideoPlaying");
    }


    public void setFullscreen(boolean state) {
        ViewGroup.LayoutParams currentParams = embeddedLayoutParams;

        if (state) {
            // Entering only works with a control style and when not already fullscreen, so a
            // second call does not overwrite the saved params.
            if (videoControlStyle != VCS_NONE && currentParams == null) {
                embeddedLayoutParams = getLayoutParams();
                if (videoControlStyle == VCS_FULLSCREEN) {
                    // FULLSCREEN fills the parent from 0,0; EMBEDDED keeps its size and is only
                    // moved on top of the page.
                    setLayoutParams(new AbsoluteLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT, 0, 0)
                    );
                    requestLayout();
                }
                setVideoPageVisibility(state);
            }
        } else if (videoControlStyle != VCS_NONE && currentParams != null) {
            // Leaving runs the same steps in reverse: drop the on-top order, restore the saved
            // size, then clear the saved params.
            setVideoPageVisibility(state);
            if (videoControlStyle == VCS_FULLSCREEN) {
                setLayoutParams(currentParams);
                requestLayout();
            }
            embeddedLayoutParams = null;
        }
    }

    private void setVideoPageVisibility(final boolean state) {
        ViewParent parent = getParent();
        // Draw order changes only apply when the direct parent is an SpPage; otherwise only the
        // layout params change.
        if (parent instanceof SpPage) {
            AndroidUI.DrawOrder drawOrder = ((SpPage)parent).getDrawOrder();
            drawOrder.changeOnTop((ViewGroup)parent, this, state);
        }
    }

    @Override
    public void animate__N(long animationContext, String targetProperty, String targetValue, int transitionType, int duration, long jniEventRef) {
        androidUi.animate(this, animationContext, targetProperty, targetValue, transitionType, duration  ,jniEventRef);
    }

    @Override
    public void revealAnimate__N(long animationContext, String targetProperty,
            int revealCenterX, int revealCenterY, int from, int to, long jniEventRef) {
        androidUi.revealAnimate(this, animationContext, targetProperty,revealCenterX , revealCenterY, from, to, jniEventRef);
    }

    @Override
    public void setRippleEffectColor__N(int color) {
        setRippleEffectColor(color);
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
        setRippleEffectEnabled(this, enabled);
    }
    @Override
    public void setRippleEffectMask__N(String maskPath) {
        setRippleEffectMask(maskPath);
    }

    void setRippleEffectColor(int color)
    {
        if (Build.VERSION.SDK_INT >= 21) {
            int alphaValue = 255;
            alphaValue = alphaValue << 24;
            // Red and blue swap places and alpha is forced to opaque: 0x00112233 gives red 0x11 in
            // the low byte, blue 0x33 in bits 16 to 23 and green 0x22 unchanged, so 0xFF332211.
            int redChannel = (color & 0x00ff0000) >> 16;
            int blueChannel = (color & 0x000000ff) << 16;
            int greenChannel = (color & 0x0000ff00);
            int colorWitChannels = alphaValue | redChannel | blueChannel | greenChannel;
            // One state, enabled, so the color applies whenever the view is enabled.
            int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled }, // enabled
            };
            int[] colors = new int[] {
                (colorWitChannels)
            };
            rippleColorState = new ColorStateList(states, colors);
        }
    }

    void setRippleEffectEnabled(final View v, boolean enabled)
    {
        if (Build.VERSION.SDK_INT >= 21) {
            Drawable list = v.getBackground();
            // A new ripple is built when none exists yet or when the background has changed since,
            // so an existing ripple is not wrapped a second time.
            if (enabled && (rippleDrawable == null || (rippleDrawable !=null && !list.equals(rippleDrawable))))
            {
                // Without a color set through setRippleEffectColor the ripple is opaque white.
                if (rippleColorState == null) {
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_enabled} // enabled
                    };

                    int[] colors = new int[]{
                        (0xffffffff)
                    };

                    rippleColorState = new ColorStateList(states, colors);
                }
                // The current background becomes the ripple's content and rippleMask limits where
                // the ripple draws; a mask set later needs another enable to take effect.
                rippleDrawable = new RippleDrawable(rippleColorState
                                 , list, rippleMask);
                SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
                      public void run() {
                        v.setBackground(rippleDrawable);
                        v.setClickable(true);
                      }
                });
            } else if (! enabled) {
                spratActivity.runOnUiThread(new Runnable() {
                      public void run() {
                        v.setBackground(null);
                        // Turning the ripple off puts back the constructor's black background and
                        // makes the view not clickable.
                        v.setBackgroundColor(Color.BLACK);
                        v.setClickable(false);
                      }
                });
            }
        }
    }
    void setRippleEffectMask(String maskPath)
    {
        if (maskPath == null) {
            rippleMask = null;
        } else {
            boolean fromNetwork = false;
            // Masks named with the temp_adwnMx_ prefix, like all masks on an emulator, are loaded
            // as bitmaps through the activity; a null bitmap leaves the previous mask.
            if (maskPath.startsWith("temp_adwnMx_")){
                fromNetwork = true;
            }
            if (fromNetwork ||SpratAndroidActivity.getInstance().isemulator) {
                Bitmap iconBitmap =  SpratAndroidActivity.getInstance().getBitmap(maskPath);
                if (iconBitmap != null)
                rippleMask =  new BitmapDrawable(iconBitmap);
            } else {
                // Other names map to a drawable resource: "Mask.PNG" becomes "mask"; an unknown
                // name gives id 0 and keeps the previous mask, and an empty name changes nothing.
                if (maskPath.length() > 0) {
                    if (maskPath.contains("."))
                    maskPath = maskPath.substring(0, maskPath.indexOf('.'));
                    maskPath = maskPath.toLowerCase();
                    Context context = SpratAndroidActivity.getInstance();
                    int id = context.getResources().getIdentifier(maskPath, "drawable", context.getPackageName());
                    if (id != 0)
                    rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
                }
            }
        }
    }

    /**
     * Gestures and pinch are not supported by this view: adding and removing do nothing and pinch
     * always reports false.
     */
    @Override public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {

    }

    @Override public void removeGesture__N(String gestureId) {

    }
    @Override
    public boolean isPinchEnabled() {
        return false;
    }

    @Override
    public void setPinchEnabled(boolean pinch) {

    }
      @Override public boolean getTouchEnabled() {
        return touchEnable;
    }

    @Override
    public void setAccessibilityIdentifier__N(String appiumId) {
        // The identifier is looked up as an id resource of the app's package; an unknown name
        // gives 0, which is then set as the view id.
        int hashId = getResources().getIdentifier(appiumId, "id", spratActivity.getPackageName());
        this.setId(hashId);
    }
}
