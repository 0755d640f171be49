// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.search;

public class SearchIncGemLenR extends android.appwidget.AppWidgetProvider {
}
