/*
 * Drives a home-screen weather widget. Each refresh looks up the widget's saved location, pushes a
 * placeholder view, and queues a three-day forecast request with LocationWidgetResponseHandler
 * instances as success and error listeners. renderWeather and showErrorState are public entry
 * points that draw a parsed response or a failure. All three drawing paths choose between a locked
 * layout and the full weather layout from the same default-preferences flag. They also scale
 * margins and text bitmaps from one base size taken from the widget's min width and height
 * options. Refreshes start from onUpdate, from size changes and from two custom broadcast actions;
 * onUpdate also arms a 30-minute repeating alarm that onDeleted cancels once no widgets of this
 * provider remain.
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

import app.weather.update.LocationWidgetResponseHandler;

import text.TextFormatter;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import java.util.Locale;

import utils.WidgetUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

import apikey.ApiKeyProvider;

/**
 * Every drawing method builds a fresh RemoteViews and pushes it with updateAppWidget, so each
 * update replaces the whole widget state rather than patching the previous one.
 */
public class WeatherWidgetProviderR extends AppWidgetProvider {
    /**
     * Assigned once in the static initializer at the end of the class, to
     * AppWidgetManager.INVALID_APPWIDGET_ID, which is 0.
     */
    public static final int DEFAULT_REQUEST_CODE;
    /**
     * Maps the lowercased condition text to a short label for the condition bitmap, with several
     * phrasings sharing one label. For example, "Patchy light rain" lowercases to "patchy light
     * rain" and yields "Light Rain". A null context, or any text not listed (including "sunny"
     * itself), yields "Sunny".
     */
    public static String getConditionLabel(Context context, String condition) {
        if (context != null) {
            switch(condition.toLowerCase()) {
                case "mist":
                    return "Mist";
                case "patchy rain possible":
                    return "Rain Possible";
                case "clear":
                    return "Clear";
                case "partly cloudy":
                    return "Partly";
                case "cloudy":
                    return "Cloudy";
                case "moderate or heavy freezing rain":
                case "light freezing rain":
                    return "Freezing Rain";
                case "torrential rain shower":
                case "heavy rain":
                    return "Heavy Rain";
                case "moderate rain":
                case "moderate rain at times":
                case "moderate or heavy rain shower":
                    return "Moderate Rain";
                case "patchy moderate snow":
                case "moderate snow":
                    return "Snow";
                case "light snow showers":
                    return "Snow Showers";
                case "heavy snow":
                case "patchy heavy snow":
                case "moderate or heavy snow showers":
                    return "Heavy Snow";
                case "moderate or heavy snow with thunder":
                case "patchy light snow with thunder":
                    return "Snow Thunder";
                case "moderate or heavy rain with thunder":
                case "patchy light rain with thunder":
                    return "Rain Thunder";
                // Listed apart from the other heavy-rain phrasings but returns the same label as
                // them.
                case "heavy rain at times":
                    return "Heavy Rain";
                case "patchy light rain":
                case "light rain":
                case "light rain shower":
                    return "Light Rain";
                case "patchy snow possible":
                case "patchy light snow":
                case "light snow":
                case "blowing snow":
                    return "Light Snow";
                case "thundery outbreaks possible":
                    return "Thunder";
                default:
                    return "Sunny";
            }
        } else {
            return "Sunny";
        }
    }
    /**
     * Starts one refresh for a widget: it pushes a placeholder view right away, then queues a
     * network request whose listeners handle the final state later. newOptions may be null; in
     * that case the placeholder carries only the layout choice and tap intent, with no sizing or
     * text.
     */
    public static void fetchWeatherForWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both limits come from default shared preferences and feed the base-size rule below; 145
        // and 200 apply when nothing was stored.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;

        // Step 1: Check whether the full widget is enabled
        boolean fitCompleted = prefs.getBoolean("WeatherWidgetProviderR", false);

