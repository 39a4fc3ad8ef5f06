package com.prirovia.msomedgarcayce;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirovia.mindsetengine.Globals;

import java.util.Calendar;

/**
 * Schedules or cancels the daily notification alarm and keeps BootReceiver in step with it.
 */
public class SetCancelAlarm  extends com.prirovia.mindsetengine.classes.SetCancelAlarm {
    @Override
    public void setAlarm(int hour, int minute, Context context)
    {
        Globals.alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Stored in Globals so that cancelAlarm can cancel this same PendingIntent later.
        Globals.alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

        // Set the alarm to start at approximately the set time.
        Calendar calendar = Calendar.getInstance();
        // For example, if it is 09:15 and the alarm is set for 7:00, the first trigger is tomorrow
        // at 7:00. Seconds and milliseconds are not reset.
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // If the set time has already passed today, start tomorrow
        if (calendar.getTimeInMillis() < now) calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);

        // Trigger the daily repeat
        Globals.alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, Globals.alarmIntent);

        // Enable BootReceiver so the alarm is restored after a reboot
        ComponentName name = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

    @Override
    public void cancelAlarm()
    {
        // alarmMgr is null when setAlarm has not run in this process. In that case the same
        // PendingIntent that setAlarm and BootReceiver make is made again, so the alarm is cancelled.
        if (Globals.alarmMgr == null) {
            Globals.alarmMgr = (AlarmManager)Globals.applicationContext.getSystemService(Context.ALARM_SERVICE);
            Globals.alarmIntent = PendingIntent.getBroadcast(Globals.applicationContext, 0, new Intent(Globals.applicationContext, AlarmReceiver.class), 0);
        }
        Globals.alarmMgr.cancel(Globals.alarmIntent);
        // Disable {@code BootReceiver} so that it doesn't automatically restart the
        //   alarm when the device is rebooted.
        ComponentName name = new ComponentName(Globals.applicationContext, BootReceiver.class);
        PackageManager pm = Globals.applicationContext.getPackageManager();

        pm.setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
