package com.renroza.glass.widgets.componants.weather;

import android.appwidget.AppWidgetProvider;

/** Not in this code: named only as a target, so declared empty (README, "Left out of the build"). */
public class Weather3dayForecastProvider extends AppWidgetProvider {
}
