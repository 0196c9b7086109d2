/*
 * A MediaController that wraps the given player in a FullscreenPlayerControl tied to an SpVideo,
 * and remembers the last timeout it was shown with. While that timeout is 0, hide requests are
 * ignored, so the controls stay until hideActually is called.
 */
package io.prirevo.android.ui;

import android.content.Context;
import android.widget.MediaController;

import io.prirevo.android.SpVideo;

public class FullscreenMediaController extends MediaController {
    private int mTimeout = 0;
    private SpVideo video;
    
    public FullscreenMediaController(Context context, SpVideo video) {
        super(context);
        this.video = video; 
    }
    
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        // Every player is wrapped together with the video before the superclass sees it.
        super.setMediaPlayer(new FullscreenPlayerControl(player, video));        
    }
    
    @Override
    public void hide() {
        // A timeout of 0, the default or the result of show(0), keeps the controls visible.
        if(mTimeout > 0) {
            super.hide();
        }
    }

    public void hideActually() {
        super.hide();   
    }
    
    @Override
    public void show() {
        // Reuses the last timeout instead of the platform default.
        super.show(mTimeout);
    }

    @Override
    public void show(int timeout) {
        mTimeout = timeout;
        super.show(mTimeout);
    }
}
