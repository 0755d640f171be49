// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.pedometer;

public class StepCounterWidget extends android.appwidget.AppWidgetProvider {
}
