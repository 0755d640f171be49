// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.folder;

public class FolderWidget extends android.appwidget.AppWidgetProvider {
}
