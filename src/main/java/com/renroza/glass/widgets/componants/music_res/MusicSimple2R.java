// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.music_res;

public class MusicSimple2R extends android.appwidget.AppWidgetProvider {
}
