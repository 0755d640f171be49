/*
 * Keeps a home-screen weather widget up to date: it draws a sized placeholder view, queues a
 * Volley request for a one-day forecast for the widget's saved location, and then shows either the
 * parsed weather or an error view. onUpdate, onAppWidgetOptionsChanged and both custom broadcasts
 * in onReceive all lead into fetchAndShowWeather. renderWeather draws the loaded state from a JSON
 * response, and showErrorState draws the failed state from a location string. A half-hour
 * repeating alarm re-runs the fetch for every widget, and onDeleted cancels it once none are left.
 * All three drawing methods read the same default preferences and use the same size rule, so a
 * change to one usually has to be made in all three.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.DefaultRetryPolicy;

import app.weather.update.LocationWidgetResponseHandler;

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

import text.TextFormatter;

/**
 * App-widget provider with no instance state; every drawing method is static and rebuilds its
 * RemoteViews from scratch on each call, so nothing carries over between updates except what is
 * stored in preferences.
 */
public class WeatherSimpleProviderR extends AppWidgetProvider {
    /**
     * Zero, used as the first-element index, as the request code for the purchase PendingIntent,
     * and through DEFAULT_VALUE > 0 as the false default for the layout flag.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Turns a condition phrase into a short display label by exact match after lower-casing, so
     * many phrases share one label. For example "Patchy light snow" becomes "patchy light snow"
     * and returns "Light Snow". Any phrase not listed, "sunny" included, falls to the default
     * "Sunny". A null context returns "Sunny" before the condition is read; otherwise condition
     * must be non-null, because toLowerCase is called on it.
     */
    public static String getConditionLabel(Context context, String condition) {
        if (context == null) return "Sunny";

        // Matching is whole-string, so extra spaces, punctuation or a reworded phrase miss every
        // case and show "Sunny".
        switch (condition.toLowerCase()) {
            case "clear": return "Clear";
            case "partly cloudy": return "Partly Cloudy";
            case "cloudy": return "Cloudy";
            case "mist": return "Mist";
            case "patchy rain possible": return "Rain Possible";
            case "patchy snow possible": return "Light Snow";
            case "blowing snow": return "Light Snow";
            case "patchy light snow": return "Light Snow";
            case "light snow": return "Light Snow";
            case "patchy moderate snow": return "Snow";
            case "moderate snow": return "Snow";
            case "heavy snow": return "Heavy Snow";
            case "patchy heavy snow": return "Heavy Snow";
            case "moderate or heavy snow showers": return "Heavy Snow";
            case "light snow showers": return "Snow Showers";
            case "patchy light rain": return "Light Rain";
            case "light rain": return "Light Rain";
            case "moderate rain at times": return "Moderate Rain";
            case "moderate rain": return "Moderate Rain";
            case "heavy rain at times": return "Heavy Rain";
            case "heavy rain": return "Heavy Rain";
            case "light rain shower": return "Light Rain";
            case "moderate or heavy rain shower": return "Moderate Rain";
            case "torrential rain shower": return "Heavy Rain";
            case "patchy light rain with thunder": return "Rain Thunder";
            case "moderate or heavy rain with thunder": return "Rain Thunder";
            case "patchy light snow with thunder": return "Snow Thunder";
            case "moderate or heavy snow with thunder": return "Snow Thunder";
            case "light freezing rain": return "Freezing Rain";
            case "moderate or heavy freezing rain": return "Freezing Rain";
            case "thundery outbreaks possible": return "Thunder";
            default: return "Sunny";
        }
    }

