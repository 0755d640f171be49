/*
 * Runs a home-screen weather widget that shows a location's current conditions and a three-day
 * min/max forecast, drawing its text as bitmaps scaled to the widget's size. Each refresh goes
 * through updateWidget, which is reached from onUpdate, a resize, the 30-minute alarm broadcast or
 * a location-updated broadcast. updateWidget reads the widget's saved location, pushes a first
 * view with the place name and date, and queues a Volley request whose result goes to
 * LocationWidgetResponseHandler. applyWeatherData rebuilds the full view from a parsed response,
 * and showErrorState draws dashes instead; applyWeatherData falls back to showErrorState when
 * parsing fails. All three builders read the same default preferences for layout choice, border
 * and size thresholds, and repeat one size rule and set of margin ratios; the repeating alarm is
 * set in onUpdate and cancelled in onDeleted once no widget of this provider is left.
 */
package com.renroza.glass.widgets.componants.weather_res;

import text.TextFormatter;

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
import android.widget.RemoteViews;


import apikey.ApiKeyProvider;

import app.weather.update.LocationWidgetResponseHandler;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorColor;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import utils.WidgetUtils;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

/**
 * The builders are static and take the context, manager and widget id as arguments, so nothing is
 * kept in fields between calls; what lasts between refreshes lives in SharedPreferences and in the
 * pending alarm.
 */
public class LocationAndWeatherWidgetR extends AppWidgetProvider {
    /**
     * Used as the request code for every PendingIntent here; the alarm intent in onUpdate and the
     * one in onDeleted must share it so that cancel can find the scheduled alarm.
     */
    public static final int NONE = 0;

    /**
     * Chooses the icon for an API condition phrase, giving the day drawable only when isDay is
     * exactly 1 and the night drawable for any other value, such as 0. A null context returns the
     * sun icon whatever isDay is; otherwise the context is not used.
     */
    public static int getWeatherIconRes(Context context, String conditionText, int isDay) {
        if (context == null) {
            return R.drawable.sun_white_png;
        }

        // Matching is on the whole lowercased phrase, so "Light rain" matches, but any extra word
        // or trailing space falls to the default. Example: "Patchy light snow" with isDay 0
        // returns clouds_and_snow_popping_up_moon_png.
        switch (conditionText.toLowerCase()) {
            case "sunny":
            case "clear":
                return isDay == 1 ? R.drawable.sun_white_png : R.drawable.moon_white_png;

            case "partly cloudy":
                return isDay == 1 ? R.drawable.clouds_midium_png : R.drawable.clouds_moon_png;

            case "cloudy":
                return isDay == 1 ? R.drawable.cloud_white_png : R.drawable.cloud_moon_white_png;

            // Every rain strength, from possible patches to torrential showers, shares one
            // day/night icon pair; strength shows only in the label from getConditionLabel.
            case "patchy rain possible":
            case "patchy light rain":
            case "light rain":
            case "light rain shower":
            case "moderate rain":
            case "heavy rain":
            case "torrential rain shower":
            case "heavy rain at times":
            case "moderate rain at times":
            case "moderate or heavy rain shower":
                return isDay == 1 ? R.drawable.rain_sun_png : R.drawable.rain_moon_png;

            // Rain with thunder and "thundery outbreaks possible" share the storm pair, even
            // though getConditionLabel gives the latter its own "Thunder" label.
            case "patchy light rain with thunder":
            case "thundery outbreaks possible":
            case "moderate or heavy rain with thunder":
                return isDay == 1 ? R.drawable.rain_stooms_arends_bg_png : R.drawable.rain_stooms_moon_png;

            case "patchy light snow":
            case "light snow":
            case "patchy moderate snow":
            case "moderate snow":
            case "patchy heavy snow":
            case "heavy snow":
            case "patchy snow possible":
            case "blowing snow":
                return isDay == 1 ? R.drawable.clouds_and_snow_popping_up_png :
                        R.drawable.clouds_and_snow_popping_up_moon_png;

            // Snow showers have their own icon pair, separate from the snow group above, although
            // getConditionLabel groups "moderate or heavy snow showers" with "Heavy Snow".
            case "light snow showers":
            case "moderate or heavy snow showers":
                return isDay == 1 ? R.drawable.snow_showers_sun_png : R.drawable.snow_showers_moon_png;

            case "moderate or heavy snow with thunder":
            case "patchy light snow with thunder":
                return isDay == 1 ? R.drawable.snow_storm_png : R.drawable.snow_storm_moon_png;

            case "mist":
                return isDay == 1 ? R.drawable.mist_icon_png : R.drawable.mist_moon_icon_png;

            case "light freezing rain":
            case "moderate or heavy freezing rain":
                return isDay == 1 ? R.drawable.rain_and_snow_sun_png : R.drawable.rain_and_snow_moon_png;

            // Unlisted phrases, fog or sleet for example, fall back to the clear-sky pair, so they
            // still follow day and night.
            default:
                return isDay == 1 ? R.drawable.sun_white_png : R.drawable.moon_white_png;
        }
    }

