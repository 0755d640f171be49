/*
 * Drives a clock widget that renders the current hour, the current minute and the two minutes
 * before and after it as bitmaps. Their text size and margins scale with the widget's reported
 * size. Every entry point funnels into the static updateWidget, which builds a fresh RemoteViews
 * and hands it to AppWidgetManager. The static timeReceiver is registered on the application
 * context whenever it is null and is removed in onDisabled. The DayTimeDigiClockR key gates both a
 * one-time setup step in WidgetPrefs and the choice of layout in the default preferences.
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
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import utils.WidgetUtils;

public class DayTimeDigiClockR extends AppWidgetProvider {

    /**
     * One receiver for the whole process; a non-null value is what stops registerTimeReceiver from
     * registering a second time.
     */
    public static TimeTickReceiver timeReceiver = null;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetId) {
        // WidgetPrefs is a separate file from the default preferences read in updateWidget. The
        // flag here only records that the updateWidgetClass step with the ThemeCheckerService
        // intent has run once.
        SharedPreferences pref = context.getSharedPreferences("WidgetPrefs", 0);
        boolean isBackupRestored = pref.getBoolean("DayTimeDigiClockR", false);

        if (!isBackupRestored) {
            Intent intentClick = WidgetUtils.createIntentFor(context, ThemeCheckerService.class, "class_to", "DayTimeDigiClockR");
            WidgetUtils.updateWidgetClass(DayTimeDigiClockR.class, intentClick, "class_toup", context, intentClick);

            // apply() updates the in-memory value at once, so a second onUpdate right after this
            // one also skips the step.
            pref.edit().putBoolean("DayTimeDigiClockR", true).apply();
        }
        // After a process restart the static field is null again even though widgets remain
        // placed, so each update re-checks it.
        if (timeReceiver == null) {
            registerTimeReceiver(context);
        }

        for (int appWidgetId : widgetId) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * The host calls this on resize; redrawing with newOptions recomputes widgetSize for this id
     * alone.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Produces a complete RemoteViews per call, because the pushed object replaces the earlier one
     * wholesale. Sizing and bitmaps need options; without them, only the layout, click intents and
     * overlay are sent.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews views;
        boolean isPremiumVersion = pref.getBoolean("DayTimeDigiClockR", false);
        int tempWidth = pref.getInt("widget_min_height_threshold", 145);
        int tempHeight = pref.getInt("widget_max_width_for_scaling", 200);

        // Unset or false shows amoled_get_plus, whose buy_btn launches the ACTION_VIEW intent;
        // FLAG_IMMUTABLE satisfies the mutability flag that API 31 and later require.
        if (!isPremiumVersion) {
            views = new RemoteViews(context.getPackageName(), R.layout.amoled_get_plus);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.buy_btn, marketPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.bg_layout_plain_clock);
            ClockIntentHelper.setupClockIntent(context, views, R.id.combined_clock);
            boolean visibility = pref.getBoolean("improve_visibility", false);
            if (visibility){
                views.setViewVisibility(R.id.bg_overlay, View.VISIBLE);
            }
            else {
                views.setViewVisibility(R.id.bg_overlay, View.GONE);
            }
        }

        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // With the defaults 145 and 200: a 300x100 widget has 100 < 145, so it takes min(300,
            // 200) = 200. A 160x220 widget takes min(160, 220) = 160.
            float widgetSize = minHeight < tempWidth ? Math.min(minWidth, tempHeight) : Math.min(minWidth, minHeight);

            // Check if 24-hour format is enabled
            boolean is24HourFormat = pref.getBoolean("enable_24_hour_clock", false);

            /// Format the times and date using the device's default locale
            String hour = is24HourFormat ?
                    WidgetUtils.formatTime(new SimpleDateFormat("HH:", Locale.getDefault())) :
                    WidgetUtils.formatTime(new SimpleDateFormat("hh:", Locale.getDefault()));
            String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
            String minute = WidgetUtils.formatTime(new SimpleDateFormat("mm", Locale.getDefault()));
            String date = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date());

            // Neighbours come from arithmetic on the centre minute rather than from formatting
            // other times. At mins 0 they are 58, 59, 01, 02, and at mins 59 they are 57, 58, 00,
            // 01.
            int mins = Integer.parseInt(minute);
            int previousTwoMinue = (mins - 2 < 0) ? mins + 58 : mins - 2;
            int previousOneMinue = (mins - 1 < 0) ? mins + 59 : mins - 1;
            int nextOneMinute = (mins + 1) % 60;
            int nextTwoMinute = (mins + 2) % 60;

            // Two-digit padding keeps all four neighbours the same width as the mm value, e.g. 7
            // becomes 07.
            String prevToPrev = String.format(Locale.getDefault(), "%02d", previousTwoMinue);
            String prev = String.format(Locale.getDefault(), "%02d", previousOneMinue);
            String next = String.format(Locale.getDefault(), "%02d", nextOneMinute);
            String nextToNext = String.format(Locale.getDefault(), "%02d", nextTwoMinute);


