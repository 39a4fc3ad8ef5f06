/*
 * Fades a sparkle image in and out at random spots in a band near the middle of the frame, driven
 * by repeated outside calls to update. initialize sets the spot, timing and rotations. update adds
 * 0.06 to time, fades in over half the duration, fades out over the rest and scales the image with
 * alpha. When alpha reaches 0 it calls initialize again. Size and the image view are set on the
 * first initialize only.
 */
package com.prirovia.mindsetengine.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.utilities.Utilities;

public class MSCenterSparkle extends RelativeLayout {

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

    public MSCenterSparkle(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MSCenterSparkle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MSCenterSparkle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(int frameWidth, int frameHeight, int imageID) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        if(imageView == null) {

            // Size is 6–18% of frameHeight (0.6 × 10–30%).
            size = (frameHeight * (0.1f + (Globals.random.nextFloat() * 0.2f))) * 0.6f;

            int width = (int) size;
            int height = width;
            imageView = Utilities.createImageView(0, 0, width, height, imageID, this);
        }

        float pct = Globals.random.nextFloat();
        float w = frameHeight * 0.562f;
        // The band is w = 0.562 × frameHeight wide and centred in the frame, and x is offset by
        // 0.2w plus up to w. Example: a 1000 × 1000 frame gives x from 331.4 to 893.4 before
        // subtracting size/2.
        float x = ((frameWidth - w) / 2) + (w * 0.2f) + (w * pct);
        x -= size / 2;

        float y = (frameHeight * 0.4f) + (frameHeight * 0.3f * Globals.random.nextFloat());
        y -= size / 2;

        imageView.setImageAlpha(0);

        delay = 1 + Globals.random.nextFloat() * 4;
        duration = 3 + Globals.random.nextFloat() * 2;
        alphaDirection = true;

        time = 0;

        startX = x;
        // Start equals end, so the sparkle does not move; only rotation, scale and alpha change.
        endX = x;
        startY = y;
        endY = y;

        startRotation = Globals.random.nextFloat() * 360;
        endRotation = Globals.random.nextFloat() * 360;


    }



    public void update() {

        time += 0.06f;

        if(time > delay) {

            float moveTime = time - delay;
            float x, y;
            float sc;
            float movePct;

            if(alphaDirection) {
                // Example with duration 4: moveTime 1 gives alpha 0.5 and image alpha 102. Once
                // moveTime passes 2, alpha clamps to 1 and the fade-out branch takes over.
                alpha = moveTime / (duration / 2.0f);
                if(alpha > 1.0) {
                    alpha = 1.0f;
                    alphaDirection = false;
                }

                imageView.setImageAlpha((int)(0.8f * alpha * 255));
            }
            else {
                // Falls from 1 at half the duration to 0 at the full duration; with duration 4,
                // moveTime 3 gives 0.5.
                alpha = 1.0f - ((moveTime - duration / 2.0f) / (duration / 2.0f));

                if(alpha < 0) {
                    alpha = 0;
                }

                imageView.setImageAlpha((int)(0.8f * alpha * 255));

            }

            if(alpha == 0) {
                // loop back to beginning
                initialize(frameWidth, frameHeight, -1);
                return;
            }


            movePct = moveTime / duration;
            x = startX + ((endX - startX) * movePct);

            y = startY + ((endY - startY) * movePct);

            movePct = moveTime / duration;
            float sr = startRotation + ((endRotation - startRotation) * movePct);

            sc = alpha;

            imageView.setScaleX(sc);
            imageView.setScaleY(sc);
            imageView.setX(x);
            imageView.setY(y);
            imageView.setRotation(sr);

        }

        invalidate();
    }


}
