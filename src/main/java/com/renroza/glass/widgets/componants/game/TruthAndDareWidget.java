/*
 * Runs a spin-the-bottle game widget: a tap broadcasts a SPIN action, onReceive starts a sound
 * service and a Handler, and animateSpin redraws the bottle every 16 ms for 250 frames with an
 * ease-out curve before showing a highlighted wedge. The static rotation and handler fields are
 * shared by every widget instance, so all placed widgets spin together. A private
 * "TruthDareWidget" preference file holds only the isSpinning flag, while colours, size limits and
 * the pro flag come from the default shared preferences. updateWidget draws the idle wheel and
 * wires the tap, and buildRemoteViews picks the pro layout or the upsell layout.
 */
package com.renroza.glass.widgets.componants.game;

import text.TextFormatter;

import app.widget.tasks.WidgetRefreshTask;
import app.widget.tasks.WidgetTaskRunnable;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.util.Random;

import utils.WidgetUtils;

public class TruthAndDareWidget extends AppWidgetProvider {
    private static final String TAG = "TruthAndDareWidget";
    private static final String SHARED_PREFS_NAME = "TruthDareWidget";
    /**
     * Static so the spin loop survives across broadcasts; it is null until the first spin, and the
     * spin guard treats a null handler as not spinning.
     */
    public static Handler handler;

    // Default values
    public static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000");
    public static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#f5ca00");
    // Random instance for generating random numbers dynamically at each click
    public static final Random random = new Random();
    /**
     * Resting angle of the bottle in degrees, kept in the range 0 to under 360. It is written only
     * on the second-to-last animation frame and reused as the start angle of the next spin.
     */
    public static float rotation = 0f;

    /**
     * Resets the spin flag and angle when the first widget is placed, so a stale true flag left
     * from earlier cannot block the first tap.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isSpinning", false).apply();
        rotation = 0f;
    }

    /**
     * Cancels any pending frames before clearing the private preferences, so no queued frame can
     * set isSpinning again after the last widget is removed.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
        try {
            Intent serviceIntent = new Intent(context, SoundService.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
            WidgetUtils.logError(e, new StringBuilder("Error stopping sound service: "), TAG);
        }
    }

    /**
     * Handles the tap broadcast; other actions fall through to the base class, which dispatches
     * the usual update and option callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if ("com.renroza.glass.widgetspro.componants.game.SPIN".equals(action)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // Both the stored flag and a live handler are required, so a flag left true with a
            // null static handler does not block spinning forever.
            boolean isSpinning = sharedPreferences.getBoolean("isSpinning", false) && handler != null;
            if (!isSpinning) {
                // Set before any work so repeated taps during the four seconds are ignored.
                sharedPreferences.edit().putBoolean("isSpinning", true).apply();
                try {
                    Intent soundIntent = new Intent(context, SoundService.class);
                    soundIntent.setAction("ACTION_PLAY_SPIN_SOUND");
                    context.startService(soundIntent);
                    Log.d(TAG, "4-second spin sound started");
                } catch (Exception e) {
                    WidgetUtils.logError(e, new StringBuilder("Error starting spin sound: "), TAG);
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, TruthAndDareWidget.class);
                // Hides the wheel and wedge and draws the bottle at its current angle, as the
                // first frame before the animation starts; partial updates merge into each
                // widget's existing views.
                for (int appWidgetId : appWidgetIds) {
                    RemoteViews views = buildRemoteViews(context);
                    views.setViewVisibility(R.id.placeholder_text, View.GONE);
                    views.setViewVisibility(R.id.bottle_arrow, View.GONE);
                    views.setViewVisibility(R.id.bottle, View.VISIBLE);
                    views.setImageViewResource(R.id.bottle, R.drawable.bottle_white_2);
                    applyBottleColor(context, views);
                    views.setFloat(R.id.bottle, "setRotation", rotation);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }

                // Drops frames still queued from an earlier spin before the handler reference is
                // replaced.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                // nextFloat is in [0, 1), so rotations is in [3, 6) and totalRotation lies between
                // 1080 and just under 2160 degrees.
                float rotations = 3 + random.nextFloat() * 3; // Random spins: 3 to 6
                float totalRotation = 360 * rotations ;

                // The no-argument Handler binds to the calling thread's looper, here the thread
                // that delivered the broadcast.
                handler = new Handler();
                animateSpin(context, 0, totalRotation);
            }
        }
    }

    /**
     * Draws one frame for step and schedules the next after 16 ms through a WidgetRefreshTask that
     * carries the same step and total. Once step reaches 250, it clears the flag, shows the result
     * and stops scheduling frames.
     */
    public final void animateSpin(final Context context, final int step, final float totalRotation) {
        final int totalSteps = 250; // 250 frames at 16 ms each, about 4 seconds
        if (step >= totalSteps) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("isSpinning", false).apply();
            Log.d(TAG, "Spinning completed after 4 seconds");

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, TruthAndDareWidget.class);
            // Picks the wedge by half-turn: a resting angle of 180 or more gives the light wedge,
            // below 180 the red one.
            int wedgeImageResId = (rotation >= 180f) ? R.drawable.selected_wedge_light : R.drawable.selected_wedge_red;
            for (int appWidgetId : appWidgetIds) {
                RemoteViews views = buildRemoteViews(context);
                views.setViewVisibility(R.id.bottle, View.VISIBLE);
                views.setViewVisibility(R.id.placeholder_text, View.GONE);
                views.setViewVisibility(R.id.bottle_arrow, View.VISIBLE);
                views.setImageViewResource(R.id.bottle, R.drawable.bottle_white_2);
                applyBottleColor(context, views);
                views.setFloat(R.id.bottle, "setRotation", rotation);
                views.setImageViewResource(R.id.bottle_arrow, wedgeImageResId);
                // The wedge is rotated by the same angle as the bottle so it lines up with where
                // the bottle points.
                views.setFloat(R.id.bottle_arrow, "setRotation", rotation);
                // The tap intent is set again on the result frame, with request code 0 and
                // FLAG_UPDATE_CURRENT, so it replaces the one set in updateWidget.
                Intent spinIntent = TextFormatter.createActionIntent(context, TruthAndDareWidget.class, "com.renroza.glass.widgetspro.componants.game.SPIN");
                PendingIntent spinPendingIntent = PendingIntent.getBroadcast(context, 0, spinIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widgetContainer, spinPendingIntent);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            }

