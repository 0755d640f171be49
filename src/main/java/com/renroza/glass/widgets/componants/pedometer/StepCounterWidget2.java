/*
 * Draws a home-screen step widget in an oval layout and keeps a step-counting foreground service
 * and a midnight reset alarm running while any of seven step widget providers still has instances.
 * Every redraw goes through the static updateWidget. The update, receive and options-changed
 * callbacks all call it. It reads the step count from the "StepDataTestR" preferences and the
 * sizing, target and layout settings from the default preferences, then pushes one RemoteViews per
 * widget id. onEnabled starts the service and schedules the alarm. onDeleted and onDisabled check
 * all seven providers, stopping the service and cancelling the alarm only when none has instances.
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
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.StepCounterServiceOval;

import java.text.NumberFormat;
import java.util.Locale;

import utils.WidgetUtils;

/**
 * The provider keeps no instance state: its callbacks are final and its helpers are static, so all
 * shared state lives in preferences, the service and the alarm.
 */
public class StepCounterWidget2 extends AppWidgetProvider {
    private static final String TAG = "StepCounterWidget2";
    
    /**
     * Fallback for the "widget_bg_color" preference; updateWidget drops its alpha and applies it
     * fully opaque.
     */
    public static final int defaultBackgroundColor = Color.parseColor("#f5ca00");
    
