package com.prirovia.mindsetengine.utilities;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;

/**
 * Provides a single Toast object in the app, or none if none are being shown.
 * <br>
 * Provides a showToast method that inflates the toast layout into the given parent.
 * If one toast is showing, another replaces it.
 * The toast is animated with fade-in and fade-out on show and hide.
 *
 */

public enum OMToast
{
    INSTANCE;

    ObjectAnimator fadeInAnimation = null;  // animation states are stored so that a toast can be cancelled gracefully if one arrives too soon
    ObjectAnimator fadeOutAnimation = null;

    /**
     * A null message does nothing. The toast view is reused if parent already contains R.id.toast;
     * otherwise it is inflated into parent once.
     */
    public void showToast(ViewGroup parent, String message)
    {
        if(message == null)
            return;

        // Cancelling the previous fades stops an earlier fade-out from hiding the new message
        // partway through.
        if(fadeInAnimation != null)
            fadeInAnimation.cancel();

        if(fadeOutAnimation != null)
            fadeOutAnimation.cancel();

        RelativeLayout toast = parent.findViewById(R.id.toast);
        TextView textView;
        if(toast != null)
            textView = toast.findViewById(R.id.message);
        else
        {
            Globals.activity.getLayoutInflater().inflate(R.layout.toast_layout, parent); // inflate toast into parent
            toast = parent.findViewById(R.id.toast); // grab it out ready for updates

            // add a layout change listener to the textview and, when the layout changes,
            // set the round corner radius to half the text height
            final TextView msg = toast.findViewById(R.id.message);

            msg.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View view, int left, int top , int right, int bottom,
                         int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    TextView msgLocal = view.findViewById(R.id.message);

                    int ht = msgLocal.getHeight();

                    GradientDrawable gd = new GradientDrawable();

                    gd.setColor(Color.WHITE); // Changes this drawable to use a single color instead of a gradient white

                    // A half-height radius gives a pill shape; for example, 40 px of height gives
                    // a 20 px radius.
                    gd.setCornerRadius(ht / 2);

                    gd.setStroke(Utilities.dpToPixels(2), 0xff777777);

                    msg.setBackground(gd);

                    msg.removeOnLayoutChangeListener(this);
                }
            });

            textView = msg;
            // A newly inflated toast starts invisible so that its first fade-in begins from 0.
            toast.setAlpha(0);
        }

        textView.setText(message);

        // Fade in over 400 ms. The fade-out starts after 3500 ms, so the toast is fully visible
        // from 0.4 s to 3.5 s and gone at 3.9 s.
        fadeInAnimation = ObjectAnimator.ofFloat(toast, "alpha", 1.0f);
        fadeInAnimation.setDuration(400);
        fadeInAnimation.start();

        fadeOutAnimation = ObjectAnimator.ofFloat(toast, "alpha", 0.0f);
        fadeOutAnimation.setDuration(400);
        fadeOutAnimation.setStartDelay(3500);
        fadeOutAnimation.start();
    }

    /**
     * This only acts if the toast was inflated into parent. The view stays in the layout and is
     * only hidden.
     */
    public void cancelToast(ViewGroup parent)
    {
        RelativeLayout toast = parent.findViewById(R.id.toast);
        if(toast != null)
        {
            if(fadeInAnimation != null)
                fadeInAnimation.cancel();

            if(fadeOutAnimation != null)
                fadeOutAnimation.cancel();

            fadeInAnimation = fadeOutAnimation = null;

            toast.setAlpha(0);
        }
    }
}
