package widgetupdate;

import com.renroza.glass.widgets.componants.music_res.MusicBarR;

/**
 * Retries MusicBarR's session listener after listener access was refused: the refused listener is
 * dropped and the service registers a new one.
 */
public final class RetryRunnable implements Runnable {
    public final MusicBarR.MediaMonitorService service;
    public final int mode;

    public RetryRunnable(MusicBarR.MediaMonitorService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void run() {
        service.sessionListener = null;
        service.startSessionListener();
    }
}
