/*
 * Turns a change in the device's set of active media sessions into a refresh request on one
 * monitor service. The list of controllers is ignored. The branch chosen by mode calls that
 * service's own update method.
 */
package app.musicwidget;

import android.app.Service;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import com.renroza.glass.widgets.componants.music.MusicDisk;
import com.renroza.glass.widgets.componants.music.MusicSimple;
import com.renroza.glass.widgets.componants.music.MusicSmall;
import com.renroza.glass.widgets.componants.music_res.MusicBarR;
import com.renroza.glass.widgets.componants.music_res.MusicDiskR;
import com.renroza.glass.widgets.componants.music_res.MusicLargeR;
import com.renroza.glass.widgets.componants.music_res.MusicOval;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleR;
import com.renroza.glass.widgets.componants.music_res.MusicSmallR;

import java.util.List;

/**
 * Active-sessions listener of a music widget's monitor service: when the sessions change, the
 * service broadcasts its media update. The mode picks the service.
 */
public final class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    /**
     * Must be the monitor service of the widget that mode names, or the cast throws.
     */
    public final Service service;
    public final int mode;

    public SessionsChangedListener(Service service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        // These mode codes differ from the type codes of MediaCallback and ProgressRunnable: here
        // 5 is MusicBarR and 6 is MusicDiskR, whereas there 5 is MusicDiskR. Codes 0, 1, 3, 4, 5,
        // 6, 7, 8 and 10 each name one service; any other code, 2 and 9 included, goes to
        // MusicSmallR's.
        switch (mode) {
            case 0:
                ((MusicDisk.MediaMonitorService) service).sendMediaUpdateIfActive();
                break;
            case 1:
                ((MusicSimple.MediaMonitorService) service).broadcastMediaUpdate();
                break;
            case 3:
                ((MusicSmall.MediaMonitorService) service).broadcastMediaUpdateIfActive();
                break;
            case 4:
                ((MusicSmallWidget.MediaMonitorService) service).broadcastMediaUpdate();
                break;
            case 5:
                ((MusicBarR.MediaMonitorService) service).checkActiveSessions();
                break;
            case 6:
                ((MusicDiskR.MediaMonitorService) service).broadcastMediaUpdateIfActive();
                break;
            case 7:
                ((MusicLargeR.MediaMonitorService) service).sendMediaUpdateIfActive();
                break;
            case 8:
                ((MusicOval.MediaMonitorService) service).broadcastMediaUpdateIfActive();
                break;
            case 10:
                ((MusicSimpleR.MediaMonitorService) service).notifyIfSessionActive();
                break;
            default:
                ((MusicSmallR.MediaMonitorService) service).broadcastMediaUpdate();
                break;
        }
    }
}
