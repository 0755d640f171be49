/*
 * Runs an Android home-screen widget that shows the current weather for a per-widget location,
 * today's date, and up to three days of min/max temperatures, all scaled to the widget's size.
 * onUpdate, size changes, a repeating 30-minute alarm broadcast and a location-updated broadcast
 * all lead to updateWidget. updateWidget first pushes a placeholder with the city and date, then
 * queues a network forecast request for that widget. Parsed responses are drawn by
 * renderWeatherData, and JSON failures fall back to showErrorState. All three build fresh
 * RemoteViews and share the same sizing rule, margin fractions and preference keys, so a layout
 * change must be made in each of them.
 */
package com.renroza.glass.widgets.componants.weather;

import static android.widget.RemoteViews.MARGIN_START;
import static android.widget.RemoteViews.MARGIN_TOP;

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

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorColor;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import apikey.ApiKeyProvider;
import app.weather.update.LocationWidgetResponseHandler;
import com.android.volley.toolbox.JsonObjectRequest;
import network.RequestQueueHolder;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields, so every call reads its state again from SharedPreferences and the system. The
 * render methods are static so that response handlers can call them with only a context, manager,
 * widget id and options.
 */
public class LocationAndWeatherWidget extends AppWidgetProvider {

    /**
     * Lowercases the condition and matches it exactly against the known phrases, so "Partly
     * Cloudy" and "partly cloudy" map to the same drawable. isDay equal to 1 picks the day
     * drawable, and any other value picks the night one. For example, "Mist" with isDay 0 gives
     * mist_night. A null context returns sunny before condition is read. Otherwise condition must
     * be non-null, because toLowerCase is called on it.
     */
    public static int getWeatherIconRes(Context context, String condition, int isDay) {
        if (context == null) {
            return R.drawable.sunny;
        }
        switch (condition.toLowerCase()) {
            case "patchy rain possible":
            case "patchy light rain":
            case "light rain":
            case "light rain shower":
                // Light and heavy rain return the same drawable pair, so only
                // getWeatherDescription tells them apart on screen.
                return isDay == 1 ? R.drawable.heavy_rain : R.drawable.heavy_rain_night;

            case "heavy rain at times":
            case "heavy rain":
            case "torrential rain shower":
            case "moderate rain":
            case "moderate rain at times":
            case "moderate or heavy rain shower":
                return isDay == 1 ? R.drawable.heavy_rain : R.drawable.heavy_rain_night;

            // Light and heavier snow groups also share the light_snow pair.
            case "patchy light snow":
            case "patchy snow possible":
            case "light snow":
            case "blowing snow":
                return isDay == 1 ? R.drawable.light_snow : R.drawable.light_snow_night;

            case "patchy heavy snow":
            case "patchy moderate snow":
            case "moderate snow":
            case "heavy snow":
                return isDay == 1 ? R.drawable.light_snow : R.drawable.light_snow_night;

            case "moderate or heavy rain with thunder":
            case "patchy light rain with thunder":
            case "thundery outbreaks possible":
                return isDay == 1 ? R.drawable.heavy_rain_thunder : R.drawable.heavy_rain_thunder_night;

            case "moderate or heavy snow with thunder":
            case "patchy light snow with thunder":
                return isDay == 1 ? R.drawable.heavy_snow_thunder : R.drawable.heavy_snow_thunder_night;
            case "mist":
                return isDay == 1 ? R.drawable.mist : R.drawable.mist_night;
            case "cloudy":
                return isDay == 1 ? R.drawable.cloudy : R.drawable.cloudy_night;

            case "partly cloudy":
                return isDay == 1 ? R.drawable.partly_cloudy : R.drawable.partly_cloudy_night;

            // The default branch returns the same pair as clear and sunny, so any unrecognised
            // phrase shows a clear-sky icon.
            case "clear":
            case "sunny":
                return isDay == 1 ? R.drawable.sunny : R.drawable.night;
            case "moderate or heavy freezing rain":
            case "light freezing rain":
                return isDay == 1 ? R.drawable.sleet_snow : R.drawable.sleet_snow_night;
            case "moderate or heavy snow showers":
            case "light snow showers":
                return isDay == 1 ? R.drawable.light_snow_shower : R.drawable.light_snow_shower_night;
            default:
                return isDay == 1 ? R.drawable.sunny : R.drawable.night;
        }
    }

