/*
 * Renders and refreshes a home-screen weather widget through Android's AppWidgetProvider
 * callbacks. onUpdate, onAppWidgetOptionsChanged and the two custom broadcasts handled in
 * onReceive all lead to fetchWeatherData. It draws a loading state sized to the widget and then
 * queues a Volley request for current conditions. applyWeatherJson draws a parsed response, and
 * showRetryState draws placeholder text for a failure; applyWeatherJson falls back to
 * showRetryState on a parse error. All three build a fresh RemoteViews, read the same
 * default-preference keys for the premium gate, visibility block and size thresholds, and share
 * one size formula, while a repeating alarm set in onUpdate keeps refreshes coming every 30
 * minutes.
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

/**
 * The provider holds no instance state, so every callback works only from its arguments, the
 * preferences and the AppWidgetManager.
 */
public class SimpleWeatherShapeR extends AppWidgetProvider {

    public static final int DEFAULT_VALUE = 0;

    /**
     * The system calls this with a list of widget IDs, and each ID gets its own options lookup and
     * network fetch, so N widgets produce N requests. The alarm is registered again on every call.
     * Because the PendingIntent has the same component, action and request code 0 each time,
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, and setRepeating replaces the earlier alarm
     * instead of adding a second one.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Start the theme checker service if needed
        ServiceHelper.startServiceIfNotStarted(context, SimpleWeatherShapeR.class, ThemeCheckerService.class);


        // Update each widget instance
        for (int appWidgetId : appWidgetIds) {
            // The options bundle carries the widget's current size in dp, which is what the sizing
            // code in fetchWeatherData reads.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            fetchWeatherData(context, appWidgetManager, appWidgetId, options);
        }

        // Schedule alarms for regular updates
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This explicit intent must stay equal to the one built in onDeleted (same class, same
        // action, request code 0), or the cancel there will not find this alarm.
        Intent intent = new Intent(context, SimpleWeatherShapeR.class);
        intent.setAction("com.renroza.glass.widgets.SIMPLE_WIDGET_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set widget to update every 30 minutes
        long interval = 30 * 60 * 1000; // 30 minutes in milliseconds
        // ELAPSED_REALTIME counts from boot and, unlike the _WAKEUP variant, does not wake a
        // sleeping device, so a due refresh can wait until the device is awake. The first
        // broadcast fires one interval from now: 30 × 60 × 1000 = 1,800,000 ms, computed as an int
        // and widened to long, well within range.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    /**
     * Fires when the widget is resized. The base call runs first, then a full re-render with the
     * new size. That re-render also sends a fresh weather request, so each resize costs one
     * network call.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Update widget layout based on new dimensions
        fetchWeatherData(context, appWidgetManager, appWidgetId, newOptions);

        // Log the new dimensions
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Bundle.getInt returns 0 for an absent key, so a bundle without size entries logs 0 × 0
        // here.
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("SimpleWeatherShapeR", "Widget resized: " + appWidgetId + " - Width: " + minWidth + ", Height: " + minHeight);
    }

    /**
     * Draws a loading state for one widget, pushes it at once, then queues an asynchronous GET;
     * the method returns before any response. The request's success and error listeners are two
     * WidgetResponseHandler instances tagged 10 and 11. The full stored location is URL-encoded
     * into q, not the trimmed city, so "London, UK" is sent as London%2C%20UK. The retry policy
     * gives a 10-second initial timeout and 2 retries; Volley adds timeout × multiplier 1 after
     * each try, giving 10, 20 and 40 seconds. Null options skip all sizing, but the request is
     * still sent.
     */
    public static void fetchWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Thresholds are in dp and default to 145 and 200. The same keys and defaults appear in
        // showRetryState and applyWeatherJson, so changing them in one place only would make the
        // loading, error and data states size differently.
        int minHeightThreshold = preferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);

        // Create RemoteViews object with the simple weather widget layout
        RemoteViews views;
        // The boolean stored under the provider's class name chooses between the locked layout and
        // the full layout. A key that was never written reads false, so a fresh install shows the
        // locked layout with its premium button.
        if (!preferences.getBoolean("SimpleWeatherShapeR", false)) {
            // Inflate the locked layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_r_locked);

            // Set the "Get Premium" button click listener
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            // The builder holding the store-link prefix is passed with the intent to
            // WidgetUtils.setMarketData before the intent is wrapped in a PendingIntent.
            StringBuilder uriBuilder = new StringBuilder("market://details?id=");
            WidgetUtils.setMarketData(context, uriBuilder, playStoreIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means calls that build an equal intent share
            // one activity PendingIntent, updated in place rather than duplicated; FLAG_IMMUTABLE
            // stops the receiving side from altering it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.button_get_premium, pendingIntent);
        } else {
            // Inflate the normal layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_r);

            // Check if visibility improvements are enabled
            boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
            // Both branches set visibility explicitly, so switching the preference off hides the
            // block on the next redraw.
            if (improveVisibility) {
                views.setViewVisibility(R.id.visibility_block, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.visibility_block, View.GONE);
            }
        }

        // The tap target on weather_block is bound to this instance's ID before the first update,
        // so the loading state is already tappable.
        WeatherIntentHelp.setupWeatherIntent(context,views,R.id.weather_block,appWidgetId, SimpleWeatherShapeR.class);

        // Get the location from SharedPreferences
        SharedPreferences locationPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        // The location is stored per widget in a separate private preferences file, under a key
        // built from the widget ID, so two widgets can show different places. When nothing is
        // stored, WeatherIntentHelp supplies the default.
        String location = locationPrefs.getString(WidgetUtils.indexedName(appWidgetId,"location"), WeatherIntentHelp.getDefaultWeatherLocation(context));

        // Extract city name from location
        String cityName = "Unknown";
        // The shown name is the text before the first comma: "London, UK" gives "London", and ",
        // UK" gives an empty name. A value made only of commas, such as ",,", makes String.split
        // drop every trailing empty string and return an empty array, so the else branch keeps the
        // raw value. A null or empty location leaves "Unknown".
        if (location != null && !location.isEmpty()) {
            String[] parts = location.split(",");
            if (parts.length > 0) {
                cityName = parts[0].trim();
            } else {
                cityName = location;
            }
        }

        // Get widget dimensions for texts
        if (options != null) {
            // Sizes are in dp. A missing key reads as 0, which makes cornerSize 0 and every size
            // derived from it 0.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Use the appropriate dimension based on the threshold
            int cornerSize;
            // cornerSize is the base for every proportion below. With the default thresholds, a
            // 250 × 110 widget is shorter than 145, so cornerSize = min(250, 200) = 200. A 180 ×
            // 300 widget is tall enough, so cornerSize = min(180, 300) = 180. The cap stops a
            // wide, short widget from scaling its text to its full width.
            if (minHeight < minHeightThreshold) {
                // When height is too small, use a capped value for width scaling
                cornerSize = Math.min(minWidth, maxWidthForScaling);
                Log.d("SimpleWeatherShapeR", "Height too small - using capped width for scaling: " + cornerSize);
            } else {
                // Use the standard smaller dimension approach
                cornerSize = Math.min(minWidth, minHeight);
                Log.d("SimpleWeatherShapeR", "Using standard smaller dimension: " + cornerSize);
            }

            // Get temperature text size - 12% of smaller dimension
            float temperatureTextSize = cornerSize * 0.12f;

            // Create temporary text to show while loading
            String tempText = "..°"; // Loading indicator

            // Create and set loading temperature bitmap
            Bitmap tempBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    tempText,
                    temperatureTextSize,
                    15,
                    17,
                    false
            );
            // With cornerSize 200, the loading text "..°" is drawn at 0.12 × 200 = 24. Like every
            // text in this class, it is rendered into a bitmap and set on an image view.
            views.setImageViewBitmap(R.id.text_temperature, tempBitmap);

            // Adjust margins based on smaller dimension
            int leftMargin = (int)(cornerSize * 0.04f);
            // The 4% margin is truncated to an int: 200 gives 8 dp, and 180 gives 7 dp (7.2
            // truncated). The same value is the temperature's top margin and the place name's
            // bottom margin.
            views.setViewLayoutMargin(R.id.text_temperature, RemoteViews.MARGIN_TOP, leftMargin, TypedValue.COMPLEX_UNIT_DIP);

            // Set standard icon size (same for all orientations)
            float iconSize = cornerSize * 0.39f;
            // The icon is a square of 39% of cornerSize, 78 dp for 200. The loading state only
            // resizes it and leaves its image untouched.
            views.setViewLayoutHeight(R.id.weercodese, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weercodese, iconSize, TypedValue.COMPLEX_UNIT_DIP);

            // Set city name size based on smaller dimension
            float cityNameSize = cornerSize * 0.09f;

            // Create bitmap with city name text
            Bitmap cityNameBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    cityName,
                    cityNameSize,
                    15,
                    17,
                    false
            );
            // The city name is drawn at 9% of cornerSize, 18 for 200, from the comma-trimmed text.
            views.setImageViewBitmap(R.id.text_location, cityNameBitmap);
            views.setViewLayoutMargin(R.id.text_location, RemoteViews.MARGIN_BOTTOM, leftMargin, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Update the widget with loading state
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Encode the location for the URL
        String encodedLocation = Uri.encode(location);

        // Build the Weather API URL
        String weatherApiUrl = ApiKeyProvider.getBaseUrl() + "current.json?key=" + ApiKeyProvider.getApiKey() + "&q=" + encodedLocation + "&aqi=no";

        // Get the request queue
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context);

        // Create the request
        Request weatherRequest = new JsonObjectRequest(
                weatherApiUrl,
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, options, 10),
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, options, 11)
        );

        // Set retry policy
        weatherRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1f));

        // Add the request to the queue
        queue.add(weatherRequest);
    }
    /**
     * Draws the failure state for one widget: "--°" for the temperature, the default drawable as
     * the icon, and "Tap to retry" in the place-name slot. It uses the same gate, thresholds and
     * proportions as fetchWeatherData, so the widget keeps its sizes between states. It sends no
     * request itself; a later fetch comes from the alarm, a broadcast, a resize or whatever the
     * weather_block tap intent triggers. With null options, only the layout, visibility block and
     * tap intent are applied.
     */
    public static void showRetryState(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int minHeightThreshold = preferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);

        // Create RemoteViews object
        RemoteViews views;

        // The premium gate is the same as in fetchWeatherData, so a locked widget stays locked in
        // the error state.
        if (!preferences.getBoolean("SimpleWeatherShapeR", false)) {
            // Inflate the locked layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_r_locked);

            // Set the "Get Premium" button click listener
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            StringBuilder uriBuilder = new StringBuilder("market://details?id=");
            WidgetUtils.setMarketData(context, uriBuilder, playStoreIntent);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.button_get_premium, pendingIntent);
        } else {
            // Inflate the normal layout
            views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_r);

            // Check if visibility improvements are enabled
            boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.visibility_block, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.visibility_block, View.GONE);
            }
        }

        // Maintain widget dimensions
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Use the appropriate dimension based on the threshold
            int cornerSize;
            // Example with the same rule: a 160 × 160 widget is not under the 145 threshold, so
            // cornerSize = min(160, 160) = 160.
            if (minHeight < minHeightThreshold) {
                // When height is too small, use a capped value for width scaling
                cornerSize = Math.min(minWidth, maxWidthForScaling);
                Log.d("SimpleWeatherShapeR", "Height too small - using capped width for scaling: " + cornerSize);
            } else {
                // Use the standard smaller dimension approach
                cornerSize = Math.min(minWidth, minHeight);
                Log.d("SimpleWeatherShapeR", "Using standard smaller dimension: " + cornerSize);
            }

            float temperatureTextSize = cornerSize * 0.12f;
            String errorText = "--°";

            // At cornerSize 160, "--°" is drawn at 0.12 × 160 = 19.2, and the margin below comes
            // to (int) 6.4 = 6 dp.
            Bitmap errorBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    errorText,
                    temperatureTextSize,
                    15, 17, false
            );
            views.setImageViewBitmap(R.id.text_temperature, errorBitmap);

            int leftMargin = (int)(cornerSize * 0.04f);
            views.setViewLayoutMargin(R.id.text_temperature, RemoteViews.MARGIN_TOP, leftMargin, TypedValue.COMPLEX_UNIT_DIP);

            // Set default error icon
            views.setImageViewResource(R.id.weercodese, R.drawable.ic_widget_de_weather); // Default icon

            // Unlike the loading state, this state also replaces the icon image before sizing it;
            // at cornerSize 160 the icon is 62.4 dp square.
            float iconSize = cornerSize * 0.39f;
            views.setViewLayoutHeight(R.id.weercodese, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weercodese, iconSize, TypedValue.COMPLEX_UNIT_DIP);

            // "Tap to retry" message
            String retryMessage = "Tap to retry";

            // Use 9% of the smaller dimension for text size
            float textSize = cornerSize * 0.09f;

            // Create bitmap with text
            Bitmap retryBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    retryMessage,
                    textSize,
                    15,
                    17,
                    false
            );
            // The retry message uses the place-name image view at 9% of cornerSize (14.4 at 160)
            // with the same bottom margin, so it stands in for the city name until data arrives.
            views.setImageViewBitmap(R.id.text_location, retryBitmap);
            views.setViewLayoutMargin(R.id.text_location, RemoteViews.MARGIN_BOTTOM, leftMargin, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Set click intent
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_block, appWidgetId, SimpleWeatherShapeR.class);

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Turns a parsed current-conditions response into the data state for one widget. It reads
     * location.name, current.temp_c, current.condition.text and current.is_day. A missing or
     * mistyped key throws JSONException, which is caught below and becomes the retry state;
     * because the only updateAppWidget call is at the end of the try, a half-built view is never
     * pushed. The condition text and is_day are read only when options is non-null, so a response
     * missing them still succeeds without options.
     */
    public static void applyWeatherJson(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, JSONObject data, Bundle options) {
        try {
            // Create RemoteViews for the widget
            RemoteViews views;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            int minHeightThreshold = preferences.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = preferences.getInt("widget_max_width_for_scaling", 200);


            if (!preferences.getBoolean("SimpleWeatherShapeR", false)) {

                // Inflate the locked layout
                views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_r_locked);

                // Set the "Get Premium" button click listener
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                // In this method, the locked layout's store link is built inline from the package
                // name, while the other two drawing methods pass the link through
                // WidgetUtils.setMarketData.
                playStoreIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.button_get_premium, pendingIntent);
            } else {
                // Inflate the normal layout
                views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_r);

                // Check if visibility improvements are enabled
                boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
                if (improveVisibility) {
                    views.setViewVisibility(R.id.visibility_block, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.visibility_block, View.GONE);
                }
            }

            // Parse location and weather data
            JSONObject location = data.getJSONObject("location");
            // Each getJSONObject throws when its object is absent, which jumps straight to the
            // catch block before anything is drawn.
            JSONObject current = data.getJSONObject("current");
            JSONObject condition = current.getJSONObject("condition");

            // Get the location name
            String locationName = location.getString("name");

            // Get the temperature
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showFahrenheit = defaultPrefs.getBoolean("show_temp_fahrenheit", false);

            double tempCelsius = current.getDouble("temp_c");
            int tempValue;

            // The conversion is followed by Math.round, which rounds half up: 21.4 °C gives 70.52
            // °F, shown as 71. Likewise -0.5 rounds to 0, while -0.6 rounds to -1.
            if (showFahrenheit) {
                double tempFahrenheit = tempCelsius * 9.0 / 5.0 + 32.0;
                tempValue = (int) Math.round(tempFahrenheit);
            } else {
                tempValue = (int) Math.round(tempCelsius);
            }

            // Formatting with the default locale means that, in locales with their own numerals,
            // the digits appear in that script.
            String temperatureText = String.format(Locale.getDefault(), "%d°", tempValue);


            // Get widget dimensions for texts
            if (options != null) {
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Use the appropriate dimension based on the threshold
                int cornerSize;
                // The sizing rule is the same as in the other states, so the data state lines up
                // with the loading text it replaces.
                if (minHeight < minHeightThreshold) {
                    // When height is too small, use a capped value for width scaling
                    cornerSize = Math.min(minWidth, maxWidthForScaling);
                    Log.d("SimpleWeatherShapeR", "Height too small - using capped width for scaling: " + cornerSize);
                } else {
                    // Use the standard smaller dimension approach
                    cornerSize = Math.min(minWidth, minHeight);
                    Log.d("SimpleWeatherShapeR", "Using standard smaller dimension: " + cornerSize);
                }

                // Adjust temperature text size to be 12% of smaller dimension
                float temperatureTextSize = cornerSize * 0.12f;

                // Create and set temperature bitmap
                Bitmap tempBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        temperatureText,
                        temperatureTextSize,
                        15,
                        17,
                        false
                );
                // Example: cornerSize 180 gives a temperature text size of 0.12 × 180 = 21.6.
                views.setImageViewBitmap(R.id.text_temperature, tempBitmap);

                // Adjust spacing/margins based on smaller dimension
                int topMargin = (int)(cornerSize * 0.04f);
                // topMargin is the same truncated 4% value the other methods call leftMargin, and
                // it is used again below for the place name's bottom margin.
                views.setViewLayoutMargin(R.id.text_temperature, RemoteViews.MARGIN_TOP, topMargin, TypedValue.COMPLEX_UNIT_DIP);

                // Get day/night flag and condition text for the icon
                int weatherCode = (int) current.getInt("is_day");
                String weatherName = condition.getString("text");

                // Get the appropriate weather icon based on the condition
                int weatherIconRes = R.drawable.wi_day_sunny; // Default icon

                // Set weather icon based on weather condition
                if (context != null) {
                    // The condition text is lowercased and then compared with exact phrases, so
                    // "Light rain" and "LIGHT RAIN" both reach the rain drawables. Any wording not
                    // listed, including one with extra spaces, falls to the default, which picks
                    // the same pair as sunny and clear. Example: "Partly cloudy" with is_day 0
                    // gives wi_night_partly_cloudy.
                    switch (weatherName.toLowerCase()) {
                        case "cloudy":
                            weatherIconRes = weatherCode == 1 ? R.drawable.phosphor_cloud_light : R.drawable.phosphor_cloud_night;
                            break;
                        case "light rain shower":
                        case "moderate or heavy rain shower":
                        case "torrential rain shower":
                        case "heavy rain at times":
                        case "moderate rain at times":
                        case "patchy rain possible":
                        case "light rain":
                        case "moderate rain":
                        case "heavy rain":
                        case "patchy light rain":
                            weatherIconRes = weatherCode == 1 ? R.drawable.carbon_rain_drop_heavy : R.drawable.carbon_rain_drop_heavy_night;
                            break;
                        case "sunny":
                        case "clear":
                            weatherIconRes = weatherCode == 1 ? R.drawable.wi_day_sunny : R.drawable.wi_night_clear;
                            break;
                        case "partly cloudy":
                            weatherIconRes = weatherCode == 1 ? R.drawable.wi_day_cloudy : R.drawable.wi_night_partly_cloudy;
                            break;
                        case "patchy light snow":
                        case "light snow":
                        case "patchy snow possible":
                        case "moderate snow":
                        case "patchy moderate snow":
                        case "heavy snow":
                        case "patchy heavy snow":
                        case "blowing snow":
                            weatherIconRes = weatherCode == 1 ? R.drawable.mdi_snow_heavy : R.drawable.mdi_snow_heavy_night;
                            break;
                        case "light snow showers":
                        case "moderate or heavy snow showers":
                            weatherIconRes = weatherCode == 1 ? R.drawable.mdi_snow_showers : R.drawable.mdi_snow_showers_night;
                            break;
                        case "patchy light rain with thunder":
                        case "moderate or heavy rain with thunder":
                        case "thundery outbreaks possible":
                            weatherIconRes = weatherCode == 1 ? R.drawable.wi_thunderstorm : R.drawable.mdi_thunder_night;
                            break;
                        case "patchy light snow with thunder":
                        case "moderate or heavy snow with thunder":
                            weatherIconRes = weatherCode == 1 ? R.drawable.snow_thunder : R.drawable.snow_thunder_night;
                            break;
                        case "moderate or heavy freezing rain":
                        case "light freezing rain":
                            weatherIconRes = weatherCode == 1 ? R.drawable.bx_heavy_freezing_rain : R.drawable.bx_thunder;
                            break;
                        case "mist":
                            weatherIconRes = weatherCode == 1 ? R.drawable.mdi_weather_fog : R.drawable.mdi_weather_fog_night;
                            break;
                        default:
                            weatherIconRes = weatherCode == 1 ? R.drawable.wi_day_sunny : R.drawable.wi_night_clear;
                            break;
                    }

                }

                // The icon is set and sized only inside this options block; with null options,
                // this RemoteViews changes neither.
                views.setImageViewResource(R.id.weercodese, weatherIconRes);

                // Set standard icon size (same for all orientations)
                float iconSize = cornerSize * 0.39f;
                views.setViewLayoutHeight(R.id.weercodese, iconSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.weercodese, iconSize, TypedValue.COMPLEX_UNIT_DIP);

                // Set city name size based on smaller dimension
                float cityNameSize = cornerSize * 0.09f;

                // Create bitmap with city name text
                Bitmap cityNameBitmap = TextBitmapCreator.createTextBitmap(
                        context,
                        locationName,
                        cityNameSize,
                        15,
                        17,
                        false
                );
                // The city name here comes from the response's location.name, not from the stored
                // location, so it can differ from the loading text. A stored "48.85,2.35" loads as
                // "48.85" and then shows the name the response returns.
                views.setImageViewBitmap(R.id.text_location, cityNameBitmap);
                views.setViewLayoutMargin(R.id.text_location, RemoteViews.MARGIN_BOTTOM, topMargin, TypedValue.COMPLEX_UNIT_DIP);
            }

            // Set weather block Intent
            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_block, appWidgetId, SimpleWeatherShapeR.class);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (JSONException e) {
            // Only JSONException is handled here. The log keeps the stack trace, and the widget
            // falls back to the retry state with the same options.
            Log.e("SimpleWeatherShapeR", "Error parsing weather data", e);
            // Show error state
            showRetryState(context, appWidgetManager, appWidgetId, options);
        }
    }
    /**
     * super.onReceive first sends the standard widget broadcasts to onUpdate, onDeleted and the
     * other callbacks. The switch then handles this provider's two custom actions, and any other
     * action gets no extra work. The null check is needed because switching on a null String
     * throws NullPointerException.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Check if this is an update request
        if (intent.getAction() != null) {


            // Handle update based on the action
            switch (intent.getAction()) {
                // This is the alarm's action: it refreshes every instance of this provider found
                // through WidgetUtils, each with its own options and its own request.
                case "com.renroza.glass.widgets.SIMPLE_WIDGET_UPDATE":
                    // Update all widget instances
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager,context,SimpleWeatherShapeR.class);

                    for (int appWidgetId : appWidgetIds) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                        fetchWeatherData(context, appWidgetManager, appWidgetId, options);
                    }
                    break;

                // Only the IDs carried in EXTRA_APPWIDGET_IDS are refreshed; a missing or empty
                // array does nothing.
                case "com.example.weatherwidget.LOCATION_UPDATED":
                    // Get the specific widget IDs that need updating
                    int[] updatedWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    if (updatedWidgetIds != null && updatedWidgetIds.length > 0) {
                        AppWidgetManager manager = AppWidgetManager.getInstance(context);
                        for (int widgetId : updatedWidgetIds) {
                            Bundle widgetOptions = manager.getAppWidgetOptions(widgetId);
                            fetchWeatherData(context, manager, widgetId, widgetOptions);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs after instances are removed. The alarm is cancelled only when the lookup finds no
     * instance left, so deleting one of several widgets keeps the 30-minute refresh for the rest.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Check if there are any remaining widgets
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] remainingWidgets = WidgetUtils.getWidgetIds(appWidgetManager,context,SimpleWeatherShapeR.class);

        if (remainingWidgets.length == 0) {
            // No more widgets, cancel any alarms
            Intent intent = new Intent(context, SimpleWeatherShapeR.class);
            intent.setAction("com.renroza.glass.widgets.SIMPLE_WIDGET_UPDATE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A null manager skips the cancel.
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
