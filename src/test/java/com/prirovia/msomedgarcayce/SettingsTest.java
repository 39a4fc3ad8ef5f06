/*
 * Runs the settings area from a subscriber's main screen. Helpers start the app with a held yearly
 * subscription and the review promo bailed. They click buttons, let the looper settle and return
 * the view of the new top screen. The tests cover each settings row opening and returning, a
 * hidden About Author row, web pages with their outside links and social buttons, state
 * restoration, the review flow against a local MarketServer or a forging server, and the daily
 * reminder's time, alarm and boot receiver. Tests that change static Globals flags restore them in
 * finally blocks.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.TestStore;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.fragments.DailyReminderFragment;
import com.prirovia.mindsetengine.fragments.InstructionsFragment;
import com.prirovia.mindsetengine.fragments.SettingsFragment;
import com.prirovia.mindsetengine.fragments.WebViewFragment;
import com.prirovia.stubs.market.MarketServer;
import com.review_promo.AppReviewPromo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 10 (settings), 11 (review), 12 (daily reminder), 15 (web pages) and 16 (instructions),
 * started from the main screen's buttons, and the rules they rest on.
 */
public class SettingsTest extends AppTest
{
    /** The main screen of a subscriber (no gate), its date greeting over and its buttons enabled. */
    static AppActivity mainScreen()
    {
        // These fields are static and can carry over from earlier tests, so clearing them keeps
        // the free-tier rules off a subscriber's path.
        Globals.freeMessagesDayRollover = false;
        Globals.omTrial = false;
        Globals.useNagDays = false;
        UserDefaults.INSTANCE.setIntroScreenShown();
        TestStore.hold("com.prirovia.msomedgarcayce.sub.year");
        UserDefaults.INSTANCE.setHasSubscription(true);
        // Setting bailPromo keeps the review prompt from appearing over the main screen;
        // ReviewPromoTest shows the prompt once it is cleared.
        AppReviewPromo.bailPromo = true;
        AppActivity app = launchApp();
        idle(5000);
        return app;
    }

    static View click(AppActivity app, int id)
    {
        // The button is looked up in the current top screen, but the view returned is that of the
        // top screen after the click, which may be a different fragment.
        View button = screen(app).getView().findViewById(id);
        button.performClick();
        // 100 ms gives the fragment transaction time to run before the new screen is read.
        idle(100);
        return screen(app).getView();
    }