// Generate bitmaps
            float textSizeMedium = widgetSize * 0.192f;
            // At 200 dp, the shared size 0.192 × 200 gives 38.4 for all six. The last three
            // arguments differ only between the neighbours and the current values.
            Bitmap prevPrev = TextBitmapCreator.createTextBitmap(context, prevToPrev, textSizeMedium, 46, 19, false);
            Bitmap prevMinute = TextBitmapCreator.createTextBitmap(context, prev, textSizeMedium, 46, 19, false);
            Bitmap nextMinute = TextBitmapCreator.createTextBitmap(context, next, textSizeMedium, 46, 19, false);
            Bitmap nextNext = TextBitmapCreator.createTextBitmap(context, nextToNext, textSizeMedium, 46, 19, false);
            Bitmap hourNow = TextBitmapCreator.createTextBitmap(context, hour, textSizeMedium, 46, 17, false);
            Bitmap minutesNow = TextBitmapCreator.createTextBitmap(context, minute, textSizeMedium, 46, 17, false);

// Adjust layout margins based on widgetSize
            views.setViewLayoutMargin(R.id.date, 5, widgetSize * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
            // Types 4 and 5 are start and end margins. At 160 dp, R.id.date gets 51.2 dp of end
            // margin and the minute views 60.8 dp of start margin. Types 1 and 3 then set top and
            // bottom offsets: minusTwo at -19.2, minusOne at 16.8, PlusOne at 16.8 and PlusTwo at
            // -19.2 dp.
            views.setViewLayoutMargin(R.id.min_now, 4, widgetSize * 0.38f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.minusTwo, 4, widgetSize * 0.38f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.minusOne, 4, widgetSize * 0.38f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.PlusOne, 4, widgetSize * 0.38f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.PlusTwo, 4, widgetSize * 0.38f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.minusTwo, 1, -widgetSize * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.minusOne, 1, widgetSize * 0.105f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.PlusOne, 3, widgetSize * 0.105f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.PlusTwo, 3, -widgetSize * 0.12f, TypedValue.COMPLEX_UNIT_DIP);

// Set bitmaps to ImageViews
            views.setImageViewBitmap(R.id.date, hourNow);
            views.setImageViewBitmap(R.id.min_now, minutesNow);
            views.setImageViewBitmap(R.id.minusTwo, prevPrev);
            views.setImageViewBitmap(R.id.minusOne, prevMinute);
            views.setImageViewBitmap(R.id.PlusOne, nextMinute);
            views.setImageViewBitmap(R.id.PlusTwo, nextNext);

        }

        // Reached on both branches, so a null options still pushes the chosen layout.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        registerTimeReceiver(context);
    }

    /**
     * A failed unregister leaves the field untouched, while a successful one clears it so a later
     * onEnabled can register again.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        if (timeReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(timeReceiver);
                timeReceiver = null;
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
    }

    /**
     * Beyond super's standard dispatch, any of the four time actions redraws every placed
     * DayTimeDigiClockR id.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (int widgetId : WidgetUtils.getWidgetIds(appWidgetManager, context, DayTimeDigiClockR.class)) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                updateWidget(context, appWidgetManager, widgetId, options);
            }
        }
    }

    /**
     * Registration uses the application context so it is not tied to the short-lived context a
     * broadcast provides. ACTION_TIME_TICK cannot be declared in a manifest, so it must be
     * registered at runtime like this.
     */
    public static void registerTimeReceiver(Context context) {
        if (timeReceiver == null) {
            timeReceiver = new TimeTickReceiver(4);
            IntentFilter filter = WidgetUtils.buildIntentFilter(
                    Intent.ACTION_TIME_TICK,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_DATE_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED
            );
            // The three-argument overload with an export flag exists only from API 33; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else{
                context.getApplicationContext().registerReceiver(timeReceiver, filter);
            }
        }
    }
}
