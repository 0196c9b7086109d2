/*
 * Wraps a MediaPlayerControl so that a media controller drives the player through it. start and
 * pause reach the player first and then switch the SpVideo into or out of full screen. Every query
 * and seek goes straight to the player unchanged.
 */
package io.prirevo.android.ui;

import android.widget.MediaController.MediaPlayerControl;

import io.prirevo.android.SpVideo;

/**
 * Hands every control of a media controller on to the player, and toggles the video's full
 * screen with it: playing from the controller enters full screen, pausing leaves it.
 */
public class FullscreenPlayerControl implements MediaPlayerControl {
    /**
     * The wrapped player does all the playback work, and this class keeps no playback state of its
     * own.
     */
    private MediaPlayerControl player;
    private SpVideo video;

    public FullscreenPlayerControl(MediaPlayerControl player, SpVideo video) {
        this.player = player;
        this.video = video;
    }

    @Override
    public void start() {
        player.start();
        // Full screen is entered only after the player has been told to start.
        video.setFullscreen(true);
    }

    @Override
    public void pause() {
        player.pause();
        // Leaving full screen is tied to pause, so any pause from the controller also exits full
        // screen.
        video.setFullscreen(false);
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return player.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return player.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return player.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return player.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