    /**
     * Groups the phrases differently from getWeatherIconRes, so the icon and the label can
     * disagree in granularity. For example, "moderate or heavy snow showers" is labelled "Heavy
     * Snow" but gets the snow-shower icon, and "light rain" and "heavy rain" share one icon but
     * get different labels. A null context returns "Sunny" without reading condition.
     */
    public static String getWeatherDescription(Context context, String condition) {
        if (context == null) {
            return "Sunny";
        }

        switch (condition.toLowerCase()) {
            case "patchy rain possible": return "Rain Possible";
            case "patchy light rain":
            case "light rain":
            case "light rain shower": return "Light Rain";
            case "heavy rain at times":
            case "heavy rain":
            case "torrential rain shower": return "Heavy Rain";
            case "moderate rain":
            case "moderate rain at times":
            case "moderate or heavy rain shower": return "Moderate Rain";
            case "patchy light snow":
            case "patchy snow possible":
            case "light snow":
            case "blowing snow": return "Light Snow";
            case "patchy heavy snow":
            case "heavy snow":
            case "moderate or heavy snow showers": return "Heavy Snow";
            case "patchy moderate snow":
            case "moderate snow": return "Snow";
            case "moderate or heavy rain with thunder":
            case "patchy light rain with thunder": return "Rain Thunder";
            case "moderate or heavy snow with thunder":
            case "patchy light snow with thunder": return "Snow Thunder";
            case "thundery outbreaks possible": return "Thunder";
            case "mist": return "Mist";
            case "cloudy": return "Cloudy";
            case "partly cloudy": return "Partly Cloudy";
            case "clear":return "Clear";
            case "light snow showers":return "Snow Showers";
            case "light freezing rain":
            case "moderate or heavy freezing rain":return "Freezing Rain";
            // Any phrase not listed, including "sunny" itself, falls through to "Sunny".
            default: return "Sunny";
        }


    }

