package com.renroza.glass.widgets.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Zeroes the day's step count at midnight, so the step widgets show 0 before the first step of the
 * new day; the step service takes its new baseline at that step.
 */
public class MidnightResetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE);
        // The alarm is inexact and may come late: a count already begun today stays.
        if (!StepCounterServiceOval.today().equals(prefs.getString("dayR", null))) {
            prefs.edit().putInt("stepstestR", 0).apply();
            StepCounterServiceOval.updateWidgets(context);
        }
    }

    /** A daily alarm from the coming midnight on. */
    public static void scheduleMidnightAlarm(Context context) {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        context.getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC_WAKEUP,
                midnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent(context));
    }

    public static void cancelMidnightAlarm(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, MidnightResetReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