    /**
     * Runs for system update broadcasts: it makes sure the theme-checker service is running,
     * redraws and refetches each listed widget, and then registers the repeating refresh alarm.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Called with this class and the service class; it runs on every update, so the helper
        // must tolerate repeated calls.
        ServiceHelper.startServiceIfNotStarted(context, WeatherSimpleProviderR.class, ThemeCheckerService.class);

        for (int appWidgetId : appWidgetIds) {
            // Each widget gets its own request, with its current options bundle used for sizing.
            fetchAndShowWeather(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Request code 0, this class and this action must match the PendingIntent rebuilt in
        // onDeleted, or the cancel there would miss this alarm. FLAG_UPDATE_CURRENT reuses the
        // existing PendingIntent instead of creating a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 0,
                TextFormatter.createActionIntent(context, WeatherSimpleProviderR.class, "com.renroza.glass.widgets.SIMPLE_WIDGET_UPDATE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Because the same PendingIntent is passed each time, a new registration replaces the
        // earlier alarm rather than adding one. ELAPSED_REALTIME does not wake the device, so a
        // refresh due while asleep is delivered after wake-up. The first refresh fires 30 minutes
        // after this call and then every 30 minutes.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR,
                alarmIntent
        );
    }

    /**
     * Runs when the widget is resized; it redraws at the new size and starts a new fetch, so each
     * resize also causes a network request.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Passes newOptions directly, so sizing uses the dimensions from this callback.
        fetchAndShowWeather(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("WeatherSimpleProviderR", "Widget resized: " + appWidgetId
                + " - Width: " + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                + ", Height: " + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
    }

    /**
     * Draws the loading state at once and then queues the forecast request; the two response
     * handlers receive the widget id, options and location so the widget can be redrawn when the
     * reply arrives. Nothing here waits for the network.
     */
    public static void fetchAndShowWeather(Context context, AppWidgetManager appWidgetManager,
                                           int appWidgetId, Bundle options) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both size limits are in dp and come from default preferences, 145 and 200 when unset.
        // The value named heightCapForScaling is read from the width key and caps the width below.
        int widgetMinHeightThreshold = sp.getInt("widget_min_height_threshold", 145);
        int heightCapForScaling = sp.getInt("widget_max_width_for_scaling", 200);
        RemoteViews views;
        // Absent key gives false, so until this flag is set the purchase layout is shown instead
        // of the weather layout.
        boolean showTrialVersion = sp.getBoolean("WeatherSimpleProviderR", DEFAULT_VALUE > 0);
        // Purchase layout: the buy button opens the store listing for this package through a view
        // intent.
        if (!showTrialVersion) {
            views = new RemoteViews(context.getPackageName(), R.layout.activity_3_msg);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            views.setOnClickPendingIntent(R.id.widget_action_buy, PendingIntent.getActivity(context, DEFAULT_VALUE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        } else {

            views = new RemoteViews(context.getPackageName(), R.layout.activity_13_simple_weather_widget);
            // The background behind the text is shown only when the visibility preference is on;
            // otherwise it is GONE and takes no space.
            boolean improveVisibility = sp.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.text_background, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.text_background, View.GONE);
            }
        }
        // The retry tap target is wired for either layout, before any sizing.
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.retryLayout, appWidgetId, WeatherSimpleProviderR.class);

        String prefsName = "WeatherWidgetPrefs";
        SharedPreferences weatherPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The location is stored per widget under a key built from the widget id, so two widgets
        // can show different places; the helper's default location is used when none has been
        // saved.
        String location = weatherPrefs.getString(WidgetUtils.indexedName(appWidgetId, "location"),
                WeatherIntentHelp.getDefaultWeatherLocation(context));

        // Shows the text before the first comma. For example, "Paris, France" gives "Paris".
        // "Unknown" is used for null or empty input. A location of only commas, such as ",",
        // splits into an empty array, so the raw location is shown.
        String displayName = "Unknown";
        if (location != null && !location.isEmpty()) {
            String[] parts = location.split(",");
            displayName = parts.length > 0 ? parts[DEFAULT_VALUE].trim() : location;
        }

        // A null bundle skips all sizing and text bitmaps, so the pushed view keeps the layout's
        // own defaults.
        if (options != null) {
            // A missing key reads as 0, which makes baseSize 0 and every scaled size and margin 0.
            int minWidth = options.getInt("appWidgetMinWidth");
            int minHeight = options.getInt("appWidgetMinHeight");
            int baseSize;

            // Use capped width if height is below threshold
            if (minHeight < widgetMinHeightThreshold) {
                // Height too small - use capped width for scaling
                baseSize = Math.min(minWidth, heightCapForScaling);
                Log.d("WeatherSimpleProviderR",
                        "Height too small - using capped width for scaling: "
                        + baseSize);
            } else {
                // Use smaller dimension as normal
                baseSize = Math.min(minWidth, minHeight);
                Log.d("WeatherSimpleProviderR",
                        "Using standard smaller dimension: "
                        + baseSize);
            }

            // The icon is a square of baseSize × 0.248 dp, for example 49.6 dp when baseSize is
            // 200. Its end and top margins are each 0.095 of baseSize.
            views.setViewLayoutHeight(R.id.weather_icon, baseSize * 0.248f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weather_icon, baseSize * 0.248f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_END, baseSize * 0.095f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_TOP, baseSize * 0.095f, TypedValue.COMPLEX_UNIT_DIP);

            // Text is drawn into bitmaps rather than set as text, so every label size here is a
            // size passed to the bitmap helper, scaled from baseSize. The location and condition
            // labels share this 0.09 factor.
            float commonTextdim = baseSize * 0.09f;
            views.setImageViewBitmap(R.id.location_text, TextBitmapCreator.createTextBitmap(context, displayName, commonTextdim, 15, 17, false));
            views.setViewLayoutMargin(R.id.location_text, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.location_text, RemoteViews.MARGIN_TOP, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);

            // Placeholder texts mark the loading state; showErrorState uses dashes instead of
            // dots, so users can tell the two states apart.
            String defaultLoadingCond = "Loading..";
            views.setImageViewBitmap(R.id.weather_condition,
                    TextBitmapCreator.createTextBitmap(context, defaultLoadingCond, commonTextdim, 15, 17, false));
            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_BOTTOM, baseSize * 0.135f, TypedValue.COMPLEX_UNIT_DIP);

            String defaultWeatherTemp = "..°";
            views.setImageViewBitmap(R.id.temperature,
                    TextBitmapCreator.createTextBitmap(context, defaultWeatherTemp, baseSize * 0.235f, 15, 18, false));
            views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_TOP, baseSize * 0.11f, TypedValue.COMPLEX_UNIT_DIP);

            String defaultHighTemp = "H:..°";
            views.setImageViewBitmap(R.id.temperature_f,
                    TextBitmapCreator.createTextBitmap(context, defaultHighTemp, baseSize * 0.08f, 15, 17, false));
            views.setViewLayoutMargin(R.id.temperature_f, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperature_f, RemoteViews.MARGIN_BOTTOM, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);

            String defaultLowTemp = "L:..°";
            views.setImageViewBitmap(R.id.temperature_c,
                    TextBitmapCreator.createTextBitmap(context, defaultLowTemp, baseSize * 0.08f, 15, 17, false));
            // The low label starts at 0.32 of baseSize while the high label starts at 0.06, so the
            // two sit side by side on the same bottom line.
            views.setViewLayoutMargin(R.id.temperature_c, RemoteViews.MARGIN_START, baseSize * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperature_c, RemoteViews.MARGIN_BOTTOM, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);
        }
        // The placeholder view is pushed before the request is queued, so the widget shows loading
        // text even if the request never returns.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // The location is URL-encoded so commas and spaces are safe in the query string.
        String encodedLocation = Uri.encode(location);
        // Asks for a forecast of one day with air quality turned off; renderWeather reads that
        // single day from forecastday[0].
        String autoaiweather = ApiKeyProvider.getBaseUrl() + "forecast.json?key=" + ApiKeyProvider.getApiKey() + "&q=" + encodedLocation + "&aqi=no&days=1";

        // The queue comes from a shared holder, so every widget's request uses one queue.
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        // The two-argument constructor with a URL issues a GET with no body. Both listener slots
        // take a LocationWidgetResponseHandler: one serves as the success listener and one as the
        // error listener, and they differ in their final int argument.
        Request jsonObjectRequest = new JsonObjectRequest(
                autoaiweather,
                new LocationWidgetResponseHandler(context, appWidgetManager, appWidgetId, options, location, 18),
                new LocationWidgetResponseHandler(context, appWidgetManager, appWidgetId, location, options, 19)
        );

        // Allows a 10 s timeout and 2 retries; a backoff multiplier of 1 keeps every retry at 10
        // s, so a dead network gives up after about 3 × 10 = 30 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));
        queue.add(jsonObjectRequest);
    }


    /**
     * Draws the failed state for one widget: the location name with "Tap to Retry" and dashed
     * temperatures. It uses the same layout choice and size rule as fetchAndShowWeather and makes
     * no network request.
     */
    public static void showErrorState(Context context, AppWidgetManager manager, int id, String location, Bundle options) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int widgetMinHeightThreshold = sp.getInt("widget_min_height_threshold", 145);
        int heightCapForScaling = sp.getInt("widget_max_width_for_scaling", 200);
        // Same flag and default as in the other drawing methods; with it unset, the purchase
        // layout replaces the error view.
        boolean showTrialVersion = sp.getBoolean("WeatherSimpleProviderR", DEFAULT_VALUE > 0);

        String locationName = "Unknown";
        // Same comma rule as fetchAndShowWeather, so the name matches the one shown while loading.
        if (location != null && !location.isEmpty()) {
            String[] parts = location.split(",");
            locationName = parts.length > 0 ? parts[DEFAULT_VALUE].trim() : location;
        }
        RemoteViews views;

        if (!showTrialVersion) {
            views = new RemoteViews(context.getPackageName(), R.layout.activity_3_msg);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            views.setOnClickPendingIntent(R.id.widget_action_buy, PendingIntent.getActivity(context, DEFAULT_VALUE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.activity_13_simple_weather_widget);
            boolean improveVisibility = sp.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.text_background, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.text_background, View.GONE);
            }
        }
        if (options != null) {
            int minWidth = options.getInt("appWidgetMinWidth");
            int minHeight = options.getInt("appWidgetMinHeight");
            int baseSize;

            // Use capped width if height is below threshold
            if (minHeight < widgetMinHeightThreshold) {
                // Height too small - use capped width for scaling
                baseSize = Math.min(minWidth, heightCapForScaling);
                Log.d("WeatherSimpleProviderR",
                        "Height too small - using capped width for scaling: "
                        + baseSize);
            } else {
                // Use smaller dimension as normal
                baseSize = Math.min(minWidth, minHeight);
                Log.d("WeatherSimpleProviderR",
                        "Using standard smaller dimension: "
                        + baseSize);
            }

            views.setViewLayoutHeight(R.id.weather_icon, baseSize * 0.248f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weather_icon, baseSize * 0.248f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_END, baseSize * 0.095f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_TOP, baseSize * 0.095f, TypedValue.COMPLEX_UNIT_DIP);

            float commonTextdim = baseSize * 0.09f;
            views.setImageViewBitmap(R.id.location_text, TextBitmapCreator.createTextBitmap(context, locationName, commonTextdim, 15, 17, false));
            views.setViewLayoutMargin(R.id.location_text, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.location_text, RemoteViews.MARGIN_TOP, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);

            // This label replaces the condition text; the retry tap target wired below is what
            // makes the text act as a prompt.
            String tapToRetryText = "Tap to Retry";
            views.setImageViewBitmap(R.id.weather_condition, TextBitmapCreator.createTextBitmap(context,
                    tapToRetryText,
                    commonTextdim, 15, 17, false));
            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_BOTTOM, baseSize * 0.135f, TypedValue.COMPLEX_UNIT_DIP);


            String mainTemp = "--°";
            views.setImageViewBitmap(R.id.temperature,
                    TextBitmapCreator.createTextBitmap(context, mainTemp, baseSize * 0.235f, 15, 18, false));
            views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_TOP, baseSize * 0.11f, TypedValue.COMPLEX_UNIT_DIP);

            String dummyHigh = "H:--°";
            // The high and low labels use 0.0855 of baseSize here, slightly larger than the 0.08
            // used in the loading state.
            views.setImageViewBitmap(R.id.temperature_f, TextBitmapCreator.createTextBitmap(context,
                    dummyHigh,
                    baseSize * 0.0855f, 15, 17, false));
            views.setViewLayoutMargin(R.id.temperature_f, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperature_f, RemoteViews.MARGIN_BOTTOM, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);


            String dummyLow = "L:--°";
            views.setImageViewBitmap(R.id.temperature_c, TextBitmapCreator.createTextBitmap(context, dummyLow,
                    baseSize * 0.0855f, 15, 17, false));
            views.setViewLayoutMargin(R.id.temperature_c, RemoteViews.MARGIN_START, baseSize * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperature_c, RemoteViews.MARGIN_BOTTOM, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Wired after drawing here, which is fine because it only adds a click action to the same
        // RemoteViews before the push.
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.retryLayout, id, WeatherSimpleProviderR.class);
        manager.updateAppWidget(id, views);
    }

    /**
     * Draws a successful forecast response for one widget. Any missing or wrongly typed JSON field
     * throws JSONException before updateAppWidget, so the widget keeps whatever it last showed,
     * usually the loading placeholders.
     */
    public static void renderWeather(Context context, AppWidgetManager manager, int id,
                                     JSONObject data, Bundle options) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int widgetMinHeightThreshold = sp.getInt("widget_min_height_threshold", 145);
            int heightCapForScaling = sp.getInt("widget_max_width_for_scaling", 200);
            boolean showTrialVersion = sp.getBoolean("WeatherSimpleProviderR", DEFAULT_VALUE > 0);

            RemoteViews views;
            if (!showTrialVersion) {
                views = new RemoteViews(context.getPackageName(), R.layout.activity_3_msg);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                views.setOnClickPendingIntent(R.id.widget_action_buy, PendingIntent.getActivity(context, DEFAULT_VALUE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.activity_13_simple_weather_widget);
                boolean improveVisibility = sp.getBoolean("improve_visibility", false);
                if (improveVisibility) {
                    views.setViewVisibility(R.id.text_background, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.text_background, View.GONE);
                }
            }

            // Required paths are location.name, current.condition.text, current.temp_c,
            // current.is_day, and forecast.forecastday[0].day with maxtemp_c and mintemp_c.
            JSONObject location = data.getJSONObject("location");
            JSONObject current = data.getJSONObject("current");
            JSONObject condition = current.getJSONObject("condition");
            JSONObject dayForecast = data.getJSONObject("forecast")
                    .getJSONArray("forecastday").getJSONObject(DEFAULT_VALUE)
                    .getJSONObject("day");

            String locationName = location.getString("name");
            String conditionText = condition.getString("text");
            // Temperatures arrive in Celsius only; this preference decides whether they are
            // converted.
            boolean isFahrenheit = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_temp_fahrenheit", false);

            double tempC = current.getDouble("temp_c");
            // Converts C × 9 / 5 + 32 in double arithmetic and then rounds half up. For example,
            // 21.4 °C becomes 70.52 and shows 71 in Fahrenheit or 21 in Celsius; −2.5 °C rounds to
            // −2.
            int currentTemp = isFahrenheit ? (int) Math.round(tempC * 9 / 5 + 32) : (int) Math.round(tempC);
            int isDay = current.getInt("is_day");
            // The icon uses the raw condition text, and the label uses getConditionLabel on the
            // same text, so the two lists must stay in step.
            int iconResId = getIconResId(context, conditionText, isDay);

            // Set outside the options block, so the icon updates even when there is no size
            // bundle.
            views.setImageViewResource(R.id.weather_icon, iconResId);

            double highTempC = dayForecast.getDouble("maxtemp_c");
            double lowTempC = dayForecast.getDouble("mintemp_c");
            // High and low follow the same rounding and conversion as the current temperature.
            int highTemp = isFahrenheit ? (int) Math.round(highTempC * 9 / 5 + 32) : (int) Math.round(highTempC);
            int lowTemp = isFahrenheit ? (int) Math.round(lowTempC * 9 / 5 + 32) : (int) Math.round(lowTempC);

            if (options != null) {
                int minWidth = options.getInt("appWidgetMinWidth");
                int minHeight = options.getInt("appWidgetMinHeight");
                int baseSize;

                // Use capped width if height is below threshold
                if (minHeight < widgetMinHeightThreshold) {
                    // Height too small - use capped width for scaling
                    baseSize = Math.min(minWidth, heightCapForScaling);
                    Log.d("WeatherSimpleProviderR", "Height too small - using capped width for scaling: " + baseSize);
                } else {
                    // Use smaller dimension as normal
                    baseSize = Math.min(minWidth, minHeight);
                    Log.d("WeatherSimpleProviderR", "Using standard smaller dimension: " + baseSize);
                }

                views.setViewLayoutHeight(R.id.weather_icon, baseSize * 0.248f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.weather_icon, baseSize * 0.248f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_END, baseSize * 0.095f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_TOP, baseSize * 0.095f, TypedValue.COMPLEX_UNIT_DIP);

                float commonTextdim = baseSize * 0.09f;
                views.setImageViewBitmap(R.id.location_text, TextBitmapCreator.createTextBitmap(context, locationName, commonTextdim, 15, 17, false));
                views.setViewLayoutMargin(R.id.location_text, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.location_text, RemoteViews.MARGIN_TOP, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);

                // The shown condition is the short label, not the text returned by the API.
                views.setImageViewBitmap(R.id.weather_condition, TextBitmapCreator.createTextBitmap(context,
                        getConditionLabel(context, conditionText),
                        commonTextdim, 15, 17, false));
                views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_BOTTOM, baseSize * 0.135f, TypedValue.COMPLEX_UNIT_DIP);


                // Formats with the default locale, so digits follow the device's locale.
                views.setImageViewBitmap(R.id.temperature, TextBitmapCreator.createTextBitmap(context, String.format(Locale.getDefault(), "%d°", currentTemp), baseSize * 0.235f, 15, 18, false));
                views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_TOP, baseSize * 0.11f, TypedValue.COMPLEX_UNIT_DIP);

                views.setImageViewBitmap(R.id.temperature_f, TextBitmapCreator.createTextBitmap(context, "H:" + String.format(Locale.getDefault(), "%d°", highTemp),
                        baseSize * 0.0855f, 15, 17, false));
                views.setViewLayoutMargin(R.id.temperature_f, RemoteViews.MARGIN_START, baseSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.temperature_f, RemoteViews.MARGIN_BOTTOM, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);

                views.setImageViewBitmap(R.id.temperature_c, TextBitmapCreator.createTextBitmap(context, "L:" + String.format(Locale.getDefault(), "%d°", lowTemp),
                        baseSize * 0.0855f, 15, 17, false));
                views.setViewLayoutMargin(R.id.temperature_c, RemoteViews.MARGIN_START, baseSize * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.temperature_c, RemoteViews.MARGIN_BOTTOM, baseSize * 0.025f, TypedValue.COMPLEX_UNIT_DIP);
            }

            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.retryLayout, id, WeatherSimpleProviderR.class);
            manager.updateAppWidget(id, views);

        } catch (JSONException e) {
            // Only parse failures are caught; the error is logged and the widget is left
            // unchanged.
            Log.e("WeatherSimpleProviderR", "Error parsing weather data", e);
        }
    }

    /**
     * Picks a day or night icon for a condition phrase by exact match after lower-casing. Only
     * isDay == 1 picks the day variant; any other value picks night. Unknown phrases and a null
     * context fall back to the sunny icon, and, as with getConditionLabel, condition must be
     * non-null when context is non-null.
     */
    private static int getIconResId(Context context, String condition, int isDay) {
        if (context == null) return R.drawable.sunny;

        switch (condition.toLowerCase()) {
            case "clear":
            // "sunny" shares the clear icons; getConditionLabel has no case for it but still
            // returns "Sunny" through its default.
            case "sunny":
                return isDay == 1 ? R.drawable.sunny : R.drawable.nightwithclear;

            case "partly cloudy":
                return isDay == 1 ? R.drawable.cloudyintervals : R.drawable.cloudyintervalsdark;

            case "cloudy":
                return isDay == 1 ? R.drawable.cloudy : R.drawable.cloudy1;

            case "mist":
                return isDay == 1 ? R.drawable.mistday : R.drawable.mistnight;

            // Every rain strength, from patchy to torrential, shares one rain icon pair; only the
            // label tells them apart.
            case "patchy rain possible":
            case "patchy light rain":
            case "light rain":
            case "light rain shower":
            case "heavy rain at times":
            case "heavy rain":
            case "torrential rain shower":
            case "moderate rain at times":
            case "moderate or heavy rain shower":
            case "moderate rain":
                return isDay == 1 ? R.drawable.rainyday : R.drawable.rainynight;

            case "patchy snow possible":
            case "blowing snow":
            case "patchy light snow":
            case "light snow":
            case "patchy heavy snow":
            case "heavy snow":
            case "patchy moderate snow":
            case "moderate snow":
                return isDay == 1 ? R.drawable.snowyday : R.drawable.snowynight;

            case "light snow showers":
            case "moderate or heavy snow showers":
                // Unlike the other cases, this one returns integer literals instead of R.drawable
                // references.
                return isDay == 1 ? 2131233262 : 2131233263;

            case "patchy light rain with thunder":
            case "moderate or heavy rain with thunder":
                return isDay == 1 ? R.drawable.thunderwithlightrainday : R.drawable.thunderwithlightrainnight;

            case "patchy light snow with thunder":
            case "moderate or heavy snow with thunder":
                return isDay == 1 ? R.drawable.thunderwithsnowday : R.drawable.thunderwithsnownight;

            case "light freezing rain":
            case "moderate or heavy freezing rain":
                return isDay == 1 ? R.drawable.sleetday : R.drawable.sleetnight;

            // Shares the rain-with-thunder icons, while its label is "Thunder".
            case "thundery outbreaks possible":
                return isDay == 1 ? R.drawable.thunderwithlightrainday : R.drawable.thunderwithlightrainnight;

            default:
                return isDay == 1 ? R.drawable.sunny : R.drawable.nightwithclear;
        }
    }

    /**
     * Calls super first so the standard widget broadcasts still reach onUpdate and onDeleted, then
     * handles two custom actions. Broadcasts with no action, or with any other action, get no
     * further handling.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                // Fired by the alarm set in onUpdate; it refetches every widget of this provider,
                // including widgets added after the alarm was set.
                case "com.renroza.glass.widgets.SIMPLE_WIDGET_UPDATE":
                    AppWidgetManager awm = AppWidgetManager.getInstance(context);
                    int[] ids = WidgetUtils.getWidgetIds(awm, context, WeatherSimpleProviderR.class);

                    for (int id : ids) {
                        fetchAndShowWeather(context, awm, id, awm.getAppWidgetOptions(id));
                    }
                    break;

                // The ids come from the intent extra, so only the listed widgets refetch; a
                // missing or empty array does nothing.
                case "com.example.weatherwidget.LOCATION_UPDATED":
                    int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    if (widgetIds != null && widgetIds.length > 0) {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        for (int widgetId : widgetIds) {
                            fetchAndShowWeather(context, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * After the system removes the deleted ids, the remaining widgets are looked up again; the
     * alarm is cancelled only when none are left.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, WeatherSimpleProviderR.class);
        if (widgetIds.length == 0) {
            // Builds a PendingIntent matching the one in onUpdate, with the same request code,
            // class and action, so that cancel finds the registered alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context, 0,
                    TextFormatter.createActionIntent(context, WeatherSimpleProviderR.class, "com.renroza.glass.widgets.SIMPLE_WIDGET_UPDATE"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // getSystemService may return null here, so the cancel is skipped in that case and the
            // alarm stays registered.
            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
                Log.d("WeatherSimpleProviderR", "Alarm canceled as all widgets are removed.");
            }
        }
    }
}