    /**
     * Starts the theme service, redraws each id the system passed, and then schedules the periodic
     * broadcast. AlarmManager replaces an existing alarm that has an equal PendingIntent. Each
     * onUpdate therefore resets the schedule, so the next periodic refresh comes 30 minutes after
     * the latest onUpdate rather than stacking extra alarms.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Start the theme checker service when widget is first added
        ServiceHelper.startServiceIfNotStarted(
                context,
                LocationAndWeatherWidget.class,
                ThemeCheckerService.class
        );
        // Each id is drawn with its own options bundle, so widgets of different sizes scale
        // independently.
        for (int appWidgetId : appWidgetIds) {
            // Get widget options for this specific widget
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }

        // Schedule periodic updates using AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0, this component, this action and these flags must stay identical to the
        // PendingIntent built in onDeleted. Otherwise cancel there will not match this alarm and
        // the updates keep firing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, LocationAndWeatherWidget.class)
                        .setAction("com.renroza.glass.widgets.COMBINED_UPDATE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Update every 30 minutes AND ensure it starts in 30 minutes (not immediately)
        long thirtyMinutesInMillis = 30 * 60 * 1000;
        // ELAPSED_REALTIME does not wake the device, so a fire that falls during sleep is
        // delivered when the device next wakes. The first trigger is 30 minutes out and the
        // interval is 1,800,000 ms, a product that fits in an int.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + thirtyMinutesInMillis,
                thirtyMinutesInMillis,
                pendingIntent
        );

        Log.d("Weather3dayForecast", "Scheduled periodic updates for widgets: " + Arrays.toString(appWidgetIds));
    }

    /**
     * A resize redraws only this widget and so starts a new network request for it. The width and
     * height logged below are the dp values the system reports.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Widget size changed, update just this widget
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);

        // Log the new dimensions
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("Weather3dayForecast", "Widget resized: " + appWidgetId +
                " - Width: " + minWidth + ", Height: " + minHeight);
    }

    /**
     * Deletion alone does not stop the alarm. It is cancelled only when the system reports no
     * remaining instances of this provider, because one alarm serves all of them.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] remainingWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, LocationAndWeatherWidget.class));

        if (remainingWidgetIds.length == 0) {
            // Cancel the alarm when all widgets are deleted
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Rebuilds a PendingIntent equal to the one scheduled in onUpdate, which is what lets
            // alarmManager.cancel find and remove it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent(context, LocationAndWeatherWidget.class)
                            .setAction("com.renroza.glass.widgets.COMBINED_UPDATE"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            alarmManager.cancel(pendingIntent);
            Log.d("Weather3dayForecast", "Cancelled periodic updates - no widgets left");
        }
    }

    /**
     * super.onReceive runs first so that the standard widget broadcasts still reach onUpdate,
     * onDeleted and onAppWidgetOptionsChanged. The custom actions are handled afterwards.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d("Weather3dayForecast", "Received action: " + action);

        if (action == null) return;

        switch (action) {
            // The periodic alarm carries no ids, so every instance bound to this provider at fire
            // time is redrawn, and each one issues its own request.
            case "com.renroza.glass.widgets.COMBINED_UPDATE":
                // Handle periodic update
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                        new ComponentName(context, LocationAndWeatherWidget.class));

                Log.d("Weather3dayForecast", "Updating all widgets from periodic update: " + Arrays.toString(appWidgetIds));
                for (int appWidgetId : appWidgetIds) {
                    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    updateWidget(context, appWidgetManager, appWidgetId, options);
                }
                break;

            // This action string must match exactly what the sender uses. Only the ids carried in
            // the "appWidgetIds" extra are refreshed. A missing or empty array is logged and
            // nothing is redrawn.
            case "com.example.weatherwidget.LOCATION_UPDATED":
                int[] locationUpdatedWidgetIds = intent.getIntArrayExtra("appWidgetIds");
                if (locationUpdatedWidgetIds != null && locationUpdatedWidgetIds.length > 0) {
                    Log.d("Weather3dayForecast", "Updating widgets from LOCATION_UPDATED broadcast: " +
                            Arrays.toString(locationUpdatedWidgetIds));

                    // The variable was declared in the previous case. Switch cases share one scope
                    // but skip its initialisation, so it has to be assigned here before use.
                    appWidgetManager = AppWidgetManager.getInstance(context);
                    for (int appWidgetId : locationUpdatedWidgetIds) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                        updateWidget(context, appWidgetManager, appWidgetId, options);
                    }
                } else {
                    Log.e("Weather3dayForecast", "No widget IDs found in LOCATION_UPDATED broadcast");
                }
                break;
        }
    }

    /**
     * Draws a partial widget at once and then fetches the forecast, with the network result drawn
     * later by the handlers. The container is a square of widgetSize dp. Date and location bitmaps
     * are pushed with updateAppWidget before the request is queued, so the widget shows its city
     * and date even if the request never succeeds.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, Bundle options) {
        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The height threshold and the width cap are dp values that come from default preferences,
        // 145 and 200 when unset. The same two keys and defaults are read by showErrorState and
        // renderWeatherData.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        // The boolean keyed "LocationAndWeatherWidget" defaults to false, and false shows the
        // promotion layout. Its button opens this package's store listing through the market
        // scheme.
        if (!prefs.getBoolean("LocationAndWeatherWidget", false)) {
            // Show promotion layout
            views = new RemoteViews(context.getPackageName(), R.layout.widget_promotion_small_layout);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.promo_button, pendingIntent);
        } else {
            // Show regular weather layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_small_layout_onecolumn);
            // The "improve_visibility" preference only toggles the dimming overlay on the weather
            // layout.
            boolean shouldImproveVisibility = prefs.getBoolean("improve_visibility", false);
            if (shouldImproveVisibility) {
                views.setViewVisibility(R.id.overlay_dim, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.overlay_dim, View.GONE);
            }
        }

        // Set up the weather click intent
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.widget_main_container, appWidgetId,
                LocationAndWeatherWidget.class);

        // Locations are stored per widget as "location" plus the widget id in the private
        // "WeatherWidgetPrefs" file, so two widgets can show different places. An id with no entry
        // uses the helper's default location.
        SharedPreferences widgetPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        String location = widgetPrefs.getString("location" + appWidgetId,
                WeatherIntentHelp.getDefaultWeatherLocation(context));

        // Log which location this widget is loading
        android.util.Log.d("Weather3dayForecast", "Loading widget " + appWidgetId + " with location: " + location);

        // Extract the first part of the location (city name)
        String loc;
        // The displayed city is the text before the first comma, trimmed. For example, "Paris,
        // France" shows "Paris". A value made only of commas splits into an empty array, which is
        // why length is checked before falling back to the whole string. Null or empty shows
        // "Unknown", but the full location is still what gets requested.
        if (location != null && !location.isEmpty()) {
            String[] locationParts = location.split(",");
            loc = locationParts.length > 0 ? locationParts[0].trim() : location;
        } else {
            loc = "Unknown";
        }

        // Get widget dimensions
        int minWidth;
        int minHeight;

        // Force width detection even when options are null
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        } else {
            // Get width directly from AppWidgetManager if options are null
            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        }
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // With a short widget, the width capped at the preference is used, and otherwise the
        // smaller side. For example, a 250×110 dp widget gives min(250, 200) = 200 because 110 <
        // 145, while a 250×180 one gives min(250, 180) = 180.
        int widgetSize = minHeight < minHeightThreshold ?
                Math.min(minWidth, maxWidthForScaling) :
                Math.min(minWidth, minHeight);

        // Log the scaling approach we're using
        if ( minHeight < minHeightThreshold) {
            Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + widgetSize);
        } else {
            Log.d("Weather3dayForecast", "Using standard smaller dimension: " + widgetSize);
        }

        // Scale all elements to match widget size
        views.setViewLayoutHeight(R.id.widget_main_container, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
        // Width and height both take widgetSize, so the container is always square and every
        // fraction below is relative to one side.
        views.setViewLayoutWidth(R.id.widget_main_container, widgetSize, TypedValue.COMPLEX_UNIT_DIP);

        //location
        String displayLocation = "in " + loc;
        // This colour-key array is passed to the colour bitmap creator unchanged. The same array
        // is used in showErrorState and renderWeatherData so that the location looks the same in
        // every state.
        int[] locationColorKeys = {18, 17, 17, 17};
        // Text size scales with the widget, 0.115 × widgetSize, so a size of 200 draws at 23. The
        // 15 and false arguments match every other text bitmap in the class.
        Bitmap locationBitmap = TextBitmapCreatorColor.createTextBitmap(
                context,
                displayLocation,
                widgetSize * 0.115f,
                15,
                locationColorKeys,
                false
        );
        views.setImageViewBitmap(R.id.location_text, locationBitmap);
        // Every margin is a fraction of widgetSize. For size 200 the results are: date 2 dp top,
        // temperature 30, location 60, feels-like 90 and condition 118. All start offsets are 14,
        // except the condition, which is 12. These fractions are repeated verbatim in the other
        // two render methods, and the three must agree or the elements jump between states.
        views.setViewLayoutMargin(R.id.today_date, MARGIN_TOP, widgetSize * 0.01f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.today_date, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.feelslike_text, MARGIN_TOP, widgetSize * 0.45f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.feelslike_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.event_text, MARGIN_TOP, widgetSize * 0.59f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.event_text, MARGIN_START, widgetSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.temp_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.temp_text, MARGIN_TOP, widgetSize * 0.15f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.location_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.location_text, MARGIN_TOP, widgetSize * 0.30f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewVisibility(R.id.weather_content, View.VISIBLE);

        // Set date region and description
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
        String day = dayFormat.format(calendar.getTime());

        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        String month = monthFormat.format(calendar.getTime());

        // Only this formatted string is drawn. The pattern gives, for example, "Mon, 09 Feb" in an
        // English locale, and the names follow the device's default locale.
        SimpleDateFormat eventFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
        String event = eventFormat.format(calendar.getTime());
        Bitmap tempTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                event,
                widgetSize * 0.115f,
                15,
                17,
                false
        );
        views.setImageViewBitmap(R.id.today_date, tempTextBitmap);

        // updateAppWidget replaces the whole view set. Temperature, feels-like and condition views
        // therefore show only the layout's own content until renderWeatherData or showErrorState
        // pushes a fuller set.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Fetch weather data for this specific widget
        String encodedLocation = Uri.encode(location);
        // Uri.encode escapes spaces and commas in the stored location, for example "Paris, France"
        // becomes "Paris%2C%20France". days=3 matches the three forecast slots filled in
        // renderWeatherData.
        String apiUrl = ApiKeyProvider.getBaseUrl() + "forecast.json?key=" + ApiKeyProvider.getApiKey() +
                "&q=" + encodedLocation + "&aqi=no&days=3";

        Log.d("Weather3dayForecast", "Fetching weather data for widget " + appWidgetId
                + " for location: " + encodedLocation);

        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        // One handler type is passed as both the response and the error listener, and the two
        // instances are told apart by their last argument, 0 and 1. Both carry this widget's id,
        // options and full location, so the later render targets the widget that made the request.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                apiUrl,
                new LocationWidgetResponseHandler(appWidgetId, context, appWidgetManager,
                        options, location, 0),
                new LocationWidgetResponseHandler(appWidgetId, context, appWidgetManager,
                        location, options, 1
                )
        );

        // Apply a custom retry policy to the request
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));

        // The retry policy set above allows a 10 s timeout and 2 retries with a backoff multiplier
        // of 1. In Volley each retry adds timeout × multiplier, so attempts wait 10, 20 and then
        // 40 seconds.
        queue.add(jsonRequest);
    }

    /**
     * Draws the same layout as a successful update, with placeholder values. The condition becomes
     * "Error", the temperature "--°" and the feels-like text "feels like --°". When options is
     * null, only the chosen layout, the overlay setting and the click intent are pushed, with no
     * sizing or text.
     */
    public static void showErrorState(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, String location, Bundle options) {
        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        // Inverted once here so the branch below reads as the promotion case, using the same key
        // and default as updateWidget.
        boolean shouldShowPromo = !prefs.getBoolean("LocationAndWeatherWidget", false);

        // Extract city name from location
        String loc = "";
        // The city extraction is the same as in updateWidget. renderWeatherData passes the literal
        // "Error" as location, which has no comma and so displays "in Error".
        if (location != null && !location.isEmpty()) {
            String[] locationParts = location.split(",");
            loc = locationParts.length > 0 ? locationParts[0].trim() : location;
        } else {
            loc = "Unknown";
        }

        RemoteViews views;
        if (shouldShowPromo) {
            // Show promotion layout
            views = new RemoteViews(context.getPackageName(), R.layout.widget_promotion_small_layout);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.promo_button, pendingIntent);
        } else {
            // Use the weather app layout with error styling
            views = new RemoteViews(context.getPackageName(), R.layout.weather_small_layout_onecolumn);
            boolean shouldImproveVisibility = prefs.getBoolean("improve_visibility", false);
            if (shouldImproveVisibility) {
                views.setViewVisibility(R.id.overlay_dim, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.overlay_dim, View.GONE);
            }
        }

