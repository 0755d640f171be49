/*
 * Drives a home-screen widget that shows current wind speed and a direction icon rotated by
 * compass point, each instance tied to its own stored location. Lifecycle callbacks and two
 * broadcast actions all lead into refreshWidget, which posts placeholder text right away and then
 * queues a Volley request for current conditions. WidgetResponseHandler receives the result;
 * applyWeatherData renders a parsed response and showPlaceholder renders the error state. Each
 * renderer builds a fresh RemoteViews from the purchase flag and the widget's size options,
 * because updateAppWidget replaces the whole view. A repeating half-hour alarm, set in onUpdate
 * and cancelled in onDeleted once no widgets remain, sends the update action back to onReceive.
 */
package com.renroza.glass.widgets.componants.weather;

import network.RequestQueueHolder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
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

import app.weather.update.WidgetResponseHandler;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import java.util.HashMap;
import java.util.Locale;

import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

import apikey.ApiKeyProvider;

/**
 * WindSpeedProvider - A widget that displays wind speed and direction information
 * with a rotated wind direction icon.
 */
public class WindSpeedProvider extends AppWidgetProvider {
    
    // Wind direction mapping from weather API directions to degrees
    public static final HashMap<String, Float> windDirectionDegrees = new HashMap<>();
    
    static {
        // Initialize wind direction to degrees mapping
        windDirectionDegrees.put("N", 0f);
        // Entries step by 22.5 degrees around a 16-point compass, so each code maps to its index
        // times 360/16; e.g. "SW" is index 10, giving 225.
        windDirectionDegrees.put("NNE", 22.5f);
        windDirectionDegrees.put("NE", 45f);
        windDirectionDegrees.put("ENE", 67.5f);
        windDirectionDegrees.put("E", 90f);
        windDirectionDegrees.put("ESE", 112.5f);
        windDirectionDegrees.put("SE", 135f);
        windDirectionDegrees.put("SSE", 157.5f);
        windDirectionDegrees.put("S", 180f);
        windDirectionDegrees.put("SSW", 202.5f);
        windDirectionDegrees.put("SW", 225f);
        windDirectionDegrees.put("WSW", 247.5f);
        windDirectionDegrees.put("W", 270f);
        windDirectionDegrees.put("WNW", 292.5f);
        windDirectionDegrees.put("NW", 315f);
        windDirectionDegrees.put("NNW", 337.5f);
    }
    
    /**
     * super is called first so the standard widget broadcasts still reach onUpdate, onDeleted and
     * onAppWidgetOptionsChanged; only the two custom actions below are handled here, and any other
     * action falls through the switch untouched.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                // Sent by the half-hour alarm scheduled in onUpdate; every placed instance is
                // re-rendered, each with its own stored size options.
                case "com.renroza.glass.widgets.WIND_SPEED_UPDATE":
                    // Update all widgets of this type
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WindSpeedProvider.class));
                    for (int appWidgetId : appWidgetIds) {
                        refreshWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
                    }
                    break;
                // Only the ids carried in the appWidgetIds extra are refreshed, and a missing or
                // empty array does nothing, so the sender must list the widgets whose location
                // changed.
                case "com.example.weatherwidget.LOCATION_UPDATED":
                    // Update specific widgets when location is updated from the activity
                    int[] updatedWidgetIds = intent.getIntArrayExtra("appWidgetIds");
                    if (updatedWidgetIds != null && updatedWidgetIds.length > 0) {
                        AppWidgetManager updatedAppWidgetManager = AppWidgetManager.getInstance(context);
                        for (int appWidgetId : updatedWidgetIds) {
                            // refreshWidget rereads the location from preferences, so the newly
                            // saved location is picked up here.
                            refreshWidget(context, updatedAppWidgetManager, appWidgetId, updatedAppWidgetManager.getAppWidgetOptions(appWidgetId));
                        }
                    }
                    break;
            }
        }
    }
    
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        // Re-renders with the new options so the square layout and text bitmaps resize at once
        // rather than at the next alarm; this also starts a network fetch on every resize.
        refreshWidget(context, appWidgetManager, appWidgetId, newOptions);

        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("WindSpeedProvider", "Widget resized: " + appWidgetId +
                " - Width: " + minWidth + ", Height: " + minHeight);
    }
    
    /**
     * Renders a loading state, then starts a fetch whose handler later replaces the whole view.
     * With null options the layout is posted without sizing, rotation or placeholder bitmaps.
     */
    public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both thresholds are in dp, like the option values, and can be overridden in default
        // preferences; with the defaults a widget under 145 dp tall is sized from its width capped
        // at 200 dp.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        // Check if the user has purchased the ad-free version
        boolean isPurchased = prefs.getBoolean("WindSpeedProvider", false);
        RemoteViews views;
        
