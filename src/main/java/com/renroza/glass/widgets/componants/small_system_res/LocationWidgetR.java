// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.small_system_res;

public class LocationWidgetR extends android.appwidget.AppWidgetProvider {
}
