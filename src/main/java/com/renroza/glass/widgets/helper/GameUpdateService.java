/*
 * Keeps a foreground service alive behind an ongoing, low-importance notification and fires a
 * broadcast to GameUpdateReceiver through exact alarms. onCreate creates the channel, enters the
 * foreground, builds one shared PendingIntent and arms the first alarm. Each onStartCommand arms
 * another alarm 300 ms ahead, and onDestroy cancels the pending one.
 */
package com.renroza.glass.widgets.helper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.renroza.glass.widgets.R;

import receivers.GameUpdateReceiver;

public class GameUpdateService extends Service {
    private static final String CHANNEL_ID = "snake_game_channel";
    private static final int NOTIFICATION_ID = 1234;

    private AlarmManager alarmManager;
    /**
     * Set only in scheduleUpdates; used for both arming and cancelling.
     */
    private PendingIntent updateIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // The channel must exist first, since the notification is posted on CHANNEL_ID.
        startForeground(NOTIFICATION_ID, buildNotification());
        scheduleUpdates();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Snake Game Updates",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Game update notifications");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Snake Game")
                .setContentText("Game is running in background")
                .setSmallIcon(R.drawable.logo)
                .setOngoing(true) // Makes it non-dismissible
                .build();
    }

    private void scheduleUpdates() {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, GameUpdateReceiver.class);
        intent.setAction("GAME_UPDATE");

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new alarm replaces the pending one instead of stacking.
        updateIntent = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        scheduleNextUpdate();
    }

    private void scheduleNextUpdate() {
        // Nothing is scheduled until scheduleUpdates has set alarmManager.
        if (alarmManager != null) {
            // Elapsed time counts from boot, so if elapsedRealtime is 10000, the alarm fires at
            // 10300 and wakes the device if it is asleep.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 300, // 300ms delay
                    updateIntent
            );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Schedule the next update alarm
        scheduleNextUpdate();
        return START_STICKY; // Ensures service restarts if killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        if (alarmManager != null) {
            // Cancelling here stops any alarm still pending from firing after the service ends.
            alarmManager.cancel(updateIntent);
        }
        super.onDestroy();
    }
}
