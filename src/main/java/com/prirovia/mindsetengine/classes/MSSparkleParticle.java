/*
 * Fades a sparkle image in and out while it drifts from a random point in the frame, driven by
 * repeated outside calls to update. initialize picks the start point, a drift end point, timing
 * and rotations. update adds 0.06 to time, fades in over the first half of the duration and out
 * over the second, and scales the image with alpha. When alpha reaches 0 it restarts through
 * initialize. Size and the image view are fixed on the first initialize.
 */
package com.prirovia.mindsetengine.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.utilities.Utilities;

public class MSSparkleParticle extends RelativeLayout {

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

    public MSSparkleParticle(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MSSparkleParticle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MSSparkleParticle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(int frameWidth, int frameHeight, int imageID) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        if(imageView == null) {

            size = (frameHeight * (0.1f + (Globals.random.nextFloat() * 0.2f))) * 0.6f;

            int width = (int)size;
            int height = width;
            imageView = Utilities.createImageView(0, 0, width,height, imageID, this);
        }

        float x = Globals.random.nextFloat() * frameWidth;
        float y = frameHeight * Globals.random.nextFloat();



        imageView.setImageAlpha(0);

        // Delay is 0.5–4.5 and duration 3–6, in the units that update adds 0.06 to per call.
        delay = 0.5f + Globals.random.nextFloat() * 4;
        duration = 3 + Globals.random.nextFloat() * 3;
        alphaDirection = true;

        time = 0;

        startX = x;
        startY = y;
        // Each axis drifts by up to ±12.5% of frameWidth. Example: frameWidth 1000 and a random
        // 0.9 put the end 100 past the start.
        endX = x + ((Globals.random.nextFloat() - 0.5f) * (frameWidth * 0.25f));
        endY = y + ((Globals.random.nextFloat() - 0.5f) * (frameWidth * 0.25f));

        startRotation = Globals.random.nextFloat() * 360;
        endRotation = Globals.random.nextFloat() * 360;

    }



    public void update() {

        time += 0.06f;

        if(time > delay) {

            float drawX, drawY, drawSize, drawRotation;
            float scale;
            float movePct;
            float moveTime = time - delay;

            if(alphaDirection) {
                alpha = moveTime / (duration / 2.0f);
                if(alpha > 1.0) {
                    alpha = 1.0f;
                    alphaDirection = false;
                }

                imageView.setImageAlpha((int)(0.8f * alpha * 255));
            }
            else {
                // The fade-out mirrors the fade-in: with duration 6, moveTime 4.5 gives 1 - 1.5/3
                // = 0.5 and image alpha 102.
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
            drawX = startX + ((endX - startX) * movePct);
            // The image is drawn one size up here and one size left at setX, relative to the
            // interpolated point.
            drawY = startY + ((endY - startY) * movePct) - size;
            drawSize = size;
            movePct = moveTime / duration;
            drawRotation = startRotation + ((endRotation - startRotation) * movePct);

            // Scale follows alpha, so the sparkle grows while fading in and shrinks while fading
            // out.
            scale = alpha;

            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
            imageView.setX(drawX - drawSize);
            imageView.setY(drawY);
            imageView.setRotation(drawRotation);

        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