    /**
     * Turns an API condition phrase into the short label drawn in the condition slot. Its groups
     * differ from the icon groups: "thundery outbreaks possible" gives "Thunder" but the
     * rain-storm icon, and "light snow showers" gives "Snow Showers" while "moderate or heavy snow
     * showers" gives "Heavy Snow".
     */
    public static String getConditionLabel(Context context, String conditionText) {
        if (context == null) {
            return "Sunny";
        }

        // Unlisted phrases and a null context both return "Sunny", with no day or night
        // distinction here.
        switch (conditionText.toLowerCase()) {
            case "sunny":
                return "Sunny";
            case "clear":
                return "Clear";
            case "partly cloudy":
                return "Partly Cloudy";
            case "cloudy":
                return "Cloudy";
            case "patchy rain possible":
                return "Rain Possible";
            case "patchy light rain":
            case "light rain":
            case "light rain shower":
                return "Light Rain";
            case "moderate rain":
            case "moderate rain at times":
            case "moderate or heavy rain shower":
                return "Moderate Rain";
            case "heavy rain":
            case "torrential rain shower":
            case "heavy rain at times":
                return "Heavy Rain";
            case "patchy light rain with thunder":
            case "moderate or heavy rain with thunder":
                return "Rain Thunder";
            case "thundery outbreaks possible":
                return "Thunder";
            case "patchy light snow":
            case "light snow":
            case "patchy snow possible":
            case "blowing snow":
                return "Light Snow";
            case "patchy moderate snow":
            case "moderate snow":
                return "Snow";
            case "patchy heavy snow":
            case "heavy snow":
            case "moderate or heavy snow showers":
                return "Heavy Snow";
            case "light snow showers":
                return "Snow Showers";
            case "moderate or heavy snow with thunder":
            case "patchy light snow with thunder":
                return "Snow Thunder";
            case "mist":
                return "Mist";
            case "light freezing rain":
            case "moderate or heavy freezing rain":
                return "Freezing Rain";
            default:
                return "Sunny";
        }
    }

