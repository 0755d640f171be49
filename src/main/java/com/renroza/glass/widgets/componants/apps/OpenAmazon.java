// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.apps;

public class OpenAmazon extends android.appwidget.AppWidgetProvider {
}
