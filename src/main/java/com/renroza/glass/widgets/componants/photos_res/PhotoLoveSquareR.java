// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.photos_res;

public class PhotoLoveSquareR extends android.appwidget.AppWidgetProvider {
}
