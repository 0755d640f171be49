// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package com.renroza.glass.widgets.componants.rounded_system_res;

public class TorchLargeR extends android.appwidget.AppWidgetProvider {
}
