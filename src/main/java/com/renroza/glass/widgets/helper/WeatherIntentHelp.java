package com.renroza.glass.widgets.helper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.activities.WeatherConfigActivity;

/**
 * The weather widgets' tap, which opens WeatherConfigActivity for that widget, and the place a
 * widget shows before one is chosen for it.
 */
public class WeatherIntentHelp {
    public static void setupWeatherIntent(Context context, RemoteViews views, int viewId, int appWidgetId, Class<?> provider) {
        Intent intent = new Intent(context, WeatherConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("provider_class", provider.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** The default place saved by the weather settings, or none. */
    public static String getDefaultWeatherLocation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("default_weather_location", "");
    }
}