    static View openSettings(AppActivity app)
    {
        return click(app, R.id.settingsButton);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String loaded(View root)
    {
        return shadowOf((WebView) root.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** A row opens its screen, its row is dimmed, the screen's back button returns and re-shows the rows. */
    static void assertRowOpens(AppActivity app, int button, int row, Class<? extends Fragment> screenClass)
    {
        // Held across the round trip so assertSame can prove that Back returns to the same
        // fragment instance, not a new one.
        Fragment settings = screen(app);
        click(app, button);
        assertTrue(screenClass.isInstance(screen(app)));
        // While a row's screen is open the row is dimmed to 0.35 alpha, and it goes back to 1
        // after Back.
        assertEquals(0.35f, settings.getView().findViewById(row).getAlpha(), 0.001f);
        // Closes the latest dialog, if any, such as a web page's loading dialog, before the back
        // click.
        Dialog loading = ShadowDialog.getLatestDialog();
        if (loading != null)
            loading.dismiss();
        click(app, R.id.backButton);
        assertSame(settings, screen(app));
        assertEquals(1f, settings.getView().findViewById(row).getAlpha(), 0.001f);
    }

    @Test
    public void settingsRowsOpenTheirScreensAndSupportOpensTheBrowser()
    {
        AppActivity app = mainScreen();
        View settings = openSettings(app);
        assertTrue(screen(app) instanceof SettingsFragment);
        assertEquals(0xFFFFFFFF, ((TextView) settings.findViewById(R.id.reviewText)).getCurrentTextColor());
        assertEquals("v  1.00.18", text(settings, R.id.versionText));
        assertEquals("About the Author", text(settings, R.id.aboutArtistText));
        assertEquals("About the Studio", text(settings, R.id.aboutOMText));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.aboutArtistView).getVisibility());

        assertRowOpens(app, R.id.instructionsButton, R.id.instructionsView, InstructionsFragment.class);
        assertRowOpens(app, R.id.aboutOMButton, R.id.aboutOMView, WebViewFragment.class);
        assertRowOpens(app, R.id.aboutArtistButton, R.id.aboutArtistView, WebViewFragment.class);
        assertRowOpens(app, R.id.copyrightButton, R.id.copyrightView, WebViewFragment.class);

        // Support opens no settings screen; it starts an ACTION_VIEW intent, which is read from
        // the activity's queue of started intents.
        click(app, R.id.supportButton);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/support", browser.getDataString());
    }

    @Test
    public void aboutAuthorRowIsHiddenWhenConfigSaysSo()
    {
        AppActivity app = mainScreen();
        // Set after launch but before Settings opens, so the settings screen reads it when it
        // builds its rows; the click on the hidden row must then leave Settings on top.
        Globals.showAboutAuthor = false;
        try
        {
            View settings = openSettings(app);
            assertEquals(View.GONE, settings.findViewById(R.id.aboutArtistView).getVisibility());
            click(app, R.id.aboutArtistButton);
            assertTrue(screen(app) instanceof SettingsFragment);
        }
        finally
        {
            Globals.showAboutAuthor = true;
        }
    }

    @Test
    public void instructionsShowTheInstructionsPage()
    {
        AppActivity app = mainScreen();
        openSettings(app);
        View instructions = click(app, R.id.instructionsButton);
        assertEquals("file:///android_asset/html/Instructions/Instructions.html", loaded(instructions));
    }

    @Test
    public void webPagesLoadWithTitleAndSocialButtonsAndMarketLinksOpenOutside()
    {
        AppActivity app = mainScreen();
        View more = click(app, R.id.moreAppsButton);
        // The More Apps address carries the same p and st parameters that the review request later
        // sends to the market.
        assertEquals("https://www.example.com/apps/market.php?p=samplereading&st=google", loaded(more));
        assertTrue(((ImageView) more.findViewById(R.id.headerImage)).getDrawable() != null);
        // Closes the loading dialog before the WebViewClient is driven directly.
        ShadowDialog.getLatestDialog().dismiss();
        WebView web = more.findViewById(R.id.webView);
        // A market.php link makes shouldOverrideUrlLoading return true and hand the link to an
        // outside ACTION_VIEW intent. Any other link returns false, so the WebView loads it itself
        // and no activity starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.example.com/market.php?p=other")));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/market.php?p=other", outside.getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.example.com/page.html")));
        assertNull(shadowOf(app).getNextStartedActivity());
        click(app, R.id.backButton);
        // 750 ms lets the return from the web page finish before Settings is opened.
        idle(750);
        openSettings(app);
        View aboutOM = click(app, R.id.aboutOMButton);
        assertEquals("file:///android_asset/html/About OM/AboutOM.html", loaded(aboutOM));
        // About Studio uses the left and right buttons and keeps the centre button invisible; the
        // right button opens the studio's social link.
        assertEquals(View.VISIBLE, aboutOM.findViewById(R.id.footer).getVisibility());
        assertEquals(View.VISIBLE, aboutOM.findViewById(R.id.leftButton).getVisibility());
        assertEquals(View.INVISIBLE, aboutOM.findViewById(R.id.centerButton).getVisibility());
        aboutOM.findViewById(R.id.rightButton).performClick();
        assertEquals("https://www.example.com/social/studio-ig", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void oneSocialPairTakesTheCentreSlot()
    {
        AppActivity app = mainScreen();
        openSettings(app);
        View author = click(app, R.id.aboutArtistButton);
        // About Author has a single social link, so it takes the centre button and both side
        // buttons are hidden.
        assertEquals(View.INVISIBLE, author.findViewById(R.id.leftButton).getVisibility());
        assertEquals(View.INVISIBLE, author.findViewById(R.id.rightButton).getVisibility());
        author.findViewById(R.id.centerButton).performClick();
        assertEquals("https://www.example.com/social/author-t", shadowOf(app).getNextStartedActivity().getDataString());

        // the page that the system makes again from the saved state of a stopped process shows the same page
        Bundle saved = new Bundle();
        // Saving the state with Instrumentation and building a new AppActivity from it mimics the
        // system rebuilding a stopped process; the restored activity must show the same page and
        // its centre button.
        new Instrumentation().callActivityOnSaveInstanceState(app, saved);
        AppActivity restored = Robolectric.buildActivity(AppActivity.class, app.getIntent()).setup(saved).get();
        idle(100);
        View again = screen(restored).getView();
        assertEquals("file:///android_asset/html/About Author/AboutAuthor.html", loaded(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.centerButton).getVisibility());
    }

    /**
     * A minimal main-frame GET request with a gesture and no redirect, used to call the
     * WebViewClient directly; only getUrl varies between calls.
     */
    static WebResourceRequest request(String url)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl()
            {
                return Uri.parse(url);
            }

            public boolean isForMainFrame()
            {
                return true;
            }

            public boolean isRedirect()
            {
                return false;
            }

            public boolean hasGesture()
            {
                return true;
            }

            public String getMethod()
            {
                return "GET";
            }

            public Map<String, String> getRequestHeaders()
            {
                return null;
            }
        };
    }

    /** Clicks Review and waits (bounded, real time) for MarketThread to answer through the main looper. */
    static Dialog review(AppActivity app) throws InterruptedException
    {
        // Fixes ANDROID_ID so that every review request is made with the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        screen(app).getView().findViewById(R.id.reviewButton).performClick();
        // The latest dialog after the click is the connecting dialog, and it is polled until it
        // closes.
        Dialog connecting = ShadowDialog.getLatestDialog();
        // Each round sleeps 50 ms of real time, then lets the main looper run what the thread
        // posted, so 100 rounds bound the wait at about 5 s.
        for (int i = 0; i < 100 && connecting.isShowing(); i++)
        {
            Thread.sleep(50);
            idle(0);
        }
        // If the dialog is still showing here, no answer arrived within the bound.
        assertFalse(connecting.isShowing());
        return connecting;
    }

    @Test
    public void reviewOpensTheLinkTheMarketSigned() throws Exception
    {
        AppActivity app = mainScreen();
        MarketServer market = MarketServer.start();
        try
        {
            openSettings(app);
            Dialog connecting = review(app);
            // The market's answer becomes a market search intent, and the server recorded the p
            // and st values of the first request.
            Intent link = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("market://search?q=samplereading", link.getDataString());
            assertEquals("samplereading", market.getRequests().get(0).get("p"));
            assertEquals("google", market.getRequests().get(0).get("st"));
            // The latest dialog is still the connecting one, which shows that success raised no
            // alert.
            assertSame(connecting, ShadowDialog.getLatestDialog());
        }
        finally
        {
            market.stop();
        }
    }

    @Test
    public void unreachableMarketOrForgedAnswerSaysUnableToConnect() throws Exception
    {
        AppActivity app = mainScreen();
        openSettings(app);
        // the market host points at a port of this machine where no server listens
        MarketServer closed = MarketServer.start();
        // Starting and then stopping a server yields a port with no listener, so redirecting the
        // market host there gives a refused connection.
        closed.stop();
        MarketServer.redirectTo(closed.getPort());
        // Bound to any free loopback port; it answers nothing until its context is added below.
        HttpServer forger = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        forger.start();
        try
        {
            review(app);
            assertMarketFailure(app);

            // Counts requests so the test can prove the second review reached this server before
            // failing.
            AtomicInteger asked = new AtomicInteger();
            forger.createContext("/", exchange ->
            {
                asked.incrementAndGet();
                // A reply that did not come from the market; the app must refuse to open the link
                // in it.
                byte[] body = "uri:market://details?id=evil{$$$}0123456789abcdef0123456789abcdef".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            MarketServer.redirectTo(forger.getAddress().getPort());
            // Dismissing the first failure alert means the showing check below can only pass on a
            // new alert.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            review(app);
            assertEquals(1, asked.get());
            assertMarketFailure(app);
        }
        finally
        {
            // Restores the market host for later tests even when an assertion fails.
            MarketServer.stopRedirect();
            forger.stop(0);
        }
    }

    static void assertMarketFailure(AppActivity app)
    {
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failure.isShowing());
        assertEquals("Unable to Connect to Market", shadowOf(failure).getMessage().toString());
        // A failed or refused answer must open no link.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The one daily alarm is at hour:minute, within the next day (a time passed today goes to tomorrow). */
    static void assertDailyAlarm(Context app, int hour, int minute)
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is required, so an old alarm that was not replaced on a later save
        // fails here.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        long now = at.getTimeInMillis();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // For example, at 22:00 with the time set to 21:05, the alarm falls at 21:05 tomorrow, 23
        // hours ahead and within INTERVAL_DAY.
        assertTrue(alarm.getTriggerAtMs() >= now && alarm.getTriggerAtMs() < now + AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    static int bootReceiverState(Context context)
    {
        // The reminder switch turns this state between enabled and disabled.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
    }

    @Test
    public void dailyReminderSavesTimeSchedulesAlarmAndSwitches()
    {
        AppActivity app = mainScreen();
        openSettings(app);
        View reminder = click(app, R.id.reminderButton);
        assertTrue(screen(app) instanceof DailyReminderFragment);
        assertEquals("8:30 A.M.", text(reminder, R.id.timeText));
        // The reminder starts switched off.
        assertFalse(UserDefaults.INSTANCE.getNotificationsOn());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Cancel tapped 100 ms into the panel's slide still brings the panel back to where it rests
        View panel = reminder.findViewById(R.id.animatedView);
        float down = panel.getY();
        // Cancel is posted to run 100 ms after the reminder button starts the panel's slide, and
        // after 1000 ms the panel must be back at its starting Y, within half a pixel.
        new Handler(Looper.getMainLooper()).postDelayed(() -> reminder.findViewById(R.id.cancelButton).performClick(), 100);
        reminder.findViewById(R.id.reminderButton).performClick();
        idle(1000);
        assertEquals(down, panel.getY(), 0.5f);

        // with the reminder off, Save keeps the time and sets no alarm
        TimePicker picker = reminder.findViewById(R.id.timePicker);
        picker.setHour(21);
        picker.setMinute(5);
        reminder.findViewById(R.id.saveButton).performClick();
        // 21:05 is stored as hour and minute without zero padding and shown as 9:05 P.M.; with the
        // reminder off, no alarm is set.
        assertEquals("21,5", UserDefaults.INSTANCE.getNotificationsTime());
        assertEquals("9:05 P.M.", text(reminder, R.id.timeText));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Switching on schedules the daily alarm at the saved time and enables BootReceiver.
        reminder.findViewById(R.id.onOffButton).performClick();
        assertTrue(UserDefaults.INSTANCE.getNotificationsOn());
        assertDailyAlarm(app, 21, 5);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState(app));

        picker.setHour(20);
        // With the reminder on, Save moves the alarm to 20:05. Cancel then drops the unsaved hour
        // 7, so the picker returns to 20 and the label to 8:05 P.M.
        reminder.findViewById(R.id.saveButton).performClick();
        assertDailyAlarm(app, 20, 5);
        picker.setHour(7);
        reminder.findViewById(R.id.cancelButton).performClick();
        assertEquals(20, picker.getHour());
        assertEquals("8:05 P.M.", text(reminder, R.id.timeText));

        // The left button of the alarm segment turns the use-as-alarm preference on.
        reminder.findViewById(R.id.alarmSegment).findViewById(R.id.leftButton).performClick();
        assertTrue(UserDefaults.INSTANCE.getUseAsAlarm(app));

        // Switching off cancels the alarm and disables BootReceiver.
        reminder.findViewById(R.id.onOffButton).performClick();
        assertFalse(UserDefaults.INSTANCE.getNotificationsOn());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState(app));

        // An alarm that an earlier run of the app set, in a process whose fields are gone, is cancelled too.
        reminder.findViewById(R.id.onOffButton).performClick();
        assertDailyAlarm(app, 20, 5);
        // Nulling the stored AlarmManager and PendingIntent mimics a new process; switching off
        // must still find and cancel the scheduled alarm without them.
        Globals.alarmMgr = null;
        Globals.alarmIntent = null;
        reminder.findViewById(R.id.onOffButton).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderIsRefusedToNonSubscribersWhenFreeTierRollsOver()
    {
        AppActivity app = mainScreen();
        // Both changes apply after launch, so only the reminder click sees a non-subscriber under
        // the rolling free tier, and the flag is restored in finally.
        Globals.freeMessagesDayRollover = true;
        UserDefaults.INSTANCE.setHasSubscription(false);
        try
        {
            openSettings(app);
            click(app, R.id.reminderButton);
            // The No Subscription alert shows and Settings stays on top, so the reminder screen
            // never opens.
            assertEquals("No Subscription", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(screen(app) instanceof SettingsFragment);
        }
        finally
        {
            Globals.freeMessagesDayRollover = false;
        }
    }
}
