package com.prirovia.msomedgarcayce;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.PersistentData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the main screen with the store's products loaded, and puts back what outlives a test in
 * the sandbox: BillingManager (created once per sandbox), the free-tier Globals that GlobalsReader
 * only ever turns on, and PersistentData's cached folder.
 */
abstract class SubscriptionScreens extends AppTest
{
    AppActivity app;
    boolean billingStarted;

    @Before
    public void forgetWeekFileFolder()
    {
        PersistentData.INSTANCE.setStoragePath("");
    }

    @After
    public void restoreShared()
    {
        Globals.freeMessagesDayRollover = false;
        Globals.useNagDays = false;
        Globals.omTrial = false;
        Globals.inhibitGate = false;
        Constants.okForPromoAlertDialog = true;
        if (billingStarted)
        {
            BillingManager.INSTANCE.setState(BillingManager.IABSTATE.QUERY_INVENTORY_SUCCESS);
            BillingManager.INSTANCE.setHasSubscription(false);
        }
    }

    /** Starts billing through the app (intro screen), then opens the main screen; configure runs after MSConfig was read. */
    MainScreenFragment openMain(Runnable configure)
    {
        if (!billingStarted)
        {
            launchApp();
            billingStarted = true;
            BillingManager.INSTANCE.setup();
            idle(50);
        }
        UserDefaults.INSTANCE.setIntroScreenShown();
        SplashActivity splash = launchSplash(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        idle(2000);
        configure.run();
        app = Robolectric.buildActivity(AppActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle(100);
        return (MainScreenFragment) screen(app);
    }

    /** Lets the date greeting end, which enables the main screen's buttons. */
    static void waitUntilEnabled(MainScreenFragment main)
    {
        for (int i = 0; i < 30 && !main.viewIsEnabled; i++)
        {
            idle(500);
        }
    }

    static void click(View root, int id)
    {
        root.findViewById(id).performClick();
        idle(10);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown dialogs whose title or message is the text. */
    static List<AlertDialog> shown(String text)
    {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof AlertDialog)
            {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                if (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage())))
                {
                    found.add((AlertDialog) dialog);
                }
            }
        }
        return found;
    }

    static AlertDialog showing(String text)
    {
        for (AlertDialog dialog : shown(text))
        {
            if (dialog.isShowing())
            {
                return dialog;
            }
        }
        return null;
    }
}
