/*
 * Shows a battery widget with the charge percentage as text, a status phrase from five 20-point
 * bands, and one of eight battery drawables tinted with the stored background color. onUpdate
 * starts ThemeCheckerService once, guarded by a flag in "WidgetPrefs". It registers one
 * process-wide battery receiver on the application context, then redraws each id through
 * updateWidgets and updateWidget. updateWidget builds a fresh RemoteViews each call and picks a
 * market-link layout or the battery layout from a default-preferences flag. onDisabled unregisters
 * the shared receiver, and onReceive refreshes every instance when a battery-changed intent
 * reaches this provider.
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
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import receiver.WidgetRefreshTask;

public class BatteryPercentageWithProgress2R extends AppWidgetProvider {

    // Define a BroadcastReceiver to listen for battery changes
    public static WidgetRefreshTask batteryReceiver;
    /**
     * Opaque yellow fallback used to tint the battery icon when no "widget_bg_color" preference is
     * stored.
     */
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * The one-time service start and receiver registration happen before the redraw. The static
     * field keeps registration to once per process, because the system creates a new provider
     * instance for each broadcast.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // This is a separate preferences file from the default one read in updateWidget, and only
        // the startup flag is kept here.
        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);

        // The flag is written right after the start, so later onUpdate calls skip this block.
        if (!sharedPreferences.getBoolean("BatteryPercentageWithProgress2R", false)) {
            // Start the theme checker service for this widget
            Intent serviceIntent = new Intent(context, ThemeCheckerService.class);
            // The extras pass this widget's simple key and its fully qualified class name to the
            // service.
            serviceIntent.putExtra("class_to", "BatteryPercentageWithProgress2R");
            serviceIntent.putExtra("class_toup", BatteryPercentageWithProgress2R.class.getName());
            context.startService(serviceIntent);

            sharedPreferences.edit().putBoolean("BatteryPercentageWithProgress2R", true).apply();
        }
        // Registration runs only while the static field is null. onDisabled resets it to null
        // after a successful unregister, so the next enabled instance registers again.
        if (batteryReceiver == null) {
            if (batteryReceiver == null) {
                batteryReceiver = new WidgetRefreshTask(4);
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                // Register receiver correctly depending on Android version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The receiver is registered on the application context rather than the
                    // caller's, and onDisabled unregisters from that same context. The
                    // three-argument overload with an export flag exists only from API 33.
                    context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(batteryReceiver, filter);
                }
            }
        }
        // Every id the host passed in is redrawn, including on the first call right after
        // registration.
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * On resize, newOptions already holds the new minimum width and height, so it is passed
     * straight to updateWidget instead of being fetched from the manager again.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Update widget when size changes
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Redraws each id with the options the manager currently stores for it. An empty array does
     * nothing.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * Each call builds a new RemoteViews and replaces the widget's whole view with it, so every
     * property must be set again here. Sizes, margins and text bitmaps are applied only when
     * options is non-null.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                      int appWidgetId, Bundle options) {
        String batteryStatus;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read from the default preferences, where an absent key gives false and selects the
        // market-link layout.
        boolean isPremium = prefs.getBoolean("BatteryPercentageWithProgress2R", false);

        // Get threshold values
        int heightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        // Both thresholds are in dp and default to 145 and 200. The second caps the width used for
        // scaling when the widget is short.
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews remoteViews;
        if (!isPremium) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.glass_theme_layout);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent for all
            // instances. FLAG_IMMUTABLE is required when targeting API 31 and later.
            PendingIntent playStorePendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Assign the PendingIntent to the button
            remoteViews.setOnClickPendingIntent(R.id.click_layout, playStorePendingIntent);

        } else {

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.battery_nd_info_res_view);
            // improve_visibility, off by default, shows or removes info_widget_bg.
            if (prefs.getBoolean("improve_visibility", false)) {
                remoteViews.setViewVisibility(R.id.info_widget_bg, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.info_widget_bg, View.GONE);

            }
        }

        int percentage;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            // BATTERY_PROPERTY_CAPACITY returns the charge as an integer from 0 to 100.
            percentage = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without registering anything.
            Intent batteryStatusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryStatusIntent != null ? batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            int scale = batteryStatusIntent != null ? batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
            // Scales level to a truncated percentage: level 150 of scale 200 gives 75. A missing
            // intent or extra gives 0.
            percentage = (level >= 0 && scale > 0) ? (int) ((level * 100.0f) / scale) : 0;
        }
        // Each band includes its upper bound: 20 is Charging Needed, 21 is Low Battery, 45 is
        // Battery Stable, and 81 and above is Fully Charged.
        if (percentage <= 20) batteryStatus = "Charging Needed";
        else if (percentage <= 40) batteryStatus = "Low Battery";
        else if (percentage <= 60) batteryStatus = "Battery Stable";
        else if (percentage <= 80) batteryStatus = "Standard Level";
        else batteryStatus = "Fully Charged";

        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;

        int bgColor = prefs.getInt("widget_bg_color", defaultBgColor);

        // Keeps the stored RGB but forces full alpha, so a translucent preference still tints
        // solidly; for example 0x80FF0000 becomes 0xFFFF0000.
        int finalIconColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));

        // Because percentage is an int, 12.5 acts as 12 and 37.5 as 37. For example, 45 lands in
        // the up-to-50 band and shows battery_20, 88 to 99 show battery_80, and only exactly 100
        // shows battery_90.
        if (percentage <= 12.5) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_empty);
        } else if (percentage <= 25) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_0);
        } else if (percentage <= 37.5) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_10);
        } else if (percentage <= 50) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_20);
        } else if (percentage <= 62.5) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_30);
        } else if (percentage <= 87.5) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_50);
        } else if (percentage < 100) {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_80);
        } else {
            remoteViews.setImageViewResource(R.id.battery_icon, R.drawable.battery_90);
        }

        // setColorFilter is called by name on the icon ImageView with the opaque color.
        remoteViews.setInt(R.id.battery_icon, "setColorFilter", finalIconColor);

        int nightModeFlags = context.getResources().getConfiguration().uiMode;
        boolean isMaterialYouEnabled = prefs.getBoolean("material_you", false);
        if (isMaterialYouEnabled) {
            context.getColor(R.color.accent);
        } else {
            context.getColor(R.color.accent);
        }

        // The min width and height options are in dp, which is why every size below uses
        // COMPLEX_UNIT_DIP. A missing key reads as 0.
        if (options != null) {
            // Using minimum dimensions from options
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // IMPORTANT: First check the actual height
            int smallestDimension;
            // A 250 by 110 widget is below the default 145 height, so it scales from min(250, 200)
            // = 200. A 250 by 180 widget scales from 180.
            if (height < heightThreshold) {
                // When height is small, use the width for all scaling calculations
                smallestDimension = Math.min(width, maxWidthForScaling);
            } else {
                // Normal scenario
                smallestDimension = Math.min(width, height);
            }
            Log.d("IUJbhiasbfg", width + " " + height+" min: "+smallestDimension);

            // Calculate dimensions based on percentages
            float black_box_icon_percent = 0.02395f;
            float battery_percent = 0.1796f;
            float text_percent = 0.3890f;
            float widget_name_percent = 0.150f;
            float no_text = 0.1377f;
            float sizetext = 0.1018f;
            float helper = 0.238f;

            float boltPercent = 0.1197f;

            int boxSize = (int) (smallestDimension * black_box_icon_percent);
            int batteryIconSize = Math.max(1, (int) (smallestDimension * battery_percent));
            int percentageIconSize = Math.max(1, (int) (smallestDimension * text_percent));
            int modelNameIconSize = Math.max(1, (int) (smallestDimension * widget_name_percent));
            int noIconSize = Math.max(1, (int) (smallestDimension * no_text));
            int percentageSizePx = Math.max(1, (int) (smallestDimension * sizetext));
            int modelSizePx = Math.max(1, (int) (smallestDimension * helper));


            int boltIconSize = Math.max(1, (int) (smallestDimension * boltPercent));

            // The percentage text is drawn at 15 percent of the scaling size, which is 30 for a
            // size of 200.
            Bitmap percentageBitmap = TextBitmapCreator.createTextBitmap(context, percentage + "%", modelNameIconSize, 15, 17, false);
            remoteViews.setImageViewBitmap(R.id.battery_text_percent, percentageBitmap);
            // The upper-cased status phrase is drawn at 6.3 percent of the size, 12.6 for 200.
            // That same value is reused as the percentage text's start margin.
            float statusTextSize = smallestDimension * 0.063f;
            Bitmap nameIconBitmap = TextBitmapCreator.createTextBitmap(context, batteryStatus.toUpperCase(), statusTextSize, 15, 17, false);
            remoteViews.setImageViewBitmap(R.id.battery_text_1, nameIconBitmap);
            remoteViews.setViewLayoutMargin(R.id.battery_text_percent, RemoteViews.MARGIN_TOP, smallestDimension * 0.006f, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.battery_text_percent, RemoteViews.MARGIN_START, statusTextSize, TypedValue.COMPLEX_UNIT_DIP);
            // For a size of 200, the status text sits 38 dp down and 13 dp in from the start.
            remoteViews.setViewLayoutMargin(R.id.battery_text_1, RemoteViews.MARGIN_TOP, smallestDimension * 0.19f, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.battery_text_1, RemoteViews.MARGIN_START, smallestDimension * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
            // The icon and its curve overlay are both made square at the full scaling size, so
            // they stay the same size.
            remoteViews.setViewLayoutHeight(R.id.battery_icon, smallestDimension, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.battery_icon, smallestDimension, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutHeight(R.id.battery_icon_curve, smallestDimension, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.battery_icon_curve, smallestDimension, TypedValue.COMPLEX_UNIT_DIP);
        }


        // Add click listener for battery widget
        Intent batteryUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        // NEW_TASK is set because the settings activity is launched from a widget, outside any
        // activity task.
        batteryUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This shares request code 0 with the market intent, but the different action keeps the
        // two PendingIntents distinct.
        PendingIntent batteryUsagePendingIntent = PendingIntent.getActivity(
                context, 0, batteryUsageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Tapping battery_layout opens the system battery usage screen, whichever layout branch
        // was taken.
        remoteViews.setOnClickPendingIntent(R.id.battery_layout, batteryUsagePendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Runs when the last instance of this provider is removed. The field is cleared only after a
     * successful unregister; if the receiver was not registered, the exception is logged and the
     * field is left as it is.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        if (batteryReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("BatteryWidgetTAG", "Battery receiver was not registered");
            }
        }
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches the standard widget actions to onUpdate, onDisabled and
        // the other callbacks.
        super.onReceive(context, intent);
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Every placed instance of this provider is refreshed, not a single id.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BatteryPercentageWithProgress2R.class));
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }
}
