// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.betttery_res;

public class BatteryProgressR extends android.appwidget.AppWidgetProvider {
}
