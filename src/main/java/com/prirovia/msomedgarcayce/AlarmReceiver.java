package com.prirovia.msomedgarcayce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.prirovia.mindsetengine.UserDefaults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Posts one notification with a randomly chosen message each time the daily alarm fires, adding a
 * time-of-day sound when the app is used as an alarm clock.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Tapping the notification opens the app through the splash screen
        Intent notificationIntent = new Intent(context, SplashActivity.class);

        // SplashActivity sees this extra and sets Globals.continuousFromAlarm.
        if (UserDefaults.INSTANCE.getUseAsAlarm(context))
            notificationIntent.putExtra("notification", "notification");

        PendingIntent pendingIntent;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means each alarm refreshes the extras of the
        // same PendingIntent rather than adding another one.
        pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Read in possible alarm/notification messages
        ArrayList<String> notificationList = UserDefaults.INSTANCE.getNotificationText(context);
        String appTitle = UserDefaults.INSTANCE.getAppTitle(context);

        // Randomly choose text for alarm/notification
        Random rand = new Random();
        // nextInt throws if the message list is empty, so at least one notification text must be
        // stored.
        int messageNumber = rand.nextInt(notificationList.size());
        UserDefaults.INSTANCE.setTestString(notificationList.get(messageNumber), context);

        // Create a random notification channel identifier
        StringBuilder sb = new StringBuilder();
        // A new channel id on every run lets the sound chosen below take effect, because on
        // Android 8.0 and later a channel's sound cannot be changed after it is created.
        Random r = new Random();
        // nextFloat is below 1, so the index stays within 0 to 51 and each id is 10 letters long.
        while (sb.length() < 10) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt((int) (r.nextFloat() * 52)));
        }
        String notificationChannelIdentifier = sb.toString();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationChannelIdentifier);
        // The previous channel id is read before the new one replaces it, so that channel can be
        // deleted below.
        String previousNotificationChannelId = UserDefaults.INSTANCE.getNotificationChannelId(context);
        UserDefaults.INSTANCE.setNotificationChannelId(notificationChannelIdentifier, context);

        Notification notification = notificationBuilder
                .setContentTitle(appTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationList.get(messageNumber)))
                .setTicker("New Message Alert!")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText(notificationList.get(messageNumber))
                .setContentIntent(pendingIntent)
                .setChannelId(notificationChannelIdentifier)
                .build();

        // Check if notifications are being used as alarm clock; if so, pick an alarm sound
        String alarmUri = null;
        if (UserDefaults.INSTANCE.getUseAsAlarm(context)) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Read in possible alarm filenames used for notifications
            ArrayList<String> notificationAlarmFileList = UserDefaults.INSTANCE.getNotificationAlarmFiles(context);

            // Set alarm sound based on time of day and available alarms that contain morning/afternoon/evening
            // in their filenames
            String timeOfDay;
            // 0 to 11 is morning, 12 to 16 is afternoon and 17 to 23 is evening, so 16:59 is
            // afternoon and 17:00 is evening.
            if (hour < 12)
                timeOfDay = "morning";
            else if (hour < 17)
                timeOfDay = "afternoon";
            else
                timeOfDay = "evening";

            // Create subset of available sounds based upon time of day
            ArrayList<String> subsetOfNotifications = new ArrayList<String>();
            // At least one raw resource name must contain the time-of-day word, or nextInt below
            // throws on the empty subset. The match is a case-sensitive substring test.
            for (String notificationAlarmFile : notificationAlarmFileList) {
                if (notificationAlarmFile.contains(timeOfDay))
                    subsetOfNotifications.add(notificationAlarmFile);
            }

            // Randomize available alarms
            int notificationNumber = rand.nextInt(subsetOfNotifications.size());

            String notificationFilename = subsetOfNotifications.get(notificationNumber);

            // Generate alarm URI
            alarmUri = "android.resource://" + context.getPackageName() + "/raw/" + notificationFilename;
            // This field sets the sound only below Android 8.0. From 8.0 on, the channel sound set
            // further down applies.
            notification.sound = Uri.parse(alarmUri);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (previousNotificationChannelId != null)
                notificationManager.deleteNotificationChannel(previousNotificationChannelId);

            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelIdentifier,
                    "New Message",
                    NotificationManager.IMPORTANCE_HIGH);

            if (alarmUri != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                notificationChannel.setSound(Uri.parse(alarmUri), audioAttributes);
            }

            // The channel has to exist before notify is called. The fixed notification id 0
            // replaces any earlier notification that is still showing.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Send the notification off to be posted
        notificationManager.notify(0, notification);
    }
}
