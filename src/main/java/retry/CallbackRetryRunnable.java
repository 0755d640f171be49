/*
 * Holds the arguments of one callback registration and, when run, passes them back to
 * MusicBarR.registerCallbackWithRetry with the attempt count raised by one.
 */
package retry;

import android.media.session.MediaController;

import com.renroza.glass.widgets.componants.music_res.MusicBarR;

import widgetupdate.MediaControllerCallback;

/** The next attempt at registering MusicBarR's session callback. */
public final class CallbackRetryRunnable implements Runnable {
    public final MusicBarR provider;
    public final MediaController controller;
    public final MediaControllerCallback callback;
    public final int widgetId;
    /**
     * The number of the attempt that created this runnable; built with 2, run asks for attempt 3.
     */
    public final int attempt;

    public CallbackRetryRunnable(MusicBarR provider, MediaController controller, MediaControllerCallback callback, int widgetId, int attempt) {
        this.provider = provider;
        this.controller = controller;
        this.callback = callback;
        this.widgetId = widgetId;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        provider.registerCallbackWithRetry(controller, callback, widgetId, attempt + 1);
    }
}