        if (!fitCompleted) {
            // Locked widget: tapping the button opens the app's store page
            views = new RemoteViews(context.getPackageName(), R.layout.google_fit_widget_layout);

            // ACTION_VIEW with a market: URI opens the store listing for this app's own package
            // name.
            Intent setupIntent = new Intent(Intent.ACTION_VIEW);
            setupIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent
            // for this intent. FLAG_IMMUTABLE states the mutability that Android 12 and later
            // require.
            PendingIntent setupPending = PendingIntent.getActivity(
                    context,
                    0,
                    setupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btnGoogleFitLogin, setupPending);

        } else {
            // Full weather widget
            views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_res);

            // Optional: adjust visibility of components based on settings
            boolean showToday = prefs.getBoolean("improve_visibility", false);
            // containerTodayData is shown only when improve_visibility is true; GONE also removes
            // the space it would take in the layout.
            if (showToday) {
                views.setViewVisibility(R.id.containerTodayData, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.containerTodayData, View.GONE);
            }

        }
        // Tap action on the root container
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.main_container, appWidgetId, WeatherWidgetProviderR.class);

        // Per-widget location, falling back to the default weather location
        SharedPreferences prefs2 = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);

        // Locations live in a separate private file, WeatherWidgetPrefs, under a key built from
        // the widget id, so each widget can track its own place. A widget with no stored entry
        // uses getDefaultWeatherLocation.
        String perWidgetKey = WidgetUtils.indexedName(appWidgetId, "location");
        String loc = prefs2.getString(perWidgetKey, WeatherIntentHelp.getDefaultWeatherLocation(context));

        // Extract city name for display
        String cityForDisplay = "Unknown";
        // Only the text before the first comma is shown, so "Paris, France" displays "Paris". A
        // string made only of commas splits into an empty array, and then the whole loc is kept; a
        // null or empty loc leaves "Unknown".
        if (loc != null && !loc.isEmpty()) {
            String[] parts = loc.split(",");
            cityForDisplay = parts.length > 0 ? parts[0].trim() : loc;
        }
        // Set city name
        if (newOptions != null) {
            // Bundle.getInt returns 0 for a missing key, so options without size entries give a
            // base size of 0, and every size derived below is then 0.
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int baseSize;
            // This base-size rule is shared with the other two drawing methods. With the defaults,
            // a 250x120 widget has a height under 145, so baseSize = min(250, 200) = 200, while a
            // 300x180 widget uses min(300, 180) = 180. The cap keeps a wide but short widget from
            // scaling its text by its full width.
            if (height < minHeightThreshold) {
                // Height is critically small - use width for scaling but with safety cap
                baseSize = Math.min(width, maxWidthForScaling);
                Log.d("WeatherWidgetProvider", "Height too small - using capped width for scaling: " + baseSize);
            } else {
                // Normal case - use conservative smaller dimension
                baseSize = Math.min(width, height);
                Log.d("WeatherWidgetProvider", "Using standard smaller dimension: " + baseSize);
            }

            // All sizes are fractions of baseSize in dp. At baseSize 200 the text is 15, padding
            // 12, the city top margin 7, the temperature top margin 26 and the condition top
            // margin 80.
            float conditionTextSize = baseSize * 0.075f;
            float padding = baseSize * 0.06f;

            // City name
            views.setImageViewBitmap(R.id.city_name,
                    TextBitmapCreator.createTextBitmap(context,cityForDisplay , conditionTextSize, 15,17,false));

            // MARGIN_START follows layout direction, so in right-to-left locales the padding lands
            // on the right edge.
            views.setViewLayoutMargin(R.id.city_name, android.widget.RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.city_name, android.widget.RemoteViews.MARGIN_TOP, baseSize * 0.035f, TypedValue.COMPLEX_UNIT_DIP);

            // These margins equal the ones renderWeather and showErrorState set, so the
            // placeholder lines up with the final view. Precipitation, humidity and wind are
            // offset from the bottom edge rather than the top.
            float dataMarginTop = baseSize * 0.13f;
            float weatherIconSize = baseSize * 0.4f;
            float weatherMaxMin = baseSize * 0.25f;
            float weatherbottom = baseSize * 0.02f;
            views.setViewLayoutMargin(R.id.current_temp, RemoteViews.MARGIN_TOP, dataMarginTop, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.current_temp, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_TOP, weatherIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.precipitation_text, RemoteViews.MARGIN_BOTTOM, weatherMaxMin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.precipitation_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.humidity_text, RemoteViews.MARGIN_BOTTOM, dataMarginTop, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.humidity_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.wind_text, RemoteViews.MARGIN_BOTTOM, weatherbottom, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.wind_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            // Set default text while loading
            views.setImageViewBitmap(R.id.current_temp,
                    TextBitmapCreator.createTextBitmap(context,  "Loading...", baseSize * 0.1f, 15,18,false));


        }
        // Pushed before the request is queued, so the widget shows the placeholder while the
        // forecast loads; a later full update replaces it wholesale.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Uri.encode percent-escapes everything outside the unreserved characters, so "New York,
        // US" becomes "New%20York%2C%20US" in the query.
        String encodedLocation = Uri.encode(loc);
        String apiKey = ApiKeyProvider.getApiKey();

        // Asks the forecast endpoint for three days with air quality off; renderWeather reads only
        // the current block and the first forecastday entry.
        String url = ApiKeyProvider.getBaseUrl() + "forecast.json?key="
                + apiKey
                + "&q="
                + encodedLocation
                + "&aqi=no&days=3";

        // The request runs on the queue's own threads, and this method returns without waiting for
        // it.
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        String finalLoc = loc;
        // With this JsonObjectRequest constructor, the first handler is the success listener and
        // the second is the error listener. Both receive the widget id, options and location, with
        // their arguments in different orders and trailing values 20 and 21.
        Request weatherRequest = new JsonObjectRequest(url, new LocationWidgetResponseHandler(context, appWidgetManager, appWidgetId, newOptions, loc , 20), new LocationWidgetResponseHandler(context, appWidgetManager, appWidgetId, finalLoc, newOptions, 21));
        // DefaultRetryPolicy(10000, 2, 1f) sets a 10 s first timeout and up to 2 retries, and each
        // retry adds the current timeout times 1. Attempts therefore wait 10, 20 and 40 s before
        // the error listener fires.
        weatherRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 2, 1f));
        queue.add(weatherRequest);
    }
    /**
     * Refreshes each id the system passes, reading that widget's own current size options, and
     * then arms the repeating refresh alarm.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, WeatherWidgetProviderR.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            fetchWeatherForWidget(context, appWidgetManager, appWidgetId, options);
        }

        // Schedule next update every 30 min
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // onDeleted makes the same helper call with the same action, so the PendingIntent built
        // there can match this one when the alarm is cancelled. onReceive handles this action by
        // refreshing every widget of this provider.
        Intent intent = TextFormatter.createActionIntent(context, WeatherWidgetProviderR.class, "com.renroza.glass.widgets.WIDGET_UPDATE");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each onUpdate
        // replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 30 * 60 * 1000 = 1,800,000 ms. ELAPSED_REALTIME counts time since boot and does not wake
        // a sleeping device, so a due alarm waits until the device wakes; repeating alarms are
        // also inexact on newer Android versions.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 30 * 60 * 1000, 30 * 60 * 1000, pendingIntent);

    }

    /**
     * Draws the full weather view from a forecast JSON response. It rebuilds the layout choice and
     * picks an icon from the condition text and day flag. When newOptions is present, it also
     * sizes every element and renders each value as a text bitmap. Any missing field throws
     * JSONException before updateAppWidget, so the widget keeps whatever it last showed.
     */
    public static void renderWeather(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, JSONObject weatherResponse, Bundle newOptions) {
        try {

            // Get preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

            RemoteViews views;

            // Step 1: Check whether the full widget is enabled
            boolean fitCompleted = prefs.getBoolean("WeatherWidgetProviderR", false);

            if (!fitCompleted) {
                // Locked widget: tapping the button opens the app's store page
                views = new RemoteViews(context.getPackageName(), R.layout.google_fit_widget_layout);

                Intent setupIntent = new Intent(Intent.ACTION_VIEW);
                setupIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent setupPending = PendingIntent.getActivity(
                        context,
                        0,
                        setupIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.btnGoogleFitLogin, setupPending);

            } else {
                // Full weather widget
                views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_res);

                // Optional: adjust visibility of components based on settings
                boolean showToday = prefs.getBoolean("improve_visibility", false);
                if (showToday) {
                    views.setViewVisibility(R.id.containerTodayData, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.containerTodayData, View.GONE);
                }

            }
            // The response must hold location, current with a condition object, and
            // forecast.forecastday; the entry at index 0 is taken as today.
            JSONObject location = weatherResponse.getJSONObject("location");
            JSONObject current = weatherResponse.getJSONObject("current");
            JSONObject conditionObj = current.getJSONObject("condition");

            // Today's forecast info
            JSONObject forecastObj = weatherResponse.getJSONObject("forecast");
            JSONArray forecastDays = forecastObj.getJSONArray("forecastday");
            // An empty forecastday array makes getJSONObject(0) throw JSONException, which the
            // catch below handles.
            JSONObject todayForecast = forecastDays.getJSONObject(0);
            JSONObject todayDay = todayForecast.getJSONObject("day");

            // City name
            String cityName = location.getString("name");

            // Temperature unit preference
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // When show_temp_fahrenheit is false, the rounded temp_c value is shown as it is.
            boolean showFahrenheit = sharedPreferences.getBoolean("show_temp_fahrenheit", false);

// Temperature conversion with logging
            double tempC = current.getDouble("temp_c");
            int temp;
            if (showFahrenheit) {
                // tempC is a double, so the expression is computed in floating point: 21.4 gives
                // 21.4 * 9 / 5 + 32 = 70.52, which rounds to 71. Math.round rounds halves up, so
                // -0.5 becomes 0.
                double tempF = (tempC * 9/5) + 32;
                temp = (int) Math.round(tempF);
                Log.d("Temperature", "Converted to Fahrenheit: " + temp);
            } else {
                temp = (int) Math.round(tempC);
                Log.d("Temperature", "Using Celsius: " + temp);
            }
            // Condition text and day/night flag
            String condition = conditionObj.getString("text");
            // Only is_day == 1 selects a day icon; any other value picks the night variant.
            int isDay = current.getInt("is_day");

            // Set weather icon
            int iconResId = R.drawable.icon_sunny;

            if (context != null) {
                // Matching is on the lowercased text, so casing in the response does not matter.
                // The groupings differ from getConditionLabel: "patchy rain possible" gets the
                // rain icon while its label is "Rain Possible", and "thundery outbreaks possible"
                // uses the thunder-rain icon.
                switch (condition.toLowerCase()) {

                    case "mist":
                        iconResId = (isDay == 1) ? R.drawable.mist_day : R.drawable.mist_night;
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
                        iconResId = (isDay == 1) ? R.drawable.rain_day : R.drawable.rain_night;
                        break;

                    case "moderate or heavy snow with thunder":
                    case "patchy light snow with thunder":
                        iconResId = (isDay == 1) ? R.drawable.icon_thunder_snow_day : R.drawable.icon_thunder_snow_night;
                        break;

                    case "moderate or heavy rain with thunder":
                    case "patchy light rain with thunder":
                    case "thundery outbreaks possible":
                        iconResId = (isDay == 1) ? R.drawable.icon_thunder_rain_day : R.drawable.icon_thunder_rain_night;
                        break;

                    case "moderate or heavy freezing rain":
                    case "light freezing rain":
                        iconResId = (isDay == 1) ? R.drawable.icon_heavy_freezingrain_day : R.drawable.icon_heavy_freezingrain_night;
                        break;

                    case "patchy moderate snow":
                    case "moderate snow":
                    case "patchy heavy snow":
                    case "heavy snow":
                    case "patchy snow possible":
                    case "patchy light snow":
                    case "light snow":
                    case "blowing snow":
                        iconResId = (isDay == 1) ? R.drawable.snow_day : R.drawable.icon_snow_night;
                        break;

                    case "light snow showers":
                    case "moderate or heavy snow showers":
                        iconResId = (isDay == 1) ? R.drawable.icon_snow_showers_day : R.drawable.icon_snow_show_night;
                        break;

                    case "cloudy":
                        iconResId = (isDay == 1) ? R.drawable.clouds_day : R.drawable.clouds_night;
                        break;

                    // clear and sunny share the sun icon by day and moon-and-stars by night; the
                    // default repeats this pair for any unlisted text.
                    case "clear":
                    case "sunny":
                        iconResId = (isDay == 1) ? R.drawable.icon_sunny : R.drawable.gwidgets_moon_stars_icon;
                        break;

                    case "partly cloudy":
                        iconResId = (isDay == 1) ? R.drawable.icon_partly_day : R.drawable.icon_partly_night;
                        break;

                    default:
                        iconResId = (isDay == 1) ? R.drawable.icon_sunny : R.drawable.gwidgets_moon_stars_icon;
                        break;
                }
            }
            views.setImageViewResource(R.id.weather_icon, iconResId);

            // Get forecast data for other fields
            double maxTempC = todayDay.getDouble("maxtemp_c");
            double minTempC = todayDay.getDouble("mintemp_c");
            // Precipitation, humidity and wind come from the current block, not from the day
            // forecast.
            double precipitation = current.getDouble("precip_mm");
            int humidity = current.getInt("humidity");
            double wind = current.getDouble("wind_kph");



            // Without options no size is known, so only the layout choice, the icon and the tap
            // intent are applied, and no text bitmaps are drawn.
            if (newOptions != null) {
                int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                int baseSize;
                if (height < minHeightThreshold) {
                    // Height is critically small - use width for scaling but with safety cap
                    baseSize = Math.min(width, maxWidthForScaling);
                    Log.d("WeatherWidgetProvider", "Height too small - using capped width for scaling: " + baseSize);
                } else {
                    // Normal case - use conservative smaller dimension
                    baseSize = Math.min(width, height);
                    Log.d("WeatherWidgetProvider", "Using standard smaller dimension: " + baseSize);
                }

                // At baseSize 200 the icon is a 64 dp square with a 16 dp end margin and a 22 dp
                // top margin; the temperature text is 40 and the other lines are 15.
                float buttonHeight = baseSize * 0.32f;
                float weatherIconSize = baseSize * 0.4f;
                float padding = baseSize * 0.06f;
                float conditionTextSize = baseSize * 0.075f;
                float dataMarginTop = baseSize * 0.13f;
                float weatherIconHight = baseSize * 0.08f;
                float weatherIconTop = baseSize * 0.11f;
                float weatherMaxMin = baseSize * 0.25f;
                float weatherbottom = baseSize * 0.02f;
                views.setViewLayoutHeight(R.id.weather_icon, buttonHeight, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.weather_icon, buttonHeight, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_END, weatherIconHight, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_TOP, weatherIconTop, TypedValue.COMPLEX_UNIT_DIP);

                // City name
                views.setImageViewBitmap(R.id.city_name,
                        TextBitmapCreator.createTextBitmap(context, cityName, conditionTextSize, 15,17,false));

                views.setViewLayoutMargin(R.id.city_name, android.widget.RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.city_name, android.widget.RemoteViews.MARGIN_TOP, baseSize * 0.035f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.current_temp, RemoteViews.MARGIN_TOP, dataMarginTop, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.current_temp, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_TOP, weatherIconSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.precipitation_text, RemoteViews.MARGIN_BOTTOM, weatherMaxMin, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.precipitation_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.humidity_text, RemoteViews.MARGIN_BOTTOM, dataMarginTop, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.humidity_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.wind_text, RemoteViews.MARGIN_BOTTOM, weatherbottom, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.wind_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

                // Weather values rendered as bitmaps
                views.setImageViewBitmap(R.id.current_temp,
                        TextBitmapCreator.createTextBitmap(context, String.format(Locale.getDefault(), "%d°", temp), baseSize * 0.2f, 15,18,false));
                // With an English default locale, precipitation 1.24 gives "Precipitation: 1.2 mm"
                // and humidity 82 gives "Humidity: 82%", because %% prints one percent sign. Wind
                // 13.7 gives "Wind: 14 km/h". Locale.getDefault also sets the decimal separator,
                // so some locales print 1,2.
                views.setImageViewBitmap(R.id.precipitation_text,
                        TextBitmapCreator.createTextBitmap(context,  String.format(Locale.getDefault(), "Precipitation: %.1f mm", precipitation), conditionTextSize, 15,17,false));
                views.setImageViewBitmap(R.id.humidity_text,
                        TextBitmapCreator.createTextBitmap(context,  String.format(Locale.getDefault(), "Humidity: %d%%", humidity), conditionTextSize, 15,17,false));
                views.setImageViewBitmap(R.id.wind_text,
                        TextBitmapCreator.createTextBitmap(context,  String.format(Locale.getDefault(), "Wind: %.0f km/h", wind), conditionTextSize, 15,17,false));
                // The condition line shows getConditionLabel's short label, not the raw condition
                // text from the response.
                views.setImageViewBitmap(R.id.weather_condition,
                        TextBitmapCreator.createTextBitmap(context,  getConditionLabel(context, condition), conditionTextSize, 15,17,false));

            }

            // Set on main_container for both the locked and full layouts, as the other two drawing
            // methods do.
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.main_container, appWidgetId, WeatherWidgetProviderR.class);


            // always update
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (JSONException e) {
            // Only JSONException is caught here; the error is logged and the widget is left
            // unchanged.
            Log.e("WeatherWidgetProvider", "Error parsing weather data", e);
        }
    }



    /**
     * Draws the failure view for one widget, using the same layout choice and base-size margins as
     * a successful render. The city comes from loc, the condition slot shows "Tap To Retry" and
     * the temperature slot shows "Error". No network call is made here; a tap goes through the
     * intent that setupWeatherIntent sets on main_container.
     */
    public static void showErrorState(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId, String loc, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        boolean fitCompleted = prefs.getBoolean("WeatherWidgetProviderR", false);

        // Uses the same city rule as fetchWeatherForWidget: the text before the first comma, or
        // "Unknown" for a null or empty loc.
        String cityForDisplay = "Unknown";
        if (loc != null && !loc.isEmpty()) {
            String[] parts = loc.split(",");
            cityForDisplay = parts.length > 0 ? parts[0].trim() : loc;
        }
        RemoteViews views;

        if (!fitCompleted) {
            // Locked widget: tapping the button opens the app's store page
            views = new RemoteViews(context.getPackageName(), R.layout.google_fit_widget_layout);

            Intent setupIntent = new Intent(Intent.ACTION_VIEW);
            setupIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent setupPending = PendingIntent.getActivity(
                    context,
                    0,
                    setupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.btnGoogleFitLogin, setupPending);

        } else {
            // Full weather widget
            views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_res);

            // Optional: adjust visibility of components based on settings
            boolean showToday = prefs.getBoolean("improve_visibility", false);
            if (showToday) {
                views.setViewVisibility(R.id.containerTodayData, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.containerTodayData, View.GONE);
            }

        }
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.main_container, appWidgetId, WeatherWidgetProviderR.class);
        if (newOptions != null) {
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int baseSize;
            if (height < minHeightThreshold) {
                // Height is critically small - use width for scaling but with safety cap
                baseSize = Math.min(width, maxWidthForScaling);
                Log.d("WeatherWidgetProvider", "Height too small - using capped width for scaling: " + baseSize);
            } else {
                // Normal case - use conservative smaller dimension
                baseSize = Math.min(width, height);
                Log.d("WeatherWidgetProvider", "Using standard smaller dimension: " + baseSize);
            }

            // At baseSize 200 the retry text is 16, slightly larger than the other lines at 15,
            // and "Error" is 24.
            float couditiontext = baseSize * 0.080f;
            float weatherIconSize = baseSize * 0.4f;
            float padding = baseSize * 0.06f;
            float conditionTextSize = baseSize * 0.075f;
            float dataMarginTop = baseSize * 0.13f;
            float weatherMaxMin = baseSize * 0.25f;
            float weatherbottom = baseSize * 0.02f;



            // City name
            views.setImageViewBitmap(R.id.city_name,
                    TextBitmapCreator.createTextBitmap(context,cityForDisplay , conditionTextSize, 15,17,false));

            views.setViewLayoutMargin(R.id.city_name, android.widget.RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.city_name, android.widget.RemoteViews.MARGIN_TOP, baseSize * 0.035f, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.current_temp, RemoteViews.MARGIN_TOP, dataMarginTop, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.current_temp, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_TOP, weatherIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_condition, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.precipitation_text, RemoteViews.MARGIN_BOTTOM, weatherMaxMin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.precipitation_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.humidity_text, RemoteViews.MARGIN_BOTTOM, dataMarginTop, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.humidity_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.wind_text, RemoteViews.MARGIN_BOTTOM, weatherbottom, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.wind_text, RemoteViews.MARGIN_START, padding, TypedValue.COMPLEX_UNIT_DIP);

            views.setImageViewBitmap(R.id.weather_condition,
                    TextBitmapCreator.createTextBitmap(context, "Tap To Retry",couditiontext, 15,17,false));
            views.setImageViewBitmap(R.id.current_temp,
                    TextBitmapCreator.createTextBitmap(context, "Error",baseSize * 0.12f, 13,18,false));

        }
        // Pushed even when newOptions is null, which leaves only the layout choice and the tap
        // intent.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Runs on resize and performs a complete refresh, including a new network request. The
     * placeholder shows the new size at once, and the response is then drawn at that size.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        fetchWeatherForWidget(context, appWidgetManager, appWidgetId, newOptions);

        // Log the new size
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("WeatherWidgetProvider", "Widget resized: " + appWidgetId + " - Width: " + minWidth + ", Height: " + minHeight);
    }

    /**
     * The repeating alarm is cancelled only when WidgetUtils reports no remaining widgets of this
     * provider, so deleting one of several widgets leaves the refresh running.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Clean up if no widgets left
        super.onDeleted(context, appWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, WeatherWidgetProviderR.class);

        if (widgetIds.length == 0) {
            // Built the same way as in onUpdate, so AlarmManager.cancel can match the scheduled
            // alarm; cancel compares intents by filterEquals, which ignores extras.
            Intent intent = TextFormatter.createActionIntent(context, WeatherWidgetProviderR.class, "com.renroza.glass.widgets.WIDGET_UPDATE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // getSystemService can return null, and in that case the cancel is skipped.
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate, onDeleted and
     * the other callbacks. The switch then handles this provider's two custom actions; any other
     * action passes through with no further effect.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // A switch on a null String throws NullPointerException, so intents without an action stop
        // here.
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            // This is the action given to createActionIntent for the repeating alarm; it refreshes
            // every widget of this provider, each with its own options.
            case "com.renroza.glass.widgets.WIDGET_UPDATE":
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // Only update widgets that use this provider
                int[] widgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, WeatherWidgetProviderR.class);
                for (int widgetId : widgetIds) {
                    Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
                    fetchWeatherForWidget(context, appWidgetManager, widgetId, options);
                }
                break;
            // Refreshes only the ids in EXTRA_APPWIDGET_IDS, and a missing or empty array does
            // nothing. Each fetch rereads the per-widget location, so any location stored before
            // this broadcast is used.
            case "com.example.weatherwidget.LOCATION_UPDATED":
                // Handle location update for specific widgets
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {

                    // Update specific widgets with new location

                    AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
                    for (int appWidgetId : appWidgetIds) {
                        // Get widget options
                        Bundle options = appWidgetManager2.getAppWidgetOptions(appWidgetId);

                        // Fetch weather with new location
                        fetchWeatherForWidget(context, appWidgetManager2, appWidgetId, options);

                    }
                }
                break;

        }


    }

    static {
        // Runs once when the class is loaded, before any static member is used.
        DEFAULT_REQUEST_CODE = AppWidgetManager.INVALID_APPWIDGET_ID;
    }
}
