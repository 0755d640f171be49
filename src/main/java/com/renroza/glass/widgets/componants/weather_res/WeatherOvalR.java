/*
 * Drives a home-screen weather widget that shows a condition icon and a temperature drawn as a
 * bitmap. Four triggers lead into loadWeather: system updates, the repeating alarm broadcast, the
 * location-updated broadcast and resizes. loadWeather pushes a sized placeholder and then queues a
 * Volley JSON request for the widget's saved location, with WidgetResponseHandler objects as
 * listeners. renderWeather turns a forecast JSON object into the final view, and showErrorState
 * redraws a "--°" placeholder without any request. Each of these three methods first reads the
 * "WeatherOvalR" boolean from default preferences and, when it is false, shows a not-available
 * layout whose click opens a market intent instead.
 */
package com.renroza.glass.widgets.componants.weather_res;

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

import app.weather.update.WidgetResponseHandler;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.helper.WeatherIntentHelp;

import apikey.ApiKeyProvider;

import text.TextFormatter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.Locale;

import network.RequestQueueHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

import com.android.volley.DefaultRetryPolicy;

import utils.WidgetUtils;

public class WeatherOvalR extends AppWidgetProvider {
    /**
     * This action string builds the alarm intent and also matches that broadcast in onReceive.
     * onUpdate and onDeleted must build equal intents with request code 0, or cancel will not find
     * the scheduled alarm.
     */
    private static final String FLOWER_WIDGET_UPDATE = "com.renroza.glass.widgets.FLOWER_WIDGET_UPDATE";

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs on every onUpdate call, so the helper is what keeps ThemeCheckerService from being
        // started twice.
        ServiceHelper.startServiceIfNotStarted(context, WeatherOvalR.class, ThemeCheckerService.class);

