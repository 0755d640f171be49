/*
 * Keeps a music widget's progress moving between session callbacks. run loops on a worker thread
 * and reads the controller's playback state and metadata each second. It extrapolates the current
 * position and hands percent, position and duration to showProgress, which subclasses override.
 * The base version either lets the widget class draw for itself or builds a partial RemoteViews
 * update, depending on type.
 */
package app.musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.music.MusicDisk;
import com.renroza.glass.widgets.componants.music_res.MusicBarR;
import com.renroza.glass.widgets.componants.music_res.MusicDiskR;
import com.renroza.glass.widgets.componants.music_res.MusicLargeR;
import com.renroza.glass.widgets.componants.music_res.MusicOval;

import musicwidget.WidgetSize;

/**
 * Progress poller of one music widget, run on its own thread. Once a second, while the session
 * plays, it moves the position on by the time since the session reported it and redraws the
 * widget's progress. An interrupt (a newer poller for the widget) or a failed redraw ends it. The
 * type code picks the widget as in WidgetUpdateTask.
 */
public class ProgressRunnable implements Runnable {
    public final Object provider;
    public final MediaController controller;
    public final AppWidgetManager manager;
    public final int widgetId;
    public final Context context;
    public final int type;

    public ProgressRunnable(Object provider, MediaController controller, AppWidgetManager manager, int widgetId, Context context, int type) {
        this.provider = provider;
        this.controller = controller;
        this.manager = manager;
        this.widgetId = widgetId;
        this.context = context;
        this.type = type;
    }

    /**
     * Fixes type 6, so showProgress draws the MusicLargeR progress bar.
     */
    public ProgressRunnable(MusicLargeR provider, MediaController controller, Context context, AppWidgetManager manager, int widgetId) {
        this(provider, controller, manager, widgetId, context, 6);
    }

    /**
     * Type -1 matches no case, so it reaches the default branch: MusicBarR's time text.
     */
    public ProgressRunnable(MusicBarR provider, int widgetId, MediaController controller, AppWidgetManager manager, Context context) {
        this(provider, controller, manager, widgetId, context, -1);
    }

    @Override
    public final void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Sleeping first delays the first draw by a second. An interrupt during the sleep
                // throws InterruptedException, which the catch turns into the end of the loop.
                Thread.sleep(1000);
                PlaybackState state = controller.getPlaybackState();
                MediaMetadata metadata = controller.getMetadata();
                // A paused or stopped session, or missing data, draws nothing but keeps the loop
                // alive until playback resumes.
                if (state != null && metadata != null && state.getState() == PlaybackState.STATE_PLAYING) {
                    long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                    // The reported position is moved on by the time elapsed since it was reported,
                    // scaled by speed. For example, 60000 ms reported at 1000000, with now at
                    // 1002500 and speed 1.0, gives 62500 ms.
                    long position = state.getPosition() + (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
                    // A missing duration reads as 0 and gives 0 percent rather than a division by
                    // zero; otherwise 62500 of 250000 ms gives 25.
                    showProgress(duration > 0 ? (int) (position * 100 / duration) : 0, position, duration);
                }
            }
        } catch (Exception e) {
            // Interrupted, or the widget is gone.
        }
    }

    protected void showProgress(int progress, long position, long duration) {
        RemoteViews views;
        switch (type) {
            // Types 0, 5 and 7 draw through the widget class's static updateProgress and return
            // before the shared update below.
            case 0:
                MusicDisk.updateProgress(context, manager, widgetId, progress, position, duration, new WidgetSize(context, manager.getAppWidgetOptions(widgetId)));
                return;
            case 5:
                MusicDiskR.updateProgress(context, manager, widgetId, progress, position, duration, new WidgetSize(context, manager.getAppWidgetOptions(widgetId)));
                return;
            case 7:
                MusicOval.updateProgress(context, manager, widgetId, progress, position, duration);
                return;
            case 6:
                views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_roll_musicplayer_material);
                views.setProgressBar(R.id.progressBar, 100, progress, false);
                break;
            default:
                views = new RemoteViews(context.getPackageName(), R.layout.music_bar_r);
                views.setTextViewText(R.id.progressTxtm, MusicBarR.formatTime(position) + " / " + MusicBarR.formatTime(duration));
                // For MusicBarR the percent is only stored; its layout here receives just the time
                // text.
                MusicBarR.widgetProgress.put(widgetId, progress);
                break;
        }
        manager.partiallyUpdateAppWidget(widgetId, views);
    }
}
