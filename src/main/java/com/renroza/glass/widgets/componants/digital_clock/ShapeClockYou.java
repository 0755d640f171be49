/*
 * Renders a home-screen clock widget whose time is drawn into a bitmap sized from each widget
 * instance's reported minimum dimensions. Every entry point (onUpdate, onAppWidgetOptionsChanged
 * and time-related broadcasts in onReceive) funnels into updateWidgetViews. That method picks a
 * prompt layout or the clock layout from a default-preferences flag, scales and paints the clock,
 * and pushes the result to AppWidgetManager. One static TimeTickReceiver is shared by the process:
 * onEnabled and onUpdate register it on the application context, and onDisabled unregisters it and
 * clears the field so a later enable can register again.
 */
package com.renroza.glass.widgets.componants.digital_clock;

import receivers.TimeTickReceiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;


import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ClockIntentHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator4;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.text.SimpleDateFormat;
import java.util.Locale;

import utils.WidgetUtils;

public class ShapeClockYou extends AppWidgetProvider {
    /**
     * A null value means "not registered"; registerTimeReceiver and onDisabled both rely on this
     * to avoid double registration.
     */
    public static TimeTickReceiver timeTickReceiver = null;

    /**
     * Registers on the application context rather than the caller's, because a manifest receiver's
     * context cannot register receivers and the registration must outlive a single broadcast.
     */
    public static void registerTimeReceiver(Context context) {
        if (timeTickReceiver == null) {
            timeTickReceiver = new TimeTickReceiver(18);
            IntentFilter intentFilter = WidgetUtils.buildIntentFilter(
                    Intent.ACTION_TIME_TICK,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_DATE_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED
            );
            // The three-argument overload taking RECEIVER_NOT_EXPORTED exists only from API 33;
            // the early return keeps the older two-argument call below from registering the same
            // receiver a second time.
            if (Build.VERSION.SDK_INT >= 33) {
                context.getApplicationContext().registerReceiver(timeTickReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                return;
            }
            context.getApplicationContext().registerReceiver(timeTickReceiver, intentFilter);
        }
    }

    /**
     * Builds a fresh RemoteViews on every call and replaces the instance's whole content with it.
     * When appWidgetOptions is null, only the chosen layout (without the clock bitmap or sizing)
     * is pushed.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle appWidgetOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both limits are compared against OPTION_APPWIDGET_MIN_HEIGHT/MIN_WIDTH, which the
        // platform reports in dp, so they are dp values too (defaults 145 and 200).
        int widgetMinHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int widgetMaxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        // Read from the default preferences with a false default, so until the key is set the
        // widget shows the prompt layout.
        Boolean widget_is_enabled = prefs.getBoolean("ShapeClockYou", false);

        RemoteViews views;

        // The prompt layout's button opens an ACTION_VIEW intent whose data
        // WidgetUtils.setMarketData fills from the given URI prefix.
        if (!widget_is_enabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.apply_widgets_pro);
            Intent launchProIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), launchProIntent);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31+, and FLAG_UPDATE_CURRENT
            // refreshes extras on an existing PendingIntent with request code 0.
            PendingIntent launchProPendingIntent = PendingIntent.getActivity(
                    context, 0, launchProIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btn_apply_for_app, launchProPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.shape_widget_clock_you);
            ClockIntentHelper.setupClockIntent(context, views, R.id.widget_container);
            Boolean enableImprovedVisibility = prefs.getBoolean("improve_visibility", false);
            // GONE removes the view from layout entirely, so turning the option off also frees its
            // space, unlike INVISIBLE.
            if (enableImprovedVisibility) {
                views.setViewVisibility(R.id.shape_widget_clock_you, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.shape_widget_clock_you, View.GONE);
            }
        }


        //====================[Clock scaling settings]====================
        if (appWidgetOptions != null) {
            int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int clockHeight;
            int clockWidth;
            // The clock is always square because height and width get the same value. For example,
            // minWidth 250 and minHeight 110 (below 145) give min(250, 200) = 200; minWidth 250
            // and minHeight 180 give min(250, 180) = 180.
            if (minHeight < widgetMinHeightThreshold) {
                clockHeight = Math.min(minWidth, widgetMaxWidthForScaling);
                clockWidth = Math.min(minWidth, widgetMaxWidthForScaling);
            } else {
                clockHeight = Math.min(minWidth, minHeight);
                clockWidth = Math.min(minWidth, minHeight);
            }

            // "HH" yields 00–23 and "hh" yields 01–12 with no AM/PM marker, so 13:05 becomes
            // "1305" or "0105".
            String clockFormat = prefs.getBoolean("enable_24_hour_clock", false) ? "HHmm" : "hhmm";
            String time = WidgetUtils.formatTime(new SimpleDateFormat(clockFormat, Locale.getDefault()));

            String text = time.toUpperCase();
            float textSizeMultiplier = 0.80f;
            // The text is 80% of the square's side; a 200 dp clock gets a text size of 160.
            float textSize = clockHeight * textSizeMultiplier;

            boolean useTextureColor = false;
            Bitmap bitmap_clock = TextBitmapCreator4.createTextBitmap(
                    context, text, textSize, 16, new int[]{10, 10, 12, 12}, useTextureColor
            );

            views.setImageViewBitmap(R.id.clock_widget, bitmap_clock);

            // Set container height and width
            views.setViewLayoutHeight(R.id.widget_container, clockHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container, clockWidth, TypedValue.COMPLEX_UNIT_DIP);

            // Set margins
            views.setViewLayoutMargin(R.id.clock_widget, RemoteViews.MARGIN_START, clockHeight * 0.03f, TypedValue.COMPLEX_UNIT_DIP);

            // Check if a default clock application is present on the phone
            PackageManager packageManager = context.getPackageManager();
            Intent checkAlarmClockIntent = WidgetUtils.createIntent(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
            String[][] AlarmClockDetails = {
                    {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                    {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
                    {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                    {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                    {"Samsung Galaxy Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
                    {"Sony Ericsson Xperia Z", "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock"},
                    {"ASUS Tablets", "com.asus.deskclock", "com.asus.deskclock.DeskClock"},
            };

            boolean found = false;

            // Candidates are tried in order; getActivityInfo throws NameNotFoundException when
            // that component is not installed, so the first installed entry wins and stops the
            // loop.
            for (String[] clockDetail : AlarmClockDetails) {
                String clockName = clockDetail[0];
                String packageName = clockDetail[1];
                String className = clockDetail[2];

                try {
                    ComponentName cn = new ComponentName(packageName, className);
                    packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
                    checkAlarmClockIntent.setComponent(cn);
                    found = true;
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                    // Continue to the next clock
                }
            }

            // resolveActivity returns null when no installed activity handles the intent, which
            // moves the lookup to the next package and finally to the system date settings screen.
            if (!found) {
                // Default
                checkAlarmClockIntent = new Intent(Intent.ACTION_MAIN).setPackage("com.google.android.deskclock");

                if (checkAlarmClockIntent.resolveActivity(context.getPackageManager()) == null) {
                    checkAlarmClockIntent.setPackage("com.sec.android.app.clockpackage");
                }
                if (checkAlarmClockIntent.resolveActivity(context.getPackageManager()) == null) {
                    checkAlarmClockIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                }
            }
        }
        // Runs on both branches and with or without options, so every call leaves the instance
        // showing a freshly built RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * This flag lives in the separate "WidgetPrefs" file, not in the default preferences read by
     * updateWidgetViews. On the first update it starts the ThemeCheckerService flow through
     * updateWidgetClass, and once stored it keeps that from repeating.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("ShapeClockYou", false)) {
            Intent serviceIntent = WidgetUtils.createIntentFor(
                    context, ThemeCheckerService.class,
                    "class_to", "ShapeClockYou"
            );
            WidgetUtils.updateWidgetClass(ShapeClockYou.class, serviceIntent, "class_toup", context, serviceIntent);
            sharedPreferences.edit().putBoolean("ShapeClockYou", true).apply();
        }
        if (timeTickReceiver == null) {
            registerTimeReceiver(context);
        }
        // Options are fetched per instance so each widget is scaled to its own size.
        for (int appWidgetId : appWidgetIds) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidgetViews(context, appWidgetManager, appWidgetId, appWidgetOptions);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Called when the user resizes the widget; redrawing with newOptions applies the new
        // minimum dimensions immediately.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgetViews(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled fires when the first instance is placed, which starts the shared receiver.
        registerTimeReceiver(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // The field is cleared only after unregisterReceiver succeeds; IllegalArgumentException,
        // which the platform throws for a receiver that is not registered, is swallowed.
        if (timeTickReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onUpdate, onEnabled and the other
        // callbacks; the time actions below also redraw every instance of this provider.
        super.onReceive(context, intent);
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_DATE_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, ShapeClockYou.class);

            for (int appWidgetId : appWidgetIds) {
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidgetViews(context, appWidgetManager, appWidgetId, appWidgetOptions);
            }
        }
    }
}
