package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.UserDefaults;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * BillingManager decides about the network once, when the first AppActivity of a sandbox creates
 * it: this class asks for a sandbox of its own (an extra instrumented package name that names no
 * class) so that its single test makes that first start.
 */
@Config(instrumentedPackages = "com.prirovia.msomedgarcayce.nointernet")
public class NoInternetTest extends AppTest
{
    // Job 17, no network and no stored subscription
    @Test
    public void firstStartWithoutNetworkSaysNoInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UserDefaults.INSTANCE.setIntroScreenShown();
        launchApp();
        assertEquals(BillingManager.IABSTATE.NO_INTERNET, BillingManager.INSTANCE.getState());
        assertFalse(BillingManager.INSTANCE.getHasSubscription());
        assertNull(BillingManager.INSTANCE.getMonthlySkuDetails());
        assertNotNull(SubscriptionScreens.showing("No Internet"));
    }
}
