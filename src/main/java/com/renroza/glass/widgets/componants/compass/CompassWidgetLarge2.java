/*
 * Drives the second large compass widget variant: it draws a rotating dial, and a tap on it
 * switches live mode for that instance alone. The on/off state of each instance is a boolean under
 * "active_" plus the widget id in the default shared preferences. The lifecycle callbacks, the
 * toggle broadcast and isAnyWidgetActive read or clear it to decide whether CompassService should
 * run. updateWidgetViews rebuilds the whole RemoteViews for one id from preferences, size options,
 * angle and direction; it uses the compass_widget_layout_large_2 layout and setup keys named after
 * this class. Every callback here redraws with an angle of 0, and compassDirection maps that angle
 * to a cardinal name or null.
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

public class CompassWidgetLarge2 extends AppWidgetProvider {
    /**
     * Used when widget_bg_color is not stored. Its alpha never reaches the view, since only the
     * RGB channels are applied at full opacity.
     */
    public static final int accentColor = Color.parseColor("#f5ca00"); // Default accent color
    public static boolean enabled = true;
    public static String lastDirection;

    /**
     * Runs a one-time setup check, redraws each given id with angle 0, and starts the service if
     * any instance of this provider is switched on. Nothing here stops the service.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("CompassWidgetLarge2", "onUpdate called for widget IDs: " + Arrays.toString(appWidgetIds));

        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        // This first-run flag is kept in the private "WidgetPrefs" file under
        // "CompassWidgetLarge2", apart from the default preferences used for the per-widget flags.
        boolean setupComplete = sharedPreferences.getBoolean("CompassWidgetLarge2", false);

        if (!setupComplete) {
            // ThemeCheckerService gets this class's simple and full names as extras. The flag is
            // set straight after the start request, so the block runs once even if the service
            // fails.
            Intent intent = new Intent(context, ThemeCheckerService.class);
            intent.putExtra("class_to", CompassWidgetLarge2.class.getSimpleName());
            intent.putExtra("class_toup", CompassWidgetLarge2.class.getName());
            context.startService(intent);
            sharedPreferences.edit().putBoolean("CompassWidgetLarge2", true).apply();
        }

        // Update *each* widget individually
        for (int appWidgetId : appWidgetIds) {
            // 0.0f for rotationAngle, as we don't have current compass data *yet*.
            updateWidgetViews(context, appWidgetManager, appWidgetId, 0.0f, appWidgetManager.getAppWidgetOptions(appWidgetId), compassDirection(0.0f));
        }

        // Checked after all redraws. Only ids bound to this provider count, so switched-on widgets
        // of other providers cannot trigger a start here.
        if (isAnyWidgetActive(context)) {
            startCompassService(context);
        }
    }

    /**
     * Removes the flags of the deleted ids before checking the remaining instances, so a removed
     * widget that was on cannot keep the service alive.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removing an absent key has no effect. The removals are written together by one apply.
        for (int id : appWidgetIds) {
            editor.remove("active_" + id);
        }
        editor.apply();

        // Only a request: stopCompassService stops the service just when CompassService.anyActive
        // returns false as well.
        if (!isAnyWidgetActive(context)) {
            stopCompassService(context);
        }
    }

    /**
     * Called once the last instance of this provider is removed. It skips this provider's flags
     * and relies on the anyActive check inside stopCompassService.
     */
    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        stopCompassService(context);
        Log.d("CompassWidgetLarge2", "Service stopped on widget disable.");
    }

    /**
     * The base class handles the standard widget broadcasts first and forwards them to the
     * callbacks above. This method adds only the toggle action sent by a tap on the dial.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.demo.ioswidgets.TOGGLE_SERVICE".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // With no widget id extra, the default INVALID_APPWIDGET_ID makes the broadcast a
            // no-op.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // An unset key reads as off, so the first tap enables the widget. apply changes
                // the in-memory preferences at once, so updateWidgetViews below sees the flipped
                // value.
                boolean currentlyActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("active_" + appWidgetId, false);
                boolean newState = !currentlyActive;
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("active_" + appWidgetId, newState)
                        .apply();

                // 0.0f for rotationAngle, as we don't have current compass data *yet*.
                updateWidgetViews(context, appWidgetManager, appWidgetId, 0.0f, appWidgetManager.getAppWidgetOptions(appWidgetId), compassDirection(0.0f));

                // Looks at every instance of this provider after the flip: any switched-on one
                // starts the service, and none left on requests a stop.
                if (isAnyWidgetActive(context)) {
                    startCompassService(context);
                } else {
                    stopCompassService(context);
                }
            }
        }
    }

    /**
     * On resize, renders with the newly supplied options, so the fresh minimum width and height
     * set the size. The angle is again 0.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // 0.0f for rotationAngle, as we don't have current compass data *yet*.
        updateWidgetViews(context, appWidgetManager, appWidgetId, 0.0f, newOptions, compassDirection(0.0f));
    }

    /**
     * Stops at the first bound id of this provider with its flag set and returns true; otherwise,
     * including when no ids are bound, it returns false. The keys carry only the widget id, not
     * the provider class.
     */
    public static boolean isAnyWidgetActive(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CompassWidgetLarge2.class));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int id : appWidgetIds) {
            if (sharedPreferences.getBoolean("active_" + id, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * startForegroundService requires API level 26 or later. Any exception from the call is logged
     * and dropped, so the caller continues normally.
     */
    public static void startCompassService(Context context) {
        Intent serviceIntent = new Intent(context, CompassService.class);
        try {
            context.startForegroundService(serviceIntent); // Use this for Android 8+
            Log.d("CompassWidgetLarge2", "CompassService started.");
        } catch (Exception e) {
            Log.e("CompassWidgetLarge2", "Failed to start CompassService.", e);
        }
    }

    /**
     * stopService is called only if CompassService.anyActive returns false. The message is logged
     * in both cases.
     */
    public static void stopCompassService(Context context) {
        Intent serviceIntent = new Intent(context, CompassService.class);
        if (!CompassService.anyActive(context)) context.stopService(serviceIntent);
        Log.d("CompassWidgetLarge2", "CompassService stopped.");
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
        // An inactive widget has its angle forced to 0 and its direction to null, overriding the
        // arguments. The dial is rotated by the negated angle, so 45 turns it to -45 degrees.
        boolean isActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("active_" + appWidgetId, false);
        // An inactive widget shows a still compass without a direction
        if (!isActive) {
            rotationAngle = 0.0f;
            direction = null;
        }

        // Apply current theme and customization settings from SharedPreferences *first*
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Size limits with defaults 145 and 200, compared against the widget's minimum width and
        // height options in the same dp scale.
        int minHeightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = sharedPreferences.getInt("widget_max_width_for_scaling", 200);
        // True under this class's simple name in the default preferences selects the compass
        // layout; otherwise the welcome layout is shown. This key is distinct from the setup flag
        // in "WidgetPrefs".
        boolean showLayout = sharedPreferences.getBoolean(CompassWidgetLarge2.class.getSimpleName(), false);
        RemoteViews compassView;

        if (showLayout) {
            compassView = new RemoteViews(context.getPackageName(), R.layout.compass_widget_layout_large_2);
            // The shadow view's visibility is set on every redraw, so a change to
            // improve_visibility appears at the next update.
            boolean improveVisibility = sharedPreferences.getBoolean("improve_visibility", false); // Default to false
            if (improveVisibility) {
                compassView.setViewVisibility(R.id.black_shadow_large, View.VISIBLE);
            } else {
                compassView.setViewVisibility(R.id.black_shadow_large, View.GONE);
            }
        } else {
            // The button gets an activity intent viewing a market details URI for this app's
            // package. Every instance uses request code 0 and the same intent, so they share one
            // PendingIntent.
            compassView = new RemoteViews(context.getPackageName(), R.layout.clock_view_welcome_screen);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            compassView.setOnClickPendingIntent(R.id.button_open_settings, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // The saved background color, falling back to accentColor.
        int widgetBgColor = sharedPreferences.getInt("widget_bg_color", accentColor);

        // Inactive widgets get a rotation of 0f, so the compass stays static.
        compassView.setFloat(R.id.compass, "setRotation", -rotationAngle);

        // Keeps red, green and blue and sets alpha to 255, so 0x40336699 is applied as 0xFF336699.
        int r = Color.red(widgetBgColor);
        int g = Color.green(widgetBgColor);
        int b = Color.blue(widgetBgColor);
        compassView.setInt(2131361947, "setColorFilter", Color.argb(255, r, g, b));

        // --- Theme Handling ---
        int currentNightMode = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // Switches the needle color choice below between dynamic Material colors and the app's own
        // color resources.
        boolean isMaterialYouEnabled = sharedPreferences.getBoolean("material_you", false);

        Bundle currentAppWidgetOptions = options; // Use the options passed in
        int width = 0;
        int height = 0;

        // With null options the sizing is skipped, and the layout's default dimensions apply.
        if (currentAppWidgetOptions != null) {
            width = currentAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            height = currentAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            float widgetSize;
            // Below minHeightThreshold the size is the width capped at maxWidthForScaling;
            // otherwise it is the smaller side. With the defaults, 300 by 100 gives min(300, 200)
            // = 200, and 220 by 160 gives min(220, 160) = 160. Missing option keys read as 0.
            if (height < minHeightThreshold) {
                widgetSize = Math.min(width, maxWidthForScaling);
            } else {
                widgetSize = Math.min(width, height);
            }

            // top_layout_large_2, the dial and the needle share one square size in dp. These
            // layout setters need API level 31 or later.
            compassView.setViewLayoutWidth(R.id.top_layout_large_2, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            compassView.setViewLayoutHeight(R.id.top_layout_large_2, widgetSize, TypedValue.COMPLEX_UNIT_DIP);

            float compassSize = widgetSize;
            compassView.setViewLayoutWidth(R.id.compass, compassSize, TypedValue.COMPLEX_UNIT_DIP);
            compassView.setViewLayoutHeight(R.id.compass, compassSize, TypedValue.COMPLEX_UNIT_DIP);

            compassView.setViewLayoutWidth(R.id.needle_middle, compassSize, TypedValue.COMPLEX_UNIT_DIP);
            compassView.setViewLayoutHeight(R.id.needle_middle, compassSize, TypedValue.COMPLEX_UNIT_DIP);

            // Use padding relative to the new widget size
            int basePadding = (int) (compassSize * 0.15f); // 15% of the widget size
            // Padding is the size times 0.15, truncated: 200 gives 30 and 160 gives 24.
            compassView.setViewPadding(R.id.needle_middle, basePadding, basePadding, basePadding, basePadding);
        }

        context.getColor(2131099698);
        context.getColor(com.google.android.material.R.color.material_dynamic_primary60);
        context.getColor(currentNightMode == Configuration.UI_MODE_NIGHT_YES ? R.color.widget_background_dark : R.color.widget_background_light);
        if (!"North".equals(direction) && !"South".equals(direction) && !"East".equals(direction)) {
            "West".equals(direction);
        }

        // Holds a color int resolved by getColor. Inactive widgets have a null direction, so only
        // an active widget can reach the North branch.
        int lineColorRes;
        // Angle 0 from the callbacks maps to North, so an active widget redrawn by them shows this
        // North color.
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
                // An active widget not facing North gets the dynamic primary 60 shade, or the
                // app's accent for the current night mode. An inactive one gets neutral 80 or 40,
                // or the inactive icon color, also chosen by night mode.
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

        Intent toggleIntent = new Intent(context, CompassWidgetLarge2.class);
        toggleIntent.setAction("com.demo.ioswidgets.TOGGLE_SERVICE");
        toggleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as request code keeps one PendingIntent per instance. Extras do not
        // distinguish PendingIntents, so a shared code with FLAG_UPDATE_CURRENT would overwrite
        // every instance's id.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, toggleIntent, componentFlags);

        // A tap on the dial broadcasts the toggle action to this provider, where onReceive flips
        // the flag.
        compassView.setOnClickPendingIntent(R.id.compass, togglePendingIntent);

        // The full view set replaces the widget's previous one, so every property is applied on
        // each call.
        appWidgetManager.updateAppWidget(appWidgetId, compassView); // Use the specific appWidgetId
    }

    /**
     * Returns a name only within inclusive bands around each cardinal point: North 0–11 and
     * 349–360, East 78–102, South 168–192, West 258–282. Angles outside them return null, as do
     * negative angles and values over 360. For example, 180 gives South, 270 gives West, and 120
     * gives null.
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