    /**
     * Scans the running services for StepCounterServiceOval by class name and starts it only when
     * there is no match, so repeated calls from onUpdate and onEnabled don't issue duplicate
     * starts. Integer.MAX_VALUE requests the whole list so a match cannot fall outside a limit.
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
            // Start service only when it isn't running yet
            Intent serviceIntent = new Intent(context, StepCounterServiceOval.class);
            // A service started with startForegroundService must promote itself to the foreground
            // shortly afterwards; that step belongs to the service, not to this caller.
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
        // Collects instance ids for each of the seven step widget providers; a null or empty array
        // counts as no instances for that provider.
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
            // Reached only when all seven checks came back empty, so one remaining instance of any
            // provider keeps the service alive. The intent names the same component that
            // ensureStepServiceRunning starts.
            Intent serviceIntent = new Intent(context, com.renroza.glass.widgets.services.StepCounterServiceOval.class);
            serviceIntent.setAction("STOP_SERVICE");
            context.stopService(serviceIntent);
            Log.d(TAG, "All widgets removed, stopping service");
        }
    }

    /**
     * The service and the theme checker are started before drawing, so counting is active whenever
     * a widget shows the stored count. Each id is redrawn with its own options bundle so sizing
     * follows that instance's current dimensions.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Ensure service is running
        ensureStepServiceRunning(context);
        
        // Start the theme checker service if it isn't started yet
        com.renroza.glass.widgets.helper.ServiceHelper.startServiceIfNotStarted(context, StepCounterWidget2.class, ThemeCheckerService.class);
        
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive already routes ACTION_APPWIDGET_UPDATE to onUpdate for the ids carried
        // in the intent. The branch below also redraws every instance found by
        // WidgetUtils.getWidgetIds, so a broadcast without ids still refreshes them all, and
        // listed ids get drawn by both paths.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // Refresh every widget of this type
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, StepCounterWidget2.class);
            for (int appWidgetId : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidget(context, appWidgetManager, appWidgetId, options);
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize changes the min width and height in newOptions, which feed sizeInDp, so the
        // widget is redrawn at once with the new bundle.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds the complete view set for one widget id and replaces whatever that instance showed
     * before. Everything it needs comes from preferences and the options bundle, so it can be
     * called for any id without provider state.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // The same file and key are read by StepCounterWidget2R, so both variants show one shared
        // count; it is 0 until something has been stored.
        SharedPreferences sharedPreferencesTestR = context.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE);
        int stepsTestR = sharedPreferencesTestR.getInt("stepstestR", 0);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Below this min height (default 145 dp) the widget counts as short and is sized from its
        // width, capped by the next preference (default 200 dp).
        int widgetMinHeightThreshold = preferences.getInt("widget_min_height_threshold", 145);
        int widgetMaxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);
        // Target settings are kept per provider through the _2 suffix; the 10000 default matters
        // only while target_enabled_2 is true.
        boolean targetEnabled = preferences.getBoolean("target_enabled_2", false);
        int targetSteps = preferences.getInt("target_steps_2", 10000);
        // A boolean keyed by this class name picks the layout: absent or false gives the
        // not-supported layout with a store button, and only true gives the oval step layout.
        boolean hideWidget = preferences.getBoolean("StepCounterWidget2", false);

        RemoteViews views ;

        if (!hideWidget) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_not_supported);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // WidgetUtils.setMarketData completes the store intent from the market URI prefix.
            // Request code 0 means every instance in this state shares one PendingIntent,
            // refreshed in place by FLAG_UPDATE_CURRENT.
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), browserIntent);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, browserIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.update_button, pendingIntent);

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_step_counter_oval);
            // Show the visibility container only when enabled in the preferences
            boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
            if(improveVisibility){
                views.setViewVisibility(R.id.container, View.VISIBLE);
            }else {
                views.setViewVisibility(R.id.container, View.GONE);
            }
        }

        // The stored color's alpha is replaced with 255, so a translucent choice is drawn opaque:
        // 0x80112233 becomes 0xFF112233. The tint goes to transparent_background in whichever
        // layout was chosen.
        int backgroundColor = preferences.getInt("widget_bg_color", defaultBackgroundColor);
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);
        int updatedColor = Color.argb(255, red, green, blue);
        views.setInt(com.renroza.glass.widgets.R.id.transparent_background, "setColorFilter", updatedColor);

        // Without an options bundle the sizing, text, progress and tap handling are all skipped,
        // and only the layout and tint are pushed.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // With the defaults, a 250x110 dp widget is shorter than 145, so size = min(250, 200)
            // = 200. A 180x160 dp widget uses min(180, 160) = 160. Height and width get the same
            // value, and every margin and text size below is a fraction of it.
            float sizeInDp = (minHeight < widgetMinHeightThreshold) 
                    ? Math.min(minWidth, widgetMaxWidthForScaling) 
                    : Math.min(minWidth, minHeight);
            int complicationSize = TypedValue.COMPLEX_UNIT_DIP;

            views.setViewLayoutHeight(R.id.oval_clickable, sizeInDp, complicationSize);
            views.setViewLayoutWidth(R.id.oval_clickable, sizeInDp, complicationSize);
            views.setViewLayoutHeight(R.id.transparent_background, sizeInDp, complicationSize);
            views.setViewLayoutWidth(R.id.transparent_background, sizeInDp, complicationSize);

            // Set steps view position
            views.setViewLayoutMargin(R.id.oval_text_1, RemoteViews.MARGIN_START, sizeInDp * 0.07f, complicationSize);
            // At size 160 the steps image sits 11.2 dp from the start (0.07) and about 18.1 dp
            // from the bottom (0.113).
            views.setViewLayoutMargin(R.id.oval_text_1, RemoteViews.MARGIN_BOTTOM, sizeInDp * 0.113f, complicationSize);

            // Set label TextView size
            float textSize = sizeInDp * 0.065f;
            // At size 160 the label text is 10.4 dp.
            views.setTextViewTextSize(R.id.oval_text_2, complicationSize, textSize);

            // Set label TextView position
            views.setViewLayoutMargin(R.id.oval_text_2, RemoteViews.MARGIN_START, sizeInDp * 0.113f, complicationSize);
            views.setViewLayoutMargin(R.id.oval_text_2, RemoteViews.MARGIN_BOTTOM, sizeInDp * 0.10f, complicationSize);

            // Check ACTIVITY_RECOGNITION permission
            boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;

            // Permission is checked on every redraw, so a grant made elsewhere shows up at the
            // next update with no other signal.
            if (hasPermission) {
                // Locale.US fixes comma grouping whatever the device locale, so 12345 renders as
                // "12,345".
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                
                String displayText;
                String label;
                int progress;
                
                if (targetEnabled) {
                    displayText = nf.format(stepsTestR) + " / " + nf.format(targetSteps);
                    // The percentage of the target is truncated by integer division. 2500 of 10000
                    // gives 25 and 9999 gives 99. A count beyond the target gives more than 100,
                    // which is passed to the arc unchanged.
                    progress = (stepsTestR * 100) / targetSteps;
                    // Add mode indicator to label
                    label = "STEPS / TARGET";
                } else {
                    displayText = nf.format(stepsTestR);
                    // Without a target the arc is measured against a fixed 7000 steps, not
                    // target_steps_2: 3500 steps gives 50.
                    progress = (stepsTestR * 100) / 7000;
                    label = "TOTAL STEP TODAY";
                }

                float stepsTextSizeInDp = sizeInDp * 0.15f;
                // The step text is rendered into a bitmap at 15% of the size (24 dp at size 160)
                // and shown through oval_text_1 as an image; the trailing arguments go to
                // TextBitmapCreator unchanged.
                Bitmap bitmap = TextBitmapCreator.createTextBitmap(context, displayText, stepsTextSizeInDp, 15, 17, false);
                views.setImageViewBitmap(R.id.oval_text_1, bitmap);
                views.setTextViewText(R.id.oval_text_2, label);
                views.setProgressBar(R.id.oval_arc, 100, progress, false);

                // The extra container is visible only in the no-permission state.
                views.setViewVisibility(R.id.oval_text_3_container, View.GONE);
            } else {
                // The longer prompt uses 6% of the size (9.6 dp at size 160); the label is cleared
                // and the arc reset to 0.
                views.setImageViewBitmap(R.id.oval_text_1, TextBitmapCreator.createTextBitmap(context, "Tap to grant permission", sizeInDp * 0.06f, 15, 17, false));
                views.setTextViewText(R.id.oval_text_2, "");
                views.setProgressBar(R.id.oval_arc, 100, 0, false);

                views.setViewVisibility(R.id.oval_text_3_container, View.VISIBLE);
            }

            Intent i ;
            // Without permission, a tap opens MainActivity with extras asking it to request
            // ACTIVITY_RECOGNITION, in a fresh task because of CLEAR_TASK with NEW_TASK. With
            // permission, a tap opens StepSettingsActivity2.
            if (!hasPermission) {
                i = new Intent(context, MainActivity.class);
                i.putExtra("request_permission", true);
                i.putExtra("permission_type", "ACTIVITY_RECOGNITION");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }else {
                // Open step settings
                i = new Intent(context, StepSettingsActivity2.class);
            }

            // Using the widget id as the request code gives each instance its own PendingIntent,
            // so FLAG_UPDATE_CURRENT for one widget cannot retarget another's tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(com.renroza.glass.widgets.R.id.oval_clickable, pendingIntent);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Runs when the first instance of this provider is placed. It starts the service and asks
     * MidnightResetReceiver to schedule the midnight alarm that all step providers share.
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
        // Runs once the last instance of this provider is gone. The service check spans all seven
        // providers, so other step widgets keep the service running.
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
        
        // Starts true and flips at the first provider with ids. A provider whose lookup throws is
        // logged and skipped, so it counts as having none and does not block the cancel.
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
        
        // The alarm is cancelled only when none of the seven providers reports an id.
        if (allWidgetsRemoved) {
            com.renroza.glass.widgets.services.MidnightResetReceiver.cancelMidnightAlarm(context);
            Log.d(TAG, "All widgets removed, alarm cancelled");
        }
    }
    
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        
        // Runs after every removal, not just the last, so the service stops as soon as no provider
        // of the seven has instances left.
        stopServiceIfNoWidgets(context);
    }
}
