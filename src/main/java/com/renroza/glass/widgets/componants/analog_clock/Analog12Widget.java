/*
 * App widget provider that draws a 12-hour analog dial with a tinted hand and a day-of-week
 * bitmap, or a paid layout that opens the store when its preference flag is unset.
 * updateWidgetViews builds the RemoteViews for one id from default shared preferences and the
 * widget's size options. onUpdate runs it for each id and re-arms an exact alarm. That alarm sends
 * ACTION_APPWIDGET_UPDATE back to onReceive, which gathers every id of this provider and calls
 * onUpdate, so each update schedules the next one. onEnabled starts this chain and onDisabled
 * cancels the alarm.
 */
package com.renroza.glass.widgets.componants.analog_clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;


import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ClockIntentHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import text.TextFormatter;
import utils.WidgetUtils;

public class Analog12Widget extends AppWidgetProvider {

    /**
     * Fallback colour used when widget_bg_color has never been saved.
     */
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * options may be null; the dial then keeps its layout size and no day-of-week bitmap is set.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        int defaultMinWidthThreshold = 145;
        int defaultMaxWidth = 200;
        int bgColor = p.getInt("widget_bg_color", defaultBgColor);
        // Compared against the widget's minHeight below; the defaults, 145 and 200, are in dp like
        // the option values.
        int minWidthThreshold = p.getInt("widget_min_height_threshold", defaultMinWidthThreshold);
        int maxWidth = p.getInt("widget_max_width_for_scaling", defaultMaxWidth);

