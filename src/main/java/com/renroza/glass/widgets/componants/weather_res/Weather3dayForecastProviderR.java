/*
 * Drives a home-screen widget that shows the current temperature, condition icon and location,
 * plus three daily rows with low and high temperatures. Each refresh goes through updateWidget,
 * which builds a placeholder view set, pushes it to the widget and queues a network request for a
 * three-day forecast; LocationWidgetResponseHandler instances receive the result. applyWeatherJson
 * and showErrorState are the public redraws for a parsed forecast JSON and for an error state.
 * Refreshes come from the system update broadcast, from resizes, from a half-hourly repeating
 * alarm that onUpdate schedules and onDeleted cancels once no widget of this provider remains, and
 * from a location-changed broadcast. All text is drawn into bitmaps, and every size and margin is
 * a fixed fraction of one reference dimension taken from the widget's size options.
 */
package com.renroza.glass.widgets.componants.weather_res;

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
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apikey.ApiKeyProvider;
import app.weather.update.LocationWidgetResponseHandler;
import com.android.volley.toolbox.JsonObjectRequest;
import network.RequestQueueHolder;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

/*
    Widget showing the current weather and a three-day forecast
 */

public class Weather3dayForecastProviderR extends AppWidgetProvider {

    public static final int ZERO_VALUE = 0;
    // Message when no location is available
    private static final String NO_LOCATION_MESSAGE = "Unknown";

    // Updates all widgets and schedules periodic updates
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Start the ThemeCheckerService if it is not already running
        ServiceHelper.startServiceIfNotStarted(context, Weather3dayForecastProviderR.class, ThemeCheckerService.class);

        // Redraws each widget id the system passed, using that widget's own size options, so every
        // instance starts a fetch right away instead of waiting for the first alarm.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }

