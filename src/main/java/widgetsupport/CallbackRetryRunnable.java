package widgetsupport;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import bitmaps.PhotoLoadTask;

/**
 * Loads one slot's photo of ThreeContactWidgetR into the given view (kind 1, the only kind the
 * code uses).
 */
public final class CallbackRetryRunnable extends PhotoLoadTask {
    public CallbackRetryRunnable(AppWidgetManager appWidgetManager, int appWidgetId, Context context, String photoUri, int viewId, int kind) {
        super(appWidgetManager, appWidgetId, context, photoUri, viewId, 3);
    }
}
