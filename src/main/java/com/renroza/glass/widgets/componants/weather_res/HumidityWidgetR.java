/*
 * Runs a home-screen widget that shows current humidity and dew point for a location stored per
 * widget. Each refresh first pushes a placeholder view showing "--%", then queues a Volley request
 * for current conditions. The response goes to WidgetResponseHandler, and updateWidgetFromJson
 * renders such a JSON payload. Both build methods repeat the same layout choice, colour tinting
 * and size calculation from the default shared preferences, so a change to one usually has to be
 * mirrored in the other. onUpdate, onAppWidgetOptionsChanged and onReceive all route each widget
 * id through fetchAndUpdateWidget.
 */
package com.renroza.glass.widgets.componants.weather_res;

import app.tasks.RequestErrorHandler;

import network.RequestQueueHolder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import utils.WidgetUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

import apikey.ApiKeyProvider;

import app.weather.update.WidgetResponseHandler;

public class HumidityWidgetR extends AppWidgetProvider {

    /**
     * Fallback tints used when widget_icon_color or widget_bg_color has never been stored.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * Builds and pushes a placeholder view sized from appWidgetOptions, then starts the network
     * fetch for this one widget id; when appWidgetOptions is null the sizing block is skipped and
     * the layout's own sizes stay in effect.
     */
    public static void fetchAndUpdateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle appWidgetOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPremium = prefs.getBoolean("is_premium",true);

