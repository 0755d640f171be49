/*
 * Shows a battery widget with a tinted battery icon over a tinted curve, a progress bar, the
 * percentage and the device model as text bitmaps. onUpdate starts ThemeCheckerService through
 * ServiceHelper and registers one static battery receiver on the application context. It then
 * redraws each id through updateWidgets and updateWidget. updateWidget picks the market-link
 * layout or battery_nd_info_res_view4 from a default-preferences flag. It applies icon choice,
 * opaque colors and tap actions on every call, but sizes, progress and text only when options are
 * present.
 */
package com.renroza.glass.widgets.componants.betttery_res;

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
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorB;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import receiver.WidgetRefreshTask;

public class BatteryPercentageWithProgressR extends AppWidgetProvider {

    public static WidgetRefreshTask batteryReceiver;
    /**
     * Black fallback for the icon tint when widget_icon_color is unset.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    /**
     * Yellow fallback for the curve tint when widget_bg_color is unset.
     */
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * ServiceHelper gets this class and the service class first. The receiver is registered only
     * while the static field is null, which onDisabled restores after a successful unregister.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context,BatteryPercentageWithProgressR.class, ThemeCheckerService.class);
        if (batteryReceiver == null) {
            if (batteryReceiver == null) {
                batteryReceiver = new WidgetRefreshTask(6);
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                // Register receiver correctly depending on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The receiver is registered on the application context, which onDisabled also
                    // unregisters from. The flag overload exists only from API 33.
                    context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(batteryReceiver, filter);
                }
            }
        }
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * newOptions already holds the resized dimensions, so it goes straight to updateWidget.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Update widget when size changes
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Redraws each id with its stored options. An empty array does nothing.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * Colors, icon choice and click actions are applied on every call. Sizes, margins, progress
     * and text bitmaps are set only when options is non-null.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                      int appWidgetId, Bundle options) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get threshold values
        int heightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        // An absent key reads as false and selects the market-link layout.
        boolean isPremium = prefs.getBoolean("BatteryPercentageWithProgressR", false);


        RemoteViews remoteViews;
        if (!isPremium) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.glass_theme_layout);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent shared by all
            // instances. FLAG_IMMUTABLE is required when targeting API 31 and later.
            PendingIntent playStorePendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Assign the PendingIntent to the button
            remoteViews.setOnClickPendingIntent(R.id.click_layout, playStorePendingIntent);

        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_nd_info_res_view4);
            // improve_visibility, off by default, shows or removes info_widget_bg.
            if (prefs.getBoolean("improve_visibility", false)) {
                remoteViews.setViewVisibility(R.id.info_widget_bg, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.info_widget_bg, View.GONE);

            }
        }

        // Get Battery Percentage & Status
        int batteryLevel;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            // The capacity property is a 0 to 100 percentage.
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // A null receiver returns the sticky battery intent without registering.
            Intent batteryStatusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryStatusIntent != null ? batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            int scale = batteryStatusIntent != null ? batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
            // Level 45 of scale 60 gives 75. A missing intent or extra gives 0.
            batteryLevel = (level >= 0 && scale > 0) ? (int) ((level * 100.0f) / scale) : 0;
        }

        // Get charging status to choose appropriate icon
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a nonzero plug type when plugged in. A missing intent
        // gives 0 and so counts as not charging, while a missing extra gives -1 and counts as
        // charging.
        int chargeStatus = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
        boolean isCharging = chargeStatus != 0;


        // Get current theme settings
        int iconColor = prefs.getInt("widget_icon_color", defaultIconColor);
        // Without stored preferences, the icon is tinted black and the curve yellow.
        int bgColor = prefs.getInt("widget_bg_color", defaultBgColor);
        boolean blackWhiteMode = prefs.getBoolean("black_white_mode", false);
        int blackWhiteColor = prefs.getInt("black_white_mode_color", 0xFF000000);

        // Update charging icon based on status
        if (isCharging) {
            remoteViews.setImageViewResource(R.id.ic_bat, R.drawable.battery_charging_2);
        } else {
            remoteViews.setImageViewResource(R.id.ic_bat, R.drawable.material_battery);
        }

        // Force alpha to 255 (fully opaque)
        int finalIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        // Both colors keep their RGB but get alpha 255; for example, a stored 0x40336699 becomes
        // 0xFF336699.
        int finalBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

        // Apply colors directly to ImageViews using setInt with "setColorFilter"
        remoteViews.setInt(R.id.ic_bat, "setColorFilter", finalIconColor);
        // The icon takes the icon color and the curve overlay takes the background color, each via
        // setColorFilter called by name.
        remoteViews.setInt(R.id.ic_bat_curve, "setColorFilter", finalBgColor);


        // Both colors are logged as eight-digit hex ARGB, such as #FF000000 for the default icon.
        Log.d("BatteryPercentageWithProgressR", "Applied Final Colors - Icon: " +
                String.format("#%08X", finalIconColor) +
                ", Background: " + String.format("#%08X", finalBgColor));


        // Build battery usage settings intent for click action
        Intent batteryUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        // NEW_TASK is needed to start an activity from a widget host.
        batteryUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The different action keeps this separate from the market PendingIntent, despite the
        // shared request code 0.
        PendingIntent batteryUsagePendingIntent = PendingIntent.getActivity(
                context, 0, batteryUsageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Set click action on battery-related views
        remoteViews.setOnClickPendingIntent(R.id.layoutof, batteryUsagePendingIntent);

        // Both layoutof and the percentage image open the battery usage screen.
        remoteViews.setOnClickPendingIntent(R.id.icbatpcon, batteryUsagePendingIntent);

        int smallestDimension;

        // The minimum sizes are in dp, matching the COMPLEX_UNIT_DIP sizes below. Missing keys
        // read as 0.
        if (options != null) {
            // Using minimum dimensions from options
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            Log.d("BatteryPercentageWithProgressR", "Widget resized - ID: " + appWidgetId +
                    ", Width: " + width + ", Height: " + height);

            // IMPORTANT: First check the actual height
            if (height < heightThreshold) {
                // When height is small, use the width for all scaling calculations
                smallestDimension = Math.min(width, maxWidthForScaling);
                // With default thresholds, a 300 by 120 widget scales from min(300, 200) = 200.
                Log.d("BatteryPercentageWithProgressR", "Height too small - using capped width for scaling: " + smallestDimension);
            } else {
                // Normal scenario
                smallestDimension = Math.min(width, height);
                // A 160 by 220 widget scales from 160.
                Log.d("BatteryPercentageWithProgressR", "Using standard smaller dimension: " + smallestDimension);
            }

            // Calculate dimensions based on percentages
            float boxPercent = 0.10f; // Percentage of smallest dimension
            float textIconPercent = 0.08f; // Percentage of smallest dimension
            float batteryPercent = 0.20f;
            float leftMarginPercent = 0.109f;
            float percent = 0.04f;

            // Calculate actual sizes
            float icbats = smallestDimension * batteryPercent;
            // For a size of 200, the icon is 40 dp square at 20 percent and sits 21.8 dp from the
            // start and top at 10.9 percent. The same icbats value later sets the percentage text
            // size.
            float layout = smallestDimension * leftMarginPercent;

            // The icon and the curve get identical sizes and margins, so the tinted curve lines up
            // with the icon.
            remoteViews.setViewLayoutHeight(R.id.ic_bat, icbats, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.ic_bat, icbats, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.ic_bat, RemoteViews.MARGIN_START, layout, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.ic_bat, RemoteViews.MARGIN_TOP, layout, TypedValue.COMPLEX_UNIT_DIP);

            remoteViews.setViewLayoutHeight(R.id.ic_bat_curve, icbats, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.ic_bat_curve, icbats, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.ic_bat_curve, RemoteViews.MARGIN_START, layout, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.ic_bat_curve, RemoteViews.MARGIN_TOP, layout, TypedValue.COMPLEX_UNIT_DIP);

            // For a size of 200, logo_image starts 20 dp in and icbatpcon 8 dp in.
            remoteViews.setViewLayoutMargin(R.id.logo_image, RemoteViews.MARGIN_START, smallestDimension * boxPercent, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.icbatpcon, RemoteViews.MARGIN_START, smallestDimension * percent, TypedValue.COMPLEX_UNIT_DIP);

            // A maximum of 100 matches the percentage range, so the bar fill equals batteryLevel.
            remoteViews.setProgressBar(R.id.progressBar, 100, batteryLevel, false);

            String battery_percentage = batteryLevel + "%";

            // The percentage is drawn at the icon size, 40 for a scaling size of 200.
            Bitmap percentage_bitmap = TextBitmapCreator.createTextBitmap(context, battery_percentage, icbats, 15, 17, false);
            remoteViews.setImageViewBitmap(R.id.icbatpcon, percentage_bitmap);
            // The model name goes through TextBitmapCreatorB rather than TextBitmapCreator, at 8
            // percent of the size, 16 for 200.
            Bitmap name_bitmap =  TextBitmapCreatorB.createTextBitmap(context, Build.MODEL, smallestDimension * textIconPercent, 15, 17, false);

            remoteViews.setImageViewBitmap(R.id.logo_image, name_bitmap);
        }


        // Replaces the instance's entire view with this RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Runs when the last instance is removed. The field is cleared only after a successful
     * unregister, and the exception for an unregistered receiver is logged.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        if (batteryReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("BatteryPercentageWithProgressR", "Battery receiver was not registered");
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget actions before the battery check.
        super.onReceive(context, intent);
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Redraws every placed instance of this provider.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryPercentageWithProgressR.class));
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }
}
