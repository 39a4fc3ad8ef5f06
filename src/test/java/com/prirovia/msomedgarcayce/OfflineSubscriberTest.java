/*
 * Starts AppActivity for the first time in its own sandbox, with no active network, a stored
 * subscription flag and the intro already seen. BillingManager must trust the stored flag: it
 * reports inventory success and keeps the subscription. No No Internet screen appears, and the
 * main screen builds no yearly subscription gate.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.UserDefaults;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Like NoInternetTest, a sandbox of its own so that BillingManager is created by this start. */
@Config(instrumentedPackages = "com.prirovia.msomedgarcayce.offline")
public class OfflineSubscriberTest extends AppTest
{
    // Job 17, no network: the stored subscription flag stands
    @Test
    public void firstStartWithoutNetworkKeepsStoredSubscription()
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow ConnectivityManager reports that the device is
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UserDefaults.INSTANCE.setHasSubscription(true);
        UserDefaults.INSTANCE.setIntroScreenShown();
        MainScreenFragment main = (MainScreenFragment) screen(launchApp());
        assertEquals(BillingManager.IABSTATE.QUERY_INVENTORY_SUCCESS, BillingManager.INSTANCE.getState());
        assertTrue(BillingManager.INSTANCE.getHasSubscription());
        assertNull(SubscriptionScreens.showing("No Internet"));
        assertNull(main.subscriptionGate_yearly);
    }
}
