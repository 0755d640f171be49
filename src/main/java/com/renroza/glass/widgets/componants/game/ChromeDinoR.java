// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.game;

public class ChromeDinoR extends android.appwidget.AppWidgetProvider {
}
