/*
 * Mutable display settings for one text string, defaulting to black, centred, size 40.
 */
package com.prirovia.mindsetengine.utilities;

import android.graphics.Color;
import android.view.Gravity;

public class TextAttributes
{
    public String text = "";
    public int textColor = Color.BLACK;
    public int textSize = 40;
    public int alignment = Gravity.CENTER;

    public int hint = 0;
}
