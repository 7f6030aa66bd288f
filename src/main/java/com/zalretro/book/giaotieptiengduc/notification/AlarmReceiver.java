/*
 * Turns each alarm broadcast into a notification that shows a phrase from the database, or a
 * default reminder text when none can be loaded. onReceive loads and decrypts the phrase, puts its
 * id and text into an Intent for MainActivity, and buildNotification creates the channel and an
 * expandable notification. AlarmScheduler's daily request code serves as both the PendingIntent
 * request code and the notification id, so each new alarm replaces the previous notification.
 */
package com.zalretro.book.giaotieptiengduc.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zalretro.book.giaotieptiengduc.MainActivity;
import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.R;
import com.zalretro.book.giaotieptiengduc.data.DatabaseManager;
import com.zalretro.book.giaotieptiengduc.model.entity.Phrase;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;
import com.zalretro.book.giaotieptiengduc.utils.TranslateUtils;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Phrase randomPhrase = null;
        int phraseId = 0;
        // The default text is the string resource TranslateUtils picks for notification_time and
        // the selected language; it stays in place if any step below throws.
        String message = context.getString(TranslateUtils.getStringResourceId(context, "notification_time", MyApplication.getInstance().getSelectedLanguage()));
        try {
            // Any failure here, including an empty list that makes get(0) throw, leaves phraseId
            // at 0 and keeps the default message, so the receiver still posts a notification.
            ArrayList<Phrase> randomPhrases = DatabaseManager.getRandomPhrasesExcluding(context, -1, 0, 1, null);
            randomPhrase = randomPhrases.get(0);
            if(randomPhrase != null){
                phraseId = randomPhrase.phraseId;
                // The stored text is encrypted; only the decrypted value is shown and passed to
                // MainActivity.
                message = AESCrypt.decrypt(randomPhrase.german);
            }
        } catch (Exception e) {
            // keep the default message when no phrase can be loaded
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("NOTIFICATION_PHRASEID_KEY", phraseId);
        mainIntent.putExtra("NOTIFICATION_PHRASENAME_KEY", message);
        // FLAG_UPDATE_CURRENT reuses a pending intent with the same request code but replaces its
        // extras, so a tap opens the newest phrase.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, AlarmScheduler.dailyRequestCode, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = buildNotification(context, pendingIntent, message);
        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = AlarmScheduler.getNotificationManager(context);
        notificationManager.notify(AlarmScheduler.dailyRequestCode, notification);

    }

    public NotificationCompat.Builder buildNotification(Context context, PendingIntent pendingIntent, String message) {
        int language = MyApplication.getInstance().getSelectedLanguage();
        Resources resources = context.getResources();
        String title = context.getString(TranslateUtils.getStringResourceId(context, "notification_welcome", language));
        String channelId = "daily_reminder";
        // From API 26 a notification needs an existing channel; creating the same id again is
        // allowed and only refreshes the channel's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AlarmScheduler.getNotificationManager(context).createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                 .setAutoCancel(true);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);
        notificationBuilder.setStyle(style);
        return notificationBuilder;
    }
}