        for (int appWidgetId : appWidgetIds) {
            // The options bundle carries the instance's current size limits in dp, and loadWeather
            // scales the whole layout from them.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            loadWeather(context, appWidgetManager, appWidgetId, options);
        }
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = TextFormatter.createActionIntent(context, WeatherOvalR.class, FLOWER_WIDGET_UPDATE);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every onUpdate call a PendingIntent that
        // matches the earlier one. AlarmManager therefore replaces the existing repeating alarm
        // rather than stacking a second one.
        PendingIntent updateIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Update every 30 minutes
        long intervalMillis = 30 * 60 * 1000;
        // ELAPSED_REALTIME without WAKEUP does not wake a sleeping device; a missed alarm fires
        // when the device next wakes. The first alarm comes one interval after now, because the
        // loop above has just refreshed every id.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + intervalMillis, // first alarm
                intervalMillis,
                updateIntent);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // super runs first; afterwards the remaining ids are re-queried and do not include the
        // deleted ones.
        super.onDeleted(context, appWidgetIds);

        // Cancel the alarm if there are no more widgets
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = WidgetUtils.getWidgetIds(appWidgetManager, context, WeatherOvalR.class);
        // The alarm is shared by all instances, so it is cancelled only when none are left.
        // Deleting one of two instances leaves ids.length at 1 and keeps the alarm.
        if (ids.length == 0) {
            Intent intent = TextFormatter.createActionIntent(context, WeatherOvalR.class, FLOWER_WIDGET_UPDATE);
            // A freshly built PendingIntent is enough here: cancel matches on intent equality
            // (action and component), not on object identity.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(sender);
            }
        }
    }

    /**
     * Redraws one instance in its empty state using the same sizing rules as loadWeather, but with
     * "--°" as the text and no network request.
     */
    public static void showErrorState(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With the default false, an instance whose preference was never written always gets the
        // not-available layout.
        boolean isWidgetEnabled = prefs.getBoolean("WeatherOvalR", false);

        RemoteViews views;

        if (!isWidgetEnabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_not_available);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_info_not_available, marketPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.flower_layout);
            // The "improve_visibility" preference toggles the shadow view. GONE also removes the
            // view from layout, not just from sight.
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.shadow, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.shadow, View.GONE);
            }
        }

        if (options != null) {
            // readMaxHeight is given the bundle plus the min-width, min-height and max-height
            // keys, and returns the height in dp that drives every size below.
            int maxHeight = WidgetUtils.readMaxHeight(options, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // Heights are capped at 72 dp. For example, a max height of 110 becomes 72, which
            // gives an icon of 57.6, a start margin of 9, an end margin of 18 and text of 36 sp. A
            // max height of 40 gives 32, 5, 10 and 20.
            float soverallHeight = (maxHeight > 72) ? 72 : maxHeight;

            float icondp = 0.8f * soverallHeight;
            float xdcdp = 0.125f * soverallHeight;
            float xdtxtdp = 0.25f * soverallHeight;

            views.setViewLayoutHeight(R.id.weather_container, soverallHeight, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.weather_icon, icondp, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weather_icon, icondp, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_START, xdcdp, TypedValue.COMPLEX_UNIT_DIP);

            float textSizeSp = 0.5f * soverallHeight;

            // The temperature is rendered into a bitmap and set on an image view rather than a
            // text view, so the text size here has to scale with the widget height.
            Bitmap bitmap = TextBitmapCreator.createTextBitmap(context, "--° ", textSizeSp, 15, 18, true);

            views.setImageViewBitmap(R.id.weather_temperature, bitmap);
            views.setViewLayoutMargin(R.id.weather_temperature, RemoteViews.MARGIN_END, xdtxtdp, TypedValue.COMPLEX_UNIT_DIP);
        }

        // updateAppWidget replaces the whole view set, so the click handler has to be attached
        // again on every render before pushing.
        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_container, appWidgetId, WeatherOvalR.class);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as update and delete, to the
        // callbacks above. Those actions then match no case in the switch below.
        super.onReceive(context, intent);
        
        // A switch on a null String would throw a NullPointerException, so actionless intents are
        // skipped here.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case FLOWER_WIDGET_UPDATE:
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    // The alarm broadcast carries no ids, so every current instance of this
                    // provider is refreshed.
                    int[] ids = WidgetUtils.getWidgetIds(appWidgetManager, context, WeatherOvalR.class);
                    for (int id : ids) {
                        Bundle options = appWidgetManager.getAppWidgetOptions(id);
                        loadWeather(context, appWidgetManager, id, options);
                    }
                    break;
                // Only the ids listed in EXTRA_APPWIDGET_IDS are refreshed. If the extra is
                // missing or empty, nothing happens.
                case "com.example.weatherwidget.LOCATION_UPDATED":
                    int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        AppWidgetManager grdappWidgetManager = AppWidgetManager.getInstance(context);
                        for (int appWidgetId : appWidgetIds) {
                            Bundle options = grdappWidgetManager.getAppWidgetOptions(appWidgetId);
                            loadWeather(context, grdappWidgetManager, appWidgetId, options);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A resize starts a full reload, including a network request, so the layout is rebuilt
        // against the new size limits.
        loadWeather(context, appWidgetManager, appWidgetId, newOptions);
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }

    /**
     * Works in two stages. It first pushes a placeholder view with "..°" right away, then queues
     * the forecast request, whose listeners receive the same id, options and location for the
     * later update.
     */
    public static void loadWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isWidgetEnabled = prefs.getBoolean("WeatherOvalR", false);

        RemoteViews views;

        if (!isWidgetEnabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_not_available);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_info_not_available, marketPendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.flower_layout);
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.shadow, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.shadow, View.GONE);
            }
        }

        WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_container, appWidgetId, WeatherOvalR.class);

        SharedPreferences widgetPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE);
        // Each instance keeps its own location in "WeatherWidgetPrefs" under a key built from its
        // id. An instance with no saved value uses WeatherIntentHelp's default location.
        String location = widgetPrefs.getString(WidgetUtils.indexedName(appWidgetId, "location"), WeatherIntentHelp.getDefaultWeatherLocation(context));

        if (options != null) {
            int maxHeight = WidgetUtils.readMaxHeight(options, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // The cap works the same as in showErrorState: any height over 72 dp is clamped to 72
            // before the ratios are applied.
            float soverallHeight = (maxHeight > 72) ? 72 : maxHeight;

            float icondp = 0.8f * soverallHeight;
            float xdcdp = 0.125f * soverallHeight;
            float xdtxtdp = 0.25f * soverallHeight;

            views.setViewLayoutHeight(R.id.weather_container, soverallHeight, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.weather_icon, icondp, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.weather_icon, icondp, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_START, xdcdp, TypedValue.COMPLEX_UNIT_DIP);

            float textSizeSp = 0.5f * soverallHeight;

            // "..°" marks a request in flight, which sets it apart from the "--°" drawn by
            // showErrorState.
            Bitmap bitmap = TextBitmapCreator.createTextBitmap(context, "..° ", textSizeSp, 15, 18, true);

            views.setImageViewBitmap(R.id.weather_temperature, bitmap);
            views.setViewLayoutMargin(R.id.weather_temperature, RemoteViews.MARGIN_END, xdtxtdp, TypedValue.COMPLEX_UNIT_DIP);
        }

        // The placeholder is pushed before the request is queued so the widget shows a sized view
        // while it waits; a later update replaces it.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Uri.encode percent-encodes spaces and reserved characters. For example, "New York"
        // becomes "New%20York", so the location cannot break the query string.
        String encodedTown = Uri.encode(location);
        // days=1 asks for a single forecast day, and renderWeather reads only index 0 of
        // forecastday. aqi=no leaves air-quality data out of the response.
        String apiUrl = ApiKeyProvider.getBaseUrl() + "forecast.json?key=" + ApiKeyProvider.getApiKey() + "&q=" + encodedTown + "&aqi=no&days=1";

        // Requests go through the queue held by RequestQueueHolder rather than through a new queue
        // per call.
        RequestQueue requestQueue = RequestQueueHolder.getRequestQueue(context);
        // The success listener and the error listener are separate WidgetResponseHandler objects.
        // The first takes options before location and ends with 16; the second takes location
        // before options and ends with 17. Each argument list must keep matching its own
        // constructor.
        Request request = new JsonObjectRequest(
                apiUrl,
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, options, location, 16),
                new WidgetResponseHandler(context, appWidgetManager, appWidgetId, location, options, 17)
        );
        // Volley's DefaultRetryPolicy adds timeout times multiplier after each failure. With 10000
        // ms, 2 retries and 1f, the attempts get 10 s, 20 s and 40 s, for up to about 70 s in
        // total.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2, 1f
        ));
        requestQueue.add(request);
    }

    public static final int DEFAULT_MODE = 0;
    /**
     * Builds the finished view from a forecast JSON object. Any missing key or wrong type throws
     * JSONException, which is only logged, so the widget keeps whatever view was last pushed.
     */
    public static void renderWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, JSONObject response, Bundle options) {
        RemoteViews views;
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean isWidgetEnabled = prefs.getBoolean("WeatherOvalR", false);
            if (!isWidgetEnabled) {
                views = new RemoteViews(context.getPackageName(), R.layout.glass_widget_not_available);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // This path builds the market URI directly from the package name instead of going
                // through WidgetUtils.setMarketData.
                marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                PendingIntent marketPendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_info_not_available, marketPendingIntent);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.flower_layout);
                if (prefs.getBoolean("improve_visibility", false)) {
                    views.setViewVisibility(R.id.shadow, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.shadow, View.GONE);
                }
            }

            // Parse the JSON response
            JSONObject locationObj = response.getJSONObject("location");

            JSONObject currentObj = response.getJSONObject("current");
            JSONObject conditionObj = currentObj.getJSONObject("condition");

            JSONObject forecastObj = response.getJSONObject("forecast");
            JSONArray forecastDayArray = forecastObj.getJSONArray("forecastday");
            JSONObject forecastDayObj = forecastDayArray.getJSONObject(0);
            JSONObject forecastDay = forecastDayObj.getJSONObject("day");

            // The result is discarded, but the call still throws when "name" is absent, which also
            // stops the render.
            locationObj.getString("name");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isFahrenheit = sharedPreferences.getBoolean("show_temp_fahrenheit", false);
            double temperatureC = currentObj.getDouble("temp_c");
            // Math.round rounds halves upward, so 21.5 gives 22 and -2.5 gives -2. With the
            // Fahrenheit setting, the Celsius reading first goes through convert with 9, 5 and
            // 32.
            int temperature =  (isFahrenheit) ? (int) Math.round(TextFormatter.convert(temperatureC, 9.0, 5.0, 32)) : (int) Math.round(temperatureC);

            // Only 1 selects a day icon; any other value selects the night variant.
            int isDay = currentObj.getInt("is_day");
            String conditionText = conditionObj.getString("text");

            int resourceId = R.drawable.weatherapi_113_day;

            if (context != null) {
                // Lower-casing makes matching case-insensitive. Any text not listed, such as
                // "Overcast", falls to default and gets the same icon as sunny or clear.
                switch (conditionText.toLowerCase()) {
                    case "sunny":
                    case "clear":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_113_day : R.drawable.weatherapi_113_night;
                        break;
                    case "partly cloudy":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_116_day : R.drawable.weatherapi_116_night;
                        break;
                    case "cloudy":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_119_day : R.drawable.weatherapi_119_night;
                        break;
                    case "mist":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_143_day : R.drawable.weatherapi_143_night;
                        break;
                    case "patchy rain possible":
                    case "patchy light rain":
                    case "light rain":
                    case "light rain shower":
                    case "moderate rain at times":
                    case "moderate rain":
                    case "heavy rain at times":
                    case "heavy rain":
                    case "moderate or heavy rain shower":
                    case "torrential rain shower":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_176_day : R.drawable.weatherapi_176_night;
                        break;
                    case "moderate or heavy rain with thunder":
                    case "patchy light rain with thunder":
                    case "thundery outbreaks possible":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_200_day : R.drawable.weatherapi_200_night;
                        break;
                    case "patchy snow possible":
                    case "patchy light snow":
                    case "light snow":
                    case "blowing snow":
                    case "patchy heavy snow":
                    case "heavy snow":
                    case "patchy moderate snow":
                    case "moderate snow":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_179_day : R.drawable.weatherapi_179_night;
                        break;
                    case "light snow showers":
                    case "moderate or heavy snow showers":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_368_day : R.drawable.weatherapi_368_night;
                        break;
                    case "patchy light snow with thunder":
                    case "moderate or heavy snow with thunder":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_392_day : R.drawable.weatherapi_392_night;
                        break;
                    case "light freezing rain":
                    case "moderate or heavy freezing rain":
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_185_day : R.drawable.weatherapi_185_night;
                        break;
                    default:
                        resourceId = (isDay == 1) ? R.drawable.weatherapi_113_day : R.drawable.weatherapi_113_night;
                }
            }

            views.setImageViewResource(R.id.weather_icon, resourceId);

            // Both daily bounds are required keys: a missing maxtemp_c or mintemp_c throws before
            // the view is pushed.
            double maxTemp = forecastDay.getDouble("maxtemp_c");
            double mixTemp = forecastDay.getDouble("mintemp_c");

            final int tempMax = (isFahrenheit) ? (int) Math.round(TextFormatter.convert(maxTemp, 9.0, 5.0, 32)) : (int) Math.round(maxTemp);
            final int tempMin = (isFahrenheit) ? (int) Math.round(TextFormatter.convert(mixTemp, 9.0, 5.0, 32)) : (int) Math.round(mixTemp);

            // Without options, only the icon is set. The container size and the temperature bitmap
            // keep the layout's defaults.
            if (options != null) {
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Unlike the other two paths, this reads the max height straight from the bundle.
                // Bundle.getInt returns 0 for an absent key, which gives a zero-height container
                // and a zero-size icon.
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                float soverallHeight = (maxHeight > 72) ? 72 : maxHeight;

                float icondp =  0.8f * soverallHeight;
                float xdcdp = 0.125f * soverallHeight;
                float xdtxtdp =  0.25f * soverallHeight;

                views.setViewLayoutHeight(R.id.weather_container, soverallHeight, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutHeight(R.id.weather_icon, icondp, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.weather_icon, icondp, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.weather_icon, RemoteViews.MARGIN_START, xdcdp, TypedValue.COMPLEX_UNIT_DIP);

                float textSizeSp = 0.5f * soverallHeight;

                // The rounded value is formatted with the default locale, so 22 becomes "22°" and
                // -3 becomes "-3°". The digits follow the locale.
                Bitmap bitmap = TextBitmapCreator.createTextBitmap(context, String.format(Locale.getDefault(), "%d°", temperature), textSizeSp, 15, 18, true);

                views.setImageViewBitmap(R.id.weather_temperature, bitmap);
                views.setViewLayoutMargin(R.id.weather_temperature, RemoteViews.MARGIN_END, xdtxtdp, TypedValue.COMPLEX_UNIT_DIP);

            }

            WeatherIntentHelp.setupWeatherIntent(context, views, R.id.weather_container, appWidgetId, WeatherOvalR.class);
            // As in the other paths, the click handler is reattached before the full view set
            // replaces the previous one.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (JSONException e) {
            // Only JSON parsing errors are caught here; other exceptions propagate to the caller.
            Log.e("FlowerWeatherProvider", "Error parsing weather data", e);
        }
    }
}
