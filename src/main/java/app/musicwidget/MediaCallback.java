/*
 * Relays changes in one media session to the widget provider that owns it. A new track and a new
 * playback state both lead to the same scheduleUpdate call. That call passes the context, manager
 * and widget ids captured at construction, with false as the last argument. The callback keeps no
 * state beyond these fields.
 */
package app.musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.renroza.glass.widgets.componants.music.MusicDisk;
import com.renroza.glass.widgets.componants.music.MusicSimple;
import com.renroza.glass.widgets.componants.music.MusicSmall;
import com.renroza.glass.widgets.componants.music_res.MusicDiskR;
import com.renroza.glass.widgets.componants.music_res.MusicLargeR;
import com.renroza.glass.widgets.componants.music_res.MusicOval;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleR;
import com.renroza.glass.widgets.componants.music_res.MusicSmallR;

/**
 * Session callback of a music widget: a new track or playback state asks its provider for a
 * delayed redraw of the given ids. The type code picks the provider as in WidgetUpdateTask.
 */
public final class MediaCallback extends MediaController.Callback {
    public final Object provider;
    public final Context context;
    public final AppWidgetManager manager;
    /**
     * The same array is handed to every redraw, so it names the widgets this session drives.
     */
    public final int[] widgetIds;
    public final int type;

    public MediaCallback(Object provider, Context context, AppWidgetManager manager, int[] widgetIds, int type) {
        this.provider = provider;
        this.context = context;
        this.manager = manager;
        this.widgetIds = widgetIds;
        this.type = type;
    }

    /**
     * The new metadata and state are not passed on; only the fact that something changed reaches
     * the provider.
     */
    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        scheduleUpdate();
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        scheduleUpdate();
    }

    /**
     * Codes 0, 1, 3, 4, 5, 6, 7 and 9 map to MusicDisk, MusicSimple, MusicSmall, MusicSmallWidget,
     * MusicDiskR, MusicLargeR, MusicOval and MusicSimpleR. Every other code, 2 and 8 included,
     * casts to MusicSmallR. provider must match the code, or the cast throws ClassCastException
     * inside the callback.
     */
    private void scheduleUpdate() {
        switch (type) {
            case 0:
                ((MusicDisk) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 1:
                ((MusicSimple) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 3:
                ((MusicSmall) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 4:
                ((MusicSmallWidget) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 5:
                ((MusicDiskR) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 6:
                ((MusicLargeR) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 7:
                ((MusicOval) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            case 9:
                ((MusicSimpleR) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
            default:
                ((MusicSmallR) provider).scheduleUpdate(context, manager, widgetIds, false);
                break;
        }
    }
}