        RemoteViews views;
        // Read from default preferences under the class's simple name.
        boolean logicone = p.getBoolean(Analog12Widget.class.getSimpleName(), false);
        if (!logicone) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_paid);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.paidlay, pendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_clock_analog_12);
            ClockIntentHelper.setupClockIntent(context, views, R.id.dial);
            if (p.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.contrast, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.contrast, View.GONE);
            }
            // Only the RGB parts of bgColor are used; alpha is forced to 255, so a translucent
            // saved colour draws opaque.
            views.setInt(R.id.handR, "setColorFilter", Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));

            // Get current time
            Calendar calendar = Calendar.getInstance();
            // HOUR runs from 0 to 11. At 3:20 the angle is 3 × 30 + 20 × 0.5 = 100 degrees, so the
            // hand moves 0.5 degrees per minute.
            int hour = calendar.get(Calendar.HOUR); // Use 12-hour format
            int minute = calendar.get(Calendar.MINUTE);

            // Calculate hour hand angle
            float hourAngle = (hour * 30.0f) + (minute * 0.5f);

            // Debugging logs
            Log.d("ClockWidgetsR", "Current time: " + hour + ":" + minute + ", Hour angle: " + hourAngle);

            // Set hand rotation
            views.setFloat(R.id.handR, "setRotation", hourAngle);

            if (options != null) {
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                float size = minWidth;

                // Short widgets size the dial by width capped at maxWidth; taller ones use the
                // smaller side. With the defaults, 180 × 120 gives min(180, 200) = 180, and 250 ×
                // 300 gives min(250, 300) = 250.
                if (minHeight < minWidthThreshold) {
                    size = Math.min(minWidth, maxWidth);
                } else {
                    size = Math.min(minWidth, minHeight);
                }

                // These RemoteViews setters exist only from API 31 onward.
                views.setViewLayoutHeight(R.id.dial, size, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.dial, size, TypedValue.COMPLEX_UNIT_DIP);
                SimpleDateFormat d = new SimpleDateFormat("E", Locale.getDefault());
                Date date = new Date();
                String n = d.format(date).toUpperCase();
                String n2;
                if (p.getBoolean("enable_24_hour_clock", false)) {
                    n2 = new java.text.SimpleDateFormat("HH", Locale.getDefault()).format(new Date()).toUpperCase();
                    Log.d("HourFormatLog", "aa 24 valu thayu");
                } else {
                    n2 = new java.text.SimpleDateFormat("hh", Locale.getDefault()).format(new Date()).toUpperCase();
                    Log.d("HourFormatLog", "aa 12 valu thayu");
                }
                // Text size is 8% of minWidth; for example, 180 gives 14.4.
                Bitmap bitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        n,
                        minWidth * .08f,
                        15,
                        3,
                        false
                );
                views.setImageViewBitmap(R.id.day_of_week, bitmap);
            }

            Calendar calendar2 = Calendar.getInstance();
            int minutes = calendar2.get(Calendar.MINUTE);
            int hours = calendar2.get(Calendar.HOUR);
            if (hours == 0) hours = 12;

            // Minutes snap to 5-minute steps: 23 gives (23 / 5) % 12 × 30 = 120 degrees, which
            // matches the 5-minute alarm.
            int minuteDegrees = (minutes / 5) % 12 * 30;
            // The hour hand moves in whole 30-degree steps; hour 0 becomes 12, and 12 % 12 gives 0
            // degrees again.
            int hourDegrees = (hours % 12) * 30;

            views.setFloat(R.id.minute_hand, "setRotation", minuteDegrees);
            views.setFloat(R.id.hour_hand, "setRotation", hourDegrees);
        }

        boolean clockIntentSet = false;
        // Each row is a label, a package and an activity class; only the package and class are
        // read, and rows are tried in order.
        String[][] packages = {
                {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
                {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                {"Samsung Galaxy Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
                {"Sony Ericsson Xperia Z", "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock"},
                {"ASUS Tablets", "com.asus.deskclock", "com.asus.deskclock.DeskClock"}
        };
        final PackageManager packageManager = context.getPackageManager();
        final Intent clockIntent = WidgetUtils.createIntent(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);

        for (String[] clockPkg : packages) {
            String appName = clockPkg[0];
            String packageName = clockPkg[1];
            String className = clockPkg[2];

            try {
                ComponentName componentName = new ComponentName(packageName, className);
                // Throws NameNotFoundException when that activity isn't installed, which moves on
                // to the next row.
                packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);

                clockIntent.setComponent(componentName);
                clockIntentSet = true;

                break; // Exit loop once found
            } catch (PackageManager.NameNotFoundException e) {
                // Continue to check other packages
            }

        }


        // When no listed activity is found, the fallback packages are tried by resolving an
        // ACTION_MAIN intent.
        if (!clockIntentSet) {
            final Intent defaultIntent = new Intent(Intent.ACTION_MAIN).setPackage("com.google.android.deskclock");
            if (defaultIntent.resolveActivity(context.getPackageManager()) == null) {
                defaultIntent.setPackage("com.sec.android.app.clockpackage");
            }
            if (defaultIntent.resolveActivity(context.getPackageManager()) == null) {
                new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            }
        }

        // Replaces the widget's whole layout with the views built above on every call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Resize events rebuild the views with the new bounds.
        updateWidgetViews(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDisabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built the same way as in scheduleNextUpdate, with request code 0 and the same intent, so
        // cancel finds that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, TextFormatter.createActionIntent(context, Analog12Widget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public final void onEnabled(Context context) {
        // Starts the alarm chain when the first instance is added.
        scheduleNextUpdate(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super already dispatches the standard widget broadcasts to onUpdate when the intent
        // carries widget ids; the branch below then refreshes every instance it finds.
        super.onReceive(context, intent);
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction()) ||
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int ids[] = WidgetUtils.getWidgetIds(appWidgetManager, context, Analog12Widget.class);
            if (ids != null && ids.length > 0) {
                onUpdate(context, appWidgetManager, ids);
            }
        }
    }
    /**
     * Waits until the next 5-minute mark. At 12:23:40 the delay is (23 / 5 + 1) × 5 × 60 − (23 ×
     * 60 + 40) = 1500 − 1420 = 80 seconds, so the alarm fires at 12:25:00. For minutes 55 to 59
     * the override yields the same 3600-based value.
     */
    public static void scheduleNextUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                TextFormatter.createActionIntent(context, Analog12Widget.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Get the current time
        Calendar now = Calendar.getInstance();
        int currentMinute = now.get(Calendar.MINUTE);
        int currentSecond = now.get(Calendar.SECOND);
        int intervalMinutes = 5;

        // Calculate seconds until the next 5-minute mark
        int secondsUntilNextUpdate = ((currentMinute / intervalMinutes) + 1) * intervalMinutes * 60 - (currentMinute * 60 + currentSecond);

        // In the last interval of the hour, roll over to the next hour
        if (currentMinute >= 55) {
            secondsUntilNextUpdate = 60 * 60 - (currentMinute * 60 + currentSecond); // Wait until the next hour
        }

        // RTC doesn't wake the device, and setExactAndAllowWhileIdle still fires in Doze. On
        // Android 12 and later, exact alarms need the exact-alarm permission or the call throws
        // SecurityException.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC,
                System.currentTimeMillis() + secondsUntilNextUpdate * 1000, pendingIntent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The flag is read and written in the WidgetPrefs file, which is separate from the default
        // preferences that updateWidgetViews consults.
        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        boolean logicone = sharedPreferences.getBoolean(Analog12Widget.class.getSimpleName(), false);
        if (!logicone) {
            Class<Analog12Widget> widgetClass = Analog12Widget.class;
            Intent proxyIntent = WidgetUtils.createIntentFor(context, ThemeCheckerService.class, "class_to", "Analog12Widget");
            WidgetUtils.updateWidgetClass(widgetClass, proxyIntent, "class_toup", context, proxyIntent);
            // Once this flag is true, the service start is skipped on later updates.
            sharedPreferences.edit().putBoolean("Analog12Widget", true).apply();

        }
        for (int appWidgetId : appWidgetIds) {
            // Options carry each instance's current size, so every dial is sized for its own
            // widget.
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidgetViews(context, appWidgetManager, appWidgetId, appWidgetOptions);
        }

        // Re-arming with the same PendingIntent replaces the previous alarm, so only one stays
        // pending.
        scheduleNextUpdate(context);
    }
}