    /**
     * Builds and pushes a first view for one widget, with its place name, the date and size-based
     * margins, then starts the network fetch. It returns before any weather data arrives.
     * newOptions is the sizing bundle, either from a resize or from getAppWidgetOptions.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Size-rule thresholds in dp, defaulting to 145 and 200. They are read on every call, so a
        // changed preference takes effect at the next refresh.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;

        // The default false selects the unsupported layout with a store button instead of the
        // weather layout. The same test is repeated in the other two builders, so all three show
        // the same layout.
        if (prefs.getBoolean("LocationAndWeatherWidgetR", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.large_weather_widget);
            boolean showBorder = prefs.getBoolean("improve_visibility", false);

            // The border view is shown only when the improve_visibility preference is set;
            // otherwise it is GONE and takes no layout space.
            if (showBorder) {
                views.setViewVisibility(R.id.border, android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.border, android.view.View.GONE);
            }

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.dont_support_widget);

            // Opens this package's store listing. FLAG_IMMUTABLE is required for PendingIntents on
            // Android 12 and later. Every widget uses request code NONE with the same data, so
            // they all share one PendingIntent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            views.setOnClickPendingIntent(R.id.btn_more_info_id, PendingIntent.getActivity(context, NONE, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }



        // Hands the tap target R.id.weather to WeatherIntentHelp with this widget's id and
        // provider class; it is set again on every rebuilt view, because each builder starts from
        // a fresh RemoteViews.
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather, appWidgetId, LocationAndWeatherWidgetR.class);

        // Each widget keeps its own location under a key built from its id by
        // WidgetUtils.indexedName. A widget with nothing saved uses
        // WeatherIntentHelp.getDefaultWeatherLocation.
        SharedPreferences preferences = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        String finalLocation = preferences.getString(WidgetUtils.indexedName(appWidgetId, "location"),
                WeatherIntentHelp.getDefaultWeatherLocation(context));

        String locationName;
        // Only the text before the first comma is shown. Example: "Paris, Ile-de-France, France"
        // becomes "Paris". A value of just "," splits to an empty array, because split drops
        // trailing empty strings, so the full "," is kept.
        if (finalLocation == null || finalLocation.isEmpty()) {
            locationName = "Unknown";
        } else {
            String[] parts = finalLocation.split(",");
            locationName = parts.length > 0 ? parts[0].trim() : finalLocation;
        }

        Log.d("Weather3dayForecast", "Loading widget " + appWidgetId + " with location: " + finalLocation);

        // Width comes from newOptions when given, otherwise from the manager's stored options with
        // 200 as the default.
        int widgetWidthDp = newOptions != null ?
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) :
                appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);

        int widgetHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int smallerDimension;

        // A short widget scales by its width, capped at maxWidthForScaling; a taller one scales by
        // its smaller side. Example: 250×120 dp has height below 145, so min(250, 200) = 200. A
        // 180×300 dp widget gives min(180, 300) = 180. A bundle without the size keys yields 0
        // from getInt and so zero-sized text.
        if (widgetHeightDp < minHeightThreshold) {
            smallerDimension = Math.min(widgetWidthDp, maxWidthForScaling);
            Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
        } else {
            smallerDimension = Math.min(widgetWidthDp, widgetHeightDp); //✅ ใช้ค่าต่ำสุด
            Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
        }

        // The same colour array is used for the location line in all three builders, so the line
        // looks the same in every state.
        int[] modeColors = {18, 17, 17, 17};
        String text = "in " + locationName;

        // Text height is 11.5% of the scaling size; at 200 dp that is 23.
        views.setImageViewBitmap(R.id.locationNameText, TextBitmapCreatorColor.createTextBitmap(context,
                text,
                smallerDimension * 0.115f, 15, modeColors, false));

        // All margins are fractions of the scaling size in dp, which keeps the layout proportional
        // when the widget is resized. At 200 dp the top margins are date 2, tempNow 30, location
        // 60, tempToday 90 and tempFeelsLikeToday 118, stacking the lines in that order.
        // setViewLayoutMargin exists only from Android 12 (API 31).
        views.setViewLayoutMargin(R.id.feelsLikeDayText, RemoteViews.MARGIN_TOP, (smallerDimension * 0.01f),
                TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.feelsLikeDayText, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.tempToday, RemoteViews.MARGIN_TOP,  (smallerDimension * 0.45f),
                TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.tempToday, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.tempFeelsLikeToday, RemoteViews.MARGIN_TOP, (smallerDimension * 0.59f),
                TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.tempFeelsLikeToday, RemoteViews.MARGIN_START, (smallerDimension *0.06f),
                TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.tempNow, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.tempNow, RemoteViews.MARGIN_TOP, (smallerDimension * 0.15f),
                TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.locationNameText, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.locationNameText, RemoteViews.MARGIN_TOP, (smallerDimension * 0.3f),
                TypedValue.COMPLEX_UNIT_DIP);


        // Makes the location block visible, in case the layout defines it as hidden.
        views.setViewVisibility(R.id.locationLayout, android.view.View.VISIBLE);

        // Update date text
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        String day = dayFormat.format(currentDate.getTime());
        String month = monthFormat.format(currentDate.getTime());
        // Formats as short weekday, two-digit day and short month name in the device locale; the
        // same pattern appears in every builder.
        text = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(currentDate.getTime());

        views.setImageViewBitmap(R.id.feelsLikeDayText, TextBitmapCreator.createTextBitmap(context,
                text,
                smallerDimension * 0.115f, 15 , 17, false));

        // Shows the place and date at once, before the fetch. updateAppWidget replaces the whole
        // view set, so the later full rebuild must set everything again rather than add to this
        // one.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // days=3 matches the three forecast slots filled in applyWeatherData. Uri.encode escapes
        // the location, for example "New York, US" becomes "New%20York%2C%20US".
        String apiKey = ApiKeyProvider.getApiKey();
        String encodedLocation = Uri.encode(finalLocation);
        String urlString = ApiKeyProvider.getBaseUrl() + "forecast.json?key="
                + apiKey
                + "&q="
                + encodedLocation
                + "&aqi=no&days=3";

        // The API key is masked so it does not end up in the log
        Log.d("Weather3dayForecast", "Fetching weather data for widget " + appWidgetId + " with URL: "
                + urlString.replace("key=" + apiKey, "key=***"));
        // Requests go to the queue held by RequestQueueHolder for this context, not a new queue
        // per refresh.
        RequestQueue requestQueue = RequestQueueHolder.getRequestQueue(context);

        // With no method argument, JsonObjectRequest issues a GET. One
        // LocationWidgetResponseHandler instance receives the success response and another
        // receives the error; their constructors take location and options in different orders.
        JsonObjectRequest request = new JsonObjectRequest(urlString,
                new LocationWidgetResponseHandler(appWidgetId, context, appWidgetManager, newOptions, finalLocation, 10),
                new LocationWidgetResponseHandler(appWidgetId, context, appWidgetManager, finalLocation, newOptions, 11)
        );

        // Volley retry settings: 10 000 ms initial timeout, at most 2 retries, backoff multiplier
        // 1.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 2, 1f));

        // add is asynchronous; Volley delivers the result to the listeners on the main thread
        // after updateWidget has returned.
        requestQueue.add(request);
    }

    /**
     * Draws the widget with placeholders instead of weather values. It is used as the
     * parse-failure fallback of applyWeatherData and takes the location text to show.
     */
    public static void showErrorState(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String locationName, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        boolean suggestWidget = prefs.getBoolean("LocationAndWeatherWidgetR", false);

        // Clean up location name
        String displayLocation = locationName;
        // Trims the name the same way as updateWidget. When called from applyWeatherData with
        // "Error", there is no comma, so the line reads "in Error". An input of just "," splits to
        // an empty array and is shown unchanged.
        if (locationName == null || locationName.isEmpty()) {
            displayLocation = "Unknown";
        } else {
            String[] parts = locationName.split(",");
            if (parts.length > 0) {
                displayLocation = parts[0].trim();
            }
        }

        RemoteViews views;

        // The test is written inverted compared with the other builders, but the outcome is the
        // same: the weather layout only when the preference is true.
        if (!suggestWidget) {
            views = new RemoteViews(context.getPackageName(), R.layout.dont_support_widget);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            views.setOnClickPendingIntent(R.id.btn_more_info_id, PendingIntent.getActivity(context, NONE, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.large_weather_widget);
            boolean showBorder = prefs.getBoolean("improve_visibility", false);

            if (showBorder) {
                views.setViewVisibility(R.id.border, android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.border, android.view.View.GONE);
            }
        }


        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather, appWidgetId, LocationAndWeatherWidgetR.class);

        // Without a sizing bundle, everything that depends on size is skipped, and only the
        // layout, border and tap target are pushed.
        if (newOptions != null) {
            int widgetWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int widgetHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int smallerDimension;

            if (widgetHeightDp < minHeightThreshold) {
                smallerDimension = Math.min(widgetWidthDp, maxWidthForScaling);
                Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
            } else {
                smallerDimension = Math.min(widgetWidthDp, widgetHeightDp); // ✅ ใช้ค่าต่ำสุด
                Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
            }

            // The colours match the location line of the other builders.
            int[] warningColors = {18, 17, 17, 17};
            String text = "in " + displayLocation;

            views.setImageViewBitmap(R.id.locationNameText, TextBitmapCreatorColor.createTextBitmap(context,
                    text,
                    smallerDimension * 0.115f, 15, warningColors, false));

            views.setViewLayoutMargin(R.id.feelsLikeDayText, RemoteViews.MARGIN_TOP, (smallerDimension * 0.01f),
                    TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.feelsLikeDayText, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                    TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.tempToday, RemoteViews.MARGIN_TOP,  (smallerDimension * 0.45f),
                    TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.tempToday, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                    TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.tempFeelsLikeToday, RemoteViews.MARGIN_TOP, (smallerDimension * 0.59f),
                    TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.tempFeelsLikeToday, RemoteViews.MARGIN_START, (smallerDimension * 0.06f),
                    TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.tempNow, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                    TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.tempNow, RemoteViews.MARGIN_TOP, (smallerDimension *0.15f),
                    TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.locationNameText, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                    TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.locationNameText, RemoteViews.MARGIN_TOP, (smallerDimension * 0.3f),
                    TypedValue.COMPLEX_UNIT_DIP);

            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
            String day = dayFormat.format(currentDate.getTime());
            String month = monthFormat.format(currentDate.getTime());
            text = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(currentDate.getTime());

            views.setImageViewBitmap(R.id.feelsLikeDayText, TextBitmapCreator.createTextBitmap(context,
                    text,
                    smallerDimension * 0.115f, 15 , 17, false));

            // Show error state
            views.setImageViewBitmap(R.id.tempFeelsLikeToday, TextBitmapCreator.createTextBitmap(context,
                    "Error",
                    smallerDimension * 0.11f, 15 , 17, false));

            // The placeholders use the same ids, text sizes and colour arrays as the values in
            // applyWeatherData, so the error view lines up with a normal one. The "Error" label
            // above is drawn at 0.11 against 0.118 for a real condition label.
            views.setImageViewBitmap(R.id.tempNow, TextBitmapCreator.createTextBitmap(context,
                    "--°",
                    smallerDimension * 0.115f, 15 , 17, false));

            views.setImageViewBitmap(R.id.tempToday, TextBitmapCreatorColor.createTextBitmap(context,
                    "feels like --°",
                    smallerDimension * 0.115f, 15 , new int[]{18, 18, 17}, false));
        }


        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Logged at error level every time, including when the view was pushed without any
        // placeholder text.
        Log.e("Weather3dayForecast", "Widget " + appWidgetId + " updated with error state");
    }

