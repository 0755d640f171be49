// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.tap_counter;

public class AgeTrackerWidgetProviderResp extends android.appwidget.AppWidgetProvider {
}
