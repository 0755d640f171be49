/*
 * Shows a battery widget with a progress bar filled to the charge percentage, the percentage and
 * the device model as text bitmaps, and a plugged or unplugged icon. onUpdate starts
 * ThemeCheckerService through ServiceHelper and registers one static battery receiver on the
 * application context. It then redraws each id through updateWidgets and updateWidget.
 * updateWidget picks the market-link layout or battery_nd_info_res_view3 from a
 * default-preferences flag. It attaches tap actions and sets sizes, progress and text only when
 * options are available.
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
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import receiver.WidgetRefreshTask;

public class BatteryPercentageWithProgress3R extends AppWidgetProvider {

    // Define a BroadcastReceiver to listen for battery changes
    public static WidgetRefreshTask batteryReceiver;

    /**
     * ServiceHelper receives this provider class and the service class. The receiver is then
     * registered only while the static field is null, so once per process until onDisabled clears
     * it.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context,BatteryPercentageWithProgress3R.class, ThemeCheckerService.class);
        if (batteryReceiver == null) {
            if (batteryReceiver == null) {
                batteryReceiver = new WidgetRefreshTask(5);
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                // Register receiver correctly depending on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The receiver is registered on the application context, which onDisabled also
                    // uses to unregister. The flag overload exists only from API 33.
                    context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(batteryReceiver, filter);
                }
            }
        }
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * newOptions carries the resized minimum width and height, so it is used directly for the
     * redraw.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Update widget when size changes
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Fetches each id's stored options and redraws it. An empty array does nothing.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * Click actions are attached before the options check, so taps work even when options is null.
     * The progress bar, icon and text bitmaps are set only inside that check.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                      int appWidgetId, Bundle options) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Get threshold values
        int heightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        // An absent key reads as false and selects the market-link layout.
        boolean isPremium = prefs.getBoolean("BatteryPercentageWithProgress3R", false);


        RemoteViews remoteViews;
        if (!isPremium) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.glass_theme_layout);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with FLAG_UPDATE_CURRENT means all instances share this
            // PendingIntent. FLAG_IMMUTABLE is required when targeting API 31 and later.
            PendingIntent playStorePendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Assign the PendingIntent to the button
            remoteViews.setOnClickPendingIntent(R.id.click_layout, playStorePendingIntent);

        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_nd_info_res_view3);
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
            // The capacity property is already a 0 to 100 percentage.
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // A null receiver returns the sticky battery intent without registering.
            Intent batteryStatusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryStatusIntent != null ? batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            int scale = batteryStatusIntent != null ? batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
            // Level 30 of scale 50 gives 60. A missing intent or extra gives 0.
            batteryLevel = (level >= 0 && scale > 0) ? (int) ((level * 100.0f) / scale) : 0;
        }

        // Build battery usage settings intent for click action
        Intent batteryUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        // NEW_TASK is needed to start an activity from a widget host.
        batteryUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action differs from the market intent, so this is a separate PendingIntent despite
        // the same request code 0.
        PendingIntent batteryUsagePendingIntent = PendingIntent.getActivity(
                context, 0, batteryUsageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Set click action on battery-related views
        remoteViews.setOnClickPendingIntent(R.id.icbatpcon, batteryUsagePendingIntent);
        // Both the percentage image and layoutof open the battery usage screen.
        remoteViews.setOnClickPendingIntent(R.id.layoutof, batteryUsagePendingIntent);

        int smallestDimension;

        // The min width and height are in dp, matching the COMPLEX_UNIT_DIP sizes below. Missing
        // keys read as 0.
        if (options != null) {
            // Using minimum dimensions from options
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            Log.d("BatteryPercentageWithProgress3R", "Widget resized - ID: " + appWidgetId +
                    ", Width: " + width + ", Height: " + height);

            // IMPORTANT: First check the actual height
            if (height < heightThreshold) {
                // When height is small, use the width for all scaling calculations
                smallestDimension = Math.min(width, maxWidthForScaling);
                // With the default thresholds, a 300 by 120 widget scales from min(300, 200) =
                // 200.
                Log.d("BatteryPercentageWithProgress3R", "Height too small - using capped width for scaling: " + smallestDimension);
            } else {
                // Normal scenario
                smallestDimension = Math.min(width, height);
                // A 160 by 220 widget scales from 160.
                Log.d("BatteryPercentageWithProgress3R", "Using standard smaller dimension: " + smallestDimension);
            }

            // Calculate dimensions based on percentages
            float boxPercent = 0.21f;
            float textIconPercent = 0.08f; // Percentage of smallest dimension
            float batteryTextPercent = 0.19f;

            // Calculate actual sizes
            float icbats = smallestDimension * boxPercent;


            // widget_layout becomes a square at the scaling size, even on wide widgets.
            remoteViews.setViewLayoutHeight(R.id.widget_layout, smallestDimension, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.widget_layout, smallestDimension, TypedValue.COMPLEX_UNIT_DIP);
            // The model text's bottom margin is 19 percent of the size, 38 dp for 200.
            remoteViews.setViewLayoutMargin(R.id.logo_image, RemoteViews.MARGIN_BOTTOM, smallestDimension * batteryTextPercent, TypedValue.COMPLEX_UNIT_DIP);
            // A maximum of 100 matches the 0 to 100 percentage, so 60 fills the bar to 60 percent.
            // Indeterminate mode is off.
            remoteViews.setProgressBar(R.id.progressBar, 100, batteryLevel, false);

            String battery_percentage = batteryLevel + "%";
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // EXTRA_PLUGGED is 0 on battery and a nonzero plug type otherwise. A missing intent
            // reads as 0 and shows the unplugged icon, while a missing extra reads as -1 and shows
            // the charging icon.
            int chargeStatus = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;

            // Set battery icon based on charging status
            if (chargeStatus != 0) {
                remoteViews.setImageViewResource(R.id.ic_bat, R.drawable.battery_charging_2);
            } else {
                remoteViews.setImageViewResource(R.id.ic_bat, R.drawable.material_battery);
            }

            // The percentage is drawn at 21 percent of the size, 42 for 200.
            Bitmap batryPercentBitmap = TextBitmapCreator.createTextBitmap(context, battery_percentage, icbats, 15, 17, false);
            remoteViews.setImageViewBitmap(R.id.icbatpcon, batryPercentBitmap);
            // Build.MODEL supplies the text, drawn at 8 percent of the size, 16 for 200.
            Bitmap batryNameBitmap = TextBitmapCreator.createTextBitmap(context, Build.MODEL, smallestDimension * textIconPercent, 15, 17, false);
            remoteViews.setImageViewBitmap(R.id.logo_image, batryNameBitmap);




        }


        // Replaces the instance's entire view with this RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Runs when the last instance is removed. The field is cleared only after a successful
     * unregister; if the receiver was not registered, the exception is logged.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        if (batteryReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("BatteryPercentageWithProgress3R", "Battery receiver was not registered");
            }
        }
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive handles the standard widget actions before the battery check.
        super.onReceive(context, intent);
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Redraws every placed instance of this provider.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryPercentageWithProgress3R.class));
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }
}
