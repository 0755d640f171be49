// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.digital_clock;

public class NewClockDigiR extends android.appwidget.AppWidgetProvider {
}
