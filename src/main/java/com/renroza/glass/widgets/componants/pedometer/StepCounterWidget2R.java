/*
 * Draws a home-screen step widget in an oval layout. The flow matches StepCounterWidget2 but uses
 * the widget_step_counter_oval_r layout, its own _2r target preferences and StepSettingsActivityR
 * for taps. Every callback redraws through the static updateWidget, which reads the step count
 * shared with the other variant and builds one RemoteViews per id. Lifecycle callbacks start the
 * shared step service and the midnight alarm, and release them only after all seven step widget
 * providers have no instances. Unlike the other variant, sizing touches only the background, not
 * oval_clickable.
 */
package com.renroza.glass.widgets.componants.pedometer;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.ActivityManager;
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.StepCounterServiceOval;

import java.text.NumberFormat;
import java.util.Locale;

import utils.WidgetUtils;

/**
 * Holds no instance state; all callbacks are final and the helpers are static.
 */
public class StepCounterWidget2R extends AppWidgetProvider {
    private static final String TAG = "StepCounterWidget2R";
    
    /**
     * Fallback for "widget_bg_color"; the alpha is discarded when applied.
     */
    public static final int defaultBackgroundColor = Color.parseColor("#f5ca00");
    
    /**
     * Starts StepCounterServiceOval as a foreground service only if a class-name match is absent
     * from the full running-service list (Integer.MAX_VALUE as the limit), so frequent calls don't
     * stack duplicate starts.
     */
    public static void ensureStepServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StepCounterServiceOval.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        
        if (!isRunning) {
            Intent serviceIntent = new Intent(context, StepCounterServiceOval.class);
            // startForegroundService requires the started service to enter the foreground soon
            // after; that is handled inside the service.
            context.startForegroundService(serviceIntent);
            Log.d(TAG, "Starting step counter service");
        } else {
            Log.d(TAG, "Step counter service already running");
        }
    }
    
    /**
     * Centralized method to stop service when no widgets remain.
     * Checks ALL widget types before stopping to avoid premature termination.
     * WIDGET TYPES: StepCounterWidget, StepCounterWidget2, StepCounterWidget3,
     *               StepCounterWidgetR, StepCounterWidget2R, StepCounterWidget3R, StepCounterRounded
     */
    public static void stopServiceIfNoWidgets(Context context) {
        // Each of the seven step providers is queried for instance ids; null and empty both mean
        // that provider has none.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
        // Get widget IDs for ALL widget types
        ComponentName widget1 = new ComponentName(context, StepCounterWidget.class);
        ComponentName widget2 = new ComponentName(context, StepCounterWidget2.class);
        ComponentName widget3 = new ComponentName(context, StepCounterWidget3.class);
        ComponentName widgetR = new ComponentName(context, StepCounterWidgetR.class);
        ComponentName widget2R = new ComponentName(context, StepCounterWidget2R.class);
        ComponentName widget3R = new ComponentName(context, StepCounterWidget3R.class);
        ComponentName roundedWidget = new ComponentName(context, StepCounterRounded.class);
        
        int[] widget1Ids = appWidgetManager.getAppWidgetIds(widget1);
        int[] widget2Ids = appWidgetManager.getAppWidgetIds(widget2);
        int[] widget3Ids = appWidgetManager.getAppWidgetIds(widget3);
        int[] widgetRIds = appWidgetManager.getAppWidgetIds(widgetR);
        int[] widget2RIds = appWidgetManager.getAppWidgetIds(widget2R);
        int[] widget3RIds = appWidgetManager.getAppWidgetIds(widget3R);
        int[] roundedWidgetIds = appWidgetManager.getAppWidgetIds(roundedWidget);
        
        boolean hasAnyWidget1 = widget1Ids != null && widget1Ids.length > 0;
        boolean hasAnyWidget2 = widget2Ids != null && widget2Ids.length > 0;
        boolean hasAnyWidget3 = widget3Ids != null && widget3Ids.length > 0;
        boolean hasAnyWidgetR = widgetRIds != null && widgetRIds.length > 0;
        boolean hasAnyWidget2R = widget2RIds != null && widget2RIds.length > 0;
        boolean hasAnyWidget3R = widget3RIds != null && widget3RIds.length > 0;
        boolean hasAnyRoundedWidget = roundedWidgetIds != null && roundedWidgetIds.length > 0;
        
        // Only stop service if NO widgets of ANY type exist
        if (!hasAnyWidget1 && !hasAnyWidget2 && !hasAnyWidget3 && !hasAnyWidgetR && 
            !hasAnyWidget2R && !hasAnyWidget3R && !hasAnyRoundedWidget) {
            // Only reached when all seven lookups were empty; the intent targets the component
            // that ensureStepServiceRunning starts.
            Intent serviceIntent = new Intent(context, com.renroza.glass.widgets.services.StepCounterServiceOval.class);
            serviceIntent.setAction("STOP_SERVICE");
            context.stopService(serviceIntent);
            Log.d(TAG, "All widgets of all types removed, stopping service");
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Counting and theme checking are started before any widget is drawn, then each listed id
        // is redrawn with its own options.
        ensureStepServiceRunning(context);
        ServiceHelper.startServiceIfNotStarted(context, StepCounterWidget2R.class, ThemeCheckerService.class);
        
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass already forwards ACTION_APPWIDGET_UPDATE to onUpdate for the ids in the
        // intent. This branch also redraws every instance returned by WidgetUtils.getWidgetIds, so
        // ids missing from the broadcast still refresh and listed ones are drawn twice.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // Refresh every widget of this type
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, StepCounterWidget2R.class);
            for (int appWidgetId : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidget(context, appWidgetManager, appWidgetId, options);
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // The new bundle carries the resized min width and height, so redrawing here keeps the
        // size in step with the host.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Replaces the whole view set for one widget id, built only from preferences and the options
     * bundle, so callers need no provider instance.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // Same file and key as StepCounterWidget2, so both variants display one count, defaulting
        // to 0 when nothing has been written.
        SharedPreferences sharedPreferencesTestR = context.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE);
        int stepsTestR = sharedPreferencesTestR.getInt("stepstestR", 0);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Short widgets (min height under 145 dp by default) take their size from the width,
        // capped at the next preference (200 dp by default).
        int widgetMinHeightThreshold = preferences.getInt("widget_min_height_threshold", 145);
        int widgetMaxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);
        // The _2r keys keep this variant's target separate from StepCounterWidget2's _2 keys.
        boolean targetEnabled = preferences.getBoolean("target_enabled_2r", false);
        int targetSteps = preferences.getInt("target_steps_2r", 10000);
        // A false or missing value under this class name shows the not-supported layout; only true
        // shows the oval step layout.
        boolean hideWidget = preferences.getBoolean("StepCounterWidget2R", false);

        RemoteViews views ;

        if (!hideWidget) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_not_supported);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // The store link is filled in by WidgetUtils.setMarketData. Request code 0 is shared
            // by all instances in this state, and FLAG_UPDATE_CURRENT refreshes that one
            // PendingIntent.
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), browserIntent);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, browserIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.update_button, pendingIntent);

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_step_counter_oval_r);
            // The container is shown only while "improve_visibility" is true; false or absent
            // hides it entirely.
            boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
            if(improveVisibility){
                views.setViewVisibility(R.id.container, View.VISIBLE);
            }else {
                views.setViewVisibility(R.id.container, View.GONE);
            }
        }

        int backgroundColor = preferences.getInt("widget_bg_color", defaultBackgroundColor);
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);
        // Alpha is forced to 255, so a stored 0x40AABBCC is applied as 0xFFAABBCC.
        int updatedColor = Color.argb(255, red, green, blue);
        views.setInt(com.renroza.glass.widgets.R.id.transparent_background, "setColorFilter", updatedColor);

        // A null options bundle leaves the widget with only its layout and tint: no sizing, text,
        // arc or tap target.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Example with defaults: 300x120 dp is under 145 high, so size = min(300, 200) = 200;
            // 170x190 dp gives min(170, 190) = 170.
            float sizeInDp = (minHeight < widgetMinHeightThreshold)
                    ? Math.min(minWidth, widgetMaxWidthForScaling)
                    : Math.min(minWidth, minHeight);
            int complicationSize = TypedValue.COMPLEX_UNIT_DIP;

            // Only the background is resized here; oval_clickable keeps the size from the _r
            // layout.
            views.setViewLayoutHeight(R.id.transparent_background, sizeInDp, complicationSize);
            views.setViewLayoutWidth(R.id.transparent_background, sizeInDp, complicationSize);

            // At size 200 the steps image gets a 14 dp start margin and a 22.6 dp bottom margin.
            views.setViewLayoutMargin(R.id.oval_text_1, RemoteViews.MARGIN_START, sizeInDp * 0.07f, complicationSize);
            views.setViewLayoutMargin(R.id.oval_text_1, RemoteViews.MARGIN_BOTTOM, sizeInDp * 0.113f, complicationSize);

            // At size 200 the label is 13 dp text.
            float textSize = sizeInDp * 0.065f;
            views.setTextViewTextSize(R.id.oval_text_2, complicationSize, textSize);

            // The label's start margin is 0.12 of the size here (24 dp at size 200), against 0.113
            // in StepCounterWidget2.
            views.setViewLayoutMargin(R.id.oval_text_2, RemoteViews.MARGIN_START, sizeInDp * 0.12f, complicationSize);
            views.setViewLayoutMargin(R.id.oval_text_2, RemoteViews.MARGIN_BOTTOM, sizeInDp * 0.10f, complicationSize);

            // Check ACTIVITY_RECOGNITION permission
            boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;

            // The permission is re-checked on each redraw, so the granted layout appears on the
            // first update after a grant.
            if (hasPermission) {
                // US formatting keeps comma grouping on every device: 7000 renders as "7,000".
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                
                String displayText;
                String label;
                int progress;
                
                if (targetEnabled) {
                    displayText = nf.format(stepsTestR) + " / " + nf.format(targetSteps);
                    // Truncated integer percent: 4999 steps of 10000 give 49. Past the target the
                    // value exceeds 100 and is handed to the arc as is.
                    progress = (stepsTestR * 100) / targetSteps;
                    // Add mode indicator to label
                    label = "STEPS / TARGET";
                } else {
                    displayText = nf.format(stepsTestR);
                    // The arc without a target uses a fixed 7000-step scale, so 7000 steps give
                    // exactly 100 and 1400 give 20.
                    progress = (stepsTestR * 100) / 7000;
                    label = "TOTAL STEP TODAY";
                }

                float stepsTextSizeInDp = sizeInDp * 0.15f;
                // The count is drawn into a bitmap at 15% of the size (30 dp at size 200), and the
                // result goes to oval_text_1 as an image.
                Bitmap bitmap = TextBitmapCreator.createTextBitmap(context, displayText, stepsTextSizeInDp, 15, 17, false);

                views.setImageViewBitmap(R.id.oval_text_1, bitmap);
                views.setTextViewText(R.id.oval_text_2, label);
                views.setProgressBar(R.id.oval_arc, 100, progress, false);

                // This container appears only in the no-permission state.
                views.setViewVisibility(R.id.oval_text_3_container, View.GONE);
            } else {
                // The prompt text uses 6% of the size (12 dp at size 200), with the label blanked
                // and the arc at 0.
                views.setImageViewBitmap(R.id.oval_text_1, TextBitmapCreator.createTextBitmap(context, "Tap to grant permission", sizeInDp * 0.06f, 15, 17, false));
                views.setTextViewText(R.id.oval_text_2, "");
                views.setProgressBar(R.id.oval_arc, 100, 0, false);

                views.setViewVisibility(R.id.oval_text_3_container, View.VISIBLE);
            }

            Intent i ;
            // Without permission, a tap launches MainActivity in a fresh task with extras asking
            // it to request ACTIVITY_RECOGNITION; otherwise it opens StepSettingsActivityR.
            if (!hasPermission) {
                i = new Intent(context, MainActivity.class);
                i.putExtra("request_permission", true);
                i.putExtra("permission_type", "ACTIVITY_RECOGNITION");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }else {
                i = new Intent(context, StepSettingsActivityR.class);
            }

            // The widget id as the request code keeps one PendingIntent per instance, so updating
            // one widget's tap target leaves the others intact.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(com.renroza.glass.widgets.R.id.oval_clickable, pendingIntent);
        }

        // Sends the finished view set, replacing everything this id displayed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The first instance of this provider starts the service and has MidnightResetReceiver
     * schedule the shared midnight alarm.
     */
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        ensureStepServiceRunning(context);
        
        // Setup centralized alarm for midnight reset
        com.renroza.glass.widgets.services.MidnightResetReceiver.scheduleMidnightAlarm(context);
        Log.d(TAG, "Widget enabled, centralized alarm scheduled");
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Fires after this provider's last instance is removed; the service keeps running while
        // any of the other six providers still has instances.
        stopServiceIfNoWidgets(context);
        
        // Check if ALL widget types are removed and cancel centralized alarm
        android.appwidget.AppWidgetManager appWidgetManager = 
            android.appwidget.AppWidgetManager.getInstance(context);
        
        android.content.ComponentName[] allWidgetTypes = {
            new android.content.ComponentName(context, StepCounterWidget.class),
            new android.content.ComponentName(context, StepCounterWidget2.class),
            new android.content.ComponentName(context, StepCounterWidget3.class),
            new android.content.ComponentName(context, StepCounterWidgetR.class),
            new android.content.ComponentName(context, StepCounterWidget2R.class),
            new android.content.ComponentName(context, StepCounterWidget3R.class),
            new android.content.ComponentName(context, StepCounterRounded.class)
        };
        
        // Flips to false at the first provider with ids. A lookup that throws is only logged, so
        // that provider is treated as empty.
        boolean allWidgetsRemoved = true;
        for (android.content.ComponentName widget : allWidgetTypes) {
            try {
                int[] widgetIds = appWidgetManager.getAppWidgetIds(widget);
                if (widgetIds != null && widgetIds.length > 0) {
                    allWidgetsRemoved = false;
                    break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error checking: " + e.getMessage());
            }
        }
        
        // Cancels the shared alarm only when all seven providers report no ids.
        if (allWidgetsRemoved) {
            com.renroza.glass.widgets.services.MidnightResetReceiver.cancelMidnightAlarm(context);
            Log.d(TAG, "All widgets removed, alarm cancelled");
        }
    }
    
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        
        // Checked after every deletion, so the service is stopped as soon as the last step widget
        // of any provider disappears.
        stopServiceIfNoWidgets(context);
    }
}
