package widgetupdate;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.renroza.glass.widgets.componants.music_res.MusicBarR;

/**
 * MusicBarR's session callback. A new playback state is sent as an immediate media update (the
 * play/pause icon first, then a full redraw); a new track asks for a delayed redraw.
 */
public final class MediaControllerCallback extends MediaController.Callback {
    public final int widgetId;
    public final AppWidgetManager manager;
    public final Context context;
    public final MusicBarR provider;
    public final int[] widgetIds;

    public MediaControllerCallback(int widgetId, AppWidgetManager manager, Context context, MusicBarR provider, int[] widgetIds) {
        this.widgetId = widgetId;
        this.manager = manager;
        this.context = context;
        this.provider = provider;
        this.widgetIds = widgetIds;
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        context.sendBroadcast(new Intent(context, MusicBarR.class)
                .setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE")
                .putExtra("immediate", true));
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        provider.scheduleUpdate(context, manager, widgetIds, false);
    }
}
