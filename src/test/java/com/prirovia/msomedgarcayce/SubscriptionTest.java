/*
 * Drives the billing flows of the main screen and the subscribe screen against the stub
 * BillingClient and the purchases held in TestStore. The first test runs BillingManager.setup
 * directly, once with a held yearly purchase and once with none. The others open the main screen
 * through SubscriptionScreens.openMain and press purchase buttons. Outcomes are read from the
 * BillingManager.INSTANCE singleton's state, UserDefaults, shown dialogs and view texts. The stub
 * posts its callbacks to the main looper, so each assertion follows an idle or a click, which
 * idles itself.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.miroria.BillingManager;
import com.miroria.BillingManager.IABSTATE;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.fragments.SubscribeFragment;
import com.prirovia.mindsetengine.fragments.WebViewFragment;
import com.prirovia.mindsetengine.subscription.SubscriptionGate;
import com.prirovia.mindsetengine.subscription.SubscriptionGate_Yearly;
import com.prirovia.mindsetengine.utilities.Utilities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Inherits openMain and the after-test reset of Globals and the billing state, so each test starts
 * from the same billing singleton.
 */
public class SubscriptionTest extends SubscriptionScreens
{
    static IABSTATE state()
    {
        return BillingManager.INSTANCE.getState();
    }

