/*
 * Draws a home-screen widget that shows the current temperature, a condition icon and a
 * condition-and-city label for a location saved per widget, and keeps it refreshed. Each refresh
 * goes through updateWidget, which pushes a placeholder at once and queues an HTTP request. The
 * reply reaches updateWidgetFromJson and a failure reaches showErrorState. Each of the three
 * builds a complete new RemoteViews and replaces the widget's views. A repeating half-hour alarm,
 * set in onUpdate and cancelled in onDeleted once no instance remains, broadcasts a custom action
 * that onReceive turns into a refresh of every instance. All three renderers read the same default
 * preferences and scale icon, text and margins from one smaller-dimension value.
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

import java.util.Locale;

import apikey.ApiKeyProvider;

import network.RequestQueueHolder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

/**
 * The render methods are static and take everything they need as arguments, so the Volley
 * callbacks can call them after the provider's broadcast has returned. No instance state is kept
 * between calls.
 */
public class TodayWeatherWidgetR extends AppWidgetProvider {
    /**
     * Zero serves as the request code of every PendingIntent here and as the empty bound in length
     * checks. The alarm PendingIntent built in onUpdate and in onDeleted must use this same
     * request code, or cancel would not match it.
     */
    public static final int defaultValue = 0;
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks ServiceHelper to start ThemeCheckerService on every update pass, before any drawing
        // happens.
        ServiceHelper.startServiceIfNotStarted(context, TodayWeatherWidgetR.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            // The options bundle holds this instance's current minimum width and height in dp, so
            // updateWidget can size the views for this instance.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId,options);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent targets this provider with a custom action, so the alarm comes back through
        // onReceive. Intent matching ignores extras and the request code is fixed, so each
        // onUpdate yields the same PendingIntent. setRepeating then replaces the earlier alarm
        // instead of adding a second one.
        Intent intent = new Intent(context, TodayWeatherWidgetR.class);
        intent.setAction("com.renroza.glass.widgets.TODAY_WIDGET_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, defaultValue, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long updateInterval = AlarmManager.INTERVAL_HALF_HOUR;
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so a refresh that
        // falls due during sleep waits for the next wake. The first firing is one interval, thirty
        // minutes, after now, because the loop above has just refreshed every instance.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, updateInterval, pendingIntent);
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts (update, options changed,
        // deleted) to the overridden callbacks. Only the two custom actions are handled below.
        super.onReceive(context, intent);

        if (intent.getAction() != null) {
            String action = intent.getAction();

            // For an alarm tick, the ids are read fresh from AppWidgetManager, so instances added
            // after the alarm was set are included. An empty array simply skips the loop.
            if ("com.renroza.glass.widgets.TODAY_WIDGET_UPDATE".equals(action)) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                ComponentName widgetComponent = new ComponentName(context, TodayWeatherWidgetR.class);
                int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

                for (int widgetId : widgetIds) {
                    Bundle options = widgetManager.getAppWidgetOptions(widgetId);
                    updateWidget(context, widgetManager, widgetId, options);
                }
            } else if ("com.example.weatherwidget.LOCATION_UPDATED".equals(intent.getAction())) {
                // Update widget on location change
                int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // This broadcast must carry the ids to refresh in EXTRA_APPWIDGET_IDS. A missing
                // or empty array leaves every widget untouched.
                if (widgetIds != null && widgetIds.length > defaultValue) {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                    for (int widgetId : widgetIds) {
                        Bundle options = widgetManager.getAppWidgetOptions(widgetId);
                        updateWidget(context, widgetManager, widgetId, options);
                    }
                }
            }
        }
    }
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Update widget when it's resized
        updateWidget(context, appWidgetManager, appWidgetId,newOptions);
        // Width and height are read here only for the debug log; the redraw above has already used
        // the same bundle.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        Log.d("TodayWeatherWidgetR", "Widget resized: " + appWidgetId + " - Width: " + minWidth + ", Height: " + minHeight);
    }
    /**
     * Pushes a placeholder right away, then requests current weather for the instance's saved
     * location. The widget stays on the placeholder until a callback replaces the whole view.
     * options may be null; then only the layout, background and tap intent are set, and no sizes
     * or text bitmaps are applied.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,Bundle options) {
        // Inflate the layout
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both thresholds come from default preferences, in dp, and default to 145 and 200. They
        // decide how smallerDimension is chosen below.
        int minHeightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = sharedPreferences.getInt("widget_max_width_for_scaling", 200);
        RemoteViews views;
        // The purchase flag is stored under a key equal to the class name. When it is false, the
        // no_widget layout is used, and its background opens this package's store page through a
        // market: URI. The sizing and request steps below still run against that layout.
        boolean isPurchased = sharedPreferences.getBoolean("TodayWeatherWidgetR", false);
        if (!isPurchased) {
            views = new RemoteViews(context.getPackageName(), R.layout.no_widget);
            Intent notRegisteredIntent = new Intent(Intent.ACTION_VIEW);
            notRegisteredIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent notRegisteredPendingIntent = PendingIntent.getActivity(context,defaultValue,notRegisteredIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.backgroundLayout,notRegisteredPendingIntent);
        }else {
            views = new RemoteViews(context.getPackageName(), R.layout.weather_ongoing);
            // improve_visibility shows or removes the backing image. GONE, unlike INVISIBLE, also
            // frees the space the image would take.
            boolean showBg = sharedPreferences.getBoolean("improve_visibility", false);
            if (showBg) {
                views.setViewVisibility(R.id.image, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.image, View.GONE);
            }
        }
        // Load saved weather city or fall back to the default location
        String weatherCity = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
                .getString("location" + appWidgetId, WeatherIntentHelp.getDefaultWeatherLocation(context));

        // The location comes from WeatherWidgetPrefs under "location" plus the widget id, for
        // example "location42". When nothing is saved, WeatherIntentHelp supplies the default. All
        // sizing below needs the host's options.
        if (options != null) {
            //For Adjust
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            Log.d("TodayWeatherWidgetR", "Widget resized - ID: " + appWidgetId + ", Width: " + width + ", Height: " + height);
            int smallerDimension;
            // Example: width 250 and height 110 against threshold 145 give min(250, 200) = 200, so
            // a short, wide widget scales off its capped width. Width 180 and height 170 take
            // min(180, 170) = 170.
            if (height < minHeightThreshold) {
                smallerDimension = Math.min(width, maxWidthForScaling);
                Log.d("TodayWeatherWidgetR", "Height too small - using capped width for scaling: " + smallerDimension);
            } else {
                smallerDimension = Math.min(width, height);
                Log.d("TodayWeatherWidgetR", "Using standard smaller dimension: " + smallerDimension);
            }

            // These are fractions of smallerDimension. With 200, the icon is 94 dp, the icon
            // margins 14 dp, the temperature bottom margin 24 dp and the label bottom margin 6 dp,
            // and the label text size is 15.8. The same constants are repeated in
            // updateWidgetFromJson and showErrorState, so a change must be made in all three to
            // keep the layout steady between states.
            float imageSizeMultiplier = 0.47f;
            float textSizeMultiplier = 0.079f;
            float iconTempGap = 0.07f;
            float tempLocGap = 0.12f;
            float locationLabelGap = 0.03f;

            // Adjust sizes based on the smaller dimension
            float iconSize = smallerDimension * imageSizeMultiplier;
            float paddingDimens = smallerDimension * iconTempGap;
            float padding2Dimens = smallerDimension * tempLocGap;
            float padding3Dimens = smallerDimension * locationLabelGap;
            // setViewLayoutHeight, setViewLayoutWidth and setViewLayoutMargin take a value and a
            // unit, here dp, which the host applies when it lays out the widget.
            views.setViewLayoutHeight(R.id.weatherIcon, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weatherIcon, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weatherIcon,RemoteViews.MARGIN_TOP, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weatherIcon,RemoteViews.MARGIN_START, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

            float textSize1 = smallerDimension * 0.17f;
            // The temperature is drawn as a bitmap through TextBitmapCreator instead of as view
            // text. "..°" marks data that is still loading, drawn at 0.17 of the dimension; the
            // real reading uses 0.18.
            views.setImageViewBitmap(R.id.temperatureText, TextBitmapCreator.createTextBitmap(context, "..°", textSize1, 15, 18, true));
            views.setViewLayoutMargin(R.id.temperatureText,RemoteViews.MARGIN_BOTTOM, padding2Dimens, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.temperatureText,RemoteViews.MARGIN_END, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.locationTextLabel,RemoteViews.MARGIN_BOTTOM, padding3Dimens, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.locationTextLabel,RemoteViews.MARGIN_END, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);
            // Set dynamic text sizes for labels
            float labelTextSize = smallerDimension * textSizeMultiplier;
            // The label shows "Loading... " plus the saved location string, not the city name the
            // server resolves later.
            Bitmap labelBitmap = TextBitmapCreator.createTextBitmap(context, "Loading... " + weatherCity, labelTextSize, 10, 10, false);
            views.setImageViewBitmap(R.id.locationTextLabel, labelBitmap);
        }
        // Set up the weather intent
        int configureViewId = R.id.widgetLayout;
        // The tap handling is attached again on every build, because a fresh RemoteViews carries
        // no earlier click intents.
        WeatherIntentHelp.setupWeatherIntent(context, views, configureViewId, appWidgetId, TodayWeatherWidgetR.class);
        // Update the widget with the new RemoteViews
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Request current weather for the city
        String encodedCity = Uri.encode(weatherCity);
        // The location is URI-encoded so that spaces and commas survive as a single q parameter,
        // for example "New York" becomes "New%20York". aqi=no leaves air-quality data out of the
        // reply.
        String url = ApiKeyProvider.getBaseUrl() + "current.json?key=" + ApiKeyProvider.getApiKey() + "&q=" + encodedCity + "&aqi=no";
        RequestQueue requestQueue = RequestQueueHolder.getRequestQueue(context);

        // The callbacks capture appWidgetId, the original options bundle and weatherCity. A resize
        // between request and reply is therefore drawn with the old sizes until the next refresh.
        // Volley's default delivery runs the callbacks on the main thread.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
         url,
         response -> updateWidgetFromJson(context, appWidgetManager, appWidgetId, response, options),
         error -> showErrorState(context, appWidgetManager, appWidgetId, weatherCity, options));

        int socketTimeout = 10000;
        // The policy sets a 10-second initial timeout, two retries and a backoff multiplier of 1.
        // Volley adds the current timeout times the multiplier on each retry, so the attempts wait
        // 10, 20 and 40 seconds before the error callback fires.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 2, 1f);
        jsonObjectRequest.setRetryPolicy(retryPolicy);

        // Adding to the queue does not block; this method returns before any reply arrives.
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Builds the filled-in widget from a current-weather reply. It requires location.name,
     * current.temp_c, current.is_day and current.condition.text. A missing field throws
     * JSONException, which is only logged, so the widget keeps whatever was pushed last.
     */
    public static void updateWidgetFromJson(Context context, AppWidgetManager appWidgetManager, int appWidgetId, JSONObject json,Bundle options) {
        try {
            // Extract essential weather data from JSON
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int minHeightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
            int maxWidthForScaling = sharedPreferences.getInt("widget_max_width_for_scaling", 200);

            RemoteViews views;
            boolean isPurchased = sharedPreferences.getBoolean("TodayWeatherWidgetR", false);
            if (!isPurchased) {
                views = new RemoteViews(context.getPackageName(), R.layout.no_widget);
                Intent notRegisteredIntent = new Intent(Intent.ACTION_VIEW);
                notRegisteredIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent notRegisteredPendingIntent = PendingIntent.getActivity(context,defaultValue,notRegisteredIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.backgroundLayout,notRegisteredPendingIntent);
            }else {
                views = new RemoteViews(context.getPackageName(), R.layout.weather_ongoing);
                boolean showBg = sharedPreferences.getBoolean("improve_visibility", false);
                if (showBg) {
                    views.setViewVisibility(R.id.image, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.image, View.GONE);
                }
            }
            // All JSON reads happen after the layout is chosen but before updateAppWidget, so a
            // parse failure throws the new views away without showing them.
            JSONObject location = json.getJSONObject("location");
            JSONObject current = json.getJSONObject("current");
            JSONObject weatherCondition = current.getJSONObject("condition");
            String cityName = location.getString("name");
            String weatherConditionText = weatherCondition.getString("text");
            double tempC = current.getDouble("temp_c");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Fahrenheit conversion: for example, 21.4°C gives 70.52°F, which rounds to 71.
            // Math.round rounds halves upward, so -2.5 becomes -2.
            boolean isFahrenheitEnabled = sharedPref.getBoolean("show_temp_fahrenheit", false);
            int temperature;
            if (isFahrenheitEnabled) {
                double fahrenheit = tempC * 9.0 / 5.0 + 32.0;
                temperature = (int) Math.round(fahrenheit);
            } else {
                temperature = (int) Math.round(tempC);
            }
            // Any is_day value other than 1 selects the night variant of the icon.
            int isDay = current.getInt("is_day");
            int weatherIconResId = R.drawable.ic_sunny_day;
            if (context != null) {
                // The lowercased condition text is matched against fixed phrases. Any wording
                // outside the list falls to default and gets the sun or clear-night icon.
                switch (weatherConditionText.toLowerCase()) {
                    case "sunny":
                    case "clear":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_sunny_day : R.drawable.ic_clear_night;
                        break;

                    case "partly cloudy":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_partly_cloudy_day : R.drawable.ic_partly_cloudy_night;
                        break;

                    case "cloudy":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_cloudy_day : R.drawable.ic_cloudy_night;
                        break;

                    case "mist":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_mist_day : R.drawable.ic_mist_night;
                        break;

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
                        weatherIconResId = isDay == 1 ? R.drawable.ic_rain_day : R.drawable.ic_rain_night;
                        break;

                    case "moderate or heavy freezing rain":
                    case "light freezing rain":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_freezing_rain_day : R.drawable.ic_freezing_rain_night;
                        break;

                    case "moderate or heavy rain with thunder":
                    case "patchy light rain with thunder":
                    case "thundery outbreaks possible":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_thunder_rain_day : R.drawable.ic_thunder_rain_night;
                        break;

                    case "blowing snow":
                    case "patchy light snow":
                    case "light snow":
                    case "patchy snow possible":
                    case "patchy heavy snow":
                    case "heavy snow":
                    case "patchy moderate snow":
                    case "moderate snow":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_snow_day : R.drawable.ic_snow_night;
                        break;

                    case "moderate or heavy snow with thunder":
                    case "patchy light snow with thunder":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_snow_thunder_day : R.drawable.ic_snow_thunder_night;
                        break;

                    case "light snow showers":
                    case "moderate or heavy snow showers":
                        weatherIconResId = isDay == 1 ? R.drawable.ic_snow_showers_day : R.drawable.ic_snow_showers_night;
                        break;

                    default:
                        weatherIconResId = isDay == 1 ? R.drawable.ic_sunny_day : R.drawable.ic_clear_night;
                        break;
                }
            }
            // The icon is set even without options, while the three text bitmaps below are drawn
            // only when options exist.
            views.setImageViewResource(R.id.weatherIcon, weatherIconResId);
            if (options != null) {
                //For Adjust
                int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                Log.d("TodayWeatherWidgetR", "Widget resized - ID: " + appWidgetId + ", Width: " + width + ", Height: " + height);
                int smallerDimension;
                // This is the same smaller-dimension rule as in updateWidget, so the real data
                // lines up with the placeholder it replaces.
                if (height < minHeightThreshold) {
                    smallerDimension = Math.min(width, maxWidthForScaling);
                    Log.d("TodayWeatherWidgetR", "Height too small - using capped width for scaling: " + smallerDimension);
                } else {
                    smallerDimension = Math.min(width, height);
                    Log.d("TodayWeatherWidgetR", "Using standard smaller dimension: " + smallerDimension);
                }

                float imageSizeMultiplier = 0.47f;
                float textSizeMultiplier = 0.079f;
                float iconTempGap = 0.07f;
                float tempLocGap = 0.12f;
                float locationLabelGap = 0.03f;

                // Adjust sizes based on the smaller dimension
                float iconSize = smallerDimension * imageSizeMultiplier;
                float paddingDimens =smallerDimension*iconTempGap;
                float padding2Dimens =smallerDimension*tempLocGap;
                float padding3Dimens =smallerDimension*locationLabelGap;
                views.setViewLayoutHeight(R.id.weatherIcon, iconSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.weatherIcon, iconSize,TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weatherIcon,RemoteViews.MARGIN_TOP, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weatherIcon,RemoteViews.MARGIN_START, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

                float textSize2 = smallerDimension * 0.1f;
                // The city text uses the name returned by the server, which can differ from the
                // saved query string.
                Bitmap locationBitmap = TextBitmapCreator.createTextBitmap(context, cityName, textSize2, 15, 13,false);
                views.setImageViewBitmap(R.id.cityNameText, locationBitmap);

                float textSize1 = smallerDimension * 0.18f;
                Bitmap tempBitmap = TextBitmapCreator.createTextBitmap(
                        context, String.format(Locale.getDefault(), "%d°", temperature), textSize1, 15, 18,true);
                views.setImageViewBitmap(R.id.temperatureText, tempBitmap);
                views.setViewLayoutMargin(R.id.temperatureText,RemoteViews.MARGIN_BOTTOM, padding2Dimens, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.temperatureText,RemoteViews.MARGIN_END, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutMargin(R.id.locationTextLabel,RemoteViews.MARGIN_BOTTOM, padding3Dimens, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.locationTextLabel,RemoteViews.MARGIN_END, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);
                float labelTextSize = smallerDimension * textSizeMultiplier;
                // The label joins the short condition name and the city; for example, "partly
                // cloudy" in London becomes "Partly | London".
                String weatherLabel = getWeatherLabel(context, weatherConditionText);
                weatherLabel = weatherLabel + " | " + cityName;
                Bitmap labelBitmap = TextBitmapCreator.createTextBitmap(context, weatherLabel, labelTextSize, 15, 17, false);
                views.setImageViewBitmap(R.id.locationTextLabel, labelBitmap);
            }
            // Set up the weather intent
            int configureViewId = R.id.widgetLayout;
            WeatherIntentHelp.setupWeatherIntent(context, views, configureViewId,appWidgetId,TodayWeatherWidgetR.class);
            // Update the widget with the new RemoteViews
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (JSONException e) {
            // Only JSONException is caught; the widget keeps the view last pushed, which is
            // normally the loading placeholder.
            Log.e("TodayWeatherWidgetR", "Error parsing weather data", e);
        }
    }
    /**
     * Renders the failure state with the same layout and sizes as the placeholder, showing "--°"
     * and "Error " plus the queried location. Volley's error listener calls it once the retries
     * are used up. The weather icon and the city text are left as the layout defines them.
     */
    public static void showErrorState(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String city,Bundle options) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int minHeightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = sharedPreferences.getInt("widget_max_width_for_scaling", 200);
        RemoteViews errorViews;
        boolean isPurchased = sharedPreferences.getBoolean("TodayWeatherWidgetR", false);
        if (!isPurchased) {
            errorViews = new RemoteViews(context.getPackageName(), R.layout.no_widget);
            Intent notRegisteredIntent = new Intent(Intent.ACTION_VIEW);
            notRegisteredIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent notRegisteredPendingIntent = PendingIntent.getActivity(context,defaultValue,notRegisteredIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            errorViews.setOnClickPendingIntent(R.id.backgroundLayout,notRegisteredPendingIntent);
        }else {
            errorViews = new RemoteViews(context.getPackageName(), R.layout.weather_ongoing);
            boolean showBg = sharedPreferences.getBoolean("improve_visibility", false);
            if (showBg) {
                errorViews.setViewVisibility(R.id.image, View.VISIBLE);
            } else {
                errorViews.setViewVisibility(R.id.image, View.GONE);
            }
        }
        if (options != null) {
            //For Adjust
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int smallerDimension;
            if (height < minHeightThreshold) {
                smallerDimension = Math.min(width, maxWidthForScaling);
                Log.d("TodayWeatherWidgetR", "Height too small - using capped width for scaling: " + smallerDimension);
            } else {
                smallerDimension = Math.min(width, height);
                Log.d("TodayWeatherWidgetR", "Using standard smaller dimension: " + smallerDimension);
            }

            float imageSizeMultiplier = 0.47f;
            float textSizeMultiplier = 0.079f;
            float iconTempGap = 0.07f;
            float tempLocGap = 0.12f;
            float locationLabelGap = 0.03f;

            float iconSize = smallerDimension * imageSizeMultiplier;
            float paddingDimens =smallerDimension*iconTempGap;
            float padding2Dimens =smallerDimension*tempLocGap;
            float padding3Dimens =smallerDimension*locationLabelGap;
            errorViews.setViewLayoutHeight(R.id.weatherIcon, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            errorViews.setViewLayoutWidth(R.id.weatherIcon, iconSize,TypedValue.COMPLEX_UNIT_DIP);
            errorViews.setViewLayoutMargin(R.id.weatherIcon,RemoteViews.MARGIN_TOP, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);
            errorViews.setViewLayoutMargin(R.id.weatherIcon,RemoteViews.MARGIN_START, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

            float textSize1 = smallerDimension * 0.17f;
            // The dashes differ from the loading "..°", so the two states can be told apart on
            // screen.
            errorViews.setImageViewBitmap(R.id.temperatureText, TextBitmapCreator.createTextBitmap(context, "--°", textSize1, 15, 18, true));
            errorViews.setViewLayoutMargin(R.id.temperatureText,RemoteViews.MARGIN_BOTTOM, padding2Dimens, TypedValue.COMPLEX_UNIT_DIP);
            errorViews.setViewLayoutMargin(R.id.temperatureText,RemoteViews.MARGIN_END, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

            errorViews.setViewLayoutMargin(R.id.locationTextLabel,RemoteViews.MARGIN_BOTTOM, padding3Dimens, TypedValue.COMPLEX_UNIT_DIP);
            errorViews.setViewLayoutMargin(R.id.locationTextLabel,RemoteViews.MARGIN_END, paddingDimens, TypedValue.COMPLEX_UNIT_DIP);

            float labelTextSize = smallerDimension * textSizeMultiplier;
            Bitmap errorLabelBitmap = TextBitmapCreator.createTextBitmap(context, "Error " + city, labelTextSize, 10, 10, false);
            errorViews.setImageViewBitmap(R.id.locationTextLabel, errorLabelBitmap);
        }
        int configureViewId = R.id.widgetLayout;
        // The same tap intent as in the other states is attached, so the widget still responds to
        // taps after a failure.
        WeatherIntentHelp.setupWeatherIntent(context, errorViews, configureViewId, appWidgetId,TodayWeatherWidgetR.class);
        appWidgetManager.updateAppWidget(appWidgetId, errorViews);
    }
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // The alarm is cancelled only when getAppWidgetIds reports zero instances of this
        // provider. Otherwise the shared half-hour alarm keeps serving the remaining instances.
        super.onDeleted(context, appWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] remainingWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TodayWeatherWidgetR.class));
        // Cancel the periodic update once the last widget is removed
        if (remainingWidgetIds.length == defaultValue) {
            // The intent and PendingIntent are rebuilt with the same component, action, request
            // code and flags as in onUpdate, so cancel matches the registered alarm.
            Intent intent = new Intent(context, TodayWeatherWidgetR.class);
            intent.setAction("com.renroza.glass.widgets.TODAY_WIDGET_UPDATE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, defaultValue, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
    /**
     * Maps condition text to a short label. A null context or any unlisted phrase, "sunny"
     * included, yields "Sunny". The groups differ from the icon switch: "thundery outbreaks
     * possible" gets the thunder-rain icon but the label "Thunder", and "moderate or heavy snow
     * showers" gets the snow-showers icon but the label "Heavy Snow".
     */
    public static String getWeatherLabel(Context context, String conditionText) {
        if (context != null) {
            switch (conditionText.toLowerCase()) {
                case "clear":
                    return "Clear";
                case "partly cloudy":
                    return "Partly";
                case "cloudy":
                    return "Cloudy";
                case "mist":
                    return "Mist";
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
                case "heavy rain at times":
                case "torrential rain shower":
                    return "Heavy Rain";
                case "moderate or heavy freezing rain":
                case "light freezing rain":
                    return "Freezing Rain";
                case "moderate or heavy rain with thunder":
                case "patchy light rain with thunder":
                    return "Rain Thunder";
                case "blowing snow":
                case "patchy light snow":
                case "light snow":
                case "patchy snow possible":
                    return "Light Snow";
                case "patchy heavy snow":
                case "heavy snow":
                case "moderate or heavy snow showers":
                    return "Heavy Snow";
                case "patchy moderate snow":
                case "moderate snow":
                    return "Snow";
                case "light snow showers":
                    return "Snow Showers";
                case "moderate or heavy snow with thunder":
                case "patchy light snow with thunder":
                    return "Snow Thunder";
                case "thundery outbreaks possible":
                    return "Thunder";
                default:
                    break;
            }
        }
        // This return covers both the null-context case and every phrase the switch leaves to
        // default.
        return "Sunny";
    }
}
