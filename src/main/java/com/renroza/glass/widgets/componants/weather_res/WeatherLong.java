// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.weather_res;

public class WeatherLong extends android.appwidget.AppWidgetProvider {
}
