// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.creative;

public class ContactWidgetProvider4R extends android.appwidget.AppWidgetProvider {
}
