/*
 * After the device boots, re-creates the daily repeating alarm that fires AlarmReceiver at the
 * hour and minute stored in UserDefaults. It builds the same request-code-0 broadcast
 * PendingIntent as SetCancelAlarm.setAlarm, so a later cancelAlarm matches and removes this alarm.
 * setAlarm enables this receiver and cancelAlarm disables it.
 */
package com.prirovia.msomedgarcayce;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.mindsetengine.UserDefaults;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            String timeString = UserDefaults.INSTANCE.getNotificationsTime(context);

            // Default to 18:00 when no time is stored
            if (timeString == null || timeString.length() == 0)
            {
                timeString = "18,0";
            }

            // The stored time is "hour,minute" in 24-hour form; for example "7,30" gives hour 7
            // and minute 30.
            String[] timeArray = timeString.split(",");
            int hour = Integer.valueOf(timeArray[0]);
            int minute = Integer.valueOf(timeArray[1]);

            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Identical target and request code 0 let cancelAlarm's PendingIntent match this one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

            // Example: at 19:10 with "18,0" stored, today 18:00 is already past, so the first
            // trigger moves to tomorrow 18:00.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            // Seconds and milliseconds keep their current values.
            calendar.set(Calendar.MINUTE, minute);

            // If the set time has already passed today, start tomorrow
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);

            // Trigger the daily repeat
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

            // Keep BootReceiver enabled so the alarm is restored after the next reboot
            ComponentName name = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
