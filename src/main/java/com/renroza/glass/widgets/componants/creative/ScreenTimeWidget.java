// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.creative;

public class ScreenTimeWidget extends android.appwidget.AppWidgetProvider {
}
