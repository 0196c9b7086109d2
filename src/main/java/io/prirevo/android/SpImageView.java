/*
 * Draws an ImageView and, after each normal draw, fires event 128 through the activity with the
 * stored native event reference, so native code hears of every redraw.
 */
package io.prirevo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class SpImageView extends ImageView {

    public long eventJniRef;
    private SpratAndroidActivity spratActivity;

    public SpImageView(Context context,SpratAndroidActivity app) {
        super(context);
        spratActivity=app;
    }

    public void setEventJniRef(long eventJniRef) {
        this.eventJniRef = eventJniRef;
    }

    @Override
    protected void onDraw (Canvas canvas){
    	super.onDraw(canvas);
    	spratActivity.fireEvent(128, eventJniRef);
    }
}
