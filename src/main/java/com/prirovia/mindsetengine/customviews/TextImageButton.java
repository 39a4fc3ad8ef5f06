/*
 * An ImageButton paired with a separate public TextView, which the caller must assign. show() sets
 * the visibility of both together.
 */
package com.prirovia.mindsetengine.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class TextImageButton extends ImageButton
{
    public TextView textView;

    public TextImageButton(Context context) {
        super(context);
    }

    public TextImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Uses INVISIBLE rather than GONE, so both views keep their layout space while hidden.
     * textView must already be set, or the second call fails.
     */
    public void show(boolean b)
    {
        setVisibility( (b) ? View.VISIBLE : View.INVISIBLE );
        textView.setVisibility( (b) ? View.VISIBLE : View.INVISIBLE );
    }
}
