// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.quotes_and_facts;

public class CustomQuotesWidget extends android.appwidget.AppWidgetProvider {
}
