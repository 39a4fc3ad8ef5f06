/*
 * Tests the daily reading notification that AlarmReceiver posts and the alarm that BootReceiver
 * sets again. receiveAlarm calls the receiver directly and checks that one notification is posted
 * with the fixed title and with a text taken from the stored notification texts. opens takes the
 * intent the notification would open and checks that it targets SplashActivity. The first test
 * compares a plain notification with one posted in alarm mode, then launches the splash screen
 * from each kind of intent; the second checks the scheduled alarm with SettingsTest's helpers.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/**
 * Jobs 13 (daily notification) and 14 (reboot).
 */
public class AlarmTest extends AppTest
{
    static Notification receiveAlarm(Context context)
    {
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one is expected, so a second call in the same test passes only if the new
        // notification replaces the earlier one.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Daily Reading", shadowOf(notification).getContentTitle().toString());
        String text = shadowOf(notification).getContentText().toString();
        assertTrue(UserDefaults.INSTANCE.getNotificationText(context).contains(text));
        return notification;
    }

    static Intent opens(Notification notification)
    {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // Of the intents a PendingIntent can hold, the last is the activity brought to the front.
        Intent open = intents[intents.length - 1];
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void alarmPostsStoredTextAndAsAlarmAddsTimeOfDaySoundAndContinuousStart()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Launching the splash screen once and backing out lets the app's start-up run before the
        // receiver is invoked by hand.
        launchSplash(new Intent(context, SplashActivity.class)).onBackPressed();

        Notification plain = receiveAlarm(context);
        assertNull(plain.sound);
        assertNull(opens(plain).getStringExtra("notification"));

        UserDefaults.INSTANCE.setUseAsAlarm(true);
        Notification alarm = receiveAlarm(context);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 11 give morning, 12 to 16 afternoon and 17 to 23 evening; at 14:00 the
        // expected sound is raw/alarm_afternoon.
        String part = hour < 12 ? "morning" : hour < 17 ? "afternoon" : "evening";
        assertEquals("android.resource://com.prirovia.msomedgarcayce/raw/alarm_" + part, alarm.sound.toString());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must carry the same sound, since from Android 8 on the channel's sound is
        // the one played.
        assertEquals(alarm.sound, manager.getNotificationChannel(alarm.getChannelId()).getSound());

        Intent open = opens(alarm);
        assertEquals("notification", open.getStringExtra("notification"));
        // Cleared first so the check below proves that this launch set it.
        Globals.continuousFromAlarm = false;
        launchSplash(open).onBackPressed();
        assertTrue(Globals.continuousFromAlarm);
        launchSplash(new Intent(context, SplashActivity.class)).onBackPressed();
        assertFalse(Globals.continuousFromAlarm);
    }

    @Test
    public void bootSetsTheStoredTimeAgainOrSixPmAndNeverInThePast()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The stored time has the form "hour,minute"; here it is midnight.
        UserDefaults.INSTANCE.setNotificationsTime("0,0");
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        SettingsTest.assertDailyAlarm(context, 0, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, SettingsTest.bootReceiverState(context));

        // An empty stored time falls back to 18:00.
        UserDefaults.INSTANCE.setNotificationsTime("");
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        SettingsTest.assertDailyAlarm(context, 18, 0);
    }
}
