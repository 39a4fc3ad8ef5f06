/*
 * Tests how GlobalsReader fills Globals from the config CSV and how UserDefaults stores each
 * setting and list. readConfig puts the given rows under a key,value header into a fresh zip in
 * the cache directory and opens it as the only asset path of a new AssetManager. It then points
 * Globals.activityContext at a wrapper that returns those assets and runs readGlobals. The parsing
 * test restores the app's own config when it ends; the other two check every setting's default,
 * its round trip and how empty lists read back.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.utilities.GlobalsReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 24 (stored settings) and the rules of GlobalsReader and of UserDefaults' list encodings.
 */
public class ConfigStorageTest extends AppTest
{
    /**
     * Colour keys a config must hold; dropping the first of them makes readGlobals throw
     * IllegalArgumentException.
     */
    static final String[] REQUIRED_COLOURS = {"nowplayinglabelcolor", "tableviewlabelcolor", "groupcolor",
            "nowplayingbackgroundcolor", "apphighlightcolor", "introtitlecolor", "introbuttontextcolor",
            "introbuttonbackgroundcolor", "actiontextcolor", "actiontexthighlightcolor", "titletextcolor",
            "titletexthighlightcolor", "cycletintcolor1", "cycletintcolor2", "pausetintcolor"};

    /**
     * Numbers each package (config0.zip, config1.zip and so on) so that no read picks up a file
     * written by an earlier one.
     */
    static int configs;