    /**
     * Builds the complete view from a parsed forecast response. It needs location.name, and
     * current with temp_c, is_day, humidity, wind_kph, precip_mm and condition.text, and
     * forecast.forecastday entries with day.maxtemp_c, day.mintemp_c and day.condition.text. Each
     * getX call throws JSONException when its key is absent, so a missing key anywhere turns the
     * whole refresh into the error state.
     */
    public static void applyWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, JSONObject response, Bundle newOptions) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

            RemoteViews views;
            if (prefs.getBoolean("LocationAndWeatherWidgetR", false)) {
                views = new RemoteViews(context.getPackageName(), R.layout.large_weather_widget);
                boolean showBorder = prefs.getBoolean("improve_visibility", false);

                if (showBorder) {
                    views.setViewVisibility(R.id.border, android.view.View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.border, android.view.View.GONE);
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.dont_support_widget);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                views.setOnClickPendingIntent(R.id.btn_more_info_id, PendingIntent.getActivity(context, NONE, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }


            // The response is parsed before any view is filled; forecastday index 0 is treated as
            // today.
            JSONObject location = response.getJSONObject("location");
            JSONObject current = response.getJSONObject("current");
            JSONObject todayCondition = current.getJSONObject("condition");

            JSONArray forecastDays = response.getJSONObject("forecast").getJSONArray("forecastday");
            JSONObject today = forecastDays.getJSONObject(0).getJSONObject("day");

            String name = location.getString("name");
            // ✅ เช็คว่าใช้ °F หรือ °C
            SharedPreferences prefFrahren = PreferenceManager.getDefaultSharedPreferences(context);
            // Same default preferences as prefs. With the flag set, every temperature goes through
            // TextFormatter.convert with 9, 5 and 32 before rounding.
            boolean isFahrenheit = prefFrahren.getBoolean("show_temp_fahrenheit", false);

            double tempC = current.getDouble("temp_c");

            // Math.round returns a long, so the result is cast to int. It rounds halves upward:
            // 21.5 gives 22 and -0.5 gives 0.
            int tempCurrent = (int) (isFahrenheit ? Math.round(TextFormatter.convert(tempC, 9.0D, 5.0D, 32.0D)) : Math.round(tempC));

            String todayConditionText = todayCondition.getString("text");
            // is_day is passed as returned; only the value 1 selects day icons.
            int isDay = current.getInt("is_day");

            // The current-condition icon is set even when newOptions is null and no text is drawn.
            views.setImageViewResource(R.id.weatherIcon, getWeatherIconRes(context, todayConditionText, isDay));

            double maxTempC = today.getDouble("maxtemp_c");
            double minTempC = today.getDouble("mintemp_c");
            double dailyChance = current.getDouble("precip_mm");
            int humidity = current.getInt("humidity");
            double windKph = current.getDouble("wind_kph");
            // Feels-like is not taken from the response; it is computed from temp_c, humidity and
            // wind_kph by RequestQueueHolder.calculateFeelsLike.
            double feelsLikeC = RequestQueueHolder.calculateFeelsLike(tempC, humidity, windKph);

            // Convert to Fahrenheit if needed
            int tempDayMax = isFahrenheit ? (int) Math.round(TextFormatter.convert(maxTempC, 9.0, 5.0, 32.0)) : (int) Math.round(maxTempC);
            // Daily extremes and feels-like use the same unit switch and rounding as the current
            // temperature.
            int tempDayMin = isFahrenheit ? (int) Math.round(TextFormatter.convert(minTempC, 9.0, 5.0, 32.0)) : (int) Math.round(minTempC);
            int tempFeelsLike = isFahrenheit ? (int) Math.round(TextFormatter.convert(feelsLikeC, 9.0, 5.0, 32.0)) : (int) Math.round(feelsLikeC);

            // ✅ คำนวณค่าสุดท้าย
            String finalLocation = name;

            // Text and margins are drawn only with a sizing bundle, using the same size rule as
            // updateWidget.
            if (newOptions != null) {
                int widgetWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int widgetHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int smallerDimension;

                if (widgetHeightDp < minHeightThreshold) {
                    smallerDimension = Math.min(widgetWidthDp, maxWidthForScaling);
                    Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
                } else {
                    smallerDimension = Math.min(widgetWidthDp, widgetHeightDp);
                    Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
                }


                int[] modeColors = {18, 17, 17, 17};
                String text = "in " + finalLocation;

                views.setImageViewBitmap(R.id.locationNameText, TextBitmapCreatorColor.createTextBitmap(context,
                        text,
                        smallerDimension * 0.115f, 15, modeColors, false));

                // Set margins relative to the widget size
                views.setViewLayoutMargin(R.id.feelsLikeDayText, RemoteViews.MARGIN_TOP, (smallerDimension * 0.01f),
                        TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.feelsLikeDayText, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                        TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.tempToday, RemoteViews.MARGIN_TOP,  (smallerDimension * 0.45f),
                        TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempToday, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                        TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.tempFeelsLikeToday, RemoteViews.MARGIN_TOP, (smallerDimension * 0.59f),
                        TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempFeelsLikeToday, RemoteViews.MARGIN_START, (smallerDimension * 0.06f),
                        TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.tempNow, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                        TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempNow, RemoteViews.MARGIN_TOP, (smallerDimension *0.15f),
                        TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.locationNameText, RemoteViews.MARGIN_START, (smallerDimension * 0.07f),
                        TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.locationNameText, RemoteViews.MARGIN_TOP, (smallerDimension * 0.3f),
                        TypedValue.COMPLEX_UNIT_DIP);

                views.setViewVisibility(R.id.locationLayout, android.view.View.VISIBLE);


                Calendar currentDate = Calendar.getInstance();
                SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                String day = dayFormat.format(currentDate.getTime());
                String month = monthFormat.format(currentDate.getTime());
                text = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(currentDate.getTime());

                views.setImageViewBitmap(R.id.feelsLikeDayText, TextBitmapCreator.createTextBitmap(context,
                        text,
                        smallerDimension * 0.115f, 15 , 17, false));

                // The slots are used like this: feelsLikeDayText holds the date,
                // tempFeelsLikeToday the condition label, tempNow the current temperature and
                // tempToday the feels-like line. showErrorState fills the same ids with
                // placeholders.
                Bitmap myCurrentMode = TextBitmapCreator.createTextBitmap(context,
                        getConditionLabel(context, todayConditionText),
                        smallerDimension * 0.118f, 15, 17, false);
                views.setImageViewBitmap(R.id.tempFeelsLikeToday, myCurrentMode);


                // Example: tempCurrent 22 gives "22° now", drawn with a two-entry colour array.
                text = String.format(Locale.getDefault(), "%d°", tempCurrent);
                Bitmap myCurrentTemp = TextBitmapCreatorColor.createTextBitmap(context, text + " now",
                        smallerDimension * 0.115f, 15, new int[]{17, 18}, false);
                views.setImageViewBitmap(R.id.tempNow, myCurrentTemp);

                // Example: tempFeelsLike 19 gives "feels like 19°"; the three colours match the
                // placeholder line in showErrorState.
                text = "feels like " + String.format(Locale.getDefault(), "%d°", tempFeelsLike);
                views.setImageViewBitmap(R.id.tempToday, TextBitmapCreatorColor.createTextBitmap(context,
                        text,
                        smallerDimension * 0.115f, 15 , new int[]{18, 18, 17}, false));
            }

            // At most three days are drawn even if the response has more. With fewer, the
            // remaining slots stay as the layout defines them, because this RemoteViews is new.
            int numForecastDays = Math.min(forecastDays.length(), 3);


            for (int i = 0; i < numForecastDays; i++) {
                JSONObject dailyForecast = forecastDays.getJSONObject(i);
                JSONObject dayForecast = dailyForecast.getJSONObject("day");

                JSONObject forecastCondition = dayForecast.getJSONObject("condition");
                double minTempCDaily = dayForecast.getDouble("mintemp_c");
                double maxTempCDaily = dayForecast.getDouble("maxtemp_c");

                // Each day's min and max are rounded, and converted when the Fahrenheit preference
                // is set, exactly like today's values.
                int tempDailyMin = isFahrenheit ? (int) Math.round(TextFormatter.convert(minTempCDaily, 9.0, 5.0, 32.0)) : (int) Math.round(minTempCDaily);
                int tempDailyMax = isFahrenheit ? (int) Math.round(TextFormatter.convert(maxTempCDaily, 9.0, 5.0, 32.0)) : (int) Math.round(maxTempCDaily);
                String conditionText = forecastCondition.getString("text");

                getWeatherIconRes(context, conditionText, 1);
                // Minimum first, then maximum: 12.4 and 21.6 give "12° 22°".
                String dailyForecastText = String.format(Locale.getDefault(), "%d° %d°", tempDailyMin, tempDailyMax);

                // Create bitmap for each forecast day

                int widgetWidthDpLarge = (newOptions != null) ? newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) : 200;
                // Size is recomputed on every pass, with 200×200 when there is no bundle, so
                // forecast slots are drawn even when the header was skipped. With no bundle,
                // height 200 is not below 145, so min(200, 200) = 200.
                int widgetHeightDpLarge = (newOptions != null) ? newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) : 200;

                int smallerDimensionLarge;
                if (widgetHeightDpLarge < minHeightThreshold) {
                    smallerDimensionLarge = Math.min(widgetWidthDpLarge, maxWidthForScaling);
                    Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimensionLarge);
                } else {
                    smallerDimensionLarge = Math.min(widgetWidthDpLarge, widgetHeightDpLarge);
                    Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimensionLarge);
                }

                // Forecast text is 7% of the scaling size, 14 at 200 dp, which is smaller than the
                // 0.115 used for the header lines.
                Bitmap miniWeatherForecastData = TextBitmapCreator.createTextBitmap(context,
                        dailyForecastText,
                        smallerDimensionLarge * 0.07f, 23, 15, false);

                // Use the ImageView for the matching forecast day
                switch (i) {
                    // Loop index 0, 1 and 2 map to weather1, weather2 and weather3; the cap of
                    // three above means no other index occurs.
                    case 0: views.setImageViewBitmap(R.id.weather1, miniWeatherForecastData); break;
                    case 1: views.setImageViewBitmap(R.id.weather2, miniWeatherForecastData); break;
                    case 2: views.setImageViewBitmap(R.id.weather3, miniWeatherForecastData); break;
                }
            }


            // The tap target is set on this new view set before pushing it, because
            // updateAppWidget replaces the view set set up in updateWidget.
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather, appWidgetId, LocationAndWeatherWidgetR.class);

            // ✅ อัปเดต widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("Weather3dayForecast", "Widget " + appWidgetId + " updated successfully with weather data");

        } catch (JSONException e) {
            // Only parse errors are caught here. The error view is shown with "Error" as the
            // location, so the line reads "in Error".
            Log.e("Weather3dayForecast", "Error parsing weather data for widget " + appWidgetId, e);
            showErrorState(context, appWidgetManager, appWidgetId, "Error", newOptions);
        }
    }

    /**
     * Refreshes each given widget with its current options, then schedules the periodic refresh.
     * setRepeating with an equal PendingIntent replaces the earlier alarm, so repeated onUpdate
     * calls restart the 30-minute period rather than adding more alarms.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Asks ServiceHelper to start ThemeCheckerService for this provider before any widget is
        // drawn.
        ServiceHelper.startServiceIfNotStarted(context, LocationAndWeatherWidgetR.class, ThemeCheckerService.class);

        for (int appWidgetId : appWidgetIds) {

            // Options come from the manager, so updateWidget receives a sizing bundle on this
            // path.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);

        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = TextFormatter.createActionIntent(context, LocationAndWeatherWidgetR.class, "com.renroza.glass.widgets.COMBINED_UPDATE");
        // Broadcast back to this provider with the COMBINED_UPDATE action, which onReceive
        // handles. 30 * 60 * 1000 = 1 800 000 ms. The first alarm fires one period from now, since
        // updateWidget has just run. ELAPSED_REALTIME does not wake the device; a due alarm is
        // delivered the next time it is awake.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NONE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Refresh every 30 minutes
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 30 * 60 * 1000,
                30 * 60 * 1000, pendingIntent);

        Log.d("Weather3dayForecast", "Scheduled periodic updates for widgets: " + Arrays.toString(appWidgetIds));
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Calling super keeps the base class handling before the widget is redrawn.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Simply update the widget with new dimensions
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);

        // Log the resize for debugging
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // A resize triggers a full updateWidget, including a new network request, not just
        // re-scaled text.
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("Weather3dayForecast", "Widget resized: " + appWidgetId + " - Width: " + minWidth + ", Height: " + minHeight);
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive first sends the standard widget broadcasts to onUpdate, onDeleted and
        // onAppWidgetOptionsChanged. Only the two custom actions below are handled here; any other
        // action does nothing more.
        super.onReceive(context, intent);

        String action = intent.getAction();
        Log.d("Weather3dayForecast", "Received action: " + action);

        if (action != null) {

            // Sent by the alarm scheduled in onUpdate. Every widget id that
            // WidgetUtils.getWidgetIds returns for this provider is refreshed, each with its own
            // stored options.
            if (action.equals("com.renroza.glass.widgets.COMBINED_UPDATE")) {
                // ✅ Combined update handler
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, LocationAndWeatherWidgetR.class);
                WidgetUtils.logIds(widgetIds, new StringBuilder("Updating all widgets from periodic update: "), "Weather3dayForecast");

                for (int appWidgetId : widgetIds) {
                    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    updateWidget(context, appWidgetManager, appWidgetId, options);
                }

            } else if (action.equals("com.example.weatherwidget.LOCATION_UPDATED")) {
                // ✅ Location updated handler
                int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // Only the ids carried in EXTRA_APPWIDGET_IDS are refreshed. A missing or empty
                // array is logged and ignored. The action string must match the sender exactly.
                if (widgetIds != null && widgetIds.length > 0) {
                    Log.d("Weather3dayForecast", "Updating widgets from LOCATION_UPDATED broadcast: " + Arrays.toString(widgetIds));

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    for (int appWidgetId : widgetIds) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                        updateWidget(context, appWidgetManager, appWidgetId, options);
                    }
                } else {
                    Log.e("Weather3dayForecast", "No widget IDs found in LOCATION_UPDATED broadcast");
                }
            }
        }
    }

    /**
     * The alarm is shared by all widgets of this provider, so it is cancelled only when
     * getWidgetIds reports none remaining, not on each deletion.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] remainingWidgets = WidgetUtils.getWidgetIds(appWidgetManager, context, LocationAndWeatherWidgetR.class);

        if (remainingWidgets.length == 0) {
            // ✅ ยังไม่ได้หา widget ก็หยุด AlarmManager
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Built with the same class, action, request code and flags as in onUpdate, so that
            // AlarmManager.cancel matches the scheduled alarm.
            Intent intent = TextFormatter.createActionIntent(context, LocationAndWeatherWidgetR.class, "com.renroza.glass.widgets.COMBINED_UPDATE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NONE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            Log.d("Weather3dayForecast", "Cancelled periodic updates - no widgets left");
        }
    }
}
