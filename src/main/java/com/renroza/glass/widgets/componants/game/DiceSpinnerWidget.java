// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.game;

public class DiceSpinnerWidget extends android.appwidget.AppWidgetProvider {
}
