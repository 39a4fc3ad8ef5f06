/*
 * Drifts a cloud image from beyond the left edge of the frame to its right edge, in a loop.
 * initialize picks a random vertical spot, then creates or moves the image view. It then starts a
 * linear translationX animation, and that animation's end callback calls initialize for the next
 * pass. Width and height are chosen only on the first call. The window attach and detach hooks
 * stop and restart the loop through moveAnim.
 */
package com.prirovia.mindsetengine.classes;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.utilities.Utilities;

public class Cloud extends RelativeLayout {

    public float time;
    public float duration;
    public float size;
    public float alpha;

    int width, height;

    int frameWidth, frameHeight;
    float cloudAspectRatio;

    ImageView imageView;
    ObjectAnimator moveAnim;

    boolean cloudStart = true;

    public Cloud(Context context) {
        super(context);
    }

    public Cloud(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

    public Cloud(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(final int frameWidth, final int frameHeight, int imageID, float aspectRatio) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        cloudAspectRatio = aspectRatio;

        float yValue = Globals.random.nextFloat();

        // The range runs from 30% of frameHeight above the top down to the bottom, and values
        // above the top clamp to 0. Example: frameHeight 1000 and yValue 0.1 give -300 + 130 =
        // -170, which becomes 0.
        float y = -0.3f * frameHeight + (frameHeight * 1.3f * yValue);

        if(y < 0)
            y = 0;

        float pct = Globals.random.nextFloat();


        float x;
        if(cloudStart) {
            // Height is 40–60% of frameHeight and width follows the aspect ratio. The first start
            // is pushed left by up to a further 60% of frameWidth.
            height = (int)(frameHeight * (0.4f + (pct * 0.2f)));
            width = (int)(height * aspectRatio);
            x = -width;

            x -= (frameWidth * 0.6f) * Globals.random.nextFloat();

            cloudStart = false;
        }
        else {
            // Later passes start just off the left edge and keep the first pass's width; imageID
            // is -1 here and goes unused because the view exists.
            x = -width;
        }


        int startX = (int)x;
        int startY = (int)y;

        // Random start delay of 1000 to 6000 ms.
        int startDelay = (int)(((Globals.random.nextFloat() * 5) + 1.0f) * 1000);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double dpi = metrics.density * 160.0f;
        float displayWidthInches = (float)(metrics.widthPixels / dpi);

        // Lower clouds (larger y) get shorter passes, and wider displays in inches get longer
        // ones. Example: frameHeight 1000, y 0 and a 2.5-inch width give 125 × 0.75 = 93.75 s.
        // This local hides the duration field.
        float duration = (float)((((frameHeight - (y * 0.75f)) * 0.1f) + 25.0f) * (displayWidthInches * 0.3));

        // Later passes reuse the view and move it to this pass's start before replaying
        // translationX.
        if(imageView == null) {
            imageView = Utilities.createImageView(startX, startY, width, height, imageID, this);
        }
        else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.leftMargin = startX;
            params.topMargin = startY;
            imageView.setLayoutParams(params);
        }

        // The travel distance puts the left edge at x = frameWidth at the end: a start of -300
        // with frameWidth 1000 travels 1300.
        x = -x + frameWidth;
        moveAnim = ObjectAnimator.ofFloat(imageView, "translationX", 0, (int)x);
        moveAnim.setDuration((int)(duration * 1000));
        moveAnim.setStartDelay(startDelay);
        moveAnim.setInterpolator(new LinearInterpolator());
        moveAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                initialize(frameWidth, frameHeight, -1, cloudAspectRatio);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        moveAnim.start();
    }

    /**
     * A pass stopped when the view left the window starts again when it comes back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(moveAnim != null && !moveAnim.isStarted())
            initialize(frameWidth, frameHeight, -1, cloudAspectRatio);
    }

    /**
     * The running pass is stopped without starting the next one, so nothing keeps the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(moveAnim != null) {
            // Listeners are removed first because cancel also fires onAnimationEnd, which would
            // call initialize and start another pass.
            moveAnim.removeAllListeners();
            moveAnim.cancel();
        }
    }

}