        int selectedIconColor = prefs.getInt("widget_icon_color", defaultIconColor);
        int selectedBgColor = prefs.getInt("widget_bg_color", defaultBgColor);
        // Alpha is forced to 255, so a stored colour such as 0x80FF0000 is applied as opaque
        // 0xFFFF0000.
        int adjustedIconColor = Color.argb(255, Color.red(selectedIconColor), Color.green(selectedIconColor), Color.blue(selectedIconColor));
        int adjustedBgColor = Color.argb(255, Color.red(selectedBgColor), Color.green(selectedBgColor), Color.blue(selectedBgColor));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Get configurable thresholds
        int minHeightThreshold = sharedPref.getInt("widget_min_height_threshold", 145);
        // Both thresholds are compared with the option bundle's min width and height, which the
        // platform reports in dp.
        int maxWidthForScaling = sharedPref.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        // The preference named after this class picks the layout: true gives widget_humidity with
        // an optional backdrop, false gives the dashboard layout whose restore_bar opens the app's
        // store listing.
        boolean useFallbackLayout = prefs.getBoolean("HumidityWidgetR", false);
        if (useFallbackLayout) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_humidity);
            boolean showText = prefs.getBoolean("improve_visibility", false);
            if (showText) {
                views.setViewVisibility(R.id.backdrop, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.backdrop, View.GONE);
            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_humidity_dashboard);
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // FLAG_IMMUTABLE is required when targeting Android 12 or later; request code 0 gives
            // every widget the same PendingIntent, which works because the intent does not vary
            // per widget.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.restore_bar, pendingIntent);
        }
        // The method name is resolved by reflection on the target view, so it must match an
        // ImageView method that takes an int.
        views.setInt(R.id.circle_icon, "setColorFilter", adjustedIconColor);
        views.setInt(R.id.circle_background, "setColorFilter", adjustedBgColor);


        SharedPreferences weatherPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        // Locations are keyed by widget id, e.g. "location42", so each widget instance can follow
        // its own place, with a shared default otherwise.
        String location = weatherPrefs.getString("location" + appWidgetId, WeatherIntentHelp.getDefaultWeatherLocation(context));

        Log.d("HumidityWidget", "Updating widget id: " + appWidgetId + " with location: " + location);

        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.humidity_widget_root, appWidgetId, HumidityWidgetR.class);

        // Update widget size dynamically using configurable thresholds
        if (appWidgetOptions != null) {
            int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Enhanced configurable scaling with height threshold
            int effectiveSize;
            // Example with threshold 145 and cap 200: width 300, height 110 gives 110 < 145, so
            // the size is min(300, 200) = 200; width 180, height 160 gives min(180, 160) = 160.
            if (minHeight < minHeightThreshold) { // Use configurable threshold
                // For very flat widgets, use width but cap it at reasonable max
                effectiveSize = Math.min(minWidth, maxWidthForScaling);
                Log.d("HumidityWidget", "Height too small - using capped width for scaling: " + effectiveSize);
            } else {
                // Normal case - use the smaller dimension to maintain aspect ratio
                effectiveSize = Math.min(minWidth, minHeight);
                Log.d("HumidityWidget", "Using standard smaller dimension: " + effectiveSize);
            }

            // setViewLayoutWidth and setViewLayoutHeight exist on RemoteViews only from API 31,
            // and the values are read as dp.
            views.setViewLayoutHeight(R.id.circle_icon, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.circle_icon, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.circle_background, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.circle_background, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);

            // Update bar progress and text size based on effective size
            views.setProgressBar(R.id.bar, 100, 0, false);  // Reset
            // Placeholder text height is 20% of the size, e.g. 200 dp gives 40, shown until a
            // response replaces it.
            Bitmap percentageBitmap = TextBitmapCreator.createTextBitmap(context, "--%", effectiveSize * 0.2f, 15, 17, false);
            views.setImageViewBitmap(R.id.percentage_value, percentageBitmap);
        }

        // The placeholder is pushed before the request goes out, so the widget shows the new
        // layout and colours even if the fetch fails.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Encoding keeps spaces, commas and other reserved characters in the location from
        // breaking the query string.
        String encodedLocation = Uri.encode(location);

        // Requests current conditions only, with air-quality data turned off.
        String url = ApiKeyProvider.getBaseUrl() + "current.json?key=" + ApiKeyProvider.getApiKey() + "&q=" + encodedLocation + "&aqi=no";
        Log.d("HumidityWidget", "Fetching weather for location: " + location + " | URL: " + url);

        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        // With no request body this constructor issues a GET; success and failure go to the two
        // handlers given here.
        Request request = new JsonObjectRequest(
                url,
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, appWidgetOptions, 9),
                new RequestErrorHandler(17)
        );
        // Timeout 5000 ms with one retry, and because the backoff multiplier is 1 the retry also
        // waits 5000 ms.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 1, 1f));
        queue.add(request);
    }

    /**
     * Expects "current" with humidity, dewpoint_c and dewpoint_f, and "location" with name; any
     * missing key throws JSONException, which is caught below, so nothing is pushed and the widget
     * keeps its previous view.
     */
    public static void updateWidgetFromJson(Context context, AppWidgetManager appWidgetManager,
                                            int appWidgetId, JSONObject json, Bundle appWidgetOptions) {
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Get configurable thresholds
            int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

            boolean useFallbackLayout = prefs.getBoolean("HumidityWidgetR", false);
            int selectedIconColor = prefs.getInt("widget_icon_color", defaultIconColor);
            int selectedBgColor = prefs.getInt("widget_bg_color", defaultBgColor);
            int adjustedIconColor = Color.argb(255, Color.red(selectedIconColor), Color.green(selectedIconColor), Color.blue(selectedIconColor));
            int adjustedBgColor = Color.argb(255, Color.red(selectedBgColor), Color.green(selectedBgColor), Color.blue(selectedBgColor));

            RemoteViews views;
            if (useFallbackLayout) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_humidity);
                boolean showText = prefs.getBoolean("improve_visibility", false);
                if (showText) {
                    views.setViewVisibility(R.id.backdrop, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.backdrop, View.GONE);
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_humidity_dashboard);
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.restore_bar, pendingIntent);
            }
            views.setInt(R.id.circle_icon, "setColorFilter", adjustedIconColor);
            views.setInt(R.id.circle_background, "setColorFilter", adjustedBgColor);

            // getJSONObject throws rather than returning null, so a partial payload ends in the
            // catch block.
            JSONObject current = json.getJSONObject("current");
            JSONObject location = json.getJSONObject("location");

            int humidity = current.getInt("humidity");
            // The city name is read only for logging.
            String cityName = location.getString("name");

            Log.d("HumidityWidget", "Updating widget with location: " + cityName + " | Humidity: " + humidity);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean useFahrenheit = preferences.getBoolean("show_temp_fahrenheit", false);
            double dewPoint;
            // The unit follows show_temp_fahrenheit, but only the number is drawn, with no unit
            // symbol.
            if (useFahrenheit) {
                dewPoint = current.getDouble("dewpoint_f");
            } else {
                dewPoint = current.getDouble("dewpoint_c");
            }

            // Reattached here because this RemoteViews is built from scratch and fully replaces
            // the placeholder.
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.humidity_widget_root, appWidgetId, HumidityWidgetR.class);

            // Update widget size dynamically using configurable thresholds
            if (appWidgetOptions != null) {
                int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Enhanced configurable scaling with height threshold
                int effectiveSize;
                if (minHeight < minHeightThreshold) { // Use configurable threshold
                    // For very flat widgets, use width but cap it at reasonable max
                    effectiveSize = Math.min(minWidth, maxWidthForScaling);
                    Log.d("HumidityWidget", "Height too small - using capped width for scaling: " + effectiveSize);
                } else {
                    // Normal case - use the smaller dimension to maintain aspect ratio
                    effectiveSize = Math.min(minWidth, minHeight);
                    Log.d("HumidityWidget", "Using standard smaller dimension: " + effectiveSize);
                }

                views.setViewLayoutHeight(R.id.circle_icon, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.circle_icon, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.circle_background, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.circle_background, effectiveSize, TypedValue.COMPLEX_UNIT_DIP);
                // Start margins scale with the widget, e.g. 2 dp at size 100.
                views.setViewLayoutMargin(R.id.percentage_value, RemoteViews.MARGIN_START, effectiveSize * 0.02f, TypedValue.COMPLEX_UNIT_DIP);

                // Max is 100, so the humidity percentage maps directly onto the bar, e.g. 65 fills
                // 65%.
                views.setProgressBar(R.id.bar, 100, humidity, false);

                // Update text size based on effective size
                float baseSize = effectiveSize;
                // Slightly larger than the placeholder's 0.2 factor: at 160 dp the text height is
                // 33.6.
                Bitmap percentageBitmap = TextBitmapCreator.createTextBitmap(context, humidity + "%", baseSize * 0.21f, 15, 17, false);
                views.setImageViewBitmap(R.id.percentage_value, percentageBitmap);

                // String.valueOf on a double keeps one decimal for whole values, e.g. 12.0 becomes
                // "12.0 Dew Point".
                String desc = String.valueOf(dewPoint) + " Dew Point";
                Bitmap descriptionBitmap = TextBitmapCreator.createTextBitmap(context, desc, baseSize * 0.08f, 15, 17, false);
                views.setImageViewBitmap(R.id.weather_description, descriptionBitmap);

                String humidityText = "Humidity";
                Bitmap humidityBitmap = TextBitmapCreator.createTextBitmap(context, humidityText, baseSize * 0.08f, 15, 17, false);
                views.setImageViewBitmap(R.id.humidity_value, humidityBitmap);
                // Every offset is a fraction of the effective size, e.g. 200 dp gives a bottom
                // margin of 24 and a start margin of 10.
                views.setViewLayoutMargin(R.id.humidity_value, RemoteViews.MARGIN_BOTTOM, baseSize * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.humidity_value, RemoteViews.MARGIN_START, baseSize * 0.05f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_description, RemoteViews.MARGIN_START, baseSize * 0.05f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_description, RemoteViews.MARGIN_TOP, baseSize * 0.15f, TypedValue.COMPLEX_UNIT_DIP);
                // RemoteViews actions apply in order, so this start margin replaces the 0.02 one
                // set above.
                views.setViewLayoutMargin(R.id.percentage_value, RemoteViews.MARGIN_START, baseSize * 0.05f, TypedValue.COMPLEX_UNIT_DIP);
            }

            // Every element is set before this single push, so the widget never shows a
            // half-updated state from this method.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (JSONException e) {
            // Only logged; the widget stays as it was, and no retry happens until the next
            // refresh.
            Log.e("HumidityWidget", "Error parsing weather data", e);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // The base call runs first, then a resize triggers a full refetch so text and circle sizes
        // follow the new bounds.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        fetchAndUpdateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // ServiceHelper is asked to start ThemeCheckerService for this provider before any widget
        // is refreshed.
        ServiceHelper.startServiceIfNotStarted(context, HumidityWidgetR.class, ThemeCheckerService.class);
    for (int appWidgetId : appWidgetIds) {
        // Each id gets its own request, so n widgets cause n network calls.
        fetchAndUpdateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
    }
}

@Override
public final void onReceive(Context context, Intent intent) {
    // For ACTION_APPWIDGET_UPDATE with a non-empty id array, the base class already calls
    // onUpdate, so those widgets are also fetched again by the branch below.
    super.onReceive(context, intent);

    // The null check comes first because broadcasts may carry no action; only the location-changed
    // action and the standard update action lead to a refresh.
    if (intent.getAction() != null &&
            (intent.getAction().equals("com.example.weatherwidget.LOCATION_UPDATED") ||
                    intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) {

        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // With no ids in the extra, for example a location broadcast, every widget of this
        // provider is found via WidgetUtils and refreshed.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (int appWidgetId : appWidgetIds) {
                fetchAndUpdateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
            }
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, HumidityWidgetR.class);
            for (int appWidgetId : allWidgetIds) {
                fetchAndUpdateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
            }
        }
    }
}
}
