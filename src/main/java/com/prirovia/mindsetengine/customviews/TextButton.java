/*
 * A Button subclass that adds only a public textView field, which nothing here assigns. Its
 * constructors pass straight through to Button.
 */
package com.prirovia.mindsetengine.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

public class TextButton extends Button
{
    public TextView textView;

    public TextButton(Context context) {
        super(context);
    }

    public TextButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
