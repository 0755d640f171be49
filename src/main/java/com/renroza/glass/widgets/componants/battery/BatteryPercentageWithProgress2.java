// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.battery;

public class BatteryPercentageWithProgress2 extends android.appwidget.AppWidgetProvider {
}