    static ShadowAlarmManager alarms()
    {
        // The Robolectric shadow lets the tests peek at the next scheduled alarm, which shows
        // whether reminders were set or cancelled.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static int bootReceiverSetting()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Read after the check without a subscription, where DISABLED shows the boot receiver was
        // turned off together with the reminders.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    }

    // Job 17. BillingManager is created by the first AppActivity of the sandbox, whose setup() is the check; here it runs again as the app calls it.
    @Test
    public void startCheckRestoresHeldSubscriptionElseTurnsRemindersOff() throws Exception
    {
        // The returned Purchase is kept so its acknowledgement can be polled below.
        Purchase held = TestStore.hold("com.prirovia.msomedgarcayce.sub.year");
        launchApp();
        BillingManager.INSTANCE.setup();
        idle(50);
        // Both prices come from the products that the stub client finds during setup.
        assertEquals("$4.99", BillingManager.INSTANCE.getMonthlySkuDetails().getPrice());
        assertEquals("$39.99", BillingManager.INSTANCE.getYearlySkuDetails().getPrice());
        assertTrue(BillingManager.INSTANCE.getHasSubscription());
        assertTrue(UserDefaults.INSTANCE.getHasSubscription());
        // Polls up to 100 rounds of a 20 ms real sleep followed by idle(0), about 2 s in all,
        // before the assertion gives up.
        for (int i = 0; i < 100 && !held.isAcknowledged(); i++)
        {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(held.isAcknowledged());

        // With nothing held, the second setup finds no purchase and must switch the subscription
        // and reminders off.
        TestStore.clear();
        UserDefaults.INSTANCE.setNotificationsOn(true);
        // An alarm is scheduled first, so its absence afterwards proves that the check cancelled
        // it.
        Utilities.setAlarm(8, 30, RuntimeEnvironment.getApplication());
        assertNotNull(alarms().peekNextScheduledAlarm());
        BillingManager.INSTANCE.setup();
        idle(50);
        assertFalse(BillingManager.INSTANCE.getHasSubscription());
        assertFalse(UserDefaults.INSTANCE.getHasSubscription());
        assertFalse(UserDefaults.INSTANCE.getNotificationsOn());
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverSetting());
    }

    // Job 18
    @Test
    public void openGateShowsYearlyTrialStartsYearlyPurchaseAndCloses()
    {
        // The empty configure leaves Globals.inhibitGate false, and the main screen then shows the
        // yearly gate without any click.
        MainScreenFragment main = openMain(() -> { });
        SubscriptionGate_Yearly gate = main.subscriptionGate_yearly;
        assertSame(main.layout, gate.getParent());
        assertEquals("$39.99 per year after FREE 7-day trial", text(gate, R.id.purchaseYearlyPrice));
        assertEquals("Start Free Trial", text(gate, R.id.yearlyText));
        assertEquals("Not Now", text(gate, R.id.continueText));

        // a paid monthly product would end the flow with a purchase: the start text asks for the yearly one
        TestStore.hold(Globals.monthlyIAB);
        // The stub hands over a held purchase only for the product of the flow. Yearly is launched
        // and only monthly is held, so the flow ends USER_CANCELED, the state becomes
        // PURCHASE_CANCELLED and the gate stays.
        click(gate, R.id.yearlyText);
        assertEquals(IABSTATE.PURCHASE_CANCELLED, state());
        assertSame(main.layout, gate.getParent());

        // The latest dialog is the progress dialog. Closing the gate must dismiss it and hide the
        // fade view.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        click(gate, R.id.continueText);
        assertNull(gate.getParent());
        assertNull(main.subscriptionGate_yearly);
        assertFalse(progress.isShowing());
        assertEquals(View.GONE, main.layout.findViewById(R.id.fade).getVisibility());

        // Reopens the yearly gate to show that the cancel control also removes it and clears the
        // field.
        main.showSubscriptionGate(true);
        idle(10);
        gate = main.subscriptionGate_yearly;
        click(gate, R.id.cancel);
        assertNull(gate.getParent());
        assertNull(main.subscriptionGate_yearly);
    }

    // Job 19
    @Test
    public void subscribeButtonOffersBothPlansAndAnswersEveryBillingState()
    {
        // inhibitGate keeps the gate from opening at start, and the buttons respond only after the
        // date greeting ends.
        MainScreenFragment main = openMain(() -> Globals.inhibitGate = true);
        waitUntilEnabled(main);
        click(main.layout, R.id.subscribeButton);
        SubscriptionGate gate = main.subscriptionGate;
        assertSame(main.layout, gate.getParent());
        assertEquals("Only $4.99", text(gate, R.id.purchaseMonthlyPrice));
        assertEquals("Only $39.99", text(gate, R.id.purchaseYearlyPrice));
        // The monthly figure is the yearly price divided by twelve: 39.99 / 12 = 3.3325, shown as
        // $3.33.
        assertEquals("($3.33/month)", text(gate, R.id.aYear));

        // Nothing is held for the monthly product yet, so this flow ends cancelled and the gate
        // stays open.
        click(gate, R.id.purchaseMonthlyButton);
        assertEquals(IABSTATE.PURCHASE_CANCELLED, state());
        assertSame(main.layout, gate.getParent());

        // A pending yearly purchase leaves the manager in PURCHASING with the "Making purchase..."
        // dialog up, not in success.
        TestStore.hold(Globals.yearlyIAB, Purchase.PurchaseState.PENDING);
        click(gate, R.id.purchaseYearlyButton);
        assertEquals(IABSTATE.PURCHASING, state());
        AlertDialog making = showing("Making purchase...");
        assertNotNull(making);

        // a client that is not connected answers SERVICE_DISCONNECTED: a failed purchase
        BillingResult failed = BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build()
                .queryPurchases(BillingClient.SkuType.SUBS).getBillingResult();
        // The disconnected result goes straight to the manager's listener with a null list, as a
        // failed flow would report it.
        BillingManager.INSTANCE.onPurchasesUpdated(failed, null);
        idle(10);
        assertEquals(IABSTATE.PURCHASE_FAILED, state());
        assertFalse(making.isShowing());
        // This failure is shown as text in a view of the activity's content, not as a titled
        // dialog.
        assertEquals("Your purchase attempt has failed. There may be a problem with your payment method or internet connection.",
                text(app.findViewById(android.R.id.content), R.id.message));

        // Daily data is filled so that the assertion below proves a successful purchase clears it.
        UserDefaults.INSTANCE.setDailyDataS("[{\"category\":\"Patience\"}]");
        TestStore.hold(Globals.monthlyIAB);
        // The held monthly purchase is PURCHASED, so the flow ends OK with it and the state
        // becomes PURCHASE_SUCCESS.
        click(gate, R.id.purchaseMonthlyButton);
        assertEquals(IABSTATE.PURCHASE_SUCCESS, state());
        assertNull(gate.getParent());
        assertNull(main.subscriptionGate);
        assertEquals("", UserDefaults.INSTANCE.getDailyDataS());
        assertTrue(UserDefaults.INSTANCE.getHasSubscription());
        AlertDialog reminders = showing("Do you want to turn on Daily Reminders?");
        reminders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(UserDefaults.INSTANCE.getNotificationsOn());
        // Accepting the reminders stores the time as "8,30", and the alarm's trigger time is
        // checked below to fall at 8:30 local time.
        assertEquals("8,30", UserDefaults.INSTANCE.getNotificationsTime());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Arrays.asList(8, 30), Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

        // a second purchase does not offer the reminders again
        idle(800);
        click(main.layout, R.id.subscribeButton);
        TestStore.hold(Globals.yearlyIAB);
        click(main.subscriptionGate, R.id.purchaseYearlyButton);
        assertNull(main.subscriptionGate);
        // Robolectric's shown-dialog list keeps every dialog shown so far, so a count of one means
        // the second purchase offered no new reminders dialog.
        assertEquals(1, shown("Do you want to turn on Daily Reminders?").size());
    }

    // Job 20
    @Test
    public void subscribeScreenShowsPlansBuysOpensTermsAndAnswersStates()
    {
        MainScreenFragment main = openMain(() -> Globals.inhibitGate = true);
        app.goToSubscribeFragment(main);
        idle(50);
        SubscribeFragment screen = (SubscribeFragment) app.getSupportFragmentManager().findFragmentByTag(Constants.subscribeTag);
        View view = screen.getView();
        assertEquals("Only $4.99", text(view, R.id.purchaseMonthlyPrice));
        // On this screen the yearly price is shown per month, 39.99 / 12 rounded to $3.33, with
        // the full price on its own line.
        assertEquals("Only $3.33", text(view, R.id.purchaseYearlyPrice));
        assertEquals("Billed yearly: $39.99", text(view, R.id.billedYearly));

        click(view, R.id.purchaseMonthlyButton);
        assertEquals(IABSTATE.PURCHASE_CANCELLED, state());

        TestStore.hold(Globals.yearlyIAB, Purchase.PurchaseState.PENDING);
        click(view, R.id.purchaseYearlyButton);
        idle(10);
        AlertDialog making = showing("Making purchase...");
        BillingResult failed = BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build()
                .queryPurchases(BillingClient.SkuType.SUBS).getBillingResult();
        BillingManager.INSTANCE.onPurchasesUpdated(failed, null);
        idle(10);
        assertFalse(making.isShowing());
        // Here a failed purchase surfaces as a dialog titled "Purchase Failed" rather than as
        // message text.
        assertNotNull(showing("Purchase Failed"));

        UserDefaults.INSTANCE.setDailyDataS("[{\"category\":\"Patience\"}]");
        TestStore.hold(Globals.yearlyIAB);
        click(view, R.id.purchaseYearlyButton);
        assertEquals(IABSTATE.PURCHASE_SUCCESS, state());
        assertTrue(UserDefaults.INSTANCE.getHasSubscription());
        assertEquals("", UserDefaults.INSTANCE.getDailyDataS());
        assertNotNull(showing("Do you want to turn on Daily Reminders?"));

        click(view, R.id.moreInfoButton);
        idle(50);
        WebViewFragment terms = (WebViewFragment) app.getSupportFragmentManager().findFragmentByTag(Constants.webViewTag);
        // The terms page is opened with SUBSCRIPTION as its source and loads the terms URL into
        // the web view.
        assertEquals(Constants.VIEW_SOURCE.SUBSCRIPTION, terms.viewSource);
        assertEquals("https://www.example.com/subscription/terms.html",
                shadowOf((WebView) terms.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // The NO_INTERNET state is fed to the screen directly; accepting its dialog finishes the
        // activity.
        screen.iabStateChanged(IABSTATE.NO_INTERNET);
        idle(10);
        showing("No Internet").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(app.isFinishing());
    }

    // Rule: the yearly figures are parsed from the store price and rounded, $59.99 a year being $5.00 a month
    @Test
    public void yearlyPriceIsParsedAndRoundedPerMonth() throws Exception
    {
        MainScreenFragment main = openMain(() -> Globals.inhibitGate = true);
        // The CSV gives prices in micros: 59990000 is $59.99 and 4990000 is $4.99.
        File catalogue = File.createTempFile("catalogue", ".csv");
        Files.write(catalogue.toPath(), Arrays.asList("sku,type,price_amount_micros,price_currency_code",
                Globals.monthlyIAB + ",subs,4990000,USD", Globals.yearlyIAB + ",subs,59990000,USD"));
        System.setProperty("billing.catalogue", catalogue.getPath());
        try
        {
            // Setup runs again so the prices are read from this file, as the assertions below
            // show.
            BillingManager.INSTANCE.setup();
            idle(10);
            main.showSubscriptionScreen();
            idle(10);
            assertEquals("Only $59.99", text(main.subscriptionGate, R.id.purchaseYearlyPrice));
            // 59.99 / 12 = 4.999…, which rounds to $5.00 per month.
            assertEquals("($5.00/month)", text(main.subscriptionGate, R.id.aYear));
            click(main.subscriptionGate, R.id.continueText);

            app.goToSubscribeFragment(main);
            idle(50);
            View view = app.getSupportFragmentManager().findFragmentByTag(Constants.subscribeTag).getView();
            assertEquals("Only $5.00", text(view, R.id.purchaseYearlyPrice));
            assertEquals("Billed yearly: $59.99", text(view, R.id.billedYearly));
        }
        finally
        {
            // The property is cleared and setup runs again so later tests in the sandbox see the
            // usual prices, and then the file is deleted.
            System.clearProperty("billing.catalogue");
            BillingManager.INSTANCE.setup();
            idle(10);
            catalogue.delete();
        }
    }
}
