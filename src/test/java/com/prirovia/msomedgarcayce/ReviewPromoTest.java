/*
 * Checks that the main screen raises the rate-this-app prompt only when
 * Constants.okForPromoAlertDialog allows it, with the gate inhibited in both runs.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.review_promo.AppReviewPromo;

import org.junit.Test;

public class ReviewPromoTest extends SubscriptionScreens
{
    // Job 23
    @Test
    public void mainScreenAsksForAReviewOnlyWhenAllowed()
    {
        openMain(() ->
        {
            Globals.inhibitGate = true;
            Constants.okForPromoAlertDialog = false;
        });
        idle(2500);
        assertTrue(shown("Rate this app?").isEmpty());

        // a new process: the library's flags start cleared
        AppReviewPromo.bailPromo = false;
        // Clearing the audio queue together with bailPromo makes the second openMain behave like a
        // start in a fresh process.
        Globals.audioQueue = null;
        openMain(() ->
        {
            Globals.inhibitGate = true;
            Constants.okForPromoAlertDialog = true;
        });
        idle(2500);
        assertNotNull(showing("Rate this app?"));
    }
}
