/*
 * Draws a square step-count widget on the same basis as the other step providers, sizing its
 * tinted layer, margins and text from the minimum size the host reports. Lifecycle callbacks start
 * the shared foreground step service and schedule the midnight reset alarm when instances appear.
 * They stop or cancel them only after checking all seven provider types for remaining instances.
 * Every redraw goes through updateWidget, which reads the saved count and gates the layout on a
 * per-class flag. It sets the tap to either a permission request or a refresh broadcast that
 * onReceive turns into a redraw of every instance.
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
import android.net.Uri;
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
import com.renroza.glass.widgets.services.MidnightResetReceiver;
import com.renroza.glass.widgets.services.StepCounterServiceOval;

import java.text.NumberFormat;
import java.util.Locale;

import text.TextFormatter;

public class StepCounterWidget3R extends AppWidgetProvider {

    /**
     * Fallback fill for the tinted layer when widget_bg_color holds no saved colour.
     */
    public static final int accentColor = Color.parseColor("#f5ca00");

    /**
     * Returns as soon as a running service with the StepCounterServiceOval class name is found.
     * Only when none matches does it start the service in the foreground.
     */
    public static void startStepService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StepCounterServiceOval.class.getName().equals(service.service.getClassName())) {
                Log.d("StepCounterWidget3R", "Step counter service already running");
                return;
            }
        }
        Intent intent = new Intent(context, StepCounterServiceOval.class);
        context.startForegroundService(intent);
        Log.d("StepCounterWidget3R", "Starting step counter service");
    }

    /**
     * Stops the service only if all seven step provider types have no placed instances. A null id
     * array counts as empty here.
     */
    public static void stopStepServiceIfUnused(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // Check for ALL widget types
        ComponentName widget1 = new ComponentName(context, StepCounterWidget.class);
        ComponentName widget2 = new ComponentName(context, StepCounterWidget2.class);
        ComponentName widget3 = new ComponentName(context, StepCounterWidget3.class);
        ComponentName widget1R = new ComponentName(context, StepCounterWidgetR.class);
        ComponentName widget2R = new ComponentName(context, StepCounterWidget2R.class);
        ComponentName widget3R = new ComponentName(context, StepCounterWidget3R.class);
        ComponentName widgetRounded = new ComponentName(context, StepCounterRounded.class);

        int[] ids1 = widgetManager.getAppWidgetIds(widget1);
        int[] ids2 = widgetManager.getAppWidgetIds(widget2);
        int[] ids3 = widgetManager.getAppWidgetIds(widget3);
        int[] ids1R = widgetManager.getAppWidgetIds(widget1R);
        int[] ids2R = widgetManager.getAppWidgetIds(widget2R);
        int[] ids3R = widgetManager.getAppWidgetIds(widget3R);
        int[] idsRounded = widgetManager.getAppWidgetIds(widgetRounded);

        // Only stop if ALL widget types are removed
        if ((ids1 == null || ids1.length == 0) &&
                (ids2 == null || ids2.length == 0) &&
                (ids3 == null || ids3.length == 0) &&
                (ids1R == null || ids1R.length == 0) &&
                (ids2R == null || ids2R.length == 0) &&
                (ids3R == null || ids3R.length == 0) &&
                (idsRounded == null || idsRounded.length == 0)) {
            Intent stopIntent = new Intent(context, StepCounterServiceOval.class);
            stopIntent.setAction("STOP_SERVICE");
            context.stopService(stopIntent);
            Log.d("StepCounterWidget3R", "All widgets of all types removed, stopping service");
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The service start and the theme service check run on each update, ahead of drawing.
        startStepService(context);
        ServiceHelper.startServiceIfNotStarted(context, StepCounterWidget3R.class, ThemeCheckerService.class);

        // Each passed id is redrawn with its own stored options.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }


    }

    /**
     * Called for the first placed instance of this provider. It ensures the service is running and
     * schedules the shared midnight alarm.
     */
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        startStepService(context);
        MidnightResetReceiver.scheduleMidnightAlarm(context);
        Log.d("StepCounterWidget3R", "Widget enabled, centralized alarm scheduled");
    }

    /**
     * Called once no instance of this provider is left. The service check runs first, then the
     * alarm is cancelled only when no step widget of any type remains.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        stopStepServiceIfUnused(context);

        // Check if ANY widgets remain
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName[] allWidgetTypes = {
                new ComponentName(context, StepCounterWidget.class),
                new ComponentName(context, StepCounterWidget2.class),
                new ComponentName(context, StepCounterWidget3.class),
                new ComponentName(context, StepCounterWidgetR.class),
                new ComponentName(context, StepCounterWidget2R.class),
                new ComponentName(context, StepCounterWidget3R.class),
                new ComponentName(context, StepCounterRounded.class)
        };

        // If the lookup for one type throws, the error is logged and that type is counted as
        // empty. The scan stops at the first type that still has instances.
        boolean anyWidgetsRemaining = false;
        for (ComponentName widgetType : allWidgetTypes) {
            try {
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetType);
                if (widgetIds != null && widgetIds.length > 0) {
                    anyWidgetsRemaining = true;
                    break;
                }
            } catch (Exception e) {
                Log.w("StepCounterWidget3R", "Error checking: " + e.getMessage());
            }
        }

        if (!anyWidgetsRemaining) {
            MidnightResetReceiver.cancelMidnightAlarm(context);
            Log.d("StepCounterWidget3R", "All widgets removed, alarm cancelled");
        }
    }

    /**
     * Checked after each removal, so deleting the last step widget of any type stops the service.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        stopStepServiceIfUnused(context);
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to the callbacks above.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The custom step-count action is sent by this provider's own tap. It refreshes all of its
        // instances, each with its current options.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "com.demo.ioswidgets.ACTION_UPDATE_STEP_COUNT".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, StepCounterWidget3R.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                updateWidget(context, appWidgetManager, widgetId, options);
            }
        }
    }

    /**
     * New options mean a new square size, so the whole view set is rebuilt.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds and pushes a full RemoteViews for one instance, replacing the old one. It reads the
     * count under stepstestR, which is 0 until the service has saved a value.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {

        SharedPreferences prefs = context.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE);
        int stepCount = prefs.getInt("stepstestR", 0);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Get all thresholds from SharedPreferences
        int minHeightThreshold = sharedPref.getInt("widget_min_height_threshold", 145);
        // Both sizing limits come from default preferences and default to 145 and 200 dp.
        int maxWidthForScaling = sharedPref.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;

        // Until the boolean stored under this class's name is true, the popup layout is shown. Its
        // tap opens the store details page for this package with request code 0.
        if (!sharedPref.getBoolean("StepCounterWidget3R", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.popup_layout);
            Intent popupIntent = new Intent(Intent.ACTION_VIEW);
            popupIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent popupPendingIntent = PendingIntent.getActivity(context, 0, popupIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.popup_message, popupPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.step_counter_widget3r);
            // The extra background layer appears only when improve_visibility is enabled.
            if (sharedPref.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.widget_background, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_background, View.GONE);
            }
        }

        // When options are null, the push below carries only the layout and the visibility
        // setting: no tint, size, text, progress or tap.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Short widgets take their width capped at maxWidthForScaling, and the rest take their
            // smaller side. With 145 and 200: 180 by 110 gives 180, 250 by 110 gives 200, and 250
            // by 170 gives 170.
            float squareSize = (minHeight < minHeightThreshold)
                    ? (float) Math.min(minWidth, maxWidthForScaling)
                    : (float) Math.min(minWidth, minHeight);

            // The tint is set here, inside the options check. Alpha is forced to 255, so a saved
            // 0x40F5CA00 tints as 0xFFF5CA00.
            int accentColor = sharedPref.getInt("widget_bg_color", StepCounterWidget3R.accentColor);
            views.setInt(R.id.widget_background2, "setColorFilter", Color.argb(255, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));

            // Only the tinted layer is sized to the square; widget_container keeps the size its
            // layout gives it.
            views.setViewLayoutHeight(R.id.widget_background2, squareSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_background2, squareSize, TypedValue.COMPLEX_UNIT_DIP);

            // Margins scale with the square. At 200 dp the start margin is 14 dp and the top
            // margins are 24, 6 and 74 dp.
            float squareSize1 = squareSize * 0.07f;
            views.setViewLayoutMargin(R.id.step_count_text, RemoteViews.MARGIN_START, squareSize1, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.step_count_text, RemoteViews.MARGIN_TOP, squareSize * 0.12f, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.info_text, RemoteViews.MARGIN_START, squareSize1, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.info_text, RemoteViews.MARGIN_TOP, squareSize * 0.03f, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.steps_text, RemoteViews.MARGIN_START, squareSize1, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.steps_text, RemoteViews.MARGIN_TOP, squareSize * 0.37f, TypedValue.COMPLEX_UNIT_DIP);

            // The single ACTIVITY_RECOGNITION check drives both what is drawn and where the tap
            // goes.
            boolean allPermissionsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                    == PackageManager.PERMISSION_GRANTED;

            if (allPermissionsGranted) {

                // US grouping is used on every device, so 7000 shows as 7,000.
                String formattedSteps = NumberFormat.getNumberInstance(Locale.US).format(stepCount);

                // Text sizes follow the square. At 200 dp the count is drawn at 42.6 and the two
                // labels at 16.
                Bitmap stepText = TextBitmapCreator.createTextBitmap(context, formattedSteps, squareSize * 0.213f, 15, 18, false);
                views.setImageViewBitmap(R.id.step_count_text, stepText);

                Bitmap startWalked = TextBitmapCreator.createTextBitmap(context, "You have walked", squareSize * 0.08f, 16, 17, false);
                views.setImageViewBitmap(R.id.info_text, startWalked);

                Bitmap finishStepsNeeded = TextBitmapCreator.createTextBitmap(context, "Steps today", squareSize * 0.08f, 16, 17, false);
                views.setImageViewBitmap(R.id.steps_text, finishStepsNeeded);

                // Set progress bar
                int goal = 7000;

                // Truncated integer percent of a fixed 7000 goal: 700 gives 10, 6999 gives 99, and
                // 10500 gives 150, passed unchanged against a max of 100.
                int progress = 100 * stepCount / goal;
                views.setProgressBar(R.id.arc_progress, 100, progress, false);
                views.setViewVisibility(R.id.permission_text, View.GONE);
            } else {
                // Without the permission the arc is zeroed, no text bitmaps are set and the
                // permission notice is shown.
                views.setProgressBar(R.id.arc_progress, 100, 0, false);
                views.setViewVisibility(R.id.permission_text, View.VISIBLE);
            }


            Intent ctaIntent;

            // Without the permission, the tap launches MainActivity in a cleared new task with
            // extras asking for ACTIVITY_RECOGNITION. Otherwise it broadcasts the custom update
            // action back to this provider.
            if (!allPermissionsGranted) {
                ctaIntent = new Intent(context, MainActivity.class);
                ctaIntent.putExtra("request_permission", true);
                ctaIntent.putExtra("permission_type", "ACTIVITY_RECOGNITION");
                ctaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                ctaIntent = TextFormatter.createActionIntent(context, StepCounterWidget3R.class, "com.demo.ioswidgets.ACTION_UPDATE_STEP_COUNT");
            }

            // The widget id is the request code, so each instance gets a separate PendingIntent. A
            // broadcast is used when granted and an activity launch otherwise.
            PendingIntent ctaPendingIntent = allPermissionsGranted ? PendingIntent.getBroadcast(context, appWidgetId, ctaIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    ctaIntent,
                    PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT
            );


            // The tap is bound to the whole container.
            views.setOnClickPendingIntent(R.id.widget_container, ctaPendingIntent);
        }

        // Always pushes the view set for this id, whether it is the popup layout or a layout built
        // without options.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
