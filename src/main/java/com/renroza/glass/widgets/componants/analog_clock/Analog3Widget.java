// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.analog_clock;

public class Analog3Widget extends android.appwidget.AppWidgetProvider {
}
