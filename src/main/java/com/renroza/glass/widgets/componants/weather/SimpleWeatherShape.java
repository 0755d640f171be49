// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.weather;

public class SimpleWeatherShape extends android.appwidget.AppWidgetProvider {
}
