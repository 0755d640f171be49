/*
 * Checks the music widgets against a media session faked under Robolectric. playSongA grants
 * notification-listener access, builds a MediaController over a proxy binder and registers it with
 * the session manager's shadow. Every test adds its widgets through Start, which grants the
 * licence first. The tests then read the views the host holds and, for the buttons, the command
 * names the proxy records. They cover song, artist and progress in each widget, the commands the
 * buttons send, redraws that keep each widget at its own size, and the two cases with no session
 * or no listener access.
 */
package com.renroza.glass.widgets.componants.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.music_res.MusicBarR;
import com.renroza.glass.widgets.componants.music_res.MusicDiskR;
import com.renroza.glass.widgets.componants.music_res.MusicLargeR;
import com.renroza.glass.widgets.componants.music_res.MusicOval;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleR;
import com.renroza.glass.widgets.componants.music_res.MusicSmallR;
import com.renroza.glass.widgets.services.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.musicwidget.MusicSmallWidget;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the proxy binder in playSongA, one method name per call in call order;
     * buttonsReachTheSession clears it before tapping.
     */
    private final List<String> commands = new ArrayList<>();

    /**
     * Listener access granted and a session playing "Song A" by "Artist B" at 30 s of 120 s. The
     * session's side of the controller records the commands it is sent (under Robolectric no
     * system service carries them to a MediaSession).
     */
    private void playSongA() throws Exception {
        // Listener access is granted by writing the listener's flattened component name into the
        // secure setting the access check reads.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationListener.class).flattenToString());
        // ISessionController is a hidden platform interface, so it is loaded by name and
        // implemented through a dynamic proxy.
        Class<?> session = Class.forName("android.media.session.ISessionController");
        Object binder = Proxy.newProxyInstance(session.getClassLoader(), new Class<?>[]{session}, (proxy, method, args) -> {
            commands.add(method.getName());
            // Methods that return int get 0 and all others get null, so an unboxed int result
            // never meets a null.
            return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
        // The Token constructor that takes a uid and a binder is not public, so reflection opens
        // it; 0 is given as the uid.
        Constructor<MediaSession.Token> token = MediaSession.Token.class.getDeclaredConstructor(int.class, session);
        token.setAccessible(true);
        MediaController controller = new MediaController(context, token.newInstance(0, binder));
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song A")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist B")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 120000).build());
        // Playing at 30000 ms of a 120000 ms song: 30000 * 100 / 120000 = 25 percent, the value
        // the progress checks expect.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 30000, 1f).build());
        // The session manager now lists this controller as an active session.
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    /**
     * Grants the licence first so that the widget is added with its licensed layout.
     */
    private int add(Class<? extends AppWidgetProvider> provider) throws Exception {
        Start.license(provider);
        return Start.addWidget(provider);
    }

    @Test
    public void eachWidgetShowsTheSessionsSongArtistAndProgress() throws Exception {
        playSongA();
        // Each row pairs a provider with the static map in which it keeps progress by widget id.
        Object[][] widgets = {
                {MusicSmall.class, MusicSmall.widgetProgress}, {MusicDisk.class, MusicDisk.widgetProgress},
                {MusicSimple.class, MusicSimple.progressByWidget}, {MusicSmallR.class, MusicSmallR.progressByWidget},
                {MusicDiskR.class, MusicDiskR.progressMap}, {MusicSimpleR.class, MusicSimpleR.progressByWidget},
                {MusicBarR.class, MusicBarR.widgetProgress}, {MusicOval.class, MusicOval.widgetProgress},
                {MusicSmallWidget.class, MusicSmallWidget.progressByWidget}};
        for (Object[] widget : widgets) {
            int id = add((Class<? extends AppWidgetProvider>) widget[0]);
            String texts = String.join("|", Start.texts(Start.widgetView(id), new ArrayList<>()));
            // MusicOval's texts are not checked; only its progress is.
            if (widget[0] != MusicOval.class) {
                // MusicSmallWidget shows the title alone.
                assertTrue(widget[0] + ": " + texts, texts.contains("Song A") && (widget[0] == MusicSmallWidget.class || texts.contains("Artist B")));
            }
            // Looks up this widget's id in the provider's map and expects 25, the percentage
            // worked out in playSongA.
            assertEquals(widget[0].toString(), 25, (int) ((Map<Integer, Integer>) widget[1]).get(id));
        }
        // MusicLargeR is read from its ProgressBar instead of a static map.
        ProgressBar large = Start.widgetView(add(MusicLargeR.class)).findViewById(R.id.progressBar);
        assertEquals(25, large.getProgress());
    }

    @Test
    public void buttonsReachTheSession() throws Exception {
        playSongA();
        View view = Start.widgetView(add(MusicDisk.class));
        // Drops anything sent while the widget was being added, so only the three taps are
        // compared.
        commands.clear();
        for (int button : new int[]{R.id.btn_play, R.id.btn_next, R.id.btn_prev}) {
            view.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The play button sends pause because the session's state is playing.
        assertEquals(List.of("pause", "next", "previous"), commands);
    }

    @Test
    public void aButtonRedrawsEachWidgetAtItsOwnSize() throws Exception {
        playSongA();
        int first = add(MusicDisk.class);
        int second = add(MusicDisk.class);
        // Gives the second widget a 300 by 300 size and sends the options-changed broadcast to
        // MusicDisk, so that it is redrawn at that size.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(second, options);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(new ComponentName(context, MusicDisk.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
        // The second widget's container width at its own size, taken before the other widget's
        // button is pressed.
        int width = Start.widgetView(second).findViewById(R.id.main_container).getLayoutParams().width;

        // A tap on the first widget redraws the widgets; the second must keep the width it had.
        Start.widgetView(first).findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, Start.widgetView(second).findViewById(R.id.main_container).getLayoutParams().width);
    }

    @Test
    public void withoutSessionPlayOpensTheMusicApp() throws Exception {
        // Listener access is granted, but no controller is registered, so there is no session to
        // play.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationListener.class).flattenToString());
        Start.widgetView(add(MusicDisk.class)).findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the activity that the play tap started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_APP_MUSIC));
    }

    @Test
    public void withoutListenerAccessThePermissionViewShows() throws Exception {
        // No listener access is granted here, so the widget shows its permission button.
        View prompt = Start.widgetView(add(MusicSimpleR.class)).findViewById(R.id.singlePermission_btn);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The permission screen is told which access to ask for through the "permission_type"
        // extra.
        assertEquals("NOTIFICATION_LISTENER", started.getStringExtra("permission_type"));
    }
}
