// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.photos;

public class PhotoCustomRounded extends android.appwidget.AppWidgetProvider {
}
