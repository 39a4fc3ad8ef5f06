/*
 * A plain View subclass whose three constructors and onDraw only defer to View, so it draws
 * nothing of its own and keeps no state.
 */
package com.prirovia.mindsetengine.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedLineView extends View {

    public AnimatedLineView(Context context) {
        super(context);
    }
    
    public AnimatedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AnimatedLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls through to View's drawing and adds nothing more, so any line or animation drawing
     * would have to go here.
     */
    @Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

	
}
