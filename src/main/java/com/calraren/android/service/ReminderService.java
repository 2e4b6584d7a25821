/*
 * Handles each start by posting one high-priority notification built from the intent's channel
 * title, channel id and message extras. A tap on it opens the app's launcher activity. Afterwards
 * it stops that start request and keeps no state between starts.
 */
package com.calraren.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.calraren.android.R;

/**
 * Started by the alarm set in Reminder: posts the reminder notification, then stops.
 */
public class ReminderService extends Service {
    private static final String CHANNEL_ID = "Reminder";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a system restart, posts nothing and only stops.
        if (intent != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminder", NotificationManager.IMPORTANCE_HIGH));
                }

                // Each reminder gets its own id so a later one does not replace an earlier one
                int id = (intent.getStringExtra("reminder.channel.id") + intent.getStringExtra("reminder.user.message")).hashCode();
                // The builder's priority matters only before Android O; from O onward the
                // channel's high importance applies.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_backgroudplayer)
                        .setContentTitle(intent.getStringExtra("reminder.channel.title"))
                        .setContentText(intent.getStringExtra("reminder.user.message"))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);

                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launchIntent != null) {
                    // The hashed id is also the request code. Missing extras hash as the text
                    // "null", and reminders with the same channel id and message get the same id
                    // and replace each other.
                    builder.setContentIntent(PendingIntent.getActivity(this, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                notificationManager.notify(id, builder.build());
            }
        }
        // Stops only if no newer start is pending, so a reminder that arrives meanwhile is still
        // handled.
        stopSelf(startId);
        // If the process is killed, the service is not restarted for this request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
