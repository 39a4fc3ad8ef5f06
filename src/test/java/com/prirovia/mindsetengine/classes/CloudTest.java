/*
 * Checks the cloud's looping move animation inside a launched activity, on a plain RelativeLayout
 * sky and a 1000 by 300 frame. Ending the animation pass by pass shows where each pass leaves the
 * image view. Removing and re-adding the cloud shows the animation stopping while detached and
 * starting again on attach.
 */
package com.prirovia.mindsetengine.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.Utilities;
import com.prirovia.msomedgarcayce.AppTest;
import com.prirovia.msomedgarcayce.R;
import com.prirovia.msomedgarcayce.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's drifting cloud, placed as the main screen's initializeClouds places it.
 */
public class CloudTest extends AppTest
{
    @Test
    public void everyPassAfterTheFirstCrossesTheWholeFrameAndADetachedCloudStops()
    {
        AppActivity app = launchApp(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The sky must sit in the activity's content view so the cloud is attached to a window and
        // removing it later really detaches it.
        RelativeLayout sky = new RelativeLayout(app);
        ((ViewGroup) app.findViewById(android.R.id.content)).addView(sky);
        Cloud cloud = Utilities.createCloud(0, 0, 1000, 300, "#00000000", sky);
        cloud.initialize(1000, 300, R.drawable.fx_cloud01, 2f);

        // the first pass, staggered further left, ends; the next starts at the left edge and ends at the right one
        cloud.moveAnim.end();
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) cloud.imageView.getLayoutParams();
        assertEquals(-cloud.width, at.leftMargin);
        cloud.moveAnim.end();
        // Margin plus translation is the image's left edge; with a margin of -width, a translation
        // of 1000 + width puts it on the right edge, within one pixel.
        assertEquals(1000, at.leftMargin + cloud.imageView.getTranslationX(), 1);

        sky.removeView(cloud);
        assertFalse(cloud.moveAnim.isStarted());
        idle(10000);
        assertFalse(cloud.moveAnim.isStarted());
        sky.addView(cloud);
        assertTrue(cloud.moveAnim.isStarted());
    }
}
