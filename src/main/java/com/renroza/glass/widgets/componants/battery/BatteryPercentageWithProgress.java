/*
 * Draws a battery widget with the percentage as a bitmap, a 0–100 progress bar, an icon that
 * changes when the device is plugged in, icon and background tints from preferences, and the
 * device model name. An unlock placeholder replaces it while the "BatteryPercentageWithProgress"
 * preference is false. onUpdate registers a static receiver for battery-change broadcasts.
 * onReceive redraws every instance on that action through updateWidgets, which reads each widget's
 * size options. onDisabled unregisters the receiver.
 */
package com.renroza.glass.widgets.componants.battery;

import receivers.UnlockReceiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import text.TextFormatter;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorB;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import utils.WidgetUtils;

public class BatteryPercentageWithProgress extends AppWidgetProvider {

    /**
     * These defaults apply only when no color has been saved under widget_icon_color or
     * widget_bg_color.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBackgroundColor = Color.parseColor("#f5ca00");
    /**
     * This is a separate field from Battery5's, so each provider holds and releases its own
     * registration.
     */
    public static UnlockReceiver batteryReceiver;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, BatteryPercentageWithProgress.class, ThemeCheckerService.class);
        // Registration happens only here, so it first takes place at the first update after the
        // process starts.
        if (batteryReceiver == null) {
            batteryReceiver = new UnlockReceiver(22);
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The application context is required because a provider's callback context may
                // not register receivers.
                context.getApplicationContext().registerReceiver(
                        batteryReceiver,
                        batteryFilter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                context.getApplicationContext().registerReceiver(batteryReceiver, batteryFilter);
            }
        }
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        if (batteryReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                // The field is cleared only when unregister succeeds.
                batteryReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("BatteryPercentageWithProgress", "Battery receiver was not registered");
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Any other action is left to super alone, so only battery changes force a redraw of all
        // instances.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, BatteryPercentageWithProgress.class)
            );
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Each widget's options are read fresh, so every instance is scaled to its own current size.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        RemoteViews views;
        
        // The flag defaults to false; until it is set, the placeholder shows and tapping opens the
        // store page.
        if (!prefs.getBoolean("BatteryPercentageWithProgress", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.glass_bt_unlock);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            views.setOnClickPendingIntent(R.id.glass_unlock,
                    PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.battery_with_percentage_and_progress);
            
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.box, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.box, View.GONE);
            }
        }

        // Get battery information
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batteryLevel = 0;
        if (batteryManager != null) {
            // The capacity property is already a percentage, so no scaling is done on this path.
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent batteryIntent = WidgetUtils.queryBroadcast(Intent.ACTION_BATTERY_CHANGED, context, null);
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    // The level is scaled to a percentage: level 45 with scale 50 gives 90.
                    // Invalid extras leave 0, and the bar shows empty.
                    batteryLevel = (int) ((level * 100.0f) / scale);
                }
            }
        }
        
        // Check if charging
        boolean isCharging = false;
        Intent batteryIntent = WidgetUtils.queryBroadcast(Intent.ACTION_BATTERY_CHANGED, context, null);
        if (batteryIntent != null) {
            // EXTRA_PLUGGED is 0 when running on battery, and any plug type counts as charging; if
            // no sticky intent comes back, the value stays false.
            int chargingStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            isCharging = chargingStatus != 0;
        }

        // Apply color customization
        int iconColor = prefs.getInt("widget_icon_color", defaultIconColor);
        int backgroundColor = prefs.getInt("widget_bg_color", defaultBackgroundColor);
        boolean isBlackWhiteEnabled = prefs.getBoolean("black_white_mode", false);
        prefs.getInt("black_white_mode_color", Color.BLACK);
        
        Log.d("BatteryPercentageWithProgress", 
              "Original Colors - Icon: " + String.format("#%08X", iconColor) + 
              ", Background: " + String.format("#%08X", backgroundColor) +
              ", BlackWhite Mode: " + isBlackWhiteEnabled);

        // Choose icon based on charging status
        if (isCharging) {
            // Plugged in selects ic_battery0, on battery ic_battery1.
            views.setImageViewResource(R.id.battery_image, R.drawable.ic_battery0);
        } else {
            views.setImageViewResource(R.id.battery_image, R.drawable.ic_battery1);
        }
        
        // Apply colors with full opacity
        int finalIconColor = iconColor;
        int finalBgColor = backgroundColor;
        
        // The alpha is forced to 255 so a saved color can never make the tint see-through:
        // 0x80FF0000 becomes 0xFFFF0000.
        finalIconColor = Color.argb(255, Color.red(finalIconColor), Color.green(finalIconColor), Color.blue(finalIconColor));
        finalBgColor = Color.argb(255, Color.red(finalBgColor), Color.green(finalBgColor), Color.blue(finalBgColor));
        
        // RemoteViews calls setColorFilter on each ImageView in the host process, tinting the icon
        // and the background image.
        views.setInt(R.id.battery_image, "setColorFilter", finalIconColor);
        views.setInt(R.id.bg_img, "setColorFilter", finalBgColor);
        
        Log.d("BatteryPercentageWithProgress", 
              "Applied Final Colors - Icon: " + String.format("#%08X", finalIconColor) + 
              ", Background: " + String.format("#%08X", finalBgColor));

        // Click listener
        PendingIntent clickIntent = PendingIntent.getActivity(
                context, 
                0,
                new Intent(Intent.ACTION_POWER_USAGE_SUMMARY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.percentage, clickIntent);
        views.setOnClickPendingIntent(R.id.battery_image, clickIntent);
        views.setOnClickPendingIntent(R.id.clip, clickIntent);

        // Adjust widget dimensions and update text/progress
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // The scale follows the same rule as Battery5: with the defaults, 180 wide and 110
            // high gives min(180, 200) = 180, and 160 by 300 gives 160.
            int widgetDimension = minHeight < prefs.getInt("widget_min_height_threshold", 145) ?
                    Math.min(minWidth, prefs.getInt("widget_max_width_for_scaling", 200)) : 
                    Math.min(minWidth, minHeight);

            views.setViewLayoutHeight(R.id.clip, widgetDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.clip, widgetDimension, TypedValue.COMPLEX_UNIT_DIP);
            // The icon and its background get the same size and margins so they overlap exactly:
            // at 180, each is 36 dp, offset about 19.6 dp from the start and the top.
            views.setViewLayoutHeight(R.id.battery_image, widgetDimension * .2f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.battery_image, widgetDimension * .2f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.battery_image, RemoteViews.MARGIN_START, widgetDimension * .109f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.battery_image, RemoteViews.MARGIN_TOP, widgetDimension * .109f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.bg_img, widgetDimension * .2f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.bg_img, widgetDimension * .2f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.bg_img, RemoteViews.MARGIN_START, widgetDimension * .109f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.bg_img, RemoteViews.MARGIN_TOP, widgetDimension * .109f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.model, RemoteViews.MARGIN_START, widgetDimension * .09f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.percentage, RemoteViews.MARGIN_START, widgetDimension * .04f, TypedValue.COMPLEX_UNIT_DIP);
            // With a maximum of 100, the progress value equals the percentage; like the text, it
            // is set only when options are present.
            views.setProgressBar(R.id.progress_bar, 100, batteryLevel, false);

            // The percentage is drawn at 20% of the dimension, 36 at a dimension of 180.
            Bitmap percentTextBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    TextFormatter.appendValue(new StringBuilder(), batteryLevel, "%"),
                    widgetDimension * 0.2f,
                    15,
                    17,
                    false
            );
            views.setImageViewBitmap(R.id.percentage, percentTextBitmap);

            // The device model name is drawn by the second bitmap helper at 8% of the dimension.
            Bitmap modelNameBitmap = TextBitmapCreatorB.createTextBitmap(
                    context,
                    Build.MODEL,
                    widgetDimension * 0.08f,
                    15,
                    17,
                    false
            );
            views.setImageViewBitmap(R.id.model, modelNameBitmap);
        }

        // This replaces the widget's whole previous RemoteViews with this one.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
