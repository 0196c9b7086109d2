/*
 * Rotates a view about the vertical axis through (centerX, centerY) and does so in only half of
 * the animation time. With in false the view turns from fromDeg to toDeg in the first half and
 * then holds. With in true it holds fromDeg in the first half and turns in the second. initialize
 * creates the Camera, and applyTransformation needs it for every frame.
 */
package io.prirevo.android;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private float fromDeg;
    private float toDeg;
    private float centerX;
    private float centerY;
    private boolean in;
    private Camera camera;

    public FlipAnimation(float centerX, float centerY, float fromDeg, float toDeg, boolean in) {
        this.fromDeg = fromDeg;
        this.toDeg = toDeg;
        this.centerX = centerX;
        this.centerY = centerY;
        this.in = in;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDeg;
        if (!in)
        {
            // With fromDeg 0 and toDeg 90 at t 0.25, the result is 0 + 90 × 0.25 × 2 = 45 degrees.
            if (interpolatedTime < 0.5)
                degrees += (toDeg - fromDeg) * interpolatedTime * 2;
            else
                degrees = toDeg;
        }
        else
        {
            // Going the same way, t 0.75 gives 0 + 90 × 0.25 × 2 = 45 degrees.
            if (interpolatedTime < 0.5)
                degrees = fromDeg;
            else
                degrees += (toDeg - fromDeg) * (interpolatedTime - 0.5) * 2;
        }
        
        final float centerXLocal = centerX;
        final float centerYLocal = centerY;
        final Camera aCamera = camera;
  
        final Matrix matrix = t.getMatrix();
 
        // save and restore keep each frame's rotation from adding up inside the shared camera.
        aCamera.save();
        aCamera.rotateY(degrees);
        aCamera.getMatrix(matrix);
        aCamera.restore();

        // Moving the center to the origin before the rotation and back after it makes the turn
        // pivot on the center and not on the top-left corner.
        matrix.preTranslate(-centerXLocal, -centerYLocal);
        matrix.postTranslate(centerXLocal, centerYLocal);
    }
}
