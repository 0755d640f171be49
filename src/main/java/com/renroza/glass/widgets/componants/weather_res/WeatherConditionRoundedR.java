/*
 * Drives a home-screen app widget that shows an icon for the current weather condition at a
 * location saved for each widget. Updates arrive through onUpdate, size changes, a 30-minute
 * repeating alarm and a location broadcast, and each of these calls fetchWeatherData for a widget
 * id. That method pushes a sized layout at once, then queues a Volley JSON request whose two
 * listeners are WidgetResponseHandler objects. renderWeatherData turns a response into an icon and
 * falls back to showPlaceholderWeather when JSON keys are missing. All three rendering methods
 * read the same default preferences to choose the layout and size thresholds, and onDeleted
 * cancels the alarm once no widget is left.
 */
package com.renroza.glass.widgets.componants.weather_res;

import network.RequestQueueHolder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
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

import java.util.Locale;

import utils.WidgetUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

import apikey.ApiKeyProvider;

import com.android.volley.DefaultRetryPolicy;

import app.weather.update.WidgetResponseHandler;

import text.TextFormatter;

/**
 * Each public static method builds a fresh RemoteViews and hands it to updateAppWidget, which
 * replaces the whole widget, so anything not set in that call goes back to the layout's defaults.
 */
public class WeatherConditionRoundedR extends AppWidgetProvider {

    public static final int DEFAULT_STATE = 0;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs before any fetch on each update pass; the helper receives this provider class and
        // ThemeCheckerService, and whether anything is started is decided there.
        ServiceHelper.startServiceIfNotStarted(context, WeatherConditionRoundedR.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            // Options carry the widget's current minimum width and height in dp, which
            // fetchWeatherData uses to size the icon before the network result arrives.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            fetchWeatherData(context, appWidgetManager, appWidgetId, options);
        }// Schedule the repeating update using AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

// Create the intent that will trigger the broadcast
        Intent updateIntent = TextFormatter.createActionIntent(context, WeatherConditionRoundedR.class, "com.renroza.glass.widgets." + "SIMPLE_WIDGET_UPDATE");

        // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time onUpdate
        // runs, so setRepeating replaces the earlier alarm instead of adding another; the first
        // run is 30 minutes after this call, and ELAPSED_REALTIME alarms do not wake a sleeping
        // device.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

// Set the alarm to trigger every 30 minutes (1800000 milliseconds)
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 30 * 60 * 1000, 30 * 60 * 1000, updatePendingIntent);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Re-fetching rebuilds the layout at the new dp size and sends another network request for
        // each resize.
        fetchWeatherData(context, appWidgetManager, appWidgetId, newOptions);
        // Retrieve widget size
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Log the new size
        Log.d("WeatherConditionRoundedR", "Widget resized: " + appWidgetId + " - Width: " + minWidth + ", Height: " + minHeight);

    }

    /**
     * Renders a sized layout right away, then requests current conditions for the widget's saved
     * location; newOptions may be null, in which case the icon keeps the layout's own size. The
     * request is asynchronous, so the method returns before any response and the
     * WidgetResponseHandler listeners take over.
     */
    public static void fetchWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the class name; when the stored boolean is false or missing, the rate layout
        // with a store link is used, and only true selects the weather layout.
        Boolean isDarkTheme = prefs.getBoolean("WeatherConditionRoundedR", false);

        // Both thresholds are in dp and can be overridden through preferences, with defaults of
        // 145 and 200.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        if (!isDarkTheme) {
            views = new RemoteViews(context.getPackageName(), R.layout.rate_widget);
            // Set up click listener for the rate widget
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // Use a helper method to construct the market URI
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            // Request code 0 matches the other rendering methods, so they resolve to the same
            // PendingIntent and FLAG_UPDATE_CURRENT refreshes its data.
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.rate_widget, marketPendingIntent);
        } else {

            views = new RemoteViews(context.getPackageName(), R.layout.weather_condition_rounded);

            // The shadow background is toggled only in the weather layout, and improve_visibility
            // defaults to off.
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.shadowBackground, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.shadowBackground, View.GONE);
            }
        }
        // Set up click intent to update weather
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_widget_layout, appWidgetId, WeatherConditionRoundedR.class);

        // Get selected city from SharedPreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        // Location is stored in WeatherWidgetPrefs under a key derived from the widget id, so two
        // widgets can show different places; a widget with no saved location uses the default
        // location.
        String selectedCity = sharedPreferences.getString(
                WidgetUtils.indexedName(appWidgetId, "location"),
                WeatherIntentHelp.getDefaultWeatherLocation(context)
        );

        // Set initial size based on widget options before API call
        if (newOptions != null) {
            // Get the minimum size
            int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Get base size from options
            int imageSize;
            // Example: 250 x 110 dp with the default threshold of 145 takes min(250, 200) = 200,
            // giving a 140 dp icon; 180 x 160 dp takes min(180, 160) = 160, giving a 112 dp icon.
            if (minHeight < minHeightThreshold) {
                // When height is too small, use width as the basis for scaling
                imageSize = Math.min(minWidth, maxWidthForScaling);
                Log.d("WeatherConditionRoundedR", "Height too small - using capped width for scaling: " + imageSize);
            } else {
                // Otherwise use the smaller dimension
                imageSize = Math.min(minWidth, minHeight);
                Log.d("WeatherConditionRoundedR", "Using standard smaller dimension: " + imageSize);
            }

            // Calculate initial dimensions
            float weatherImageSize = imageSize * 0.70f;

            // Apply initial size immediately before API call
            views.setViewLayoutHeight(R.id.ic_widget_weather, weatherImageSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.ic_widget_weather, weatherImageSize, TypedValue.COMPLEX_UNIT_DIP);
        }
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Uri.encode escapes spaces and reserved characters so the name fits in the query, e.g.
        // "New York" becomes "New%20York".
        String encodedCity = Uri.encode(selectedCity);
        String weatherApiUrl = TextFormatter.concat(ApiKeyProvider.getBaseUrl() + "current.json?key=", ApiKeyProvider.getApiKey(), "&q=", encodedCity, "&aqi=no");
        RequestQueue requestQueue = RequestQueueHolder.getRequestQueue(context);
        // The three-argument JsonObjectRequest issues a GET; both the success and error listeners
        // are WidgetResponseHandler instances, told apart only by the integer passed last.
        Request stringRequest = new JsonObjectRequest(weatherApiUrl,
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, newOptions, 14),
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, newOptions, 15)
        );

        // Add retry policy to handle network issues
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                2, 1f));

        // The retry policy gives each attempt a 10 s timeout and allows 2 retries with a backoff
        // multiplier of 1, so there are at most three 10 s attempts before the error listener
        // runs.
        requestQueue.add(stringRequest);

    }

    /**
     * Shows a "--°" temperature bitmap and the generic icon, sized from options; with null options
     * only the layout choice, shadow and click intent are applied. It makes no network call and is
     * the fallback renderWeatherData uses on a parse error.
     */
    public static void showPlaceholderWeather(Context context, AppWidgetManager appWidgetManager,
                                              int appWidgetId, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isDarkTheme = prefs.getBoolean("WeatherConditionRoundedR", false);

        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        if (!isDarkTheme) {
            views = new RemoteViews(context.getPackageName(), R.layout.rate_widget);
            // Set up click listener for the rate widget
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // Use a helper method to construct the market URI
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.rate_widget, marketPendingIntent);
        } else {

            views = new RemoteViews(context.getPackageName(), R.layout.weather_condition_rounded);

            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.shadowBackground, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.shadowBackground, View.GONE);
            }
        }

        // Explicit size handling for placeholder view
        if (options != null) {
            // Get the minimum size
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Get base size from options
            int imageSize;
            if (minHeight < minHeightThreshold) {
                // When height is too small, use width as the basis for scaling
                imageSize = Math.min(minWidth, maxWidthForScaling);
                Log.d("WeatherConditionRoundedR", "Height too small - using capped width for scaling: " + imageSize);
            } else {
                // Otherwise use the smaller dimension
                imageSize = Math.min(minWidth, minHeight);
                Log.d("WeatherConditionRoundedR", "Using standard smaller dimension: " + imageSize);
            }

            // Size the whole widget layout
            views.setViewLayoutHeight(R.id.weather_widget_layout, imageSize, TypedValue.COMPLEX_UNIT_DIP);
            // Here the root layout is also set to a square of imageSize dp, e.g. 160 x 160 dp.
            views.setViewLayoutWidth(R.id.weather_widget_layout, imageSize, TypedValue.COMPLEX_UNIT_DIP);

            // Create text bitmap for placeholder
            Bitmap textBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    "--\u00b0",
                    imageSize * 0.24f,
                    23,
                    5,
                    false
            );
            // The text size passed is 24% of imageSize, 38.4 for a 160 dp base.
            views.setImageViewBitmap(R.id.tvTemp, textBitmap);

            // Calculate margins
            float bottomMargin = (int) (imageSize * 0.29f);
            // Both margins are 29% of imageSize truncated by the int cast, so 160 gives (int) 46.4
            // = 46 dp, stored as 46.0f.
            float startMargin = (int) (imageSize * 0.29f);
            views.setViewLayoutMargin(R.id.tvTemp, RemoteViews.MARGIN_START, startMargin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.tvTemp, RemoteViews.MARGIN_BOTTOM, bottomMargin, TypedValue.COMPLEX_UNIT_DIP);

            // Set weather icon with initial size
            views.setImageViewResource(R.id.ic_widget_weather, R.drawable.weather_icon_generic);
            // The icon uses the same 70% rule as fetchWeatherData and renderWeatherData, so the
            // placeholder and the real icon take the same space.
            float weatherImageSize = imageSize * 0.70f;
            views.setViewLayoutHeight(R.id.ic_widget_weather, weatherImageSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.ic_widget_weather, weatherImageSize, TypedValue.COMPLEX_UNIT_DIP);
        }
        // Set up click intent to update weather
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_widget_layout, appWidgetId, WeatherConditionRoundedR.class);
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    /**
     * Turns a current-conditions JSON object into the widget: reads current.temp_c, current.is_day
     * and current.condition.text, picks an icon and sizes it. Any missing key throws
     * JSONException, which is logged before the placeholder is shown instead.
     */
    public static void renderWeatherData(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId, JSONObject response, Bundle options) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean isDarkTheme = prefs.getBoolean("WeatherConditionRoundedR", false);

            int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

            RemoteViews views;
            if (!isDarkTheme) {
                views = new RemoteViews(context.getPackageName(), R.layout.rate_widget);
                // Set up click listener for the rate widget
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.rate_widget, marketPendingIntent);
            } else {

                views = new RemoteViews(context.getPackageName(), R.layout.weather_condition_rounded);

                if (prefs.getBoolean("improve_visibility", false)) {
                    views.setViewVisibility(R.id.shadowBackground, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.shadowBackground, View.GONE);
                }
            }

            // Parse JSON data
            JSONObject current = response.getJSONObject("current");
            JSONObject condition = current.getJSONObject("condition");

            // Get appropriate temperature based on user preference
            boolean useFahrenheit = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("show_temp_fahrenheit", false);

            // temp_c must be present, because a missing key throws and sends the widget to the
            // placeholder. Math.round returns a long, hence the int cast: 21.6 rounds to 22. In
            // Fahrenheit mode temp_c first goes through TextFormatter.convert with 9.0, 5.0 and
            // 32.0.
            int temperature = (int) (useFahrenheit ?
                    Math.round(TextFormatter.convert(current.getDouble("temp_c"), 9.0, 5.0, 32.0)) :
                    Math.round(current.getDouble("temp_c")));
            // The formatted temperature text is not shown by this widget
            String.format(Locale.getDefault(), "%d\u00b0", temperature);

            // Set weather icon based on condition and day/night
            if (options != null) {
                // Get the minimum size
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);


                // Get base size from options
                int imageSize;
                // Same size rule as fetchWeatherData, so the icon keeps the size it was given
                // before the request.
                if (minHeight < minHeightThreshold) {
                    // When height is too small, use width as the basis for scaling
                    imageSize = Math.min(minWidth, maxWidthForScaling);
                    Log.d("WeatherConditionRoundedR", "Height too small - using capped width for scaling: " + imageSize);
                } else {
                    // Otherwise use the smaller dimension
                    imageSize = Math.min(minWidth, minHeight);
                    Log.d("WeatherConditionRoundedR", "Using standard smaller dimension: " + imageSize);
                }

                // is_day and condition.text are read only when options is non-null, so with null
                // options a response missing them still renders without error and the icon stays
                // as the layout defines it.
                int isDay = current.getInt("is_day");
                String weatherCondition = condition.getString("text");

                int iconResource = R.drawable.weather_icon_generic;
                if (context != null) {
                    // Matching uses the lower-cased condition text, so case differences in the
                    // response do not matter; text not listed, including clear and sunny, falls to
                    // the default generic icon. An is_day of 1 picks the day drawable and any
                    // other value the night one.
                    switch (weatherCondition.toLowerCase()) {
                        case "moderate or heavy snow with thunder":
                        case "patchy light snow with thunder":
                            iconResource = isDay == 1 ? R.drawable.thunder_snow_day : R.drawable.thunder_snow_night;
                            break;
                        case "heavy rain at times":
                        case "moderate rain at times":
                        case "moderate or heavy rain shower":
                        case "patchy rain possible":
                        case "patchy light rain":
                        case "light rain":
                        case "light rain shower":
                        case "heavy rain":
                        case "torrential rain shower":
                        case "moderate rain":
                            iconResource = isDay == 1 ? R.drawable.rain_day : R.drawable.rain_night;
                            break;
                        case "blowing snow":
                        case "patchy light snow":
                        case "light snow":
                        case "patchy snow possible":
                        case "patchy heavy snow":
                        case "heavy snow":
                        case "patchy moderate snow":
                        case "moderate snow":
                            iconResource = isDay == 1 ? R.drawable.snow_day : R.drawable.snow_night;
                            break;
                        case "moderate or heavy freezing rain":
                        case "light freezing rain":
                            iconResource = isDay == 1 ? R.drawable.freezing_rain_day : R.drawable.freezing_rain_night;
                            break;
                        case "cloudy":
                            iconResource = isDay == 1 ? R.drawable.cloudy_day : R.drawable.cloudy_night;
                            break;
                        case "moderate or heavy rain with thunder":
                        case "patchy light rain with thunder":
                        case "thundery outbreaks possible":
                            iconResource = isDay == 1 ? R.drawable.thunder_rain_day : R.drawable.thunder_rain_night;
                            break;
                        case "mist":
                            iconResource = isDay == 1 ? R.drawable.mist_day : R.drawable.mist_night;
                            break;
                        case "light snow showers":
                        case "moderate or heavy snow showers":
                            iconResource = isDay == 1 ? R.drawable.snow_showers_day : R.drawable.snow_showers_night;
                            break;
                        case "partly cloudy":
                            iconResource = isDay == 1 ? R.drawable.partly_cloudy_day : R.drawable.partly_cloudy_night;
                            break;
                        case "clear":
                        case "sunny":
                        default:
                            iconResource = isDay == 1 ? R.drawable.weather_icon_generic : R.drawable.weather_icon_generic_night;
                            break;
                    }
                }
                views.setImageViewResource(R.id.ic_widget_weather, iconResource);

                float weatherImageSize = imageSize * 0.70f; // 70% of widget's smallest dimension

