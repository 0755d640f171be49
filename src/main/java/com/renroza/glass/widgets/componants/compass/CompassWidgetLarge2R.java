/*
 * Runs a home-screen compass widget in which each placed instance keeps an on/off flag in the
 * default SharedPreferences under "active_" plus its widget ID. Tapping the rose sends a toggle
 * broadcast back to this provider, which flips that flag, redraws the widget and then starts or
 * stops CompassService. All drawing goes through the static updateWidgetViews. It picks a layout
 * from a preference, rotates and tints the rose, sizes it from the host's option bundle and colors
 * the inner image by active state, heading, Material You and night mode. The update, resize,
 * delete and disable callbacks all redraw or adjust the service from the same flags, with
 * hasActiveWidgets as the deciding check.
 */
package com.renroza.glass.widgets.componants.compass;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;


import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.CompassService;

import utils.WidgetUtils;

public class CompassWidgetLarge2R extends AppWidgetProvider {

    public static String cardinalDirection;
    public static boolean enabled = true;
    /**
     * Fallback rose tint used when widget_bg_color has never been saved. Only its RGB parts
     * matter, because the tint is rebuilt with alpha forced to 255, so a saved 0x80F5CA00 draws as
     * 0xFFF5CA00.
     */
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * Maps a heading to a cardinal name using inclusive bands of roughly ±11 to ±12 degrees.
     * Headings between bands, below 0 or above 360 give null: 5 and 355 give North, 90 gives East,
     * while 45 and 11.5 give null. updateWidgetViews only compares the result with North, so null
     * simply selects the non-North color.
     */
    public static String cardinalFromDegrees(float degrees) {
        if ((degrees >= 0 && degrees <= 11) || (degrees >= 349 && degrees <= 360)) return "North";
        if (degrees >= 168 && degrees <= 192) return "South";
        if (degrees >= 78 && degrees <= 102) return "East";
        if (degrees >= 258 && degrees <= 282) return "West";
        return null;
    }

    /**
     * Returns true as soon as any placed instance of this provider has its active_ flag set. A
     * missing flag counts as inactive, and an empty ID list gives false.
     */
    public static boolean hasActiveWidgets(Context context) {
        int[] ids = WidgetUtils.getWidgetIds(AppWidgetManager.getInstance(context), context, CompassWidgetLarge2R.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int id : ids) {
            if (prefs.getBoolean("active_" + id, false)) return true;
        }
        return false;
    }

    /**
     * Requests CompassService as a foreground service. Any exception from the start is logged and
     * swallowed, so callers learn nothing about a failed start.
     */
    public static void startCompassService(Context context) {
        Intent intent = new Intent(context, CompassService.class);
        try {
            context.startForegroundService(intent);
            Log.d("CompassWidgetLarge2R", "CompassService started.");
        } catch (Exception e) {
            Log.e("CompassWidgetLarge2R", "Failed to start CompassService.", e);
        }
    }

    /**
     * Calls stopService only when CompassService.anyActive reports nothing active, so the service
     * can stay up for other users of it. The log line is written whether or not the stop happened.
     */
    public static void stopCompassService(Context context) {
        Intent intent = new Intent(context, CompassService.class);
        if (!CompassService.anyActive(context)) context.stopService(intent);
        Log.d("CompassWidgetLarge2R", "CompassService stopped.");
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUtils.logIds(appWidgetIds, new StringBuilder("onUpdate called for widget IDs: "), "CompassWidgetLarge2R");

        // The private WidgetPrefs file holds a one-time flag keyed by this provider's name, so the
        // theme-checker setup below runs only on the first update. It is a separate store from the
        // default preferences, where the same key name instead selects the layout in
        // updateWidgetViews.
        SharedPreferences sp = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        if (!sp.getBoolean("CompassWidgetLarge2R", false)) {
            Class<CompassWidgetLarge2R> widgetClass = CompassWidgetLarge2R.class;
            // Create an Intent to launch the theme checker service
            Intent startIntent = WidgetUtils.createIntentFor(context, ThemeCheckerService.class, "class_to", "CompassWidgetLarge2R");
            WidgetUtils.updateWidgetClass(widgetClass, startIntent, "class_toup", context, startIntent);
            // Set the flag in shared preferences so this runs only once
            sp.edit().putBoolean("CompassWidgetLarge2R", true).apply();
        }

        // Redraws every requested widget with heading 0, whose direction is North. An inactive
        // widget discards both values and shows an unrotated rose with the off color.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidgetViews(context, appWidgetManager, appWidgetId, 0f, options, cardinalFromDegrees(0f));
        }

