/*
 * Drives a clock widget that draws the hour and minute as bitmap digits into three pairs of image
 * views, all scaled from the widget's reported size. onUpdate, onAppWidgetOptionsChanged and
 * onReceive each call the static updateWidget, which rebuilds a RemoteViews and pushes it to
 * AppWidgetManager. onUpdate also asks ServiceHelper to start ThemeCheckerService. A static
 * TimeTickReceiver, created when null and unregistered in onDisabled, keeps the minutes current. A
 * class-named preference chooses between the combined_clock layout and amoled_get_plus.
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
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreatorT;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.text.SimpleDateFormat;
import java.util.Locale;

import utils.WidgetUtils;

public class DigitalAnalogNew extends AppWidgetProvider {

    /**
     * Process-wide; null means no receiver is registered, and both registerTimeReceiver and
     * onDisabled branch on it.
     */
    public static TimeTickReceiver timeReceiver = null;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetId) {
        // Register time receiver if not already registered
        if (timeReceiver == null) {
            registerTimeReceiver(context);
        }

        // Start the ThemeCheckerService if it's not already running
        ServiceHelper.startServiceIfNotStarted(context, DigitalAnalogNew.class, ThemeCheckerService.class);

        // Each id is redrawn with its own stored options, since widgetSize depends on the host's
        // bounds for that id.
        for (int appWidgetId : widgetId) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        // Redraws only this id, using the size bounds the host just reported.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds a fresh RemoteViews each call and sends it whole, so every view property must be set
     * here. Without options, the layout, click intents and overlay are pushed without any bitmaps.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews views;
        boolean isPremiumVersion = pref.getBoolean("DigitalAnalogNew", false);
        int tempWidth = pref.getInt("widget_min_height_threshold", 145);
        int tempHeight = pref.getInt("widget_max_width_for_scaling", 200);

        // The preference defaults to false, which shows amoled_get_plus with buy_btn opening the
        // intent that setMarketData fills.
        if (!isPremiumVersion) {
            views = new RemoteViews(context.getPackageName(), R.layout.amoled_get_plus);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.buy_btn, marketPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.combined_clock);
            ClockIntentHelper.setupClockIntent(context, views, R.id.combined_clock);
            boolean visibility = pref.getBoolean("improve_visibility", false);
            if (visibility){
                views.setViewVisibility(R.id.bg_overlay, View.VISIBLE);
            }
            else {
                views.setViewVisibility(R.id.bg_overlay, View.GONE);
            }
        }

        // Check if 24-hour format is enabled
        boolean is24HourFormat = pref.getBoolean("enable_24_hour_clock", false);

        // Format the times using the device's default locale
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat(is24HourFormat ? "HH" : "hh", Locale.getDefault());
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());

        // dayOfWeekFormat holds the hour pattern, HH or hh. The hour and minute formatted here
        // feed the lyr_4 and lyr_6 bitmaps, while hn and mn below feed the other two pairs.
        String hour = WidgetUtils.formatTime(dayOfWeekFormat);
        String minute = WidgetUtils.formatTime(minuteFormat);

        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // An int here, so the sizes below truncate. With the defaults, a 250x120 widget has
            // 120 < 145 and takes min(250, 200) = 200, while 170x240 takes 170.
            int widgetSize = (minHeight < tempWidth) ? Math.min(minWidth, tempHeight) : Math.min(minWidth, minHeight);

            // combined_clock is forced square at widgetSize dp so the fractional sizes keep their
            // proportions.
            views.setViewLayoutHeight(R.id.combined_clock, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.combined_clock, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            // Format times again
            String hn = is24HourFormat ?
                    WidgetUtils.formatTime(new SimpleDateFormat("HH", Locale.getDefault())) :
                    WidgetUtils.formatTime(new SimpleDateFormat("hh", Locale.getDefault()));
            String mn = WidgetUtils.formatTime(new SimpleDateFormat("mm", Locale.getDefault()));

            int[] textColor0 = {13, 13};
            int[] textColor1 = {13, 13};
            int[] textColor2 = {11, 11};
            int[] textColor3 = {11, 11};

            // Create new time bitmaps
            float textSizeLarge = Math.max(1, (int) (widgetSize * 0.3f));
            // The (int) cast truncates and Math.max keeps the result at least 1: 200 dp gives 60,
            // but 3 dp gives 0.9, which truncates to 0 and becomes 1. The two pairs differ only in
            // the style number and the int arrays passed to TextBitmapCreatorT.
            Bitmap hour_now = TextBitmapCreatorT.createTextBitmap(context, hn, textSizeLarge, 13, textColor0, false);
            Bitmap min_now = TextBitmapCreatorT.createTextBitmap(context, mn, textSizeLarge, 13, textColor1, false);
            Bitmap hour_now2 = TextBitmapCreatorT.createTextBitmap(context, hn, textSizeLarge, 14, textColor2, false);
            Bitmap min_now2 = TextBitmapCreatorT.createTextBitmap(context, mn, textSizeLarge, 14, textColor3, false);

            // Adjust margins based on widgetSize
            int marginValue = (int) (widgetSize * 0.39f);
            // Type 3 is a bottom margin and type 1 a top margin. The hour views are raised and the
            // minute views lowered by the same truncated amount, 78 dp at 200 dp.
            views.setViewLayoutMargin(R.id.date2, 3, marginValue, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.min_now_digi2, 1, marginValue, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.time2, 3, marginValue, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.min_now2, 1, marginValue, TypedValue.COMPLEX_UNIT_DIP);

            views.setImageViewBitmap(R.id.date2, hour_now);
            views.setImageViewBitmap(R.id.min_now_digi2, min_now);
            views.setImageViewBitmap(R.id.time2, hour_now2);
            views.setImageViewBitmap(R.id.min_now2, min_now2);

            int[] textColor4 = {11, 12};
            int[] textColor5 = {13, 14};

            float textSizeMedium = widgetSize * 0.32f;
            // This size is not truncated: 0.32 × 200 gives 64. It draws the hour and minute
            // formatted before the options check.
            Bitmap hour_now1 = TextBitmapCreatorT.createTextBitmap(context, hour, textSizeMedium, 18, textColor4, false);
            Bitmap min_now1 = TextBitmapCreatorT.createTextBitmap(context, minute, textSizeMedium, 18, textColor5, false);

            views.setImageViewBitmap(R.id.lyr_4, hour_now1);
            views.setImageViewBitmap(R.id.lyr_6, min_now1);
        }

        // Runs whether or not options was present, so the layout is refreshed either way.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onEnabled(Context context) {
        // Starts minute updates as soon as the first instance is placed.
        registerTimeReceiver(context);
    }

    @Override
    public final void onDisabled(Context context) {
        // The field is cleared only if unregistering succeeds. An IllegalArgumentException means
        // the receiver was not registered on this context.
        if (timeReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(timeReceiver);
                timeReceiver = null;
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super keeps the standard widget callbacks working; the four time actions then refresh
        // every placed DigitalAnalogNew id.
        super.onReceive(context, intent);
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            int[] widgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, DigitalAnalogNew.class);

            for (int widgetId : widgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                updateWidget(context, appWidgetManager, widgetId, options);
            }
        }
    }

    /**
     * A non-null field makes this a no-op. The application context keeps the registration beyond
     * the broadcast that triggered it, and ACTION_TIME_TICK is delivered only to receivers
     * registered at runtime.
     */
    public static void registerTimeReceiver(Context context) {
        if (timeReceiver == null) {
            timeReceiver = new TimeTickReceiver(5);
            IntentFilter filter = WidgetUtils.buildIntentFilter(
                    Intent.ACTION_TIME_TICK,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_DATE_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED
            );
            // From API 33 an export flag is accepted; RECEIVER_NOT_EXPORTED still lets these
            // system broadcasts through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else{
                context.getApplicationContext().registerReceiver(timeReceiver, filter);
            }
        }
    }
}
