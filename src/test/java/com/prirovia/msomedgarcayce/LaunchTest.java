/*
 * Checks the path from the splash screen to the main activity, and how the expansion file is
 * handled. The splash screen fills Globals and UserDefaults from the app config and installs a
 * SetCancelAlarm. After two seconds of looper time it starts AppActivity and finishes, unless Back
 * cancels the start. AppActivity opens the expansion file as Globals.blob; when the file is short
 * or absent, it shows a Download Required alert and opens no screen. The toast test steps the
 * looper one task at a time so that alpha can be sampled mid-animation.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.Utilities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Jobs 1 (launch), 2 (open the content) and 22 (toast), and the missing or incomplete expansion file.
 */
public class LaunchTest extends AppTest
{
    static Intent splashIntent()
    {
        return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    @Test
    public void splashReadsConfigThenStartsAppActivityAfterTwoSeconds()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Nulling these first proves that this splash sets them, and not an earlier test.
        Globals.appTitle = null;
        Globals.setCancelAlarm = null;
        SplashActivity splash = launchSplash(splashIntent());

        assertEquals("Daily Reading", Globals.appTitle);
        assertEquals(0xFFF2E8CF, Globals.titleColor);
        assertEquals("Daily Reading", UserDefaults.INSTANCE.getAppTitle(context));
        assertEquals(4, UserDefaults.INSTANCE.getNotificationText(context).size());
        assertTrue(UserDefaults.INSTANCE.getNotificationText(context).contains("Your daily reading is ready"));
        assertTrue(UserDefaults.INSTANCE.getNotificationAlarmFiles(context)
                .containsAll(Arrays.asList("alarm_morning", "alarm_afternoon", "alarm_evening")));
        assertTrue(Globals.setCancelAlarm instanceof SetCancelAlarm);

        // The start is due at 2000 ms, so nothing has started at 1900 ms and the next 100 ms
        // crosses the deadline.
        idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringSplashCancelsTheStart()
    {
        SplashActivity splash = launchSplash(splashIntent());
        // Back must both cancel the pending start and finish the splash, and 2500 ms is well past
        // the 2000 ms deadline.
        splash.onBackPressed();
        idle(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void appActivityOpensTheExpansionFileAsBlob()
    {
        // Cleared so that the assertions below can only see values set by these launches.
        Globals.blob = null;
        Globals.externalExpansionFile = null;
        UserDefaults.INSTANCE.setIntroScreenShown();
        launchApp();
        // opened again in the same process, where the audio queue already exists
        AppActivity app = launchApp();
        assertEquals(SampleExpansion.file(), Globals.externalExpansionFile);
        // The header count must match the entries SampleExpansion wrote: 30 script names, 12
        // months and 31 dates, 73 in all.
        assertEquals(SampleExpansion.names().size(), Globals.blob.getHeader().getCount());
        assertTrue(Globals.blob.getFileAccess("splashscreen.mp3").getLength() > 0);
        assertTrue(screen(app) != null);
    }

    @Test
    public void missingOrIncompleteExpansionFileIsReportedAndNoScreenOpens() throws Exception
    {
        File file = SampleExpansion.file();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            // Leaves the file one byte short of the size it was padded to, so the first launch
            // meets an incomplete file and the second a missing one.
            raf.setLength(file.length() - 1);
        }
        assertDownloadRequired(launchApp());

        assertTrue(file.delete());
        assertDownloadRequired(launchApp());
    }

    static void assertDownloadRequired(AppActivity app)
    {
        // Dismissing the alert at the end means the next call fails on isShowing if a later launch
        // shows no new alert.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Download Required", shadowOf(alert).getTitle().toString());
        assertNull(screen(app));
        alert.dismiss();
    }

    /** Runs the main looper task by task (frame by frame) for the given span. */
    static void frames(long millis)
    {
        long end = SystemClock.uptimeMillis() + millis;
        // The 10000 cap ends the loop even if the looper clock stops short of the end time.
        for (int i = 0; i < 10000 && SystemClock.uptimeMillis() < end; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void showToastFadesTheMessageInAndOut()
    {
        AppActivity app = launchApp();
        Utilities.showToast("Purchase failed");
        View toast = app.findViewById(android.R.id.content).findViewById(R.id.toast);
        assertEquals("Purchase failed", ((TextView) toast.findViewById(R.id.message)).getText().toString());
        // After 600 ms the fade-in must be complete, with alpha at 1, and after 4000 ms in all the
        // fade-out must have reached 0.
        frames(600);
        assertEquals(1f, toast.getAlpha(), 0.01f);
        frames(3400);
        assertEquals(0f, toast.getAlpha(), 0.01f);
    }
}
