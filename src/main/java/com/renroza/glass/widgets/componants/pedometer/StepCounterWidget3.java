/*
 * Draws a square step-count widget whose size, margins and text scale with the minimum size the
 * host reports. It also keeps the step service and the midnight reset alarm running while any step
 * widget of the seven listed provider types is placed. The lifecycle callbacks start the
 * foreground service and schedule the alarm when widgets appear. They stop the service or cancel
 * the alarm only after checking every provider type for instances that remain. Every redraw goes
 * through updateWidget, which reads the saved step count, picks the gated or full layout, and sets
 * the tap to a permission request or to a refresh broadcast that onReceive handles.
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

public class StepCounterWidget3 extends AppWidgetProvider {

    /**
     * Default fill for the tinted background layer, used when no colour is saved under
     * widget_bg_color.
     */
    public static final int accentColor = Color.parseColor("#f5ca00");

    /**
     * Scans the running services for StepCounterServiceOval by class name and returns at the first
     * match. Repeated updates therefore issue no second start; a start only happens when no match
     * is found.
     */
    public static void startStepService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StepCounterServiceOval.class.getName().equals(service.service.getClassName())) {
                Log.d("StepCounterWidget3", "Step counter service already running");
                return;
            }
        }
        Intent intent = new Intent(context, StepCounterServiceOval.class);
        context.startForegroundService(intent);
        Log.d("StepCounterWidget3", "Starting step counter service");
    }

    /**
     * Sends the stop only when all seven provider types report no placed instances, so a single
     * instance of any type keeps the service alive.
     */
    public static void stopStepServiceIfUnused(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // Check for all widget types
        ComponentName widget1 = new ComponentName(context, StepCounterWidget.class);
        ComponentName widget2 = new ComponentName(context, StepCounterWidget2.class);
        ComponentName widget3 = new ComponentName(context, StepCounterWidget3.class);
        ComponentName widget1R = new ComponentName(context, StepCounterWidgetR.class);
        ComponentName widget2R = new ComponentName(context, StepCounterWidget2R.class);
        ComponentName widget3R = new ComponentName(context, StepCounterWidget3R.class);
        ComponentName widgetRounded = new ComponentName(context, StepCounterRounded.class);

        // A null id array is treated the same as an empty one in the check below.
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
            Log.d("StepCounterWidget3", "All widgets removed, stopping service");
        }
    }

    /**
     * Both services are started on every update before drawing, so the running-service check in
     * startStepService runs each time.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        startStepService(context);
        ServiceHelper.startServiceIfNotStarted(context, StepCounterWidget3.class, ThemeCheckerService.class);

        // Only the ids passed in are redrawn, each with its own stored options so that its sizing
        // matches that instance.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }


    }

    /**
     * Runs when the first instance of this provider is placed. It schedules the shared midnight
     * alarm and also makes sure the service is running.
     */
    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        startStepService(context);
        MidnightResetReceiver.scheduleMidnightAlarm(context);
        Log.d("StepCounterWidget3", "Widget enabled, centralized alarm scheduled");
    }

    /**
     * Runs once no instance of this provider is left. The service stop check comes first. The
     * alarm is then cancelled only if no step widget of any of the seven types remains.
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

        // A lookup that throws for one type is logged and that type counts as empty, so the loop
        // goes on to the remaining types. The first type that still has an instance ends the scan.
        boolean anyWidgetsRemaining = false;
        for (ComponentName widgetType : allWidgetTypes) {
            try {
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetType);
                if (widgetIds != null && widgetIds.length > 0) {
                    anyWidgetsRemaining = true;
                    break;
                }
            } catch (Exception e) {
                Log.w("StepCounterWidget3", "Error checking: " + e.getMessage());
            }
        }

        if (!anyWidgetsRemaining) {
            MidnightResetReceiver.cancelMidnightAlarm(context);
            Log.d("StepCounterWidget3", "All widgets removed, alarm cancelled");
        }
    }

    /**
     * Rechecks after every removal, so the service stops once no step widget of any type is left.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        stopStepServiceIfUnused(context);
    }

    /**
     * super.onReceive first hands the standard widget broadcasts to the callbacks above.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The custom step-count action comes from the tap set in updateWidget. It redraws every
        // instance of this provider, not only the tapped one, and re-reads each instance's current
        // options.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "com.demo.ioswidgets.ACTION_UPDATE_STEP_COUNT".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, StepCounterWidget3.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                updateWidget(context, appWidgetManager, widgetId, options);
            }
        }
    }

    /**
     * A resize changes the square size, so the whole view set is rebuilt from the new options.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds a complete RemoteViews for one instance and pushes it in place of the old one. The
     * count comes from the value saved under stepstestR and is 0 until one is saved.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {

        SharedPreferences prefs = context.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE);
        int stepCount = prefs.getInt("stepstestR", 0);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Get all thresholds from SharedPreferences
        int minHeightThreshold = sharedPref.getInt("widget_min_height_threshold", 145);
        // Both sizing limits can be changed through default preferences and fall back to 145 and
        // 200 dp.
        int maxWidthForScaling = sharedPref.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;

        // Each instance is gated by a boolean stored under this class's name. Until that flag is
        // true, the popup layout is used instead of the step layout.
        if (!sharedPref.getBoolean("StepCounterWidget3", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.popup_layout);
            Intent popupIntent = new Intent(Intent.ACTION_VIEW);
            popupIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // The popup tap opens the store details page for this package. All instances share
            // request code 0 for it.
            PendingIntent popupPendingIntent = PendingIntent.getActivity(context, 0, popupIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.popup_message, popupPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.step_counter_widget3);
            // The extra background layer is shown only when improve_visibility is on; otherwise it
            // is removed from layout with GONE.
            if (sharedPref.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.widget_background, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_background, View.GONE);
            }
        }

        int accentColor = sharedPref.getInt("widget_bg_color", StepCounterWidget3.accentColor);
        // Alpha is forced to 255, so a saved colour's transparency is dropped: 0x80F5CA00 tints as
        // 0xFFF5CA00. The tint is set before the options check, so it is applied even when no size
        // is known.
        views.setInt(R.id.widget_background2, "setColorFilter", Color.argb(255, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));

        // Without options, only the layout, visibility and tint are set before the push; no text,
        // progress or tap action is set.
        if (options != null) {

            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Short widgets are sized by their width capped at maxWidthForScaling, and the rest by
            // their smaller side. With 145 and 200: 180 by 110 gives 180, 250 by 110 gives 200,
            // and 250 by 170 gives 170.
            float squareSize = (minHeight < minHeightThreshold)
                    ? (float) Math.min(minWidth, maxWidthForScaling)
                    : (float) Math.min(minWidth, minHeight);

            // The container and the tinted layer are both forced to the same square, in dp.
            views.setViewLayoutHeight(R.id.widget_container, squareSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container, squareSize, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.widget_background2, squareSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_background2, squareSize, TypedValue.COMPLEX_UNIT_DIP);

            // Margins are fixed fractions of the square. At 180 dp the start margin is 12.6 dp and
            // the top margins of count, label and caption are 21.6, 5.4 and 66.6 dp.
            float squareSize1 = squareSize * 0.07f;
            views.setViewLayoutMargin(R.id.step_count_text, RemoteViews.MARGIN_START, squareSize1, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.step_count_text, RemoteViews.MARGIN_TOP, squareSize * 0.12f, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.info_text, RemoteViews.MARGIN_START, squareSize1, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.info_text, RemoteViews.MARGIN_TOP, squareSize * 0.03f, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.steps_text, RemoteViews.MARGIN_START, squareSize1, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.steps_text, RemoteViews.MARGIN_TOP, squareSize * 0.37f, TypedValue.COMPLEX_UNIT_DIP);

            // Only ACTIVITY_RECOGNITION is checked. Its result decides both the content drawn and
            // the tap target set below.
            boolean allPermissionsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                    == PackageManager.PERMISSION_GRANTED;

            if (allPermissionsGranted) {

                // Locale.US fixes the grouping separator whatever the device locale, so 12345
                // shows as 12,345.
                String formattedSteps = NumberFormat.getNumberInstance(Locale.US).format(stepCount);

                // Text is drawn into bitmaps whose size follows the square. At 180 dp the count is
                // drawn at 38.34 and both labels at 14.4.
                Bitmap stepText = TextBitmapCreator.createTextBitmap(context, formattedSteps, squareSize * 0.213f, 15, 18, false);
                views.setImageViewBitmap(R.id.step_count_text, stepText);

                Bitmap startWalked = TextBitmapCreator.createTextBitmap(context, "You have walked", squareSize * 0.08f, 16, 17, false);
                views.setImageViewBitmap(R.id.info_text, startWalked);

                Bitmap finishStepsNeeded = TextBitmapCreator.createTextBitmap(context, "Steps today", squareSize * 0.08f, 16, 17, false);
                views.setImageViewBitmap(R.id.steps_text, finishStepsNeeded);

                // Set progress bar
                int goal = 7000;

                // Truncated integer percent of the fixed 7000 goal: 3500 gives 50, 6999 gives 99,
                // and 14000 gives 200, which is passed as is against a max of 100.
                int progress = 100 * stepCount / goal;
                views.setProgressBar(R.id.arc_progress, 100, progress, false);
                views.setViewVisibility(R.id.permission_text, View.GONE);
            } else {
                // Without the permission no text bitmaps are set. The arc is set to 0 and the
                // permission notice is shown.
                views.setProgressBar(R.id.arc_progress, 100, 0, false);
                views.setViewVisibility(R.id.permission_text, View.VISIBLE);
            }


            Intent ctaIntent;

            // Without the permission, the tap opens MainActivity in a fresh task with extras
            // asking it to request ACTIVITY_RECOGNITION. With it, the tap broadcasts the custom
            // update action back to this provider.
            if (!allPermissionsGranted) {
                ctaIntent = new Intent(context, MainActivity.class);
                ctaIntent.putExtra("request_permission", true);
                ctaIntent.putExtra("permission_type", "ACTIVITY_RECOGNITION");
                ctaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                ctaIntent = TextFormatter.createActionIntent(context, StepCounterWidget3.class, "com.demo.ioswidgets.ACTION_UPDATE_STEP_COUNT");
            }

            // The widget id serves as request code, so each instance holds its own PendingIntent
            // record. A broadcast is used when granted and an activity launch otherwise.
            PendingIntent ctaPendingIntent = allPermissionsGranted ? PendingIntent.getBroadcast(context, appWidgetId, ctaIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    ctaIntent,
                    PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT
            );


            // The whole square container acts as the tap target.
            views.setOnClickPendingIntent(R.id.widget_container, ctaPendingIntent);
        }

        // Always pushes the view set for this id, including the gated popup layout and the case
        // where options are null.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
