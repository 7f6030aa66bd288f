/*
 * Drives the daily reminder through its two broadcast receivers under Robolectric. AlarmReceiver
 * posts a notification built from a stored phrase, and tapping it opens MainActivity.
 * AlarmBootReceiver re-arms the alarm from the schedule value and time saved in the
 * SETING_TRANSLATE_KEY preferences. AlarmScheduler's static notification manager, request code and
 * handle fields tie posting, scheduling and cancelling together.
 */
package com.zalretro.book.giaotieptiengduc.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.zalretro.book.giaotieptiengduc.MainActivity;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This shadow of the system alarm service reads back what was scheduled or cancelled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void reminderShowsARandomPhraseThatOpensMainActivity() {
        // The database must be ready before the receiver fires, since the notification text comes
        // from a phrase.
        DatabaseManager.initDatabase(app);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        // The notification is posted with dailyRequestCode as its id, and under the default
        // language its title is the English welcome string. Its channel is also checked to exist.
        Notification notification = shadowOf(AlarmScheduler.getNotificationManager(app)).getNotification(AlarmScheduler.dailyRequestCode);
        assertEquals(app.getString(R.string.notification_welcome_en), notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(AlarmScheduler.getNotificationManager(app).getNotificationChannel(notification.getChannelId()));
        // The tap intent carries the phrase id under NOTIFICATION_PHRASEID_KEY, and that phrase's
        // German text is the notification body.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Phrase phrase = DatabaseManager.getPhraseById(app, tap.getIntExtra("NOTIFICATION_PHRASEID_KEY", 0));
        assertEquals(phrase.german, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewProcessStartedByTheAlarmUsesTheStoredLanguage() {
        app.getSharedPreferences("SETING_TRANSLATE_KEY", 0).edit().putInt("SETING_LANGUAGE_KEY", 1).commit();
        app.onCreate(); // the alarm starts the process without the splash screen
        DatabaseManager.initDatabase(app);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        Notification notification = shadowOf(AlarmScheduler.getNotificationManager(app)).getNotification(AlarmScheduler.dailyRequestCode);
        // After onCreate re-reads the saved language 1, the title comes from the string without
        // the _en suffix.
        assertEquals(app.getString(R.string.notification_welcome), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootReArmsTheStoredReminderAndSwitchingOffCancelsIt() throws Exception {
        app.getSharedPreferences("SETING_TRANSLATE_KEY", 0).edit()
                .putInt("SETING_SCHEDULER_KEY", 3).putString("SETING_TIME_KEY", "07:30").commit();
        new AlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm fires an intent aimed at AlarmReceiver, which is the receiver the first test
        // drives.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a later process no longer holds the handles that scheduled the alarm
        for (String field : new String[] {"dailyAlarmManager", "dailyIntent"}) {
            // Setting both static fields to null makes cancelDaily work without the handles kept
            // at scheduling, and the alarm must still be gone afterwards.
            java.lang.reflect.Field handle = AlarmScheduler.class.getDeclaredField(field);
            handle.setAccessible(true);
            handle.set(null, null);
        }
        AlarmScheduler.cancelDaily();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootDoesNothingWhileTheReminderIsOff() {
        // With no schedule value saved, the boot receiver sets no alarm.
        new AlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