        // Set up the weather click intent
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.widget_main_container, appWidgetId,
                LocationAndWeatherWidget.class);

        // Apply scaling and error content only when widget options are available
        if (options != null) {
            // The sizing rule and logs below repeat updateWidget's, so a given widget has the same
            // square size in error and success states.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int widgetSize = minHeight < minHeightThreshold ?
                    Math.min(minWidth, maxWidthForScaling) :
                    Math.min(minWidth, minHeight);

            // Log the scaling approach we're using
            if (minHeight < minHeightThreshold) {
                Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + widgetSize);
            } else {
                Log.d("Weather3dayForecast", "Using standard smaller dimension: " + widgetSize);
            }

            // Set container size
            views.setViewLayoutHeight(R.id.widget_main_container, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_main_container, widgetSize, TypedValue.COMPLEX_UNIT_DIP);

            // Show location with error styling
            String displayLocation = "in " + loc;
            int[] locationColorKeys = {18, 17, 17, 17};
            Bitmap locationBitmap = TextBitmapCreatorColor.createTextBitmap(
                    context,
                    displayLocation,
                    widgetSize * 0.115f,
                    15,
                    locationColorKeys,
                    false
            );
            views.setImageViewBitmap(R.id.location_text, locationBitmap);

            // Set margins
            views.setViewLayoutMargin(R.id.today_date, MARGIN_TOP, widgetSize * 0.01f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.today_date, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.feelslike_text, MARGIN_TOP, widgetSize * 0.45f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.feelslike_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.event_text, MARGIN_TOP, widgetSize * 0.59f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.event_text, MARGIN_START, widgetSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temp_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temp_text, MARGIN_TOP, widgetSize * 0.15f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.location_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.location_text, MARGIN_TOP, widgetSize * 0.30f, TypedValue.COMPLEX_UNIT_DIP);

            // Show date
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
            String day = dayFormat.format(calendar.getTime());
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
            String month = monthFormat.format(calendar.getTime());
            SimpleDateFormat eventFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            String event = eventFormat.format(calendar.getTime());

            Bitmap tempTextBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    event,
                    widgetSize * 0.115f,
                    15,
                    17,
                    false
            );
            views.setImageViewBitmap(R.id.today_date, tempTextBitmap);

            // Show error text in place of the condition description
            views.setImageViewBitmap(R.id.event_text, TextBitmapCreator.createTextBitmap(
                    context,
                    "Error",
                    widgetSize * 0.11f,
                    15,
                    17,
                    false
            ));
            // The placeholder temperature uses the same size as the real one, 0.115 × widgetSize,
            // so the layout does not shift when data arrives. The condition text above uses 0.11
            // here but 0.118 in renderWeatherData.
            views.setImageViewBitmap(R.id.temp_text, TextBitmapCreator.createTextBitmap(
                    context,
                    "--°",
                    widgetSize * 0.115f,
                    15,
                    17,
                    false
            ));

            // This three-element key array matches the one used for real feels-like text in
            // renderWeatherData.
            int[] feelsLikeColorKeys = {18, 18, 17};
            String feelsLikeText = "feels like --°";

            Bitmap feelsLikeBitmap = TextBitmapCreatorColor.createTextBitmap(
                    context,
                    feelsLikeText,
                    widgetSize * 0.115f,
                    15,
                    feelsLikeColorKeys,
                    false
            );
            views.setImageViewBitmap(R.id.feelslike_text, feelsLikeBitmap);
        }

        // Update widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Logged at error level so that fallbacks stand out from normal refresh logs.
        Log.e("Weather3dayForecast", "Widget " + appWidgetId + " updated with error state");
    }

    // Updates the widget with weather data for a specific widget ID
    public static void renderWeatherData(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId, JSONObject weatherObject, Bundle options) {
        // Any missing key or wrong type in the response throws JSONException, which lands in the
        // catch at the end. No partial update is pushed on that path. Only JSONException is
        // caught, so other runtime exceptions propagate to the caller.
        try {
            // Get preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

            RemoteViews views;
            if (!prefs.getBoolean("LocationAndWeatherWidget", false)) {
                // Show promotion layout
                views = new RemoteViews(context.getPackageName(), R.layout.widget_promotion_small_layout);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.promo_button, pendingIntent);
            } else {
                // Show regular weather layout
                views = new RemoteViews(context.getPackageName(), R.layout.weather_small_layout_onecolumn);
                boolean shouldImproveVisibility = prefs.getBoolean("improve_visibility", false);
                if (shouldImproveVisibility) {
                    views.setViewVisibility(R.id.overlay_dim, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.overlay_dim, View.GONE);
                }
            }

            // Extract all needed data from the JSON response
            JSONObject location = weatherObject.getJSONObject("location");
            JSONObject current = weatherObject.getJSONObject("current");
            JSONObject condition = current.getJSONObject("condition");
            JSONObject forecast = weatherObject.getJSONObject("forecast");
            JSONArray forecastDays = forecast.getJSONArray("forecastday");
            // forecastday must contain at least one entry, otherwise getJSONObject(0) throws and
            // the widget shows the error state.
            JSONObject todayForecast = forecastDays.getJSONObject(0);
            JSONObject todayDay = todayForecast.getJSONObject("day");

            // Extract data for display
            String locationName = location.getString("name");

            // Get the user's temperature preference
            boolean isFahrenheit = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("show_temp_fahrenheit", false);

            // Current temperature
            double tempCelsius = current.getDouble("temp_c");
            // Fahrenheit is converted from the Celsius field, never read from the response. For
            // example, 21.4 °C becomes 21.4 × 9/5 + 32 = 70.52, which rounds to 71. Celsius 21.4
            // rounds to 21. Math.round returns a long, hence the int cast.
            int temperature = isFahrenheit ? (int) Math.round(
                    tempCelsius * 9.0 / 5.0 + 32.0) : (int) Math.round(tempCelsius);

            String conditionText = condition.getString("text");
            // is_day is passed through as read, and only the value 1 counts as day in
            // getWeatherIconRes.
            int isDay = current.getInt("is_day");

            // Set the weather icon
            int animationRes = getWeatherIconRes(context, conditionText, isDay);
            // The icon is set before the options check, so it appears even when options is null.
            views.setImageViewResource(R.id.condition_icon, animationRes);

            // Get forecast data for first day
            double tempMaxC = todayDay.getDouble("maxtemp_c");
            double tempMinC = todayDay.getDouble("mintemp_c");

            int tempMax;
            int tempMin;
            if (isFahrenheit) {
                tempMax = (int) Math.round(tempMaxC * 9.0 / 5.0 + 32.0);
                tempMin = (int) Math.round(tempMinC * 9.0 / 5.0 + 32.0);
            } else {
                tempMax = (int) Math.round(tempMaxC);
                tempMin = (int) Math.round(tempMinC);
            }

            double totalPrecip = current.getDouble("precip_mm");
            int humidity = current.getInt("humidity");
            double windKph = current.getDouble("wind_kph");

            // Calculate feels like - need to handle Fahrenheit conversion
            double feelsLikeCelsius = RequestQueueHolder.calculateFeelsLike(tempCelsius, humidity, windKph);
            // Feels-like is computed in Celsius from temperature, humidity and wind in km/h, then
            // converted exactly like the current temperature.
            int feelsLike = isFahrenheit ? (int) Math.round(feelsLikeCelsius * 9.0 / 5.0 + 32.0) : (int) Math.round(feelsLikeCelsius);

            // Size and fill the main views only when widget options are available
            if (options != null) {
                // Get widget dimensions
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // The same sizing rule is used as in updateWidget and showErrorState. The text
                // bitmaps below all depend on widgetSize, which is why they sit inside the options
                // check.
                int widgetSize = minHeight < minHeightThreshold ?
                        Math.min(minWidth, maxWidthForScaling) :
                        Math.min(minWidth, minHeight);

                // Log the scaling approach we're using
                if (minHeight < minHeightThreshold ) {
                    Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + widgetSize);
                } else {
                    Log.d("Weather3dayForecast", "Using standard smaller dimension: " + widgetSize);
                }

                // Make the size visible/adjust to widget size
                views.setViewLayoutHeight(R.id.widget_main_container, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.widget_main_container, widgetSize, TypedValue.COMPLEX_UNIT_DIP);

                // Location with bitmap
                String displayLocation = "in " + locationName;
                int[] locationColorKeys = {18, 17, 17, 17};
                Bitmap locationBitmap = TextBitmapCreatorColor.createTextBitmap(
                        context,
                        displayLocation,
                        widgetSize * 0.115f,
                        15,
                        locationColorKeys,
                        false
                );
                views.setImageViewBitmap(R.id.location_text, locationBitmap);

                // Feels like with bitmap
                int[] feelsLikeColorKeys = {18, 18, 17};

                // The number is formatted with the default locale, so 19 gives "feels like 19°".
                // The colour keys split the bitmap's colouring in the creator.
                String feelsLikeText = "feels like " + String.format(Locale.getDefault(), "%d°", feelsLike);

                Bitmap feelsLikeBitmap = TextBitmapCreatorColor.createTextBitmap(
                        context,
                        feelsLikeText,
                        widgetSize * 0.115f,
                        15,
                        feelsLikeColorKeys,
                        false
                );
                views.setImageViewBitmap(R.id.feelslike_text, feelsLikeBitmap);

                views.setViewLayoutMargin(R.id.today_date, MARGIN_TOP, widgetSize * 0.01f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.today_date, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.feelslike_text, MARGIN_TOP, widgetSize * 0.45f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.feelslike_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.event_text, MARGIN_TOP, widgetSize * 0.59f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.event_text, MARGIN_START, widgetSize * 0.06f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.temp_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.temp_text, MARGIN_TOP, widgetSize * 0.15f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.location_text, MARGIN_START, widgetSize * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.location_text, MARGIN_TOP, widgetSize * 0.30f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewVisibility(R.id.weather_content, View.VISIBLE);

                Calendar calendar = Calendar.getInstance();

                // Get the current day and month (e.g. "9" and "Feb")
                SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
                String day = dayFormat.format(calendar.getTime());

                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                String month = monthFormat.format(calendar.getTime());

                SimpleDateFormat eventFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
                String event = eventFormat.format(calendar.getTime());
                Bitmap tempTextBitmap1 = TextBitmapCreator.createTextBitmap(
                        context,
                        event,
                        widgetSize * 0.115f,
                        15,
                        17,
                        false
                );
                views.setImageViewBitmap(R.id.today_date, tempTextBitmap1);

                // The raw API condition text is turned into the short label, for example "patchy
                // light rain" becomes "Light Rain", before being drawn.
                String conditionTextFinal = getWeatherDescription(context, conditionText);

                // The condition label is drawn slightly larger than the other texts, at 0.118 ×
                // widgetSize rather than 0.115.
                Bitmap todayTempsBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        conditionTextFinal,
                        widgetSize * 0.118f,
                        15,
                        17,
                        false
                );
                views.setImageViewBitmap(R.id.event_text, todayTempsBitmap);

                int[] TempTextColorKeys = {17, 18};
                // The current temperature is drawn as, for example, "71° now", with the
                // two-element colour-key array.
                String currentTemp = String.format(Locale.getDefault(), "%d°", temperature);
                Bitmap hoursBitmap = TextBitmapCreatorColor.createTextBitmap(
                        context,
                        currentTemp + " now",
                        widgetSize * 0.115f,
                        15,
                        TempTextColorKeys,
                        false
                );
                views.setImageViewBitmap(R.id.temp_text, hoursBitmap);
            }

            // Set 3-day forecast text
            for (int i = 0; i < Math.min(forecastDays.length(), 3); i++) {
                // At most three days are drawn even if more are returned. When fewer come back,
                // the remaining forecast slots keep the layout's default content. Each day's min
                // and max are converted in the same way as the current temperature.
                JSONObject forecastDay = forecastDays.getJSONObject(i);
                JSONObject dayData = forecastDay.getJSONObject("day");
                JSONObject dayCondition = dayData.getJSONObject("condition");

                // Get min and max temperatures
                double dayMinTempC = dayData.getDouble("mintemp_c");
                double dayMaxTempC = dayData.getDouble("maxtemp_c");

                int dayMinTemp;
                int dayMaxTemp;
                if (isFahrenheit) {
                    dayMinTemp = (int) Math.round(dayMinTempC * 9.0 / 5.0 + 32.0);
                    dayMaxTemp = (int) Math.round(dayMaxTempC * 9.0 / 5.0 + 32.0);
                } else {
                    dayMinTemp = (int) Math.round(dayMinTempC);
                    dayMaxTemp = (int) Math.round(dayMaxTempC);
                }

                String dayConditionText = dayCondition.getString("text");
                // Forecast icons are always looked up in their day variant, passing 1 whatever the
                // time.
                int dayIcon = getWeatherIconRes(context, dayConditionText, 1); // Default to day icons for forecast

                // Create temperature text for this day
                String tempRangeText = String.format(Locale.getDefault(), "%d° %d°",
                        dayMinTemp, dayMaxTemp);

                // Fall back to 200 when widget options are missing
                int width = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) : 200;
                // Without options, both dimensions fall back to 200. 200 is not below the default
                // threshold 145, so iconSize is 200 and the text is drawn at 0.07 × 200 = 14.
                int height = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) : 200;

                // This is the same sizing rule as widgetSize, recomputed on each pass. The
                // forecast texts therefore scale even when options is null, unlike the main texts.
                int iconSize = height < minHeightThreshold ?
                        Math.min(width, maxWidthForScaling) :  // Height too small, scale with capped width
                        Math.min(width, height);
                Log.d("Weather3dayForecast", height < minHeightThreshold ?
                        "Height too small - using capped width for scaling: " + iconSize :
                        "Using standard smaller dimension: " + iconSize);

                // Create a bitmap with the temperature text
                Bitmap tempBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        tempRangeText,
                        iconSize * 0.07f,
                        23,
                        15,
                        false
                );

                // Set the bitmap to the appropriate ImageView
                switch (i) {
                    // i only takes the values 0 to 2 because of the loop bound, so each slot id
                    // receives at most one bitmap and no default case is needed.
                    case 0:
                        views.setImageViewBitmap(R.id.forecast_temp_day1, tempBitmap);
                        break;
                    case 1:
                        views.setImageViewBitmap(R.id.forecast_temp_day2, tempBitmap);
                        break;
                    case 2:
                        views.setImageViewBitmap(R.id.forecast_temp_day3, tempBitmap);
                }
            }

            // Set up the weather click intent
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.widget_main_container, appWidgetId,
                    LocationAndWeatherWidget.class);
            // The click intent is attached again because these views were built from scratch, and
            // a RemoteViews pushed without it would drop the click target.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("Weather3dayForecast", "Widget " + appWidgetId + " updated successfully with weather data");
        } catch (JSONException e) {
            // Handle JSON parsing errors
            Log.e("Weather3dayForecast", "Error parsing weather data for widget " + appWidgetId, e);

            // On parse failure the error state is drawn with the literal "Error" in place of the
            // location, and the same options, so it keeps this widget's size.
            showErrorState(context, appWidgetManager, appWidgetId, "Error", options);
        }
    }
}
