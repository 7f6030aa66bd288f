/*
 * On boot, reads the reminder settings from shared preferences and passes a time of day and an
 * interval entry to AlarmScheduler.scheduleDaily. A missing scheduler index reads as -1 and
 * schedules nothing.
 */
package com.zalretro.book.giaotieptiengduc.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Re-arms the daily reminder after a reboot from the stored settings. AlarmScheduler enables it
 * while the reminder is on.
 */
public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences("SETING_TRANSLATE_KEY", Context.MODE_PRIVATE);
        int schedulerIndex = prefs.getInt("SETING_SCHEDULER_KEY", -1);
        if (schedulerIndex < 0) return;
        // The time is stored as "HH:mm". When nothing is stored, 20:00 is used, which gives hour
        // 20 and minute 0.
        String[] timeParts = prefs.getString("SETING_TIME_KEY", "20:00").split(":");
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
        alarmTime.set(Calendar.MINUTE, Integer.valueOf(timeParts[1]));
        alarmTime.set(Calendar.SECOND, 0);
        // The stored index must be 0 to 4. For example, index 3 passes 5 to scheduleDaily.
        int[] days = {1, 2, 3, 5, 7};
        AlarmScheduler.scheduleDaily(context, alarmTime, days[schedulerIndex]);
    }
}