// Set the dimensions for the weather image
                views.setViewLayoutHeight(R.id.ic_widget_weather, weatherImageSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.ic_widget_weather, weatherImageSize, TypedValue.COMPLEX_UNIT_DIP);
            }
            // Set up the intent and update the widget
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_widget_layout, appWidgetId, WeatherConditionRoundedR.class);
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (JSONException e) {
            Log.e("WeatherConditionRoundedR", "Error parsing weather data", e);
            // The placeholder is drawn with the same options, so a response that fails to parse
            // still leaves a correctly sized widget.
            showPlaceholderWeather(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * Runs after widgets are removed; the alarm is cancelled only when the lookup finds no
     * remaining instance of this provider.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Cancel updates once the last widget has been removed
        int[] widgetIds = WidgetUtils.getWidgetIds(AppWidgetManager.getInstance(context), context, WeatherConditionRoundedR.class);
        // While widgets remain, the alarm keeps running, since each firing refreshes every
        // remaining instance.
        if (widgetIds.length == 0) {
            // Cancel the AlarmManager
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, TextFormatter.createActionIntent(context, WeatherConditionRoundedR.class, "com.renroza.glass.widgets." + "SIMPLE_WIDGET_UPDATE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Cancel matches by an equal PendingIntent, so the action, target class and
                // request code 0 must stay the same as those used in onUpdate.
                alarmManager.cancel(updatePendingIntent);
            }
        }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
     * other callbacks; the switch then handles two custom actions, and any other action is ignored
     * here.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                // The sender lists the widgets to refresh in the appWidgetIds extra; a missing or
                // empty array does nothing.
                case "com.example.weatherwidget.LOCATION_UPDATED":
                    // Get all widget IDs
                    int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        for (int appWidgetId : appWidgetIds) {
                            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                            fetchWeatherData(context, appWidgetManager, appWidgetId, options);
                        }
                    }
                    break;
                // The repeating alarm lands here and refreshes every current instance of this
                // provider, not only the ids passed to the last onUpdate.
                case "com.renroza.glass.widgets." + "SIMPLE_WIDGET_UPDATE":
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] widgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, WeatherConditionRoundedR.class);
                    for (int widgetId : widgetIds) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                        fetchWeatherData(context, appWidgetManager, widgetId, options);
                    }
                    break;
            }
        }
    }

}
