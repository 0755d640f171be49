/*
 * Renders a home-screen compass widget, and a tap on the dial turns live rotation on or off for
 * that one instance. Each instance's on/off state is stored in the default shared preferences
 * under "active_" plus its widget id. The lifecycle callbacks, the tap broadcast and
 * isAnyWidgetActive all read or clear these flags, so CompassService is started while any instance
 * of this provider is on and asked to stop otherwise. Every redraw goes through updateWidgetViews,
 * which builds a full RemoteViews from preferences, size options, angle and direction, then pushes
 * it for one id. The callbacks here always pass an angle of 0, and compassDirection turns that
 * angle into a cardinal name or null.
 */
package com.renroza.glass.widgets.componants.compass;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.CompassService;

import java.util.Arrays;

public class CompassWidgetLarge extends AppWidgetProvider {
    /**
     * Fallback for the widget_bg_color preference. Only its red, green and blue parts reach the
     * view, because updateWidgetViews forces the alpha to 255.
     */
    public static final int accentColor = Color.parseColor("#f5ca00"); // Default accent color
    public static boolean enabled = true;
    public static String lastDirection;

    /**
     * Checks a one-time setup flag, redraws every listed id with a still angle of 0, then starts
     * the compass service if any instance of this provider is switched on. This callback never
     * stops the service.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("CompassWidgetLarge", "onUpdate called for widget IDs: " + Arrays.toString(appWidgetIds));

        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        // The first-run flag lives in the private "WidgetPrefs" file under this class's simple
        // name. That file is separate from the default preferences, which hold the per-widget
        // flags and the layout switch.
        boolean setupComplete = sharedPreferences.getBoolean("CompassWidgetLarge", false);

        if (!setupComplete) {
            // Both the simple and the fully qualified class name go to ThemeCheckerService as
            // extras. The flag is written right after the start request, whatever the service then
            // does, so later updates skip this block.
            Intent intent = new Intent(context, ThemeCheckerService.class);
            intent.putExtra("class_to", CompassWidgetLarge.class.getSimpleName());
            intent.putExtra("class_toup", CompassWidgetLarge.class.getName());
            context.startService(intent);
            sharedPreferences.edit().putBoolean("CompassWidgetLarge", true).apply();
        }

        // Update *each* widget individually
        for (int appWidgetId : appWidgetIds) {
            // 0.0f for rotationAngle, as we don't have current compass data *yet*.
            updateWidgetViews(context, appWidgetManager, appWidgetId, 0.0f, appWidgetManager.getAppWidgetOptions(appWidgetId), compassDirection(0.0f));
        }

        // Runs after the redraws. isAnyWidgetActive only looks at ids bound to this provider, so
        // switched-on instances of other providers cannot start the service from here.
        if (isAnyWidgetActive(context)) {
            startCompassService(context);
        }
    }

    /**
     * Clears the flags of the removed ids before calling isAnyWidgetActive, so a deleted widget
     * that was switched on no longer counts.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removing a key that was never written has no effect. All removals are batched into one
        // apply.
        for (int id : appWidgetIds) {
            editor.remove("active_" + id);
        }
        editor.apply();

        // This only requests a stop: stopCompassService sends it only when
        // CompassService.anyActive also returns false.
        if (!isAnyWidgetActive(context)) {
            stopCompassService(context);
        }
    }

    /**
     * Runs when the last instance of this provider goes away. It calls stopCompassService without
     * checking this provider's flags, leaving the decision to the anyActive check inside it.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        stopCompassService(context);
        Log.d("CompassWidgetLarge", "Service stopped on widget disable.");
    }

    /**
     * super.onReceive runs first, so the standard widget broadcasts still reach onUpdate,
     * onDeleted and the other callbacks. Only the custom toggle action sent by a tap on the dial
     * is handled here.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.demo.ioswidgets.TOGGLE_SERVICE".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // A broadcast without the widget id extra falls back to INVALID_APPWIDGET_ID and is
            // ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // A missing key counts as off, so the first tap switches the widget on. apply
                // updates the in-memory preferences at once, so the redraw below already reads the
                // new state.
                boolean currentlyActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("active_" + appWidgetId, false);
                boolean newState = !currentlyActive;
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("active_" + appWidgetId, newState)
                        .apply();

                // 0.0f for rotationAngle, as we don't have current compass data *yet*.
                updateWidgetViews(context, appWidgetManager, appWidgetId, 0.0f, appWidgetManager.getAppWidgetOptions(appWidgetId), compassDirection(0.0f));

                // Re-evaluates all instances of this provider after the flip. Switching one on
                // starts the service; switching the last one off requests a stop.
                if (isAnyWidgetActive(context)) {
                    startCompassService(context);
                } else {
                    stopCompassService(context);
                }
            }
        }
    }

    /**
     * On resize, redraws with the options handed in, so the new minimum width and height drive the
     * sizing. The angle is reset to 0, as in every redraw here.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // 0.0f for rotationAngle, as we don't have current compass data *yet*.
        updateWidgetViews(context, appWidgetManager, appWidgetId, 0.0f, newOptions, compassDirection(0.0f));
    }

    /**
     * Returns true at the first bound id of this provider whose active flag is set. It returns
     * false when no ids are bound or none is flagged. The flags are keyed by widget id alone, not
     * by provider class.
     */
    public static boolean isAnyWidgetActive(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CompassWidgetLarge.class));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int id : appWidgetIds) {
            if (sharedPreferences.getBoolean("active_" + id, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * startForegroundService needs API level 26 or later. Any exception the call throws is logged
     * and swallowed, so a failed start does not abort the calling callback.
     */
    public static void startCompassService(Context context) {
        Intent serviceIntent = new Intent(context, CompassService.class);
        try {
            context.startForegroundService(serviceIntent); // Use this for Android 8+
            Log.d("CompassWidgetLarge", "CompassService started.");
        } catch (Exception e) {
            Log.e("CompassWidgetLarge", "Failed to start CompassService.", e);
        }
    }

    /**
     * stopService is sent only when CompassService.anyActive returns false. The log line is
     * written either way.
     */
    public static void stopCompassService(Context context) {
        Intent serviceIntent = new Intent(context, CompassService.class);
        if (!CompassService.anyActive(context)) context.stopService(serviceIntent);
        Log.d("CompassWidgetLarge", "CompassService stopped.");
    }

    /**
     * Helper method to update a single widget's UI.
     * @param context The context.
     * @param appWidgetManager The AppWidgetManager instance.
     * @param appWidgetId The ID of the widget to update.
     * @param rotationAngle The current compass rotation angle (ignored if widget not active).
     * @param options The AppWidgetOptions for this widget.
     * @param direction The current compass direction string (ignored if widget not active).
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, float rotationAngle, Bundle options, String direction) {
        // The active flag overrides the inputs: an inactive widget always gets angle 0 and a null
        // direction, whatever the caller passed. The dial is later rotated by the negated angle,
        // so an angle of 30 turns it to -30 degrees.
        boolean isActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("active_" + appWidgetId, false);
        // An inactive widget shows a still compass without a direction
        if (!isActive) {
            rotationAngle = 0.0f;
            direction = null;
        }

        // Apply current theme and customization settings from SharedPreferences *first*
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Two size limits with defaults 145 and 200, used in the same dp scale as the widget's
        // minimum width and height options.
        int minHeightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = sharedPreferences.getInt("widget_max_width_for_scaling", 200);
        // The compass layout is shown only when the default preferences hold true under this
        // class's simple name; otherwise the welcome layout is used. This key is separate from the
        // setup flag of the same name in "WidgetPrefs".
        boolean showLayout = sharedPreferences.getBoolean(CompassWidgetLarge.class.getSimpleName(), false);
        RemoteViews compassView;

        if (showLayout) {
            compassView = new RemoteViews(context.getPackageName(), R.layout.compass_widget_layout_large);
            // black_shadow_large is shown or hidden on every redraw, so a change to
            // improve_visibility takes effect at the next update.
            boolean improveVisibility = sharedPreferences.getBoolean("improve_visibility", false); // Default to false
            if (improveVisibility) {
                compassView.setViewVisibility(R.id.black_shadow_large, View.VISIBLE);
            } else {
                compassView.setViewVisibility(R.id.black_shadow_large, View.GONE);
            }
        } else {
            // The welcome layout's button opens a view intent for a market details URI of this
            // app's own package. Request code 0 is used for every instance; since the intent is
            // the same for all, they share one PendingIntent.
            compassView = new RemoteViews(context.getPackageName(), R.layout.clock_view_welcome_screen);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            compassView.setOnClickPendingIntent(R.id.button_open_settings, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // The stored background color, or accentColor when none is stored.
        int widgetBgColor = sharedPreferences.getInt("widget_bg_color", accentColor);

        // Inactive widgets get a rotation of 0f, so the compass stays static.
        compassView.setFloat(R.id.compass, "setRotation", -rotationAngle);

        // Only the RGB channels are kept and the alpha is forced to 255, so a stored 0x80FF0000 is
        // applied as opaque 0xFFFF0000.
        int r = Color.red(widgetBgColor);
        int g = Color.green(widgetBgColor);
        int b = Color.blue(widgetBgColor);
        compassView.setInt(R.id.compass_bg_small, "setColorFilter", Color.argb(255, r, g, b));

        // --- Theme Handling ---
        int currentNightMode = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // material_you chooses between dynamic Material color resources and the app's own color
        // resources when the needle color is picked below.
        boolean isMaterialYouEnabled = sharedPreferences.getBoolean("material_you", false);

        Bundle currentAppWidgetOptions = options; // Use the options passed in
        int width = 0;
        int height = 0;

        // With null options no size is applied, and the layout's own dimensions stay in effect.
        if (currentAppWidgetOptions != null) {
            width = currentAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            height = currentAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            float widgetSize;
            // A widget shorter than minHeightThreshold is sized by its width, capped at
            // maxWidthForScaling; a taller one uses its smaller side. With the defaults, width 180
            // and height 120 give min(180, 200) = 180, and width 250 and height 300 give min(250,
            // 300) = 250. Option keys that are missing read as 0, which gives a size of 0.
            if (height < minHeightThreshold) {
                widgetSize = Math.min(width, maxWidthForScaling);
            } else {
                widgetSize = Math.min(width, height);
            }

            // The container, the dial and the needle all get the same square size in dp. These
            // RemoteViews layout setters need API level 31 or later.
            compassView.setViewLayoutWidth(R.id.top_layout_large, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            compassView.setViewLayoutHeight(R.id.top_layout_large, widgetSize, TypedValue.COMPLEX_UNIT_DIP);

            float compassSize = widgetSize;
            compassView.setViewLayoutWidth(R.id.compass, compassSize, TypedValue.COMPLEX_UNIT_DIP);
            compassView.setViewLayoutHeight(R.id.compass, compassSize, TypedValue.COMPLEX_UNIT_DIP);

            compassView.setViewLayoutWidth(R.id.needle_middle, compassSize, TypedValue.COMPLEX_UNIT_DIP);
            compassView.setViewLayoutHeight(R.id.needle_middle, compassSize, TypedValue.COMPLEX_UNIT_DIP);

            // Use padding relative to the new widget size
            int basePadding = (int) (compassSize * 0.15f); // 15% of the widget size
            // Padding is 15% of the size, truncated to an int: 180 gives 27 and 250 gives 37 (from
            // 37.5).
            compassView.setViewPadding(R.id.needle_middle, basePadding, basePadding, basePadding, basePadding);
        }

        context.getColor(2131099698);
        context.getColor(com.google.android.material.R.color.material_dynamic_primary60);
        context.getColor(currentNightMode == Configuration.UI_MODE_NIGHT_YES ? R.color.widget_background_dark : R.color.widget_background_light);
        if (!"North".equals(direction) && !"South".equals(direction) && !"East".equals(direction)) {
            "West".equals(direction);
        }

        // Holds a resolved color int returned by getColor. Because the direction is nulled for
        // inactive widgets, the North branch can only run for an active one.
        int lineColorRes;
        // The callbacks pass angle 0, which compassDirection maps to North, so an active widget
        // redrawn from them gets this North color.
        if ("North".equals(direction)) {
            if (isMaterialYouEnabled) {
                // MATERIAL YOU ON: Use system-provided dynamic colors for intense visual feedback
                lineColorRes = context.getColor(com.google.android.material.R.color.material_dynamic_primary40);

            } else {
                // MATERIAL YOU OFF: Use the system error color
                lineColorRes = context.getColor(android.R.color.system_error_400);
            }
        } else {
            // COMPASS IS NOT POINTING NORTH
            if (isActive) {
                // Active but not facing North: the dynamic primary 60 shade, or the app accent
                // chosen by night mode. An inactive widget instead gets neutral 80 or 40, or the
                // inactive icon color, each chosen by night mode.
                if (isMaterialYouEnabled) {
                    // MATERIAL YOU ON: Use dynamic primary color
                    lineColorRes = context.getColor(com.google.android.material.R.color.material_dynamic_primary60);
                } else {
                    // MATERIAL YOU OFF: Use app's custom accent colors
                    lineColorRes = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)
                            ? context.getColor(R.color.accent_color_dark)
                            : context.getColor(R.color.accent_color_light);
                }
            } else {
                // COMPASS IS INACTIVE
                if (isMaterialYouEnabled) {
                    // MATERIAL YOU ON: Use dynamic neutral colors
                    lineColorRes = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)
                            ? context.getColor(com.google.android.material.R.color.material_dynamic_neutral80)
                            : context.getColor(com.google.android.material.R.color.material_dynamic_neutral40);
                } else {
                    // MATERIAL YOU OFF: Use app's custom inactive colors
                    lineColorRes = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)
                            ? context.getColor(R.color.inactive_icon_color_dark)
                            : context.getColor(R.color.inactive_icon_color_light);
                }
            }
        }

        compassView.setInt(R.id.needle_middle, "setColorFilter", lineColorRes);

        int componentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent toggleIntent = new Intent(context, CompassWidgetLarge.class);
        toggleIntent.setAction("com.demo.ioswidgets.TOGGLE_SERVICE");
        toggleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, so each instance gets its own PendingIntent. Matching
        // ignores extras, so with one shared code FLAG_UPDATE_CURRENT would give every widget the
        // last id written.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, toggleIntent, componentFlags);

        // A tap on the dial sends the toggle broadcast back to this provider, and onReceive
        // handles it.
        compassView.setOnClickPendingIntent(R.id.compass, togglePendingIntent);

        // updateAppWidget replaces the widget's whole view set, which is why every property is set
        // again on each call.
        appWidgetManager.updateAppWidget(appWidgetId, compassView); // Use the specific appWidgetId
    }

    /**
     * Names a heading only inside a band around each cardinal point, bounds inclusive: North 0–11
     * and 349–360, East 78–102, South 168–192, West 258–282. Any other value returns null,
     * including negative angles and values over 360. For example, 90 gives East, 355 gives North,
     * and 45 or 200 give null.
     */
    public static String compassDirection(float angle) {
        String direction = null;
        if ((angle >= 0 && angle <= 11) || (angle >= 349 && angle <= 360)) {
            direction = "North";
        } else if (angle >= 168 && angle <= 192) {
            direction = "South";
        } else if (angle >= 78 && angle <= 102) {
            direction = "East";
        } else if (angle >= 258 && angle <= 282) {
            direction = "West";
        }
        return direction;
    }
}
