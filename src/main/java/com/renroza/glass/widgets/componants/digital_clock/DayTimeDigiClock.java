/*
 * Draws a clock widget showing the current hour and minute plus the two minutes on each side, each
 * rendered as a bitmap scaled from the widget's reported size. onUpdate, onAppWidgetOptionsChanged
 * and onReceive all end in the static updateWidget, which rebuilds a RemoteViews and pushes it to
 * AppWidgetManager. A static TimeTickReceiver keeps the display current through time, date and
 * timezone broadcasts; it is registered on the application context and released in onDisabled. A
 * boolean preference keyed by the class name chooses between the clock layout and the
 * amoled_get_plus layout.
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

public class DayTimeDigiClock extends AppWidgetProvider {

    /**
     * Shared across the process; null means nothing is registered, and registerTimeReceiver and
     * onDisabled both test that before acting.
     */
    public static TimeTickReceiver timeReceiver = null;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetId) {
        // A one-time step guarded by the DayTimeDigiClock flag in WidgetPrefs: the first run hands
        // a ThemeCheckerService intent to updateWidgetClass, then sets the flag so later updates
        // skip it.
        SharedPreferences pref = context.getSharedPreferences("WidgetPrefs", 0);
        boolean isBackupRestored = pref.getBoolean("DayTimeDigiClock", false);

        if (!isBackupRestored) {
            Intent intentClick = WidgetUtils.createIntentFor(context, ThemeCheckerService.class, "class_to", "DayTimeDigiClock");
            WidgetUtils.updateWidgetClass(DayTimeDigiClock.class, intentClick, "class_toup", context, intentClick);

            pref.edit().putBoolean("DayTimeDigiClock", true).apply();
        }
        // Static fields reset when the process restarts, so registration is retried here as well
        // as in onEnabled.
        if (timeReceiver == null) {
            registerTimeReceiver(context);
        }

        for (int appWidgetId : widgetId) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Rebuilds the whole RemoteViews on every call, so each property the layout needs must be set
     * here. It reads from the default SharedPreferences, not WidgetPrefs. When options is null,
     * only the chosen layout is pushed, without sizing or bitmaps.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews views;
        boolean isPremiumVersion = pref.getBoolean("DayTimeDigiClock", false);
        int tempWidth = pref.getInt("widget_min_height_threshold", 145);
        int tempHeight = pref.getInt("widget_max_width_for_scaling", 200);

        if (!isPremiumVersion) {
            views = new RemoteViews(context.getPackageName(), R.layout.amoled_get_plus);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.buy_btn, marketPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.bg_layout_plain_clock);
            ClockIntentHelper.setupClockIntent(context, views, R.id.combined_clock);
            // Both branches set bg_overlay explicitly, because the fresh RemoteViews carries no
            // earlier state.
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
            // Side of a square in dp. When minHeight is under tempWidth, the width capped at
            // tempHeight is used; otherwise the smaller side is used. With the defaults, 250x110
            // gives min(250, 200) = 200, and 180x300 gives 180.
            float widgetSize = minHeight < tempWidth ? Math.min(minWidth, tempHeight) : Math.min(minWidth, minHeight);

            views.setViewLayoutHeight(R.id.combined_clock, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.combined_clock, widgetSize, TypedValue.COMPLEX_UNIT_DIP);

            // Check if 24-hour format is enabled
            boolean is24HourFormat = pref.getBoolean("enable_24_hour_clock", false);

            /// Format the times and date using the device's default locale
            String hour = is24HourFormat ?
                    WidgetUtils.formatTime(new SimpleDateFormat("HH:", Locale.getDefault())) :
                    WidgetUtils.formatTime(new SimpleDateFormat("hh:", Locale.getDefault()));
            String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
            String minute = WidgetUtils.formatTime(new SimpleDateFormat("mm", Locale.getDefault()));
            String date = new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date());

            // The hour string keeps the colon from its HH: or hh: pattern. Earlier minutes wrap
            // backwards by adding 58 or 59: mins 0 gives 58 and 59, and mins 1 gives 59 and 00.
            // Later minutes wrap with % 60, so 59 gives 00 and 01.
            int mins = Integer.parseInt(minute);
            int previousTwoMinue = (mins - 2 < 0) ? mins + 58 : mins - 2;
            int previousOneMinue = (mins - 1 < 0) ? mins + 59 : mins - 1;
            int nextOneMinute = (mins + 1) % 60;
            int nextTwoMinute = (mins + 2) % 60;

            // %02d restores the leading zero, so 5 shows as 05 and matches the two-digit centre
            // minute.
            String prevToPrev = String.format(Locale.getDefault(), "%02d", previousTwoMinue);
            String prev = String.format(Locale.getDefault(), "%02d", previousOneMinue);
            String next = String.format(Locale.getDefault(), "%02d", nextOneMinute);
            String nextToNext = String.format(Locale.getDefault(), "%02d", nextTwoMinute);