        // Use premium or ad version layout based on purchase status
        if (!isPurchased) {
            // RemoteViews is built from scratch on every render, so click intents and visibility
            // must be set again each time or they are lost on update.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_ad);
            // Set up the "Remove Ads" button
            Intent removeAdsIntent = new Intent(Intent.ACTION_VIEW);
            removeAdsIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with FLAG_UPDATE_CURRENT means all instances share one PendingIntent,
            // which carries the same store-listing URI for each of them.
            PendingIntent removeAdsPendingIntent = PendingIntent.getActivity(context, 0, removeAdsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.remove_ads_button, removeAdsPendingIntent);
        } else {
            // Ad-free layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_provider_layout);
            
            // Show the backing rectangle when improved visibility is enabled
            boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.first_rectangle, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.first_rectangle, View.GONE);
            }
        }

        // Set up the weather intent (main weather intent function)
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.linearLayout, appWidgetId, WindSpeedProvider.class);
        
        // Get the location from shared preferences for this specific widget
        SharedPreferences widgetPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        // The location is kept per widget under "location" plus the widget id in a separate
        // private preferences file; a widget with no saved entry falls back to the helper's
        // default location.
        String location = widgetPrefs.getString("location" + appWidgetId, WeatherIntentHelp.getDefaultWeatherLocation(context));
        
        if (newOptions != null) {
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            
            int sizeDimension;
            // Worked example: width 250, height 110 gives 110 < 145, so size = min(250, 200) =
            // 200; width 180, height 220 gives min(180, 220) = 180.
            if (height < minHeightThreshold) {
                // For widgets that are too short, use width instead of height for scaling
                sizeDimension = Math.min(width, maxWidthForScaling);
                Log.d("WindSpeedProvider", "Height too small - using capped width for scaling: " + sizeDimension);
            } else {
                sizeDimension = Math.min(width, height);
                Log.d("WindSpeedProvider", "Using standard smaller dimension: " + sizeDimension);
            }
            
            // Height and width of the root layout get the same dp value, so the content is always
            // square.
            views.setViewLayoutHeight(R.id.linearLayout, sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.linearLayout, sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
            
            final String fakeMeasurement = "From...";
            // Text sizes and the top margin scale with the side length: at 200 dp the caption is
            // 15.8, the caption's top margin 132 dp and the value text 44.
            float textSize = sizeDimension * 0.079f;
            Bitmap fakeMeasurementBitmap = TextBitmapCreator.createTextBitmap(context, fakeMeasurement, textSize, 15, 17, false);
            
            // Update layout margins and set placeholder measurement text size
            views.setViewLayoutMargin(R.id.fake_measurement,RemoteViews.MARGIN_TOP, sizeDimension * 0.66f, TypedValue.COMPLEX_UNIT_DIP);
            views.setImageViewBitmap(R.id.fake_measurement, fakeMeasurementBitmap);
            
            final String fakeValue = "... km/h";
            float fakeTemperatureTextSize = sizeDimension * 0.22f;
            Bitmap fakeValueBitmap = TextBitmapCreator.createTextBitmap(context, fakeValue, fakeTemperatureTextSize, 15, 17, false);
            views.setImageViewBitmap(R.id.windspeed_textview, fakeValueBitmap);
        }
        
        // Posted before the fetch so the placeholder shows immediately; this view stays until a
        // handler posts a new one.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        // Fetch the new weather data for the specific location
        fetchWeatherDataForLocation(context, appWidgetManager, appWidgetId, location, newOptions);
    }
    
    /**
     * The location is URL-encoded with Uri.encode so names containing spaces or commas survive as
     * one query value; aqi=no leaves air-quality data out of the response.
     */
    private static void fetchWeatherDataForLocation(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String locationName, Bundle newOptions) {
        // URL-encode the location for the query parameter
        String encodedLocation = Uri.encode(locationName);

        String apiUrl = ApiKeyProvider.getBaseUrl() + "current.json?key=" + ApiKeyProvider.getApiKey() +
        "&q=" + encodedLocation + "&aqi=no";

        // With no request body, this JsonObjectRequest constructor issues a GET on the queue
        // returned by RequestQueueHolder.
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        // The same handler class serves as both success and error listener; the two constructors
        // take location and options in swapped order plus a trailing code, and which renderer each
        // calls is decided inside the handler.
        JsonObjectRequest request = new JsonObjectRequest(apiUrl,
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, newOptions, locationName, 7),
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, locationName, newOptions, 8)
        );
        
        // Set a timeout to prevent hanging requests
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));
        
        // The retry policy above sets a 10 s initial timeout, at most two retries and a backoff
        // multiplier of 1; add only enqueues, and the outcome arrives later through the listeners.
        queue.add(request);
    }
    
    /**
     * Shows the error state: placeholder texts and the direction icon reset to its default rotation.
     */
    public static void showPlaceholder(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Makes the same layout choice and square sizing as refreshWidget, but draws error texts
        // and sets the direction icon's rotation to 0 degrees.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        // Check if the user has purchased the ad-free version
        boolean isPurchased = prefs.getBoolean("WindSpeedProvider", false);
        RemoteViews views;
        
        // Use premium or ad version layout based on purchase status
        if (!isPurchased) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_ad);
            // Set up the "Remove Ads" button
            Intent removeAdsIntent = new Intent(Intent.ACTION_VIEW);
            removeAdsIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent removeAdsPendingIntent = PendingIntent.getActivity(context, 0, removeAdsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.remove_ads_button, removeAdsPendingIntent);
        } else {
            // Ad-free layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_provider_layout);
            
            // Show the backing rectangle when improved visibility is enabled
            boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.first_rectangle, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.first_rectangle, View.GONE);
            }
        }
        
        if(newOptions != null){
            int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            
            int sizeDimension;
            if (height < minHeightThreshold) {
                // For widgets that are too short, use width instead of height for scaling
                sizeDimension = Math.min(width, maxWidthForScaling);
                Log.d("WindSpeedProvider", "Height too small - using capped width for scaling: " + sizeDimension);
            } else {
                sizeDimension = Math.min(width, height);
                Log.d("WindSpeedProvider", "Using standard smaller dimension: " + sizeDimension);
            }
            
            views.setViewLayoutWidth(R.id.linearLayout, sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.linearLayout, sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
            
            // Reset rotation to 0 for placeholder state
            views.setFloat(R.id.direction_icon, "setRotation", 0f);
            
            // Calculate text size based on sizeDimension for placeholder text
            // Match the same text sizing as used in applyWeatherData for consistency
            float placeholderTextSize = sizeDimension * 0.079f;
            // Caption and value use the same scale factors as refreshWidget, 0.079 and 0.22 of the
            // side, so at 180 dp the caption is about 14.2 and the value 39.6.
            String fakeMeasurement = "From ERROR";
            
            // Create bitmap with calculated text size
            Bitmap fakeMeasurementBitmap = TextBitmapCreator.createTextBitmap(context, fakeMeasurement, placeholderTextSize, 15, 17, false);
            
            // Update layout margins
            views.setViewLayoutMargin(R.id.fake_measurement,RemoteViews.MARGIN_TOP, sizeDimension * 0.66f, TypedValue.COMPLEX_UNIT_DIP);
            views.setImageViewBitmap(R.id.fake_measurement, fakeMeasurementBitmap);
            
            // Set wind speed placeholder text size
            float fakeValueTextSize = sizeDimension * 0.22f;
            String fakeValue = "-- km/h";
            
            // Create bitmap with calculated text size for wind speed
            Bitmap fakeValueBitmap = TextBitmapCreator.createTextBitmap(context, fakeValue, fakeValueTextSize, 15, 17, false);
            views.setImageViewBitmap(R.id.windspeed_textview, fakeValueBitmap);
        }
        
        // Set up the weather intent (main weather intent function)
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.linearLayout, appWidgetId, WindSpeedProvider.class);
        
        // Unlike refreshWidget this starts no new fetch, so the error text stays until the next
        // alarm, resize or location broadcast.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Expects a "current" object holding numeric "wind_kph" and string "wind_dir". A missing or
     * mistyped field throws JSONException before updateAppWidget, so the widget keeps whatever
     * view it showed last.
     */
    public static void applyWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, JSONObject weatherData, Bundle newOptions) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

            // Check if the user has purchased the ad-free version
            boolean isPurchased = prefs.getBoolean("WindSpeedProvider", false);
            RemoteViews views;
            
            // Use premium or ad version layout based on purchase status
            if (!isPurchased) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_ad);
                // Set up the "Remove Ads" button
                Intent removeAdsIntent = new Intent(Intent.ACTION_VIEW);
                removeAdsIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent removeAdsPendingIntent = PendingIntent.getActivity(context, 0, removeAdsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.remove_ads_button, removeAdsPendingIntent);
            } else {
                // Ad-free layout
                views = new RemoteViews(context.getPackageName(), R.layout.weather_provider_layout);
                
                // Show the backing rectangle when improved visibility is enabled
                boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
                if (improveVisibility) {
                    views.setViewVisibility(R.id.first_rectangle, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.first_rectangle, View.GONE);
                }
            }
            
            // Extract current weather data
            JSONObject current = weatherData.getJSONObject("current");
            double windSpeedKph = current.getDouble("wind_kph");
            String windDir = current.getString("wind_dir");

            if(newOptions != null) {
                int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int height = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                
                int sizeDimension;
                if (height < minHeightThreshold) {
                    sizeDimension = Math.min(width, maxWidthForScaling);
                    Log.d("WindSpeedProvider", "Height too small - using capped width for scaling: " + sizeDimension);
                } else {
                    sizeDimension = Math.min(width, height);
                    Log.d("WindSpeedProvider", "Using standard smaller dimension: " + sizeDimension);
                }
                
                views.setViewLayoutHeight(R.id.linearLayout, sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.linearLayout, sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
                
                // Set wind direction rotation
                Float rotationDegrees = windDirectionDegrees.getOrDefault(windDir, 0f);
                // Codes absent from the table, such as lower-case "sw", fall back to 0 via
                // getOrDefault; "WSW" rotates the icon 247.5 degrees.
                views.setFloat(R.id.direction_icon, "setRotation", rotationDegrees);
                
                Log.d("WindSpeedProvider", "Setting rotation for direction_icon: " + windDir + " -> " + rotationDegrees + " degrees");
                
                // Wind display text
                String windText = "From " + windDir;
                float textSize = 0.079f * sizeDimension;
                Bitmap windBitmap = TextBitmapCreator.createTextBitmap(context, windText, textSize, 15, 17, false);
                views.setViewLayoutMargin(R.id.fake_measurement,RemoteViews.MARGIN_TOP, 0.66f * sizeDimension, TypedValue.COMPLEX_UNIT_DIP);
                views.setImageViewBitmap(R.id.fake_measurement, windBitmap);
                
                // Main wind speed display
                String windSpeedText = String.format(Locale.getDefault(),"%.0f km/h", windSpeedKph);
                // %.0f rounds to whole km/h in the device locale, so 12.6 becomes "13 km/h"; the
                // value text here is 0.15 of the side, 30 at 200 dp.
                float fakeTextSize = 0.15f * sizeDimension;
                Bitmap windSpeedBitmap = TextBitmapCreator.createTextBitmap(context, windSpeedText, fakeTextSize, 15, 17, false);
                views.setImageViewBitmap(R.id.windspeed_textview, windSpeedBitmap);
            }
            
            // Set up the weather intent (main weather intent function)
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.linearLayout, appWidgetId, WindSpeedProvider.class);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (JSONException e) {
            // Parse failures are only logged; no error view is posted from this method.
            Log.e("WindSpeedProvider", "Error parsing weather data", e);
        }
    }


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks ServiceHelper to start ThemeCheckerService for this provider before any instance is
        // rendered.
        ServiceHelper.startServiceIfNotStarted(context, WindSpeedProvider.class, ThemeCheckerService.class);

        for (int appWidgetId : appWidgetIds) {
            Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Each instance is rendered with its own stored size options, which starts one fetch
            // per widget.
            refreshWidget(context, appWidgetManager, appWidgetId, newOptions);
        }
        // Schedule the widget to update every 30 minutes
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent updateIntent = new Intent(context, WindSpeedProvider.class);
        updateIntent.setAction("com.renroza.glass.widgets.WIND_SPEED_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME does not wake a sleeping device, so a due update waits until it wakes;
        // the first update fires half an hour from now. Because the PendingIntent matches by
        // component, action and request code, each onUpdate replaces the earlier alarm instead of
        // adding another.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    /*
     * Called when a widget is deleted from the home screen. If there are no
     * widgets left, cancel the alarm.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Handle deletion of the widget
        super.onDeleted(context, appWidgetIds);
        // Looks up the ids still bound to this provider; the alarm is kept while any remain.
        int[] remainingWidgets = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WindSpeedProvider.class));
        if (remainingWidgets.length == 0) {
            Intent updateIntent = new Intent(context, WindSpeedProvider.class);
            updateIntent.setAction("com.renroza.glass.widgets.WIND_SPEED_UPDATE");
            // Rebuilt with the same component, action and request code as in onUpdate, so cancel
            // matches the scheduled alarm's PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