            // After the result has shown for three seconds, a WidgetTaskRunnable is posted on the
            // same handler.
            handler.postDelayed(new WidgetTaskRunnable(0, this, context), 3000L); // 3 sec

            return;
        }

        float progress = (float) step / totalSteps;
        // Ease-out cubic makes the bottle start fast and slow down. Example: at step 125, progress
        // is 0.5 and the eased value is 1 - 0.5^3 = 0.875.
        float easedProgress = 1 - (float) Math.pow(1 - progress, 3); // Ease-out cubic function
        // Example: rotation 90 and totalRotation 1170 at step 125 give 90 + 0.875 × 1170 =
        // 1113.75, which modulo 360 is 33.75 degrees.
        float currentRotation = (rotation + easedProgress * totalRotation) % 360;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, TruthAndDareWidget.class);

        // The angle is saved one frame before the end, so the final branch and the next spin start
        // from the last drawn position.
        if (step == totalSteps - 1) {
            rotation = currentRotation;
        }

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildRemoteViews(context);
            views.setViewVisibility(R.id.bottle, View.VISIBLE);
            views.setViewVisibility(R.id.placeholder_text, View.GONE);
            // The wedge stays hidden while the bottle moves and appears only on the result frame.
            views.setViewVisibility(R.id.bottle_arrow, View.GONE);
            views.setImageViewResource(R.id.bottle, R.drawable.bottle_white_2);
            applyBottleColor(context, views);
            views.setFloat(R.id.bottle, "setRotation", currentRotation);

            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }

        int delay = 16;
        handler.postDelayed(new WidgetRefreshTask(this, context, step, totalRotation, 1), delay);
    }

    /**
     * Tints the bottle with the user's background colour with alpha forced to 255. The icon colour
     * is used only to build the value written to the log.
     */
    public static void applyBottleColor(Context context, RemoteViews views) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int iconColor = prefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        int bgColor = prefs.getInt("widget_bg_color", DEFAULT_BACKGROUND_COLOR);
        boolean blackWhiteEnabled = prefs.getBoolean("black_white_mode", false);
        int blackWhiteModeColor = prefs.getInt("black_white_mode_color", 0xFF000000);
        Log.d(TAG, "Original Colors - Icon: " + String.format("#%08X", iconColor) + ", Background: " + String.format("#%08X", bgColor) + ", BlackWhite Mode: " + blackWhiteEnabled);

        int finalBottleIconColor = android.graphics.Color.argb(255, android.graphics.Color.red(iconColor), android.graphics.Color.green(iconColor), android.graphics.Color.blue(iconColor)); // Fully opaque

        // Set background color
        views.setInt(R.id.bottle, "setColorFilter", android.graphics.Color.argb(255, android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor)));
        Log.d(TAG, "Applied Final Color to Bottle - Color: " + String.format("#%08X", finalBottleIconColor));
    }


    /**
     * Chooses the layout from the "TruthAndDareWidget" pro flag in the default preferences.
     * Without it, the upsell layout is returned and its pro_version button opens a market view
     * intent, so the spin updates are applied to that layout as well.
     */
    public static RemoteViews buildRemoteViews(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isProUser = prefs.getBoolean("TruthAndDareWidget", false);

        if (!isProUser) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_custom);
            Intent proIntent = new Intent(Intent.ACTION_VIEW);

            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), proIntent);
            PendingIntent proPendingIntent = PendingIntent.getActivity(context, 0, proIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.pro_version, proPendingIntent);
            return views;
        }
        return new RemoteViews(context.getPackageName(), R.layout.widget_truth_dare_4x4);
    }


    /**
     * Draws the idle state for one widget: the wheel image, the bottle at the saved angle and a
     * hidden wedge. It then binds the tap broadcast and sends a full update, which replaces any
     * earlier partial updates.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle allOptionSizes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int bgColor = prefs.getInt("widget_bg_color", DEFAULT_BACKGROUND_COLOR);
        int androidSizeThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int defaultIconSize= prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        if (!prefs.getBoolean("TruthAndDareWidget", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_custom);
            Intent proIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), proIntent);
            PendingIntent proPendingIntent = PendingIntent.getActivity(context, 0, proIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.pro_version, proPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_truth_dare_4x4);
            // When "improve_visibility" is on, the bg_overlay view is shown; otherwise it is
            // hidden. This applies only to the pro layout.
            boolean doImprovedVisibility = prefs.getBoolean("improve_visibility", false);

            if (doImprovedVisibility) {
                views.setViewVisibility(R.id.bg_overlay, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.bg_overlay, View.GONE);
            }
        }
        views.setInt(R.id.bottle, "setColorFilter", android.graphics.Color.argb(255, android.graphics.Color.red(bgColor), android.graphics.Color.green(bgColor), android.graphics.Color.blue(bgColor)));

        // Bundle.getInt returns 0 for a missing key, so an options bundle without size entries
        // sizes the container to 0 dp.
        if (allOptionSizes != null) {
            int lowerBoundWidth = allOptionSizes.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int lowerBoundHeight = allOptionSizes.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            float lowerBound;

            // Short widgets are capped by the width limit instead of the height. Example: min
            // width 250 and min height 110 with defaults 145 and 200 give min(250, 200) = 200. Min
            // width 180 and min height 300 give 180.
            if (lowerBoundHeight < androidSizeThreshold){
                lowerBound =  Math.min(lowerBoundWidth, defaultIconSize);
            }else{
                lowerBound = Math.min(lowerBoundWidth, lowerBoundHeight);
            }

            // The same value is used for height and width, so the container is always square.
            views.setViewLayoutHeight(R.id.widgetContainer, lowerBound, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widgetContainer, lowerBound, TypedValue.COMPLEX_UNIT_DIP);
        }

        views.setImageViewResource(R.id.bottle, R.drawable.bottle_white_2);
        views.setImageViewResource(R.id.placeholder_text, R.drawable.truth_dare_wheel);
        views.setViewVisibility(R.id.bottle, View.VISIBLE);
        views.setViewVisibility(R.id.placeholder_text, View.VISIBLE);
        views.setViewVisibility(R.id.bottle_arrow, View.GONE);

        applyBottleColor(context, views);
        views.setFloat(R.id.bottle, "setRotation", rotation);

        Intent spinIntent = TextFormatter.createActionIntent(context, TruthAndDareWidget.class, "com.renroza.glass.widgetspro.componants.game.SPIN");
        PendingIntent spinPendingIntent = PendingIntent.getBroadcast(context, 0, spinIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetContainer, spinPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks ServiceHelper to start the theme checker service, then redraws each widget using
        // the options the host currently reports.
        ServiceHelper.startServiceIfNotStarted(context, TruthAndDareWidget.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            Bundle allOptionSizes = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, allOptionSizes);
        }
    }

    /**
     * Resizing the widget redraws it with the new size bounds, which also resets it to the idle
     * wheel view.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }
}
