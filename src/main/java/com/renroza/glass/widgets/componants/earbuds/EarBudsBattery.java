// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.earbuds;

public class EarBudsBattery extends android.appwidget.AppWidgetProvider {
}
