package com.prirovia.mindsetengine.utilities;

/**
 * Text display defaults: opaque black, size 40, and alignment using Gravity bits.
 */
public class TextAttributes
{
    public String text = "";
    public int textColor = 0xff000000;     // ARGB
    public int textSize = 40;
    public int alignment = 0x11;    // center - ref Gravity

    public int hint = 0;
}
