/*
 * Exposes the layout's horizontal position as a fraction of the global view width plus side
 * margin, through a getter/setter pair for an xFraction property. A fraction of 0 places it at x
 * 0, 1 one full width to the right and -1 one full width to the left.
 */
package com.prirovia.mindsetengine.fragments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.mindsetengine.Globals;

public class SlidingConstraintLayout extends ConstraintLayout {

    private static final String TAG = SlidingConstraintLayout.class.getCanonicalName();

    public SlidingConstraintLayout(Context context)
    //---------------------------------------------
    {
        super(context);
    }

    public SlidingConstraintLayout(Context context, AttributeSet attrs)
    //-----------------------------------------------------------------
    {
        super(context, attrs);
    }

    public float getXFraction()
            // ------------------
    {
        // With a width of 1000 and a margin of 40, x = 520 gives 0.5.
        return this.getX() / (Globals.viewWidth + Globals.sideMargin);
    }

    public void setXFraction(float fraction)
            // --------------------------------
    {
        // With a width of 1000 and a margin of 40, a fraction of 1 moves x to 1040, fully past the
        // right edge.
        this.setX((Globals.viewWidth + Globals.sideMargin) * fraction);
    }
}
