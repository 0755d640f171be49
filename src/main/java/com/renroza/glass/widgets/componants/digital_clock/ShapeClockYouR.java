/*
 * Renders a square home-screen clock widget as a bitmap scaled from each instance's minimum size,
 * using its own layout and its own enable key. Lifecycle callbacks and time broadcasts route
 * through updateWidgetViews, which chooses a prompt or clock layout, paints the time and pushes it
 * to AppWidgetManager. A static TimeTickReceiver is registered once per process on the application
 * context and released when the last instance is removed. Unlike the sibling provider, it leaves
 * the container's size to the layout and only sets the clock image and its margin.
 */
package com.renroza.glass.widgets.componants.digital_clock;

import receivers.TimeTickReceiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class ShapeClockYouR extends AppWidgetProvider {
    /**
     * A null value means "not registered"; both registerTimeReceiver and onDisabled depend on this
     * to keep a single registration per process.
     */
    public static TimeTickReceiver timeTickReceiver = null;

    /**
     * The application context is used because receivers cannot be registered from a manifest
     * receiver's context, and the registration must outlive the current broadcast.
     */
    public static void registerTimeReceiver(Context context) {
        if (timeTickReceiver == null) {
            timeTickReceiver = new TimeTickReceiver(21);
            IntentFilter intentFilter = WidgetUtils.buildIntentFilter(
                    Intent.ACTION_TIME_TICK,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_DATE_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED
            );
            // RECEIVER_NOT_EXPORTED needs the API 33 overload; returning keeps the fallback call
            // below from registering the same receiver twice.
            if (Build.VERSION.SDK_INT >= 33) {
                context.getApplicationContext().registerReceiver(timeTickReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                return;
            }
            context.getApplicationContext().registerReceiver(timeTickReceiver, intentFilter);
        }
    }

    /**
     * Always builds a new RemoteViews and replaces the instance's content; with null options, only
     * the bare layout is pushed.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle appWidgetOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int widgetMinHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int widgetMaxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        // Defaults to false, so the prompt layout shows until this key is set in the default
        // preferences.
        Boolean widget_is_enabled = prefs.getBoolean("ShapeClockYouR", false);

        RemoteViews views;

        if (!widget_is_enabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.apply_widgets_pro);
            Intent launchProIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), launchProIntent);
            // FLAG_IMMUTABLE is mandatory for PendingIntents on API 31+; FLAG_UPDATE_CURRENT
            // reuses request code 0 with fresh extras.
            PendingIntent launchProPendingIntent = PendingIntent.getActivity(
                    context, 0, launchProIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btn_apply_for_app, launchProPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.shape_widget_clock_you_r);
            ClockIntentHelper.setupClockIntent(context, views, R.id.widget_container);
            Boolean enableImprovedVisibility = prefs.getBoolean("improve_visibility", false);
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
            // Both sides get the same value, so the clock is square. For example, minWidth 300 and
            // minHeight 100 give min(300, 200) = 200, while minWidth 150 and minHeight 170 give
            // min(150, 170) = 150.
            if (minHeight < widgetMinHeightThreshold) {
                clockHeight = Math.min(minWidth, widgetMaxWidthForScaling);
                clockWidth = Math.min(minWidth, widgetMaxWidthForScaling);
            } else {
                clockHeight = Math.min(minWidth, minHeight);
                clockWidth = Math.min(minWidth, minHeight);
            }

            // With 24-hour off, "hh" gives 01–12 without an AM/PM marker, so 21:40 renders as
            // "0940".
            String clockFormat = prefs.getBoolean("enable_24_hour_clock", false) ? "HHmm" : "hhmm";
            String time = WidgetUtils.formatTime(new SimpleDateFormat(clockFormat, Locale.getDefault()));

            String text = time.toUpperCase();
            float textSizeMultiplier = 0.80f;
            // For a 150 dp clock, the text size is 150 × 0.8 = 120.
            float textSize = clockHeight * textSizeMultiplier;

            Bitmap bitmap_clock = TextBitmapCreator4.createTextBitmap(
                    context, text, textSize, 16, new int[]{10, 10, 12, 12}, false
            );

            views.setImageViewBitmap(R.id.clock_widget, bitmap_clock);

            // Set margins
            views.setViewLayoutMargin(R.id.clock_widget, RemoteViews.MARGIN_START, clockHeight * 0.03f, TypedValue.COMPLEX_UNIT_DIP);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        // This flag is kept in "WidgetPrefs", separate from the default preferences checked in
        // updateWidgetViews; it makes the ThemeCheckerService setup run only until the flag is
        // stored.
        if (!sharedPreferences.getBoolean("ShapeClockYouR", false)) {
            Intent serviceIntent = WidgetUtils.createIntentFor(
                    context, ThemeCheckerService.class,
                    "class_to", "ShapeClockYouR"
            );
            WidgetUtils.updateWidgetClass(ShapeClockYouR.class, serviceIntent, "class_toup", context, serviceIntent);
            sharedPreferences.edit().putBoolean("ShapeClockYouR", true).apply();
        }
        if (timeTickReceiver == null) {
            registerTimeReceiver(context);
        }
        for (int appWidgetId : appWidgetIds) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidgetViews(context, appWidgetManager, appWidgetId, appWidgetOptions);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Resizing reports new minimum dimensions, and redrawing with newOptions rescales the
        // clock at once.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgetViews(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        registerTimeReceiver(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // The field is reset only when unregistering succeeds; the platform's
        // IllegalArgumentException for an unregistered receiver is ignored.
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
        // super routes the standard widget actions to the lifecycle callbacks; time changes and
        // ticks additionally redraw every instance of this provider.
        super.onReceive(context, intent);
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_DATE_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, ShapeClockYouR.class);

            for (int appWidgetId : appWidgetIds) {
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidgetViews(context, appWidgetManager, appWidgetId, appWidgetOptions);
            }
        }
    }
}
