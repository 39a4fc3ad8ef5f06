/*
 * Animates a snowflake that falls from the top of the frame to 27.5% of its height while turning,
 * drifting sideways and fading out. Repeated outside calls to update drive it. initialize picks a
 * random x, the drift, timing and rotations. After the delay, update moves the flake linearly and
 * lowers its alpha from full to zero over the duration, then calls initialize for a new fall. Size
 * and the image view are fixed on the first call.
 */
package com.prirovia.mindsetengine.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.utilities.Utilities;

public class Snow extends RelativeLayout {

    public float size;
    public float alpha;
    public float time;
    public float duration;
    public boolean alphaDirection;
    public float delay;

    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float startRotation;
    public float endRotation;

    ImageView imageView;

    int frameWidth, frameHeight;

    public Snow(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Snow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Snow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(int frameWidth, int frameHeight, int imageID) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        if(imageView == null) {

            // Size is 0.55–1.65% of frameHeight.
            size = (frameHeight * (0.1f + (Globals.random.nextFloat() * 0.2f))) * 0.055f;

            int width = (int) size;
            int height = width;
            imageView = Utilities.createImageView(0, 0, width, height, imageID, this);
        }

        float x = Globals.random.nextFloat() * frameWidth;
        // this value is drawn but not used; snow always starts at the top
        Globals.random.nextFloat();
        float y = 0;

        imageView.setImageAlpha(0);

        // Delay is 1–5 and duration 3–4, in update's time units.
        delay = 1.0f + Globals.random.nextFloat() * 4;
        duration = 3+ Globals.random.nextFloat();
        alphaDirection = true;

        time = 0;

        startX = x;
        startY = y;
        endX = x + ((Globals.random.nextFloat() - 0.5f) * (frameWidth * 0.25f));
        endY = frameHeight * 0.275f;

        startRotation = Globals.random.nextFloat() * 360;
        endRotation = Globals.random.nextFloat() * 360;

    }



    public void update() {

        time += 0.06f;

        if(time > delay) {

            float moveTime = time - delay;
            float drawSize = size;
            float x, y;
            float movePct;

            // Here alpha is the elapsed fraction and the image alpha is its inverse. Example:
            // duration 3.5 and moveTime 1.75 give 0.5 and image alpha 127.
            alpha = moveTime / duration;
            if(alpha > 1.0) {
                alpha = 1.0f;
            }
            float al = 1.0f - alpha;

            imageView.setImageAlpha((int)(al * 255));

            // The restart is tested on elapsed time rather than alpha, once the fall is complete.
            if(moveTime >= duration) {
                // loop back to beginning
                initialize(frameWidth, frameHeight, -1);
                return;
            }

            movePct = moveTime / duration;
            x = startX + ((endX - startX) * movePct);
            y = startY + ((endY - startY) * movePct);

            // The flake is drawn one size above and one size left of the interpolated point.
            y -= (drawSize);

            movePct = moveTime / duration;
            float sr = startRotation + ((endRotation - startRotation) * movePct);

            imageView.setX(x - drawSize);
            imageView.setY(y);
            imageView.setRotation(sr);

        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
