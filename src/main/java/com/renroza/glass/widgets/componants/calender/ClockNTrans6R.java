// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.calender;

public class ClockNTrans6R extends android.appwidget.AppWidgetProvider {
}
