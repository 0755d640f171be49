// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.tap_counter;

public class TapQuotas extends android.appwidget.AppWidgetProvider {
}