        // Set up periodic updates using AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent names this provider class explicitly, so the alarm's broadcast reaches
        // onReceive, which matches the custom action set below.
        Intent updateIntent = new Intent(context, Weather3dayForecastProviderR.class);
        updateIntent.setAction("com.renroza.glass.widgets.COMBINED_UPDATE");
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on every
        // call, and onDeleted builds an equal one so its cancel matches. FLAG_IMMUTABLE meets the
        // explicit mutability flag that recent Android versions require.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so a due refresh
        // waits until the device is awake. The first run is half an hour from now, then every half
        // hour. The PendingIntent is equal on each onUpdate, so the new schedule replaces the
        // earlier one rather than adding a second alarm.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR,
                updatePendingIntent);
        Log.d("Weather3dayForecast", "Scheduled periodic updates for widgets: " + Arrays.toString(appWidgetIds));
    }

    // Handles configuration changes like resizing
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The new options bundle is passed on directly, so sizing uses the size just chosen rather
        // than a value read back from the manager.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Every resize rebuilds the placeholder view and issues a fresh network request, because
        // the view set is rebuilt from scratch and only applyWeatherJson draws real values.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
        // These sizes are read again only for the log line; updateWidget does its own sizing.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("Weather3dayForecast",
                "Widget resized: " + appWidgetId + " - Width: " + minWidth + ", Height: " + minHeight);
    }

    // Handles widget removal and cancels AlarmManager if no widgets remain
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Counts the widgets of this provider that are still bound. While other instances remain,
        // the shared alarm keeps running for them.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Weather3dayForecastProviderR.class));

        if (widgetIds.length == 0) {
            // This intent must match the one built in onUpdate in component, action and request
            // code, or cancel would not find the scheduled alarm.
            Intent updateIntent = new Intent(context, Weather3dayForecastProviderR.class);
            updateIntent.setAction("com.renroza.glass.widgets.COMBINED_UPDATE");
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // getSystemService may return null, and the cancel is skipped in that case.
            if (alarmManager != null) {
                alarmManager.cancel(updatePendingIntent);
            }
            Log.d("Weather3dayForecast", "Cancelled periodic updates - no widgets left");
        }
    }

    // Handles broadcasts for periodic weather updates and location changes
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts, such as update, options changed and
        // deleted, into the callbacks above. The custom actions below are not among them, so they
        // are handled here.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d("Weather3dayForecast", "Received action: " + action);
        // A broadcast without an action is only logged.
        if (action != null) {
            // Sent by the half-hourly alarm. It carries no ids, so the current list of this
            // provider's widgets is fetched and each one is redrawn.
            if (action.equals("com.renroza.glass.widgets.COMBINED_UPDATE")) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Weather3dayForecastProviderR.class));
                Log.d("Weather3dayForecast", "Updating all widgets from periodic update: " + Arrays.toString(widgetIds));
                for (int appWidgetId : widgetIds) {
                    Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    updateWidget(context, appWidgetManager, appWidgetId, options);
                }
            } else if (action.equals("com.example.weatherwidget.LOCATION_UPDATED")) {
                // Expects the ids to refresh in an int array extra named appWidgetIds. A missing
                // or empty array only produces an error log.
                int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    Log.d("Weather3dayForecast", "Updating widgets from LOCATION_UPDATED broadcast: " + Arrays.toString(appWidgetIds));
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    for (int appWidgetId : appWidgetIds) {
                        // Options are read from the manager for each widget, because the broadcast
                        // carries only ids.
                        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                        updateWidget(context, appWidgetManager, appWidgetId, options);
                    }
                } else {
                    Log.e("Weather3dayForecast", "No widget IDs found in LOCATION_UPDATED broadcast");
                }
            }
        }
    }

    // Shows the loading state and requests weather data for the widget
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // Both thresholds come from the default preferences, with fallbacks of 145 and 200, and
        // they decide the reference size below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int heightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int fixedWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        RemoteViews views;
        // When the boolean stored under the class's own name is false, the layout with a store
        // banner is used and a tap on linearLayoutR opens this package's store page. When it is
        // true, the d11 layout is used and the improve_visibility preference shows or hides
        // improveVisibilityBackground.
        if (!prefs.getBoolean("Weather3dayForecastProviderR", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_version_3_google_play);
            Intent bannerIntent = new Intent(Intent.ACTION_VIEW);
            // The market URI is built from the running package name, so it follows the application
            // id.
            bannerIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent bannerPendingIntent = PendingIntent.getActivity(
                    context, 0, bannerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.linearLayoutR, bannerPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_version_3_d11);
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.improveVisibilityBackground, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.improveVisibilityBackground, View.GONE);
            }
        }
        // Wires the tap action of main_container for this widget id through the helper. This is
        // needed on every redraw, because each pass builds a new RemoteViews that replaces the
        // previous one.
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.main_container, appWidgetId, Weather3dayForecastProviderR.class);
        // Locations live in a separate private preferences file, one entry per widget under
        // "location" plus the id, for example location42. A widget with no stored entry falls back
        // to the helper's default location.
        SharedPreferences locationPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        String locationKey = "location" + appWidgetId;
        String currentLocation = locationPrefs.getString(locationKey, WeatherIntentHelp.getDefaultWeatherLocation(context));
        Log.d("Weather3dayForecast", "Loading widget " + appWidgetId + " with location: " + currentLocation);
        String displayLocation;
        // The label keeps only the trimmed text before the first comma, so London, Greater London,
        // UK shows as London. A string made only of commas splits to an empty array, so the raw
        // string is shown. Null or empty shows Unknown.
        if (currentLocation != null && !currentLocation.isEmpty()) {
            String[] parts = currentLocation.split(",");
            displayLocation = (parts.length > 0) ? parts[0].trim() : currentLocation;
        } else {
            displayLocation = NO_LOCATION_MESSAGE;
        }
        int minWidth;
        // With a null bundle, the width is read from the manager instead, with a fallback of 200.
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        } else {
            Bundle fallbackOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            minWidth = fallbackOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        }
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int smallerDimension;
        // Reference size: below the height threshold it is the smaller of the width and the
        // preference cap; otherwise it is the smaller of width and height. With the defaults, 250
        // by 110 gives 110 < 145, so min(250, 200) = 200, while 250 by 180 gives min(250, 180) =
        // 180.
        if (minHeight < heightThreshold) {
            smallerDimension = Math.min(minWidth, fixedWidthForScaling);
            Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
        } else {
            smallerDimension = Math.min(minWidth, minHeight);
            Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
        }
        // Every text size, margin and icon size below is a fixed fraction of this value in dp. At
        // 200, the location text is 200 × 0.072 = 14.4 and its start margin is 12.4.
        float smallerDimensionF = (float) smallerDimension;
        // Text is rendered to bitmaps and shown in image views. The trailing arguments go to
        // TextBitmapCreator as they stand.
        Bitmap locationBitmap = TextBitmapCreator.createTextBitmap(
                context,
                displayLocation,
                smallerDimensionF * 0.072f,
                15,
                17,
                false
        );
        views.setImageViewBitmap(R.id.tempLocationView, locationBitmap);
        views.setViewLayoutMargin(R.id.tempLocationView, RemoteViews.MARGIN_START, smallerDimensionF * 0.062f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.tempLocationView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.045f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.tempCurrentView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.13f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.tempCurrentView, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
        // Placeholder for the current-temperature slot until the response is drawn. It is half the
        // size of the final temperature text, 0.1 against 0.2 of the reference size.
        Bitmap loadingBitmap = TextBitmapCreator.createTextBitmap(
                context,
                "Loading...",
                smallerDimensionF * 0.1f,
                15,
                18,
                false
        );
        views.setImageViewBitmap(R.id.tempCurrentView, loadingBitmap);

        // Day labels come from the device clock rather than the response, so they appear at once.
        // Offsets 0, 1 and 2 map to today and the next two days.
        String todayDay = getDayLabel(0);
        Bitmap todayDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                todayDay,
                smallerDimensionF * 0.075f,
                15,
                17,
                false
        );
        views.setImageViewBitmap(R.id.textForecastToday, todayDayForecastTextBitmap);

        // The three forecast rows are stacked by bottom margins of 0.24, 0.12 and 0.015 of the
        // reference size for the temperature and label views, so row 0 sits highest. At 200 those
        // rows sit 48, 24 and 3 dp above the bottom.
        views.setViewLayoutMargin(R.id.todayForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.todayForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.24f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.015f, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.24f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastFirstDay, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastFirstDay, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastSecondDay, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.015f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastSecondDay, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);

        // Icons use their own bottom margins of 0.32, 0.2 and 0.08. At 200 that is 64, 40 and 16
        // dp from the bottom, with 8 dp from the end edge.
        views.setViewLayoutMargin(R.id.todayForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.todayForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.2f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.08f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF * 0.04f, TypedValue.COMPLEX_UNIT_DIP);

        String firstDay = getDayLabel(1);
        Bitmap firstDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                firstDay,
                smallerDimensionF * 0.075f,
                15,
                17,
                false
        );
        views.setImageViewBitmap(R.id.textForecastFirstDay, firstDayForecastTextBitmap);

        String secondDay = getDayLabel(2);
        Bitmap secondDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                secondDay,
                smallerDimensionF * 0.075f,
                15,
                17,
                false
        );
        views.setImageViewBitmap(R.id.textForecastSecondDay, secondDayForecastTextBitmap);

        // The placeholder already uses degree signs, matching the min-and-max format that
        // applyWeatherJson draws later.
        String loading = "..\u00b0 ..\u00b0";
        views.setImageViewBitmap(R.id.todayForecastLowDegreeTextView,
                TextBitmapCreator.createTextBitmap(context, loading, smallerDimensionF * 0.07f, 15, 17, false));
        views.setImageViewBitmap(R.id.firstForecastLowDegreeTextView,
                TextBitmapCreator.createTextBitmap(context, loading, smallerDimensionF * 0.07f, 15, 17, false));
        views.setImageViewBitmap(R.id.secondForecastLowDegreeTextView,
                TextBitmapCreator.createTextBitmap(context, loading, smallerDimensionF * 0.07f, 15, 17, false));
        // Placeholder icon slots are square at 0.075 of the reference size. applyWeatherJson
        // enlarges them to 0.1 once real icons are set.
        views.setViewLayoutWidth(R.id.todayForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.todayForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.firstForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.firstForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.secondForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.secondForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);

        // The placeholder is pushed before the request is queued, so the widget shows the loading
        // state while the call is pending. updateAppWidget replaces the widget's whole view set.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Uri.encode escapes spaces, commas and other reserved characters, so a stored string such
        // as a city and country stays one q parameter.
        String encodedLocation = Uri.encode(currentLocation);
        // Asks for three forecast days with air quality turned off. The base URL and key come from
        // ApiKeyProvider.
        String apiUrl = ApiKeyProvider.getBaseUrl() + "forecast.json?key=" + ApiKeyProvider.getApiKey() + "&q=" + encodedLocation + "&aqi=no&days=3";
        Log.d("Weather3dayForecast", "Fetching weather data for widget " + appWidgetId + " for location: " + encodedLocation);
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);
        // Built from the URL, a success listener and an error listener, which Volley sends as a
        // GET. Both listeners are LocationWidgetResponseHandler instances carrying the widget id,
        // context, manager, options and location; the two constructors take location and options
        // in opposite order.
        Request weatherRequest = new JsonObjectRequest(
                apiUrl,
                new LocationWidgetResponseHandler(appWidgetId, context, appWidgetManager, options, currentLocation, 14),
                new LocationWidgetResponseHandler(appWidgetId, context, appWidgetManager, currentLocation, options, 15)
        );
        // Uses a ten-second initial timeout, two retries after the first try and a backoff
        // multiplier of 1, so at most three attempts are made before the error listener runs.
        weatherRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));
        // Queuing returns at once and the result arrives later on the handlers, so this method
        // never waits for the network.
        queue.add(weatherRequest);
    }

    // Shows error state in the widget if weather data fetch fails
    public static void showErrorState(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String location, Bundle options) {
        // Reads the same size preferences and layout switch as updateWidget, so the error view
        // matches the normal one in layout and scale.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int heightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int fixedWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        boolean isGooglePlayEnabled = prefs.getBoolean("Weather3dayForecastProviderR", false);

        String displayLocation;
        // Applies the same first-comma rule for the label as updateWidget.
        if (location != null && !location.isEmpty()) {
            String[] parts = location.split(",");
            displayLocation = (parts.length > 0) ? parts[0].trim() : location;
        } else {
            displayLocation = NO_LOCATION_MESSAGE;
        }
        RemoteViews views;
        if (!isGooglePlayEnabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_version_3_google_play);
            Intent bannerIntent = new Intent(Intent.ACTION_VIEW);
            bannerIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent bannerPendingIntent = PendingIntent.getActivity(
                    context, 0, bannerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.linearLayoutR, bannerPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_version_3_d11);
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.improveVisibilityBackground, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.improveVisibilityBackground, View.GONE);
            }
        }
        // Tap wiring is set again, because this view set replaces the one pushed earlier.
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.main_container, appWidgetId, Weather3dayForecastProviderR.class);
        // The location and the Error text are drawn only when options exist. With null options,
        // those two slots keep what the layout file defines.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int smallerDimension;
            if (minHeight < heightThreshold) {
                smallerDimension = Math.min(minWidth, fixedWidthForScaling);
                Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
            } else {
                smallerDimension = Math.min(minWidth, minHeight);
                Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
            }
            float smallerDimensionF = (float) smallerDimension;
            Bitmap locationBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    displayLocation,
                    smallerDimensionF * 0.072f,
                    15,
                    17,
                    false
            );
            views.setImageViewBitmap(R.id.tempLocationView, locationBitmap);
            views.setViewLayoutMargin(R.id.tempLocationView, RemoteViews.MARGIN_START, smallerDimensionF * 0.062f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.tempLocationView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.045f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.tempCurrentView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.13f, TypedValue.COMPLEX_UNIT_DIP);
            // In this path the start margin of the current slot is 0.07 of the reference size,
            // against 0.065 in the other two drawing paths.
            views.setViewLayoutMargin(R.id.tempCurrentView, RemoteViews.MARGIN_START, smallerDimensionF * 0.07f, TypedValue.COMPLEX_UNIT_DIP);
            // Error takes the current-temperature slot at the same size used for Loading....
            Bitmap errorBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    "Error",
                    smallerDimensionF * 0.1f,
                    15,
                    18,
                    false
            );
            views.setImageViewBitmap(R.id.tempCurrentView, errorBitmap);
        }
        int minWidth;
        int minHeight;
        // The rest of the view is sized from options, or from a 200 by 200 fallback when options
        // is null. With the default thresholds, that fallback gives a reference size of min(200,
        // 200) = 200.
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        } else {
            minWidth = 200;
            minHeight = 200;
        }
        int smallerDimension;
        if (minHeight < heightThreshold) {
            smallerDimension = Math.min(minWidth, fixedWidthForScaling);
            Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
        } else {
            smallerDimension = Math.min(minWidth, minHeight);
            Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
        }
        String todayDay = getDayLabel(0);
        float smallerDimensionF = (float) smallerDimension;
        // Day labels here pass 5 and 7 as the second trailing argument instead of 17, so they are
        // drawn with different settings than in the other two paths.
        Bitmap todayDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                todayDay,
                smallerDimensionF * 0.075f,
                15,
                5,
                false
        );
        views.setImageViewBitmap(R.id.textForecastToday, todayDayForecastTextBitmap);

        views.setViewLayoutMargin(R.id.todayForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.todayForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.24f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.015f, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.22f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_START, smallerDimensionF * 0.08f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.24f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastFirstDay, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastFirstDay, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastSecondDay, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.015f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.textForecastSecondDay, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.todayForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.todayForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.2f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.firstForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF * 0.08f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.secondForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF * 0.04f, TypedValue.COMPLEX_UNIT_DIP);

        String firstDay = getDayLabel(1);
        Bitmap firstDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                firstDay,
                smallerDimensionF * 0.075f,
                15,
                7,
                false
        );
        views.setImageViewBitmap(R.id.textForecastFirstDay, firstDayForecastTextBitmap);

        String secondDay = getDayLabel(2);
        Bitmap secondDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                context,
                secondDay,
                smallerDimensionF * 0.075f,
                15,
                7,
                false
        );
        views.setImageViewBitmap(R.id.textForecastSecondDay, secondDayForecastTextBitmap);

        // Dashes replace the degree placeholders when no temperatures are available.
        String loading = "-- --";
        views.setImageViewBitmap(R.id.todayForecastLowDegreeTextView,
                TextBitmapCreator.createTextBitmap(context, loading, smallerDimensionF * 0.07f, 15, 7, false));
        views.setImageViewBitmap(R.id.firstForecastLowDegreeTextView,
                TextBitmapCreator.createTextBitmap(context, loading, smallerDimensionF * 0.07f, 15, 7, false));
        views.setImageViewBitmap(R.id.secondForecastLowDegreeTextView,
                TextBitmapCreator.createTextBitmap(context, loading, smallerDimensionF * 0.07f, 15, 7, false));
        views.setViewLayoutWidth(R.id.todayForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.todayForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.firstForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.firstForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.secondForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.secondForecastConditionImageView, smallerDimensionF * 0.075f, TypedValue.COMPLEX_UNIT_DIP);


        // Pushes the error view. No request is queued here, so the widget keeps this state until
        // the next refresh from the alarm, a resize, an update broadcast or a location broadcast.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        Log.e("Weather3dayForecast", "Widget " + appWidgetId + " updated with error state");
    }

    // Parses weather data from API response, updates widget views, and handles location text
    public static void applyWeatherJson(Context context, AppWidgetManager appWidgetManager, int appWidgetId, JSONObject response, Bundle options) {
        // Any missing key or wrong type in the response throws JSONException, which is caught
        // below and turns the redraw into the error state. Nothing partial is pushed, because
        // updateAppWidget is reached only after all parsing.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int heightThreshold = prefs.getInt("widget_min_height_threshold", 145);
            int fixedWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
            RemoteViews views;
            if (!prefs.getBoolean("Weather3dayForecastProviderR", false)) {
                views = new RemoteViews(context.getPackageName(), R.layout.layout_version_3_google_play);
                Intent bannerIntent = new Intent(Intent.ACTION_VIEW);
                bannerIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent bannerPendingIntent = PendingIntent.getActivity(
                        context, 0, bannerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.linearLayoutR, bannerPendingIntent);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.layout_version_3_d11);
                if (prefs.getBoolean("improve_visibility", false)) {
                    views.setViewVisibility(R.id.improveVisibilityBackground, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.improveVisibilityBackground, View.GONE);
                }
            }

            // Expected shape: location.name; current.temp_c, current.is_day and
            // current.condition.text; and forecast.forecastday as an array of objects, each
            // holding day.mintemp_c, day.maxtemp_c and day.condition.text.
            JSONObject location = response.getJSONObject("location");
            JSONObject current = response.getJSONObject("current");
            JSONObject currentCondition = current.getJSONObject("condition");
            JSONObject forecast = response.getJSONObject("forecast");
            JSONArray forecastday = forecast.getJSONArray("forecastday");
            // Reading entry 0 here throws on an empty forecastday array, so the loop below always
            // has at least one day to draw.
            JSONObject todayForecast = forecastday.getJSONObject(0).getJSONObject("day");

            // The label uses the name from the response, without the comma splitting applied to
            // the stored location.
            String locationName = location.getString("name");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Temperatures are read only in Celsius. The show_temp_fahrenheit preference converts
            // each one with F = C × 9/5 + 32 and rounds to a whole degree, so 21.4 °C becomes
            // 70.52 and shows 71, while in Celsius it shows 21.
            boolean useFahrenheit = sharedPreferences.getBoolean("show_temp_fahrenheit", false);
            double tempValue = current.getDouble("temp_c");
            // Math.round on a double returns a long, hence the int cast. Halves round up, so 2.5
            // becomes 3 and -0.5 becomes 0.
            int temperature = useFahrenheit ?
                    (int) Math.round((tempValue * 9 / 5.0) + 32) : (int) Math.round(tempValue);
            String conditionText = currentCondition.getString("text");
            // An is_day value of 1 selects the day icon, and any other value selects the night
            // icon.
            int isDay = current.getInt("is_day");
            views.setImageViewResource(R.id.tempCurrentIconView, getConditionIconResource(context, conditionText, isDay));
            double maxTempValue = todayForecast.getDouble("maxtemp_c");
            double minTempValue = todayForecast.getDouble("mintemp_c");
            int high = useFahrenheit ?
                    (int) Math.round((maxTempValue * 9 / 5.0) + 32) : (int) Math.round(maxTempValue);
            int low = useFahrenheit ?
                    (int) Math.round((minTempValue * 9 / 5.0) + 32) : (int) Math.round(minTempValue);

            // The large current icon, location and temperature are drawn only when options exist.
            // With null options, this fresh view set keeps the layout's own contents in those
            // slots.
            if (options != null) {
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int smallerDimension;
                if (minHeight < heightThreshold) {
                    smallerDimension = Math.min(minWidth, fixedWidthForScaling);
                    Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension);
                } else {
                    smallerDimension = Math.min(minWidth, minHeight);
                    Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension);
                }
                float smallerDimensionF = (float) smallerDimension;
                // The current condition icon is square at 0.32 of the reference size, which is 64
                // dp at 200, and it sits 0.11 from the top.
                views.setViewLayoutHeight(R.id.tempCurrentIconView, smallerDimensionF * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.tempCurrentIconView, smallerDimensionF * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempCurrentIconView, RemoteViews.MARGIN_END, smallerDimensionF * 0.08f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempCurrentIconView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.11f, TypedValue.COMPLEX_UNIT_DIP);
                Bitmap locationBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        locationName,
                        smallerDimensionF * 0.072f,
                        15,
                        17,
                        false
                );
                views.setImageViewBitmap(R.id.tempLocationView, locationBitmap);
                views.setViewLayoutMargin(R.id.tempLocationView, RemoteViews.MARGIN_START, smallerDimensionF * 0.062f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempLocationView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.045f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempCurrentView, RemoteViews.MARGIN_TOP, smallerDimensionF * 0.13f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.tempCurrentView, RemoteViews.MARGIN_START, smallerDimensionF * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
                // The current temperature is the largest text, 0.2 of the reference size or 40 at
                // 200. Its last argument is true, while every other text bitmap in this class
                // passes false.
                Bitmap temperatureBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        String.format(Locale.getDefault(), "%d\u00b0", temperature),
                        smallerDimensionF * 0.2f,
                        15,
                        18,
                        true
                );
                views.setImageViewBitmap(R.id.tempCurrentView, temperatureBitmap);
            }

            // Draws at most three days and ignores extra entries. With fewer than three, the
            // missing rows' icon and temperature slots keep the layout defaults, because nothing
            // sets them.
            for (int i = 0; i < Math.min(forecastday.length(), 3); i++) {
                JSONObject forecastDay = forecastday.getJSONObject(i);
                JSONObject day = forecastDay.getJSONObject("day");
                JSONObject dayCondition = day.getJSONObject("condition");
                double minTemp = day.getDouble("mintemp_c");
                double maxTemp = day.getDouble("maxtemp_c");
                int forecastMinTemp = useFahrenheit ?
                        (int) Math.round((minTemp * 9 / 5.0) + 32) : (int) Math.round(minTemp);
                int forecastMaxTemp = useFahrenheit ?
                        (int) Math.round((maxTemp * 9 / 5.0) + 32) : (int) Math.round(maxTemp);
                String forecastConditionText = dayCondition.getString("text");
                // Forecast icons always pass 1 for isDay, so each row uses a day variant whatever
                // the current time.
                int forecastIconResource = getConditionIconResource(context, forecastConditionText, 1);
                // The reference size is recomputed on each pass from options, or from a 200 by 200
                // fallback. It comes out the same on every pass, so the rows line up.
                int minWidth2;
                if (options != null) {
                    minWidth2 = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                } else {
                    minWidth2 = 200;
                }

                int minHeight2;
                if (options != null) {
                    minHeight2 = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                } else {
                    minHeight2 = 200;
                }
                int smallerDimension2;
                if (minHeight2 < heightThreshold) {
                    smallerDimension2 = Math.min(minWidth2, fixedWidthForScaling);
                    Log.d("Weather3dayForecast", "Height too small - using capped width for scaling: " + smallerDimension2);
                } else {
                    smallerDimension2 = Math.min(minWidth2, minHeight2);
                    Log.d("Weather3dayForecast", "Using standard smaller dimension: " + smallerDimension2);
                }
                float smallerDimensionF2 = (float) smallerDimension2;


                // Row text shows the minimum first, then the maximum: 12.6 and 21.4 °C give 13°
                // 21°, or 55° 71° in Fahrenheit. It is drawn at 0.08 of the reference size,
                // slightly above the 0.07 placeholder.
                Bitmap forecastTempBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        String.format(Locale.getDefault(), "%d\u00b0 %d\u00b0", forecastMinTemp, forecastMaxTemp),
                        smallerDimensionF2 * 0.08f,
                        15,
                        17,
                        false
                );

                // Entry i goes to the matching row: 0 to today, 1 to the first following row and 2
                // to the second. The icons grow to 0.1 of the reference size, 20 dp at 200.
                switch (i) {
                    case 0:
                        views.setImageViewResource(R.id.todayForecastConditionImageView, forecastIconResource);
                        views.setImageViewBitmap(R.id.todayForecastLowDegreeTextView, forecastTempBitmap);
                        views.setViewLayoutWidth(R.id.todayForecastConditionImageView, smallerDimensionF2 * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
                        views.setViewLayoutHeight(R.id.todayForecastConditionImageView, smallerDimensionF2 * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
                        break;
                    case 1:
                        views.setImageViewResource(R.id.firstForecastConditionImageView, forecastIconResource);
                        views.setImageViewBitmap(R.id.firstForecastLowDegreeTextView, forecastTempBitmap);
                        views.setViewLayoutWidth(R.id.firstForecastConditionImageView, smallerDimensionF2 * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
                        views.setViewLayoutHeight(R.id.firstForecastConditionImageView, smallerDimensionF2 * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
                        break;
                    case 2:
                        views.setImageViewResource(R.id.secondForecastConditionImageView, forecastIconResource);
                        views.setImageViewBitmap(R.id.secondForecastLowDegreeTextView, forecastTempBitmap);
                        views.setViewLayoutWidth(R.id.secondForecastConditionImageView, smallerDimensionF2 * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
                        views.setViewLayoutHeight(R.id.secondForecastConditionImageView, smallerDimensionF2 * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
                        break;
                }

                // The day labels and all row margins are set again on each pass with the same
                // values, so the final state does not depend on how many days arrived. The labels
                // come from the device clock, not from dates in the response.
                String todayDay = getDayLabel(0);
                Bitmap todayDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        todayDay,
                        smallerDimensionF2 * 0.075f,
                        15,
                        17,
                        false
                );
                views.setImageViewBitmap(R.id.textForecastToday, todayDayForecastTextBitmap);
                views.setViewLayoutMargin(R.id.todayForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF2 * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.todayForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.24f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.firstForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF2 * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.firstForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.secondForecastLowDegreeTextView, RemoteViews.MARGIN_END, smallerDimensionF2 * 0.06f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.secondForecastLowDegreeTextView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.015f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.24f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.textForecastToday, RemoteViews.MARGIN_START, smallerDimensionF2 * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.textForecastFirstDay, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.12f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.textForecastFirstDay, RemoteViews.MARGIN_START, smallerDimensionF2 * 0.065f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.textForecastSecondDay, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.015f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.textForecastSecondDay, RemoteViews.MARGIN_START, smallerDimensionF2 * 0.065f, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.todayForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.32f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.todayForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF2 * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.firstForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.2f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.firstForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF2 * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.secondForecastConditionImageView, RemoteViews.MARGIN_BOTTOM, smallerDimensionF2 * 0.08f, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.secondForecastConditionImageView, RemoteViews.MARGIN_END, smallerDimensionF2 * 0.04f, TypedValue.COMPLEX_UNIT_DIP);

                String firstDay = getDayLabel(1);
                Bitmap firstDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        firstDay,
                        smallerDimensionF2 * 0.075f,
                        15,
                        17,
                        false
                );
                views.setImageViewBitmap(R.id.textForecastFirstDay, firstDayForecastTextBitmap);

                String secondDay = getDayLabel(2);
                Bitmap secondDayForecastTextBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        secondDay,
                        smallerDimensionF2 * 0.075f,
                        15,
                        17,
                        false
                );
                views.setImageViewBitmap(R.id.textForecastSecondDay, secondDayForecastTextBitmap);
            }
            // Tap wiring is set on this new view set before it replaces the widget's current
            // views.
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.main_container, appWidgetId, Weather3dayForecastProviderR.class);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("Weather3dayForecast", "Widget " + appWidgetId + " updated successfully with weather data");
        } catch (JSONException e) {
            Log.e("Weather3dayForecast", "Error parsing weather data for widget " + appWidgetId, e);
            // The location passed is the literal Error, so when options exist the location label
            // shows that word beside the Error text.
            showErrorState(context, appWidgetManager, appWidgetId, "Error", options);
        }
    }

    // Retrieves the appropriate weather condition icon based on the weather text and day/night status
    public static int getConditionIconResource(Context context, String conditionText, int isDay) {
        // A null context returns the clear-day icon before the condition text is read.
        if (context == null) {
            return R.drawable.clear_day_svg;
        }
        // Lowercasing with the default locale makes the match case-insensitive, so Partly cloudy
        // and Partly Cloudy hit the same case. The whole string must match, so any unlisted text,
        // including one with extra spaces, falls to the default.
        String condition = conditionText.toLowerCase();
        switch (condition) {
            case "sunny":
            case "clear": {
                return (isDay == 1) ? R.drawable.clear_day_svg : R.drawable.clear_night_svg;
            }
            case "partly cloudy": {
                return (isDay == 1) ? R.drawable.partly_cloudy_day_svg : R.drawable.partly_cloudy_night_svg;
            }
            // Cloudy maps to the mist drawables, and mist maps to the fog drawables.
            case "cloudy": {
                return (isDay == 1) ? R.drawable.mist_day_svg : R.drawable.mist_night_svg;
            }
            case "mist": {
                return (isDay == 1) ? R.drawable.fog_day_svg : R.drawable.fog_night_svg;
            }
            // Rain texts of every strength share the basic rain icon.
            case "patchy rain possible":
            case "patchy light rain":
            case "light rain":
            case "moderate rain":
            case "heavy rain":
            case "light rain shower":
            case "moderate or heavy rain shower":
            case "torrential rain shower":
            case "moderate rain at times":
            case "heavy rain at times": {
                return (isDay == 1) ? R.drawable.basic_rain_day_svg : R.drawable.basic_rain_night_svg;
            }
            // Both freezing-rain texts use the sleet icon.
            case "moderate or heavy freezing rain":
            case "light freezing rain": {
                return (isDay == 1) ? R.drawable.basic_sleet_day_svg : R.drawable.basic_sleet_night_svg;
            }
            // Snow showers have their own shower icon, separate from the steady-snow group below.
            case "light snow showers":
            case "moderate or heavy snow showers": {
                return (isDay == 1) ? R.drawable.basic_snow_shower_day_svg : R.drawable.basic_snow_shower_night_svg;
            }
            case "patchy moderate snow":
            case "moderate snow":
            case "patchy heavy snow":
            case "heavy snow":
            case "blowing snow":
            case "patchy snow possible":
            case "patchy light snow":
            case "light snow": {
                return (isDay == 1) ? R.drawable.basic_snow_day_svg : R.drawable.basic_snow_night_svg;
            }
            // Thunder with rain and thunder with snow map to separate storm icons.
            case "thundery outbreaks possible":
            case "moderate or heavy rain with thunder":
            case "patchy light rain with thunder": {
                return (isDay == 1) ? R.drawable.thunderstorm_day_svg : R.drawable.thunderstorm_night_svg;
            }
            case "moderate or heavy snow with thunder":
            case "patchy light snow with thunder": {
                return (isDay == 1) ? R.drawable.snow_thunderstorm_day_svg : R.drawable.snow_thunderstorm_night_svg;
            }
            // Texts not listed, such as Overcast or Fog, fall back to the clear icon for day or
            // night.
            default: {
                return (isDay == 1) ? R.drawable.clear_day_svg : R.drawable.clear_night_svg;
            }
        }
    }

    // Returns the day of the week for a given number of days from today
    public static String getDayLabel(int dayOffset) {
        // Starts from the current date and time in the default time zone.
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year ends, so an offset near the end of a
        // year still lands on the correct weekday.
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        // EEE gives the short weekday name in the default locale, such as Mon in English. A new
        // local formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }
}
