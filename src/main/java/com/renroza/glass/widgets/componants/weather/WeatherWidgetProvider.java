/*
 * Drives a home-screen weather widget: each refresh first pushes a sized placeholder view, then
 * requests a three-day forecast over the network for the location saved for that widget. The
 * response handlers created in loadWeather are expected to call back into renderWeather, which
 * draws the reading, or showError, which draws an error state; all three build the same layout and
 * margins from the widget's size options. Refreshes start from system update callbacks, size
 * changes, a location-changed broadcast, and a 30-minute repeating alarm. onUpdate schedules that
 * alarm, and onDeleted cancels it once no widget instance is left.
 */
package com.renroza.glass.widgets.componants.weather;

import network.RequestQueueHolder;

import text.TextFormatter;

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
import android.widget.RemoteViews;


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

public class WeatherWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WeatherWidgetProvider";
    
    public static final int ZERO_VALUE = 0;
    
    /**
     * Handles two custom broadcasts: one reloads only the widget ids carried in the intent, the
     * other reloads every placed instance of this provider.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // AppWidgetProvider.onReceive sends the standard widget broadcasts (update, deleted,
        // options changed) to the overridden callbacks below; custom actions reach the switch
        // unchanged.
        super.onReceive(context, intent);
        // Switching on a null String would throw a NullPointerException, so intents without an
        // action are ignored.
        if (intent.getAction() != null) {
            AppWidgetManager instance;
            switch (intent.getAction()) {
                case "com.example.weatherwidget.LOCATION_UPDATED":
                    int[] intArrayExtra = intent.getIntArrayExtra("appWidgetIds");
                    // A missing or empty id array reloads nothing; the break inside the if and the
                    // one after it both just leave the switch.
                    if (intArrayExtra != null && intArrayExtra.length > 0) {
                        instance = AppWidgetManager.getInstance(context);
                        for (int i : intArrayExtra) {
                            loadWeather(context, instance, i, instance.getAppWidgetOptions(i));
                        }
                        break;
                    }
                    break;
                case "com.renroza.glass.widgets.WIDGET_UPDATE":
                    instance = AppWidgetManager.getInstance(context);
                    // This is the action the alarm from onUpdate fires, so each alarm tick
                    // refreshes all current instances rather than the ids passed to onUpdate.
                    for (int appWidgetId : WidgetUtils.getWidgetIds(instance, context, WeatherWidgetProvider.class)) {
                        loadWeather(context, instance, appWidgetId, instance.getAppWidgetOptions(appWidgetId));
                    }
                    break;
            }
        }
    }

    /**
     * Reloads each requested widget with its current size options, then (re)schedules the periodic
     * refresh alarm.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, WeatherWidgetProvider.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            loadWeather(context, appWidgetManager, appWidgetId, options);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT and the same action intent makes this
        // PendingIntent match the one onDeleted builds, which is what lets the cancel there find
        // this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, 
            TextFormatter.createActionIntent(context, WeatherWidgetProvider.class, "com.renroza.glass.widgets.WIDGET_UPDATE"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        ((AlarmManager) context.getSystemService("alarm")).setRepeating(3, 
            SystemClock.elapsedRealtime() + 1800000,
            1800000,
            pendingIntent
        );
    }

    /**
     * Cancels the refresh alarm only when the last instance of this widget has been removed; while
     * any remain, the alarm keeps running.
     */
    @Override
    public final void onDeleted(Context context, int[] iArr) {
        super.onDeleted(context, iArr);
        // The id list is read after super.onDeleted, and the alarm is cancelled only when it comes
        // back with length zero.
        if (WidgetUtils.getWidgetIds(AppWidgetManager.getInstance(context), context, WeatherWidgetProvider.class).length == 0) {
            // Must be built exactly as in onUpdate (same request code, action and flags),
            // otherwise cancel would not match the scheduled alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, 
                TextFormatter.createActionIntent(context, WeatherWidgetProvider.class, "com.renroza.glass.widgets.WIDGET_UPDATE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * A resize triggers a full reload, so the placeholder, then the new reading, are laid out for
     * the new size.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        loadWeather(context, appWidgetManager, appWidgetId, newOptions);
        // Width and height are read here only for the log line; sizing itself happens inside
        // loadWeather from newOptions.
        int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d(TAG, "Widget resized: " + appWidgetId + " - Width: " + width + ", Height: " + height);
    }

    /**
     * Builds and shows a "Loading..." view sized from options, then starts the network request
     * whose handlers finish the update. Must be called with a valid appWidgetId; the placeholder
     * is pushed before the request, so a slow or failed request still leaves a sized view on
     * screen.
     */
    public static void loadWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        RemoteViews rv;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults apply until these preferences are set: widgets shorter than 145 are scaled by
        // width, capped at 200.
        int heightThreshold = preferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);
   
        // The boolean under the key "WeatherWidgetProvider" picks between two layouts; showError
        // and renderWeather check the same key, so all three views of a widget use the same
        // layout.
        if (!preferences.getBoolean("WeatherWidgetProvider", false)) {
            rv = new RemoteViews(context.getPackageName(), 2131558896);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // In the first layout, tapping logoContainer opens the app's store listing through an
            // ACTION_VIEW intent.
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            rv.setOnClickPendingIntent(R.id.logoContainer, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            rv = new RemoteViews(context.getPackageName(), 2131559357);

            // In the second layout, the "improve_visibility" preference shows or removes the
            // shadow image; GONE also frees its space.
            boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                rv.setViewVisibility(
                    R.id.shadowImageView,
                    android.view.View.VISIBLE
                );
            } else {
                rv.setViewVisibility(
                    R.id.shadowImageView,
                    android.view.View.GONE
                );
            }
        }

        // Click handling is attached before the first updateAppWidget, so the placeholder already
        // responds to taps.
        WeatherIntentHelp.setupWeatherIntent(context, rv, R.id.clickArea, appWidgetId, WeatherWidgetProvider.class);
        
        // Locations are stored per widget in a separate preferences file under an index-based key;
        // a widget with no saved location falls back to the default location.
        SharedPreferences prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        String location = prefs.getString(
            WidgetUtils.indexedName(appWidgetId, "location"),
            WeatherIntentHelp.getDefaultWeatherLocation(context)
        );
        String locationName;
        // Only the text before the first comma is displayed, trimmed: "Paris, France" shows as
        // "Paris". An empty or null location shows "Unknown".
        if (location == null || location.isEmpty()) {
            locationName = "Unknown";
        } else {
            String[] parts = location.split(",");
            // String.split drops trailing empty strings, so a location of just "," yields zero
            // parts and the whole string is shown instead of throwing.
            locationName = parts.length > 0 ? parts[0].trim() : location;
        }

        // With null options the view gets no sizing, margins or loading text, and only the layout
        // and click wiring are pushed.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int widgetSize;
            // The widget is laid out as a square of side widgetSize. Example: min 250 x 110 has
            // height below 145, so the side is min(250, 200) = 200; min 180 x 300 gives min(180,
            // 300) = 180.
            if (minHeight < heightThreshold) {
   
                widgetSize = Math.min(minWidth, maxWidthForScaling);
                Log.d(TAG, "Height too small - using capped width for scaling: " + widgetSize);
            } else {
                widgetSize = Math.min(minWidth, minHeight);
                Log.d(TAG, "Using standard smaller dimension: " + widgetSize);
            }
            
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP; these RemoteViews layout setters exist from
            // API level 31.
            rv.setViewLayoutHeight(R.id.clickArea, widgetSize, 1);
            rv.setViewLayoutWidth(R.id.clickArea, widgetSize, 1);
     
            // Text height is 7.5% of the side, e.g. 15 dp for a 200 dp widget; city text is drawn
            // to a bitmap and shown as an image.
            rv.setImageViewBitmap(R.id.cityLine, TextBitmapCreator.createTextBitmap(context, locationName, widgetSize * 0.075F, 15, 17, false));
  
            // Margin types follow RemoteViews: 5 is end, 1 is top, 4 is start. Tops are fractions
            // of the side, so for 200 dp the rows sit at 26 (temp), 80 (condition), 103
            // (precipitation), 127 (humidity) and 150 dp (wind), each 12 dp in from the start.
            rv.setViewLayoutMargin(R.id.weatherIconToday, 5, widgetSize * 0.08F, 1);
            rv.setViewLayoutMargin(R.id.weatherIconToday, 1, widgetSize * 0.11F, 1);
            
            rv.setViewLayoutMargin(R.id.cityLine, 4, widgetSize * 0.06F, 1);
            rv.setViewLayoutMargin(R.id.cityLine, 1, widgetSize * 0.035F, 1);
            
            // Temperature 13% from the top
            rv.setViewLayoutMargin(R.id.tempLine, 1, widgetSize * 0.13F, 1);
            rv.setViewLayoutMargin(R.id.tempLine, 4, widgetSize * 0.06F, 1);

            rv.setViewLayoutMargin(R.id.conditionLine, 1, widgetSize * 0.4F, 1);
            rv.setViewLayoutMargin(R.id.conditionLine, 4, widgetSize * 0.06F, 1);
            
            rv.setViewLayoutMargin(R.id.precipLine, 1, widgetSize * 0.515F, 1);
            rv.setViewLayoutMargin(R.id.precipLine, 4, widgetSize * 0.06F, 1);
            
            rv.setViewLayoutMargin(R.id.humidityLine, 1, widgetSize * 0.635F, 1);
            rv.setViewLayoutMargin(R.id.humidityLine, 4, widgetSize * 0.06F, 1);
            
            rv.setViewLayoutMargin(R.id.windLine, 1, widgetSize * 0.75F, 1);
            rv.setViewLayoutMargin(R.id.windLine, 4, widgetSize * 0.06F, 1);
            
            // Placeholder text in the temperature row; renderWeather or showError later replaces
            // the whole view.
            rv.setImageViewBitmap(R.id.tempLine, TextBitmapCreator.createTextBitmap(context, "Loading...", widgetSize * 0.1F, 15, 18, false));
        }
        appWidgetManager.updateAppWidget(appWidgetId, rv);
        // Encoding keeps commas and spaces in the location from breaking the query string.
        String encodedLocation = Uri.encode(location);
        // Asks for a three-day forecast with air quality turned off; renderWeather reads only the
        // first forecast day.
        String url = TextFormatter.concat(
            ApiKeyProvider.getBaseUrl() + "forecast.json?key=",
            ApiKeyProvider.getApiKey(),
            "&q=", encodedLocation,
            "&aqi=no&days=3"
        );
        
        // A shared queue is used so requests from all widgets go through one Volley queue.
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        // Without a body, this JsonObjectRequest constructor issues a GET. The first handler is
        // the success listener and the second the error listener; both carry the widget id,
        // location and options so the result can be drawn into the right widget.
        Request request = new JsonObjectRequest(url,
            new LocationWidgetResponseHandler(context, appWidgetManager, appWidgetId, options, location, 8),
            new LocationWidgetResponseHandler(context, appWidgetManager, appWidgetId, location, options, 9)
        );
        // 10 s timeout, two retries and a backoff multiplier of 1, so each of up to three attempts
        // waits 10 s.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 2, 1f));
        queue.add(request);
    }
    /**
     * Replaces the widget with an error state showing the city name, "Error" and "Tap To Retry",
     * using the same layout choice and square sizing as loadWeather.
     */
    public static void showError(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String savedLocation, Bundle options) {
        RemoteViews rv;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int heightThreshold = preferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);
        // Extract city name from saved location
        boolean improveVisibility = preferences.getBoolean("WeatherWidgetProvider", false);
        String locationName;
        if (savedLocation == null || savedLocation.isEmpty()) {
            locationName = "Unknown";
        } else {
            String[] parts = savedLocation.split(",");
            // Same city extraction as loadWeather: "Paris, France" gives "Paris", and a bare ","
            // keeps the whole string.
            locationName = parts.length > 0 ? parts[0].trim() : savedLocation;
        }

        if (!improveVisibility) {
            rv = new RemoteViews(context.getPackageName(), 2131558896);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            rv.setOnClickPendingIntent(R.id.logoContainer, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            rv = new RemoteViews(context.getPackageName(), 2131559357);

            boolean improveVisibilityFlag = preferences.getBoolean("improve_visibility", false);
            if (improveVisibilityFlag) {
                rv.setViewVisibility(
                    R.id.shadowImageView,
                    android.view.View.VISIBLE
                );
            } else {
                rv.setViewVisibility(
                    R.id.shadowImageView,
                    android.view.View.GONE
                );
            }
        }
        
        // Click wiring is the same as loadWeather, so the error view responds to taps just like
        // the placeholder.
        WeatherIntentHelp.setupWeatherIntent(context, rv, R.id.clickArea, appWidgetId, WeatherWidgetProvider.class);

        // With null options the error view is pushed without size, margins or any error text.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int widgetSize;
            // Same size rule as loadWeather, so the error view lines up exactly with the
            // placeholder it replaces.
            if (minHeight < heightThreshold) {
   
                widgetSize = Math.min(minWidth, maxWidthForScaling);
                Log.d(TAG, "Height too small - using capped width for scaling: " + widgetSize);
            } else {
                widgetSize = Math.min(minWidth, minHeight);
                Log.d(TAG, "Using standard smaller dimension: " + widgetSize);
            }
            
            rv.setViewLayoutHeight(R.id.clickArea, widgetSize, 1);
            rv.setViewLayoutWidth(R.id.clickArea, widgetSize, 1);
            // The city line here is drawn with 5 as its fourth bitmap argument, where loadWeather
            // and renderWeather pass 17.
            rv.setImageViewBitmap(R.id.cityLine, TextBitmapCreator.createTextBitmap(context, locationName, widgetSize * 0.075F, 15, 5, false));
 
            rv.setViewLayoutMargin(R.id.weatherIconToday, 5, widgetSize * 0.08F, 1);
            rv.setViewLayoutMargin(R.id.weatherIconToday, 1, widgetSize * 0.11F, 1);

            rv.setViewLayoutMargin(R.id.cityLine, 4, widgetSize * 0.06F, 1);
            rv.setViewLayoutMargin(R.id.cityLine, 1, widgetSize * 0.035F, 1);
            
            rv.setViewLayoutMargin(R.id.tempLine, 1, widgetSize * 0.13F, 1);
            rv.setViewLayoutMargin(R.id.tempLine, 4, widgetSize * 0.06F, 1);

            rv.setViewLayoutMargin(R.id.conditionLine, 1, widgetSize * 0.4F, 1);
            rv.setViewLayoutMargin(R.id.conditionLine, 4, widgetSize * 0.06F, 1);
            
            rv.setViewLayoutMargin(R.id.precipLine, 1, widgetSize * 0.515F, 1);
            rv.setViewLayoutMargin(R.id.precipLine, 4, widgetSize * 0.06F, 1);
            
            rv.setViewLayoutMargin(R.id.humidityLine, 1, widgetSize * 0.635F, 1);
            rv.setViewLayoutMargin(R.id.humidityLine, 4, widgetSize * 0.06F, 1);
            
            rv.setViewLayoutMargin(R.id.windLine, 1, widgetSize * 0.75F, 1);
            rv.setViewLayoutMargin(R.id.windLine, 4, widgetSize * 0.06F, 1);
        
            // The condition row carries the retry hint at 8% of the side; the temperature row
            // shows "Error" at 10%, e.g. 20 dp for a 200 dp widget.
            rv.setImageViewBitmap(R.id.conditionLine, TextBitmapCreator.createTextBitmap(context, "Tap To Retry", widgetSize * 0.08F, 15, 5, false));
            rv.setImageViewBitmap(R.id.tempLine, TextBitmapCreator.createTextBitmap(context, "Error", widgetSize * 0.1F, 13, 18, false));
        }
        // updateAppWidget replaces the full view. No weather icon resource is set here, so the
        // icon view shows whatever the layout itself provides.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
    /**
     * Parses the forecast JSON and draws city, rounded temperature, icon, condition label,
     * precipitation, humidity and wind into a freshly built view. Any missing field or wrong type
     * throws a JSONException, which skips the update entirely, leaving the previous view (usually
     * the loading placeholder) in place.
     */
    public static void renderWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, JSONObject json, Bundle options) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int heightThreshold = preferences.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);
            RemoteViews rv;
            // Same layout key as loadWeather and showError, so the finished view matches the
            // placeholder's layout.
            boolean improveVisibility = preferences.getBoolean("WeatherWidgetProvider", false);

            if (!improveVisibility) {
                rv = new RemoteViews(context.getPackageName(), 2131558896);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Here the store link is built directly from the package name, where the other two
                // builders use WidgetUtils.setMarketData.
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                rv.setOnClickPendingIntent(R.id.logoContainer, PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                rv = new RemoteViews(context.getPackageName(), 2131559357);

                boolean improveVisibilityFlag = preferences.getBoolean("improve_visibility", false);
                if (improveVisibilityFlag) {
                    rv.setViewVisibility(
                        R.id.shadowImageView,
                        android.view.View.VISIBLE
                    );
                } else {
                    rv.setViewVisibility(
                        R.id.shadowImageView,
                        android.view.View.GONE
                    );
                }
            }

            // All four lookups must succeed before anything is drawn; getJSONObject throws rather
            // than returning null for a missing key.
            JSONObject location = json.getJSONObject("location");
            JSONObject current = json.getJSONObject("current");
            JSONObject condition = current.getJSONObject("condition");
            // Index 0 is the first forecast day; an empty "forecastday" array throws a
            // JSONException here as well.
            JSONObject forecastDay = json.getJSONObject("forecast")
                    .getJSONArray("forecastday")
                    .getJSONObject(0)
                    .getJSONObject("day");

            String cityName = location.getString("name");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The chosen unit applies to the current temperature and to the daily max and min
            // alike.
            boolean useFahrenheit = sharedPreferences.getBoolean("show_temp_fahrenheit", false);
            double temp = current.getDouble("temp_c");
            int roundedTemp;
            if (useFahrenheit) {
                // Formula: F = (C × 9/5) + 32
                roundedTemp = (int) Math.round(TextFormatter.convert(temp, 9.0, 5.0, 32.0));
                Log.d("Temperature", "Converted to Fahrenheit: " + roundedTemp);
            } else {
                // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2; the long
                // result is cast to int.
                roundedTemp = (int) Math.round(temp);
                Log.d("Temperature", "Using Celsius: " + roundedTemp);
            }

            String conditionText = condition.getString("text");
            // An is_day value of 1 picks the day icon; any other value picks the night variant.
            int isDay = current.getInt("is_day");

            // This starting value is the icon the clear/sunny branch picks by day.
            int iconResId = 2131233305;
            if (context != null) {
                // Matching is on the lowercased condition text, so "Partly cloudy" and "Partly
                // Cloudy" hit the same case; text outside the list, such as "Overcast", falls to
                // the default branch.
                String firstMatch = conditionText.toLowerCase();
                switch (firstMatch) {

                    case "clear":
                    case "sunny":
                        // The condition is written inverted here but still picks the first id at
                        // night and the second by day, matching the default branch.
                        iconResId = (isDay != 1) ? 2131233306 : 2131233305;
                        break;

                    case "partly cloudy":
                        iconResId = (isDay == 1) ? 2131232858 : 2131232860;
                        break;

                    case "cloudy":
                        iconResId = (isDay == 1) ? 2131232021 : 2131232022;
                        break;

                    case "patchy snow possible":
                    case "patchy light snow":
                    case "blowing snow":
                    case "light snow":
                    case "patchy heavy snow":
                    case "heavy snow":
                    case "moderate snow":
                    case "patchy moderate snow":
                        iconResId = (isDay == 1) ? 2131233259 : 2131233261;
                        break;

                    case "moderate or heavy snow showers":
                    case "light snow showers":
                        iconResId = (isDay == 1) ? 2131233262 : 2131233263;
                        break;

                    case "patchy light snow with thunder":
                    case "moderate or heavy snow with thunder":
                        iconResId = (isDay == 1) ? 2131233336 : 2131233337;
                        break;

                    case "light freezing rain":
                    case "moderate or heavy freezing rain":
                        iconResId = (isDay == 1) ? 2131232283 : 2131232284;
                        break;

                    case "mist":
                        iconResId = (isDay == 1) ? 2131232684 : 2131232685;
                        break;

                    case "moderate or heavy rain with thunder":
                    case "patchy light rain with thunder":
                    case "thundery outbreaks possible":
                        iconResId = (isDay == 1) ? 2131233334 : 2131233335;
                        break;

                    case "patchy rain possible":
                    case "moderate or heavy rain shower":
                    case "moderate rain at times":
                    case "patchy light rain":
                    case "light rain":
                    case "light rain shower":
                    case "moderate rain":
                    case "heavy rain at times":
                    case "heavy rain":
                    case "torrential rain shower":
                        iconResId = (isDay == 1) ? 2131233063 : 2131233064;
                        break;

                    // Unlisted conditions get the same day/night pair as clear and sunny.
                    default:
                        iconResId = (isDay == 1) ? 2131233305 : 2131233306;
                        break;
                }
            }

            rv.setImageViewResource(R.id.weatherIconToday, iconResId);

            double maxTemp = forecastDay.getDouble("maxtemp_c");
            double minTemp = forecastDay.getDouble("mintemp_c");

            int roundedMaxTemp;
            int roundedMinTemp;

            // Max and min are converted the same way as the current temperature, e.g. a 30.6 °C
            // max shows as 31 °C or 87 °F.
            if (useFahrenheit) {
                // F = (C × 9/5) + 32
                roundedMaxTemp = (int) Math.round(TextFormatter.convert(maxTemp, 9.0, 5.0, 32.0));
                roundedMinTemp = (int) Math.round(TextFormatter.convert(minTemp, 9.0, 5.0, 32.0));
            } else {
                roundedMaxTemp = (int) Math.round(maxTemp);
                roundedMinTemp = (int) Math.round(minTemp);
            }

            // Precipitation, humidity and wind come from the current conditions, not the daily
            // forecast.
            double precip = current.getDouble("precip_mm");
            int humidity = current.getInt("humidity");
            double windKph = current.getDouble("wind_kph");

            // Every text row is drawn only inside this block, so with null options only the icon
            // and click wiring reach the widget.
            if (options != null) {
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                int widgetSize;
                if (minHeight < heightThreshold) {
   
                    widgetSize = Math.min(minWidth, maxWidthForScaling);
                    Log.d(TAG, "Height too small - using capped width for scaling: " + widgetSize);
                } else {
                    widgetSize = Math.min(minWidth, minHeight);
                    Log.d(TAG, "Using standard smaller dimension: " + widgetSize);
                }

                rv.setViewLayoutHeight(R.id.clickArea, widgetSize, 1);
                rv.setViewLayoutWidth(R.id.clickArea, widgetSize, 1);

                // The icon is a square 32% of the side, 64 dp for a 200 dp widget.
                float lgSize = widgetSize * 0.32F;
                rv.setViewLayoutHeight(R.id.weatherIconToday, lgSize, 1);
                rv.setViewLayoutWidth(R.id.weatherIconToday, lgSize, 1);

                rv.setViewLayoutMargin(R.id.weatherIconToday, 5, widgetSize * 0.08F, 1);
                rv.setViewLayoutMargin(R.id.weatherIconToday, 1, widgetSize * 0.11F, 1);

                rv.setViewLayoutMargin(R.id.cityLine, 4, widgetSize * 0.06F, 1);
                rv.setViewLayoutMargin(R.id.cityLine, 1, widgetSize * 0.035F, 1);

                // One text size, 7.5% of the side, is shared by the city, precipitation, humidity
                // and wind rows.
                float textSize = widgetSize * 0.075F;
                rv.setImageViewBitmap(R.id.cityLine, TextBitmapCreator.createTextBitmap(context, cityName, textSize, 15, 17, false));

                // Temperature 13% from the top
                rv.setViewLayoutMargin(R.id.tempLine, 1, widgetSize * 0.13F, 1);
                rv.setViewLayoutMargin(R.id.tempLine, 4, widgetSize * 0.06F, 1);

                rv.setViewLayoutMargin(R.id.conditionLine, 1, widgetSize * 0.4F, 1);
                rv.setViewLayoutMargin(R.id.conditionLine, 4, widgetSize * 0.06F, 1);

                rv.setViewLayoutMargin(R.id.precipLine, 1, widgetSize * 0.515F, 1);
                rv.setViewLayoutMargin(R.id.precipLine, 4, widgetSize * 0.06F, 1);

                rv.setViewLayoutMargin(R.id.humidityLine, 1, widgetSize * 0.635F, 1);
                rv.setViewLayoutMargin(R.id.humidityLine, 4, widgetSize * 0.06F, 1);

                rv.setViewLayoutMargin(R.id.windLine, 1, widgetSize * 0.75F, 1);
                rv.setViewLayoutMargin(R.id.windLine, 4, widgetSize * 0.06F, 1);

                // The API condition text is shortened to a display label by getConditionLabel
                // before it is drawn, at 7% of the side.
                rv.setImageViewBitmap(R.id.conditionLine, TextBitmapCreator.createTextBitmap(context, getConditionLabel(context, conditionText), widgetSize * 0.07F, 15, 17, false));
                // The temperature is the largest text, 20% of the side (40 dp at 200 dp); the
                // degree sign carries no unit letter.
                String tempFormatted = String.format(Locale.getDefault(), "%d°", roundedTemp);
                rv.setImageViewBitmap(R.id.tempLine, TextBitmapCreator.createTextBitmap(context, tempFormatted, widgetSize * 0.2F, 15, 18, false));

                // %.1f keeps one decimal place of the amount in millimetres.
                String precipText = String.format(Locale.getDefault(), "Precipitation: %.1f mm", precip);
                // Formatting uses the default locale, so the decimal separator can be a comma,
                // e.g. "1,5 mm".
                rv.setImageViewBitmap(R.id.precipLine, TextBitmapCreator.createTextBitmap(context, precipText, textSize, 15, 17, false));

                // %% prints a literal percent sign after the humidity value.
                String humidityText = String.format(Locale.getDefault(), "Humidity: %d%%", humidity);
                rv.setImageViewBitmap(R.id.humidityLine, TextBitmapCreator.createTextBitmap(context, humidityText, textSize, 15, 17, false));

                // %.0f drops the fraction with rounding, so 12.6 km/h shows as "13 km/h".
                String windText = String.format(Locale.getDefault(), "Wind: %.0f km/h", windKph);
                rv.setImageViewBitmap(R.id.windLine, TextBitmapCreator.createTextBitmap(context, windText, textSize, 15, 17, false));
            }

            // Click wiring is attached last, right before the single push of the finished view.
            WeatherIntentHelp.setupWeatherIntent(context, rv, R.id.clickArea, appWidgetId, WeatherWidgetProvider.class);
            appWidgetManager.updateAppWidget(appWidgetId, rv);

        } catch (JSONException e) {
            // Parse failures are only logged; nothing is pushed and showError is not called from
            // here.
            Log.e("WeatherWidgetProvider", "Error parsing weather data", e);
        }
    }
    /**
     * Maps the API's condition text to a short display label, matching on the lowercased text.
     * Several inputs share one label, e.g. "patchy light rain", "light rain" and "light rain
     * shower" all give "Light Rain". Any unlisted text, such as "sunny" or "overcast", gets
     * "Sunny".
     */
    public static String getConditionLabel(Context context, String condition) {
        if (context != null) {
            String name = condition.toLowerCase();
            String label;
            switch (name) {
                case "patchy light rain with thunder":
                case "moderate or heavy rain with thunder":
                    label = "Rain Thunder";
                    return label;
                    
                case "patchy light snow with thunder":
                case "moderate or heavy snow with thunder":
                    label = "Snow Thunder";
                    return label;
                    
                case "thundery outbreaks possible":
                    label = "Thunder";
                    return label;
                    
                case "clear":  
                    label = "Clear";
                    return label;
                    
                case "partly cloudy":  
                    label = "Partly Cloudy";
                    return label;
                    
                case "cloudy":  
                    label = "Cloudy";
                    return label;
                    
                case "mist":  
                    label = "Mist";
                    return label;
                    
                case "patchy rain possible":  
                    label = "Rain Possible";
                    return label;
                    
                case "patchy light rain":
                case "light rain":
                    label = "Light Rain";
                    return label;
                    
                case "moderate rain":  
                case "moderate rain at times":  
                    label = "Moderate Rain";
                    return label;
                    
                case "heavy rain":  
                case "heavy rain at times":  
                    label = "Heavy Rain";
                    return label;
                    
                case "light freezing rain":
                case "moderate or heavy freezing rain":  
                    label = "Freezing Rain";
                    return label;
                    
                // "patchy snow possible" and "blowing snow" both give the same "Light Snow" label
                // as light snow.
                case "patchy snow possible":  
                    label = "Light Snow";
                    return label;
                    
                case "patchy light snow":
                case "light snow":
                    label = "Light Snow";
                    return label;
                    
                case "patchy moderate snow":
                case "moderate snow":
                    label = "Snow";
                    return label;
                    
                case "patchy heavy snow":
                case "heavy snow":
                    label = "Heavy Snow";
                    return label;
                    
                case "blowing snow":  
                    label = "Light Snow";
                    return label;
                    
                case "light rain shower":
                    label = "Light Rain";
                    return label;
                    
                case "moderate or heavy rain shower":
                    label = "Moderate Rain";
                    return label;
                    
                case "torrential rain shower":
                    label = "Heavy Rain";
                    return label;
                    
                case "light snow showers":  
                    label = "Snow Showers";
                    return label;
                    
                case "moderate or heavy snow showers":  
                    label = "Heavy Snow";
                    return label;
                    
                // The default only sets the label; the return after the switch hands back "Sunny".
                default:
                    label = "Sunny";
                    break;
            }

            return label;
        } else {
            // A null context skips matching and always yields "Sunny".
            return "Sunny";
        }


    }
}