// Generate bitmaps
            float textSizeMedium = widgetSize * 0.192f;
            // Every bitmap uses a text size of 0.192 times widgetSize, which is 38.4 at 200 dp.
            // The neighbouring minutes pass one pair of trailing style values, and the current
            // hour and minute pass another.
            Bitmap prevPrev = TextBitmapCreator.createTextBitmap(context, prevToPrev, textSizeMedium, 46, 19, false);
            Bitmap prevMinute = TextBitmapCreator.createTextBitmap(context, prev, textSizeMedium, 46, 19, false);
            Bitmap nextMinute = TextBitmapCreator.createTextBitmap(context, next, textSizeMedium, 46, 19, false);
            Bitmap nextNext = TextBitmapCreator.createTextBitmap(context, nextToNext, textSizeMedium, 46, 19, false);
            Bitmap hourNow = TextBitmapCreator.createTextBitmap(context, hour, textSizeMedium, 46, 17, false);
            Bitmap minutesNow = TextBitmapCreator.createTextBitmap(context, minute, textSizeMedium, 46, 17, false);

// Adjust layout margins based on widgetSize
            views.setViewLayoutMargin(R.id.date, 5, widgetSize * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
            // Margin types follow RemoteViews: 1 is top, 3 bottom, 4 start and 5 end. At 200 dp,
            // R.id.date gets a 64 dp end margin and each minute view a 76 dp start margin. Then
            // minusTwo and minusOne get top margins of -24 and 21 dp, and PlusOne and PlusTwo get
            // bottom margins of 21 and -24 dp.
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
            // R.id.date receives the hour bitmap set just above, and min_now receives the centre
            // minute.
            views.setImageViewBitmap(R.id.min_now, minutesNow);
            views.setImageViewBitmap(R.id.minusTwo, prevPrev);
            views.setImageViewBitmap(R.id.minusOne, prevMinute);
            views.setImageViewBitmap(R.id.PlusOne, nextMinute);
            views.setImageViewBitmap(R.id.PlusTwo, nextNext);

        }

        // Runs on both branches, so even with null options the layout and click targets are
        // refreshed.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        registerTimeReceiver(context);
    }

    /**
     * Runs after the last instance is removed. The field is cleared only when unregistering from
     * the application context succeeds.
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
     * super dispatches the standard widget broadcasts to onUpdate and the other callbacks. The
     * four time actions additionally redraw every placed DayTimeDigiClock with its stored options.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (int widgetId : WidgetUtils.getWidgetIds(appWidgetManager, context, DayTimeDigiClock.class)) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                updateWidget(context, appWidgetManager, widgetId, options);
            }
        }
    }

    /**
     * Does nothing while the field is non-null. The application context outlives the context a
     * broadcast hands in, and ACTION_TIME_TICK reaches only receivers registered at runtime.
     */
    public static void registerTimeReceiver(Context context) {
        if (timeReceiver == null) {
            timeReceiver = new TimeTickReceiver(3);
            IntentFilter filter = WidgetUtils.buildIntentFilter(
                    Intent.ACTION_TIME_TICK,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_DATE_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED
            );
            // API 33 and later take an export flag; RECEIVER_NOT_EXPORTED still admits system
            // broadcasts such as these.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else{
                context.getApplicationContext().registerReceiver(timeReceiver, filter);
            }
        }
    }
}
