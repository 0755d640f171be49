// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.custom;

public class NameWidgetRWithAppLauncher extends android.appwidget.AppWidgetProvider {
}
