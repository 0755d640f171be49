/*
 * Picks the activity a widget tap opens for a calendar and attaches it to RemoteViews as a
 * PendingIntent. The "selected_calendar_app" preference holds "auto", "settings" or a package
 * name. Auto-detection tries a fixed package list, then getDefaultCalendarIntent, which falls back
 * to the date settings screen when no calendar-category app resolves. setupSimpleCalendarIntent
 * ignores the preference and always auto-detects.
 */
package com.renroza.glass.widgets.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

public class CalendarIntentHelper {
    private static final String PREF_SELECTED_CALENDAR_APP = "selected_calendar_app";

    /**
     * Earlier entries win: the shared Intent is given each package in turn and is returned with
     * the first one that resolves.
     */
    private static Intent getAutoDetectedCalendarIntent(Context context) {
        String[] calendarPackages = {
                "com.google.android.calendar",
                "com.samsung.android.calendar",
                "com.oneplus.calendar",
                "com.miui.calendar",
                "com.android.calendar",
                "com.htc.calendar",
                "com.lge.calendar",
                "com.sonyericsson.calendar"
        };

        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String packageName : calendarPackages) {
            intent.setPackage(packageName);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent;
            }
        }

        return getDefaultCalendarIntent(context);
    }

    /**
     * The date settings intent is returned without a resolve check of its own.
     */
    private static Intent getDefaultCalendarIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALENDAR);

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return new Intent(Settings.ACTION_DATE_SETTINGS);
        }

        return intent;
    }

    /**
     * Returns false both for an absent package and for one hidden from this app.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setupCalendarIntent(Context context, RemoteViews views, int viewId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedApp = prefs.getString(PREF_SELECTED_CALENDAR_APP, "auto");

        Intent intent;
        switch (selectedApp) {
            case "auto":
                intent = getAutoDetectedCalendarIntent(context);
                break;

            case "settings":
                // "settings" skips calendar detection and opens date settings directly; it still
                // goes through the resolve check below.
                intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                break;

            default:
                boolean isInstalled = isPackageInstalled(context, selectedApp);
                if (isInstalled) {
                    intent = context.getPackageManager().getLaunchIntentForPackage(selectedApp);
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage(selectedApp);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    }
                } else {
                    intent = getAutoDetectedCalendarIntent(context);
                }
                break;
        }

        // Unlike the calculator helper, this fallback tries the calendar category before settling
        // on date settings.
        if (intent == null || intent.resolveActivity(context.getPackageManager()) == null) {
            intent = getDefaultCalendarIntent(context);
        }

        // FLAG_UPDATE_CURRENT updates an existing PendingIntent for an equal intent, and
        // FLAG_IMMUTABLE stops the receiver from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        views.setOnClickPendingIntent(viewId, pendingIntent);
    }

    public static void setupSimpleCalendarIntent(Context context, RemoteViews views, int viewId) {
        // Has no preference lookup and no final check, because the auto path already ends in
        // getDefaultCalendarIntent.
        Intent intent = getAutoDetectedCalendarIntent(context);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }
}
