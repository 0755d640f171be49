// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.search_res;

public class AiChatOval extends android.appwidget.AppWidgetProvider {
}
