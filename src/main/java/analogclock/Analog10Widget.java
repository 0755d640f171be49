// Target only: a provider that WidgetUpdater and the catalogue name; not in the manifest.
package analogclock;

public class Analog10Widget extends android.appwidget.AppWidgetProvider {
}
