package com.renroza.glass.widgets.componants.weather_res;

import android.appwidget.AppWidgetProvider;

/** Not in this code: named only as a target, so declared empty (README, "Left out of the build"). */
public class SunTimesProvider2R extends AppWidgetProvider {
}
