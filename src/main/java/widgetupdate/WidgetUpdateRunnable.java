package widgetupdate;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import com.renroza.glass.widgets.componants.music_res.MusicBarR;

/**
 * A full redraw of MusicBarR's widgets. Mode 0 is the debounced update that scheduleUpdate queues:
 * it runs under the update lock and clears the pending state afterwards. Modes 1 to 7 are the
 * follow-up redraws after a media update or a button.
 */
public final class WidgetUpdateRunnable implements Runnable {
    public final int mode;
    public final AppWidgetManager manager;
    public final Context context;
    public final MusicBarR provider;
    public final int[] widgetIds;

    public WidgetUpdateRunnable(int mode, AppWidgetManager manager, Context context, MusicBarR provider, int[] widgetIds) {
        this.mode = mode;
        this.manager = manager;
        this.context = context;
        this.provider = provider;
        this.widgetIds = widgetIds;
    }

    public WidgetUpdateRunnable(MusicBarR provider, int[] widgetIds, Context context, AppWidgetManager manager) {
        this(0, manager, context, provider, widgetIds);
    }

    @Override
    public void run() {
        if (mode != 0) {
            provider.updateWidgets(context, manager, widgetIds);
            return;
        }
        synchronized (MusicBarR.updateLock) {
            try {
                provider.updateWidgets(context, manager, widgetIds);
            } catch (Exception e) {
                Log.e("MusicBarRFixed", "Error in scheduled update", e);
            } finally {
                MusicBarR.updatePending = false;
                MusicBarR.pendingUpdate = null;
            }
        }
    }
}
