/*
 * Picks an activity to open when a clock is tapped and binds it to one view of a widget's
 * RemoteViews as an immutable PendingIntent. The lookup runs again on every setupClockIntent call,
 * so the choice follows what is installed at that moment.
 */
package com.renroza.glass.widgets.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.widget.RemoteViews;

/**
 * Builds the clock launch intent for widgets, like CalendarIntentHelper does for the calendar.
 */
public class ClockIntentHelper {
    /**
     * Tries the known clock packages in order (ACTION_MAIN, package only), then the alarm list,
     * then the date settings screen.
     */
    private static Intent getClockIntent(Context context) {
        String[] clockPackages = {
                "com.google.android.deskclock",
                "com.sec.android.app.clockpackage",
                "com.android.deskclock",
                "com.htc.android.worldclock",
                "com.motorola.blur.alarmclock",
                "com.sonyericsson.organizer",
                "com.asus.deskclock"
        };

        // One intent is reused with its package swapped on each pass, so the first listed package
        // with a resolvable activity wins and later ones are not checked.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String packageName : clockPackages) {
            intent.setPackage(packageName);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent;
            }
        }

        // If nothing can show the alarm list either, the date settings intent is returned without
        // being checked.
        intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return new Intent(Settings.ACTION_DATE_SETTINGS);
        }
        return intent;
    }

    public static void setupClockIntent(Context context, RemoteViews views, int viewId) {
        // Request code 0 is shared by every caller. FLAG_IMMUTABLE is one of the mutability flags
        // that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                getClockIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }
}
