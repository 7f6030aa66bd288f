/*
 * Schedules and cancels the repeating alarms that fire AlarmReceiver, and switches the boot
 * receiver component on or off. Alarms are matched by request code plus target Intent, so the
 * daily and fifteen-minute alarms stay separate, and cancelDaily cancels by rebuilding an equal
 * PendingIntent.
 */
package com.zalretro.book.giaotieptiengduc.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.zalretro.book.giaotieptiengduc.MyApplication;

import java.util.Calendar;

public class AlarmScheduler {

    /**
     * AlarmReceiver also uses this as its notification id and PendingIntent request code; changing
     * it after scheduling means cancelDaily no longer matches the alarm already set.
     */
    public static int dailyRequestCode = 100;
    public static int repeatRequestCode = 101;
    private static AlarmManager dailyAlarmManager;
    private static PendingIntent dailyIntent;
    private static AlarmManager repeatAlarmManager;
    private static PendingIntent repeatIntent;

    public static void scheduleDaily(Context context, Calendar dailyCalendar, int interval) {
        Intent dailyReceiverIntent = new Intent(context, AlarmReceiver.class);
        dailyIntent = PendingIntent.getBroadcast(context, dailyRequestCode, dailyReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        dailyAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; the period is interval days,
        // so interval 2 gives every 48 hours, and inexact repeating lets the system shift
        // delivery.
        dailyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, dailyCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * interval, dailyIntent);
    }

    public static void scheduleRepeating(Context context) {
        Intent repeatReceiverIntent = new Intent(context, AlarmReceiver.class);
        repeatIntent = PendingIntent.getBroadcast(context, repeatRequestCode, repeatReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        repeatAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device; the first alarm comes fifteen minutes
        // from now, then roughly every fifteen minutes after that.
        repeatAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, repeatIntent);
    }

    public static void cancelDaily() {
        Context context = MyApplication.getInstance();
        // Uses the application instance so no caller context is needed; the fifteen-minute
        // repeating alarm keeps running.
        PendingIntent intent = PendingIntent.getBroadcast(context, dailyRequestCode, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The enabled state persists across restarts; DONT_KILL_APP keeps the running process
        // alive during the change.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
