/*
 * A two-part toggle control: the attrs constructor inflates a layout with a left and a right half,
 * and each half has a background view, a label and a button. A click on either button calls
 * setState, which swaps that half's "on" and "off" drawables and label colors and records the
 * state. It then reports the choice to a listener that is held only weakly. The four drawables are
 * mutated copies, first colored from Globals in the constructor and recolored by
 * setBackgroundColors. setTextColors must be given valid color strings before the first setState,
 * because setState parses them every time.
 */
package com.prirovia.mindsetengine.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;

import java.lang.ref.WeakReference;

public class SegmentControl extends RelativeLayout
{
	/**
	 * Lets the anonymous click listeners below pass this control to the callback, since `this`
	 * inside them means the listener.
	 */
	final SegmentControl segmentControl = this;

	public enum SEGMENTCONTROLSTATE { LEFT, RIGHT }
	public interface SegmentControlListener
	{
		void segmentControlClicked(SegmentControl sc, SEGMENTCONTROLSTATE segmentControlstate);
	}

	RelativeLayout leftView, rightView;
	TextView leftTextView, rightTextView;
	Button leftButton, rightButton;

	/**
	 * Held weakly, so this control does not keep the listener object alive.
	 */
	WeakReference<SegmentControlListener> segmentControlListener;

	/**
	 * Stays null until setState is first called.
	 */
	SEGMENTCONTROLSTATE state;
	String textOffColor, textOnColor;

	Drawable leftOn, leftOff, rightOn, rightOff;

	/**
	 * Neither this constructor nor the three-argument one inflates the layout, so the child views
	 * and drawables stay null and the setters would fail.
	 */
	public SegmentControl(Context context) {super(context);}

    public SegmentControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
	    // In the layout editor preview it stops here, before any inflation or use of Globals.
	    if (isInEditMode()) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children are added directly under this
        // RelativeLayout, which lets findViewById below locate them.
        inflater.inflate(R.layout.segment_control, this, true);

        leftView = findViewById(R.id.leftView);
        rightView = findViewById(R.id.rightView);
	    leftTextView = findViewById(R.id.leftTextView);
	    rightTextView = findViewById(R.id.rightTextView);
	    leftButton = findViewById(R.id.leftButton);
	    rightButton = findViewById(R.id.rightButton);

	    // On API 21 and later the drawables are loaded with the activity theme. mutate() gives
	    // each one its own state, so recoloring does not change other users of the same resource.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    {
		    leftOn = Globals.resources.getDrawable(R.drawable.segment_control_left_on, Globals.activityContext.getTheme()).mutate();
		    leftOff = Globals.resources.getDrawable(R.drawable.segment_control_left_off, Globals.activityContext.getTheme()).mutate();
		    rightOn = Globals.resources.getDrawable(R.drawable.segment_control_right_on, Globals.activityContext.getTheme()).mutate();
		    rightOff = Globals.resources.getDrawable(R.drawable.segment_control_right_off, Globals.activityContext.getTheme()).mutate();
	    } else
	    {
		    leftOn = Globals.resources.getDrawable(R.drawable.segment_control_left_on).mutate();
		    leftOff = Globals.resources.getDrawable(R.drawable.segment_control_left_off).mutate();
		    rightOn = Globals.resources.getDrawable(R.drawable.segment_control_right_on).mutate();
		    rightOff = Globals.resources.getDrawable(R.drawable.segment_control_right_off).mutate();
	    }

        ((GradientDrawable)leftOn).setColor(Globals.appHighlightColor);
	    ((GradientDrawable)rightOn).setColor(Globals.appHighlightColor);
	    ((GradientDrawable)leftOff).setColor(Color.TRANSPARENT);
	    ((GradientDrawable)rightOff).setColor(Color.TRANSPARENT);

	    ((GradientDrawable)leftOn).setStroke(2, Globals.appHighlightColor);
	    ((GradientDrawable)leftOff).setStroke(2, Globals.appHighlightColor);
	    ((GradientDrawable)rightOn).setStroke(2, Globals.appHighlightColor);
	    ((GradientDrawable)rightOff).setStroke(2, Globals.appHighlightColor);

	    // The visual state changes before the listener is told, so a callback that calls getState
	    // already sees the new value.
	    leftButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    setState(SEGMENTCONTROLSTATE.LEFT);
			    if (segmentControlListener != null)  segmentControlListener.get().segmentControlClicked(segmentControl, SEGMENTCONTROLSTATE.LEFT);
		    }
	    });

	    rightButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    setState(SEGMENTCONTROLSTATE.RIGHT);
			    if (segmentControlListener != null)  segmentControlListener.get().segmentControlClicked(segmentControl, SEGMENTCONTROLSTATE.RIGHT);
		    }
	    });
    }

	public SegmentControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSegmentControlListener(WeakReference<SegmentControlListener> segmentControlListener) {
		this.segmentControlListener = segmentControlListener;
	}

	public void setTextValues(String leftText, String rightText)
	{
		leftTextView.setText(leftText);
		rightTextView.setText(rightText);
	}

	public void setTextColors(String textOnColor, String textOffColor) {
		this.textOnColor = textOnColor;
		this.textOffColor = textOffColor;
	}

	/**
	 * All five strings are parsed before any drawable is touched, so a bad color string throws
	 * before anything changes. The stroke width stays 2 pixels, as the constructor set it.
	 */
	public void setBackgroundColors(String leftOnColor,String leftOffColor,String rightOnColor,String rightOffColor,String strokeColor)
	{
		int leftOnColor1 = Color.parseColor(leftOnColor);
		int leftOffColor1 = Color.parseColor(leftOffColor);
		int rightOnColor1 = Color.parseColor(rightOnColor);
		int rightOffColor1 = Color.parseColor(rightOffColor);
		int strokeColor1 = Color.parseColor(strokeColor);

		((GradientDrawable)leftOn).setColor(leftOnColor1);
		((GradientDrawable)rightOn).setColor(rightOnColor1);
		((GradientDrawable)leftOff).setColor(leftOffColor1);
		((GradientDrawable)rightOff).setColor(rightOffColor1);
		((GradientDrawable)leftOn).setStroke(2, strokeColor1);
		((GradientDrawable)leftOff).setStroke(2, strokeColor1);
		((GradientDrawable)rightOn).setStroke(2, strokeColor1);
		((GradientDrawable)rightOff).setStroke(2, strokeColor1);
	}

	/**
	 * Size is in raw pixels, not sp. For example, passing 30 gives 30 pixels on every screen
	 * density.
	 */
	public void setTextSize(int size)
	{
		leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * LEFT lights the left half. Every other value, null included, takes the right-hand branch,
	 * and that value is then stored as the state.
	 */
	public void setState(SEGMENTCONTROLSTATE s)
	{
		if (s == SEGMENTCONTROLSTATE.LEFT)
		{
			leftView.setBackground(leftOn);
			rightView.setBackground(rightOff);
			leftTextView.setTextColor(Color.parseColor(textOnColor));
			rightTextView.setTextColor(Color.parseColor(textOffColor));
		}
		else {
			leftView.setBackground(leftOff);
			rightView.setBackground(rightOn);
			leftTextView.setTextColor(Color.parseColor(textOffColor));
			rightTextView.setTextColor(Color.parseColor(textOnColor));
		}

		state = s;
	}

	public SEGMENTCONTROLSTATE getState() {
		return state;
	}
}
