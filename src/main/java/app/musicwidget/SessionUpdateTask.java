package app.musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.session.MediaController;

/**
 * Progress poller of MusicSmallWidget. That widget draws no progress, so the poller only keeps
 * the widget's percent current.
 */
public final class SessionUpdateTask extends ProgressRunnable {
    public SessionUpdateTask(MusicSmallWidget provider, MediaController session, int widgetId, AppWidgetManager manager, Context context, int type) {
        super(provider, session, manager, widgetId, context, type);
    }

    @Override
    protected void showProgress(int progress, long position, long duration) {
        MusicSmallWidget.progressByWidget.put(widgetId, progress);
    }
}