        // This path only starts the service and never stops it; stopping is left to the delete,
        // disable and toggle paths.
        if (hasActiveWidgets(context)) {
            startCompassService(context);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize redraws with the new option bundle so the square size is recomputed. It leaves
        // the active flag and the service as they are.
        updateWidgetViews(context, appWidgetManager, appWidgetId, 0f, newOptions, cardinalFromDegrees(0f));
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Flags are removed before the active check, so the deleted widgets no longer count toward
        // keeping the service running.
        for (int id : appWidgetIds) editor.remove("active_" + id);
        editor.apply();

        if (!hasActiveWidgets(context)) {
            stopCompassService(context);
        }
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Stop the service when the widget is disabled
        stopCompassService(context);
        Log.d("CompassWidgetLarge2R", "Service stopped on widget disable.");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate,
        // onDeleted and the other callbacks. Only the toggle action is handled below.
        super.onReceive(context, intent);
        if ("com.demo.ioswidgets.TOGGLE_SERVICE".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A toggle broadcast without a widget ID extra reads as INVALID_APPWIDGET_ID and is
            // ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean currentState = prefs.getBoolean("active_" + appWidgetId, false);
                // An absent flag reads as false, so the first tap turns the widget on and the next
                // turns it off. apply writes asynchronously, but later reads through default
                // preferences in this process already see the new value.
                prefs.edit().putBoolean("active_" + appWidgetId, !currentState).apply();

                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidgetViews(context, appWidgetManager, appWidgetId, 0f, options, cardinalFromDegrees(0f));

                // The service decision comes after the flip, so switching off the last active
                // widget stops the service and switching any widget on starts it.
                if (hasActiveWidgets(context)) {
                    startCompassService(context);
                } else {
                    stopCompassService(context);
                }
            }
        }
    }

    /**
     * Builds and pushes the complete RemoteViews for one widget. degrees and direction only take
     * effect when the widget's active flag is set; otherwise the rotation is 0 and the direction
     * is treated as null. The rose is rotated by the negated heading, so a heading of 90 turns it
     * -90. A null options bundle skips the size overrides and leaves the layout's own sizes.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, float degrees, Bundle options, String direction) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isActive = prefs.getBoolean("active_" + appWidgetId, false);

        float adjustedDegrees = isActive ? degrees : 0f;
        String adjustedDirection = isActive ? direction : null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int thresholdHeight = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int maxWidth = sharedPreferences.getInt("widget_max_width_for_scaling", 200);
        RemoteViews views;
        // When this default-preferences flag is unset, a layout is used whose clickable view opens
        // an ACTION_VIEW intent, with data filled in by WidgetUtils.setMarketData from the given
        // prefix. When the flag is set, the compass layout is used and its shadow view follows
        // improve_visibility.
        boolean isSelected = sharedPreferences.getBoolean("CompassWidgetLarge2R", false);
        if (!isSelected) {
            views = new RemoteViews(context.getPackageName(), 2131558896);

            Intent uri = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), uri);
            PendingIntent pi = PendingIntent.getActivity(context, 0, uri, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(2131363415, pi);
        } else {
            views = new RemoteViews(context.getPackageName(), 2131558671);
            // Retrieve the Boolean value using the key
            boolean showShadow = sharedPreferences.getBoolean("improve_visibility", false);
            // Conditionally set the visibility of the shadow view
            if (showShadow) {
                views.setViewVisibility(2131361978, View.VISIBLE);
            } else {
                views.setViewVisibility(2131361978, View.GONE);
            }
        }

        // Load the saved color from SharedPreferences, using a default if not found
        int colorInt = sharedPreferences.getInt("widget_bg_color", defaultBgColor);
        // Set the rotation of the compass rose
        views.setFloat(2131363070, "setRotation", -adjustedDegrees);
        // Tint the compass with the saved color
        views.setInt(2131361947, "setColorFilter",
                Color.argb(255, // Full alpha for setColorFilter
                        Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)));

        int nightModeFlagsGlobal = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean material = sharedPreferences.getBoolean("material_you", false);
        // Adjust the widget size to the current widget options
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Determine a consistent size for the square base of the widget
            float targetWidgetSize;
            // A widget shorter than the height threshold is sized by its width capped at maxWidth;
            // otherwise it takes the smaller side. With the defaults 145 and 200, a 250×110 dp
            // widget gets 200 and a 180×160 dp widget gets 160. A missing size key reads as 0 and
            // gives size 0.
            if (minHeight < thresholdHeight) {
                targetWidgetSize = Math.min(minWidth, maxWidth); // Base size on min width
            } else {
                targetWidgetSize = Math.min(minWidth, minHeight); // Base size on the smaller of min width/height
            }

            // Apply this size constraint uniformly to the main container
            views.setViewLayoutWidth(2131362728, targetWidgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131362728, targetWidgetSize, TypedValue.COMPLEX_UNIT_DIP);
            // Apply the same size constraint to the compass rose image
            views.setViewLayoutWidth(2131363070, targetWidgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131363070, targetWidgetSize, TypedValue.COMPLEX_UNIT_DIP);

            // Apply the same size constraint and a proportional padding to the inner image
            views.setViewLayoutWidth(2131361948, targetWidgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131361948, targetWidgetSize, TypedValue.COMPLEX_UNIT_DIP);
            // The padding is 15% of the side, truncated to an int: a side of 160 gives 24 on each
            // edge. setViewPadding takes pixels, while the sizes above are in dp.
            int padding = (int) (targetWidgetSize * 0.15f);
            views.setViewPadding(2131361948, padding, padding, padding, padding);
        }

        // Theme colors are resolved here but not applied
        context.getColor(2131099698);
        context.getColor(2131099694);
        context.getColor(nightModeFlagsGlobal == Configuration.UI_MODE_NIGHT_YES ? 2131100848 : 2131100849);

        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isMaterialYouEnabled = prefs2.getBoolean("material_you", false); // Get material_you preference

        // An active widget pointing North gets the North color: a resource under Material You, or
        // the platform system_error_400 otherwise. Any other active heading gets the on color, and
        // an inactive widget gets the off color. Night mode chooses between paired resources for
        // the non-Material on color and for both off colors.
        int switchColor;
        if (isActive) {
            if ("North".equals(adjustedDirection)) { // This condition applies when the compass is pointing North
                if (isMaterialYouEnabled) {
                    switchColor = context.getColor(2131099700);
                } else {
                    // Using system_error_400 as a standard red
                    switchColor = context.getColor(android.R.color.system_error_400);
                }
            } else { // Default active state (not pointing North)
                if (isMaterialYouEnabled) {
                    switchColor = context.getColor(2131099694);
                } else {
                    // Use theme-aware on color
                    switchColor = context.getColor(nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? 2131099716 : 2131099714);
                }
            }
        } else { // Inactive state
            if (isMaterialYouEnabled) {
                switchColor = context.getColor(nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? 2131099710 : 2131099712);
            } else {
                // Use theme-aware off color
                switchColor = context.getColor(nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? 2131099709 : 2131099711);
            }
        }

        views.setInt(2131361948, "setColorFilter", switchColor);

        // Tapping the compass toggles the service for this widget
        views.setOnClickPendingIntent(2131363070, PendingIntent.getBroadcast(
                context,
                appWidgetId,
                WidgetUtils.createWidgetIntent(context, CompassWidgetLarge2R.class, "com.demo.ioswidgets.TOGGLE_SERVICE", AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The toggle PendingIntent above uses the widget ID as its request code. Each widget
        // therefore keeps its own broadcast carrying its own ID extra, instead of
        // FLAG_UPDATE_CURRENT overwriting one shared intent. updateAppWidget replaces the widget's
        // whole view, so every property must be set again on each call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