    /** Reads the given MSConfig.csv rows through GlobalsReader, from an asset package holding only that file. */
    static void readConfig(String rows) throws IOException
    {
        Context app = RuntimeEnvironment.getApplication();
        File zip = new File(app.getCacheDir(), "config" + configs++ + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // Inside an asset package only entries under assets/ are served, so this entry becomes
            // the asset config/MSConfig.csv.
            out.putNextEntry(new ZipEntry("assets/config/MSConfig.csv"));
            out.write(("key,value\n" + rows).getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        // readGlobals reads the CSV through Globals.activityContext, so this wrapper makes it see
        // the one-file package instead of the app's assets.
        Globals.activityContext = new ContextWrapper(app)
        {
            @Override
            public AssetManager getAssets()
            {
                return assets;
            }
        };
        new GlobalsReader().readGlobals();
    }

    static ArrayList<String> list(String... items)
    {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void globalsReaderParsesColoursProductsNotificationsAndFlags() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder colours = new StringBuilder();
        for (String key : REQUIRED_COLOURS)
            colours.append(key).append(",102030\n");
        try
        {
            // Cutting everything up to the first newline removes the nowplayinglabelcolor row, and
            // the read fails.
            assertThrows(IllegalArgumentException.class, () -> readConfig(colours.substring(colours.indexOf("\n") + 1)));

            // Preset values show what a read keeps and what it resets. settingsTextColor and
            // gateCloseText, which are absent from the rows, keep their values, while wakeup goes
            // back to false and the stale notification text is dropped.
            Globals.settingsTextColor = 0xff010203;
            Globals.gateCloseText = "Close";
            Globals.showAboutAuthor = true;
            Globals.wakeup = true;
            Globals.notificationText.add("stale");
            readConfig(colours + "ProjectName,other\nproductid_a,com.x.sub.year\nproductid_b,com.x.sub.month\n"
                    + "notification_x,Hello\nshowaboutauthor,false\n");
            assertEquals(0xff102030, Globals.titleColor);
            assertEquals("#ff102030", Globals.appHighlightColorString);
            assertEquals(0xff010203, Globals.settingsTextColor);
            assertEquals("Close", Globals.gateCloseText);
            assertEquals("other", Globals.projectName);
            // The two product ids go to the yearly and monthly slots; here productid_a's value
            // becomes the yearly one.
            assertEquals("com.x.sub.month", Globals.monthlyIAB);
            assertEquals("com.x.sub.year", Globals.yearlyIAB);
            assertEquals(list("Hello"), Globals.notificationText);
            // The notification texts are also stored in UserDefaults.
            assertEquals(list("Hello"), UserDefaults.INSTANCE.getNotificationText(app));
            assertFalse(Globals.showAboutAuthor);
            assertFalse(Globals.wakeup);
        }
        finally
        {
            // Puts back the real context and reads the app's own config again so that later tests
            // start from normal globals.
            Globals.activityContext = app;
            new GlobalsReader().readGlobals();
        }
    }

    @Test
    public void storedSettingsReadBackWhatWasStoredWithTheirDefaults()
    {
        Context c = RuntimeEnvironment.getApplication();
        UserDefaults u = UserDefaults.INSTANCE;
        // Every flag is false before anything is stored.
        assertFalse(u.getNotificationsOn() || u.getUseAsAlarm(c) || u.getDayWaitGateShown() || u.getIntroScreenShown()
                || u.getNotificationDialogShown() || u.getHasSubscription() || u.getRunContinuous());
        // The four strings joined give an empty string only when each one defaults to empty.
        assertEquals("", u.getNotificationsTime() + u.getAppTitle(c) + u.getDailyDataS() + u.getLastDate());
        assertEquals("testString", u.getTestString(c));
        assertEquals(0, u.getLastPlayingItem());
        assertEquals(-1, u.getAlarmLaunched());
        assertNull(u.getNotificationChannelId(c));
        assertEquals(0.5f, u.getBackgroundVolume(), 0f);
        assertEquals(0, u.getNumReadingSelection());
        // A fresh install's next nag time is one day in milliseconds, 86,400,000, rather than a
        // time near now.
        assertEquals(24 * 60 * 60 * 1000L, u.getNextNagTime());

        u.setNotificationsOn(true);
        u.setUseAsAlarm(true);
        u.setDayWaitGateShown(true);
        u.setIntroScreenShown();
        u.setNotificationDialogShown();
        u.setHasSubscription(true);
        u.setRunContinuous(true);
        assertTrue(u.getNotificationsOn() && u.getUseAsAlarm(c) && u.getDayWaitGateShown() && u.getIntroScreenShown()
                && u.getNotificationDialogShown() && u.getHasSubscription() && u.getRunContinuous());
        u.setNotificationsTime("7,5");
        u.setAppTitle("Title", c);
        u.setDailyDataS("{}");
        u.setLastDate("3-1-2025");
        u.setTestString("test", c);
        u.setNotificationChannelId("channel", c);
        // The notification time reads the same with and without a context.
        assertEquals("7,5|7,5|Title|{}|3-1-2025|test|channel", String.join("|", u.getNotificationsTime(),
                u.getNotificationsTime(c), u.getAppTitle(c), u.getDailyDataS(), u.getLastDate(), u.getTestString(c),
                u.getNotificationChannelId(c)));
        u.setLastPlayingItem(4);
        u.setAlarmLaunched(2, c);
        u.setBackgroundVolume(0.25f);
        u.setNumReadingSelection(3);
        assertEquals(4, u.getLastPlayingItem());
        assertEquals(2, u.getAlarmLaunched());
        assertEquals(0.25f, u.getBackgroundVolume(), 0f);
        assertEquals(3, u.getNumReadingSelection());

        Globals.minNagDays = 2;
        Globals.maxNagDays = 4;
        long now = System.currentTimeMillis();
        u.setNextNagTime();
        long days = u.getNextNagTime() - now;
        // With a minimum of 2 and a maximum of 4 days, the accepted offsets from now are 0, 1 or 2
        // whole days. Each may run up to a second over, to allow for the time between reading the
        // clock and the call.
        assertTrue(days >= 0 && days <= 2 * 24 * 60 * 60 * 1000L && days % (24 * 60 * 60 * 1000L) < 1000);
    }

    @Test
    public void listsRoundTripThroughTheirDelimitersAndEmptyListsReadBackNullOrEmpty()
    {
        Context c = RuntimeEnvironment.getApplication();
        UserDefaults u = UserDefaults.INSTANCE;
        // Never-set categories and saved readings read back null, while the two lists that take a
        // context read back empty.
        assertNull(u.getCategories());
        assertNull(u.getSavedReadings());
        assertTrue(u.getNotificationText(c).isEmpty() && u.getNotificationAlarmFiles(c).isEmpty());

        u.setCategories(list("Patience", "Balance"));
        u.setNotificationText(list("Your reading is ready", "Start the day"), c);
        u.setNotificationAlarmFiles(list("alarm_morning", "alarm_evening"), c);
        // Saved readings contain commas and still come back whole, so commas are not the separator
        // for this list.
        u.setSavedReadings(list("t_patience,a_walk", "t_courage,a_call"));
        assertEquals(list("Patience", "Balance"), u.getCategories());
        assertEquals(list("Your reading is ready", "Start the day"), u.getNotificationText(c));
        assertEquals(list("alarm_morning", "alarm_evening"), u.getNotificationAlarmFiles(c));
        assertEquals(list("t_patience,a_walk", "t_courage,a_call"), u.getSavedReadings());

        u.setCategories(list());
        u.setSavedReadings(list());
        u.setNotificationText(list(), c);
        u.setNotificationAlarmFiles(list(), c);
        // Storing an empty list gives the same null or empty result as never storing one.
        assertNull(u.getCategories());
        assertNull(u.getSavedReadings());
        assertEquals(Collections.emptyList(), u.getNotificationText(c));
        assertEquals(Collections.emptyList(), u.getNotificationAlarmFiles(c));
    }
}
