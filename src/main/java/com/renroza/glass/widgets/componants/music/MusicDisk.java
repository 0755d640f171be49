/*
 * Drives a home-screen music widget whose views show the title, artist, play state, album art and
 * a circular progress ring of the first active media session, with buttons that send broadcasts
 * back to this provider. Widget updates and option changes go through scheduleUpdate, which posts
 * a WidgetUpdateTask on the main-thread handler. Button taps and media-update broadcasts arrive in
 * onReceive, which runs its dispatch under a shared lock. Static maps keyed by widget id hold the
 * progress thread, the registered controller callback and the last drawn percent between passes.
 * The nested foreground service listens for active-session changes and can send a media-update
 * broadcast, which leads to a delayed, debounced update.
 */
package com.renroza.glass.widgets.componants.music;

import app.musicwidget.WidgetUpdateTask;
import app.musicwidget.ProgressRunnable;
import app.musicwidget.MediaCallback;
import app.musicwidget.SessionsChangedListener;
import musicwidget.WidgetSize;

import androidx.core.app.NotificationCompat;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.CircularProgressCreator;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every piece of shared state is static, because the system may create a new provider instance for
 * each broadcast, so instance fields would not survive from one callback to the next.
 */
public class MusicDisk extends AppWidgetProvider {
    /**
     * Handler on the main looper; scheduleUpdate posts WidgetUpdateTask instances to it and
     * removes queued ones through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time in milliseconds of the last successful launch from launchMusicApp. Starting
     * at 0 means the first launch passes the 5000 ms cooldown. It is shared by every widget in the
     * process.
     */
    public static long lastLaunchTime = 0;
    /**
     * Per widget id, the thread performUpdate last started. The weak reference lets a finished
     * thread be collected, and performUpdate interrupts a still-live previous thread before it
     * starts a new one.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> updateThreads = new ConcurrentHashMap<>();
    /**
     * Callback registered for each widget id, paired with callbackControllers. The pairing lets
     * the old callback be unregistered from the controller it was registered on, which may differ
     * from the current one after the active session changes.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> controllerCallbacks = new ConcurrentHashMap<>();
    /**
     * The controller each stored callback was registered on.
     */
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Last progress percent drawn per widget id. bindMediaState writes it, and updateProgress
     * compares against it to decide whether the ring bitmap must be redrawn.
     */
    public static final ConcurrentHashMap<Integer, Integer> widgetProgress = new ConcurrentHashMap<>();
    /**
     * Guards the thread-map swap in performUpdate, the pendingUpdate and updatePending pair in
     * scheduleUpdate, and the whole action dispatch in onReceive.
     */
    public static final Object lock = new Object();
    /**
     * Set true whenever scheduleUpdate posts a task. While it is true, scheduleUpdate drops
     * requests that are not immediate.
     */
    public static volatile boolean updatePending = false;
    /**
     * The most recently posted task, kept so that a new schedule can remove it from the handler
     * queue before posting its replacement.
     */
    public static WidgetUpdateTask pendingUpdate = null;

    /**
     * Sizes every view in dip from two WidgetSize values: size for the outer container and unit as
     * a step for the inner parts. It only mutates rv, so it must run on the views from buildLayout
     * before they are pushed. With size 160 and unit 20, the background is 150.4, the cover 90,
     * the ring container 124, the side buttons 60 and the play button 104.
     */
    public static void applyLayoutSizes(RemoteViews rv, WidgetSize widgetSize) {
        rv.setViewLayoutWidth(R.id.main_container, widgetSize.size, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.main_container, widgetSize.size, TypedValue.COMPLEX_UNIT_DIP);

        // The background is 94% of the container, so it is 6% smaller than the container; with
        // size 200 it is 188.
        rv.setViewLayoutWidth(R.id.backgroundCanvas, widgetSize.size * 0.94f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.backgroundCanvas, widgetSize.size * 0.94f, TypedValue.COMPLEX_UNIT_DIP);

        // The cover and its container share the same 4.5-unit square, so the art takes up the
        // whole container.
        rv.setViewLayoutWidth(R.id.album_cover, widgetSize.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.album_cover, widgetSize.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutWidth(R.id.album_art_container, widgetSize.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.album_art_container, widgetSize.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);

        rv.setViewLayoutWidth(R.id.progress_container, widgetSize.unit * 6.2f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.progress_container, widgetSize.unit * 6.2f, TypedValue.COMPLEX_UNIT_DIP);
        // The ring canvas uses progressSize directly, the same value passed as the bitmap size to
        // CircularProgressCreator in bindMediaState, updateProgress and resetViews.
        rv.setViewLayoutWidth(R.id.progressCanvas, widgetSize.progressSize, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.progressCanvas, widgetSize.progressSize, TypedValue.COMPLEX_UNIT_DIP);

        // The four side buttons (next, previous, volume up and volume down) are each a 3-unit
        // square.
        rv.setViewLayoutHeight(R.id.btn_next, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutWidth(R.id.btn_next, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.btn_prev, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutWidth(R.id.btn_prev, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.volume_up, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutWidth(R.id.volume_up, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutHeight(R.id.volume_down, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutWidth(R.id.volume_down, widgetSize.unit * 3.0f, TypedValue.COMPLEX_UNIT_DIP);

        rv.setViewLayoutHeight(R.id.btn_play, widgetSize.unit * 5.2f, TypedValue.COMPLEX_UNIT_DIP);
        rv.setViewLayoutWidth(R.id.btn_play, widgetSize.unit * 5.2f, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Returns the first controller from the session manager, or null when listener access is
     * missing, the service is unavailable, no session is active or a SecurityException is thrown.
     * No filtering by playback state is done, so callers get whichever session the system lists
     * first and must handle null.
     */
    public static MediaController findActiveController(Context context) {
        if (!isPermissionGranted(context)) {
            Log.w("MusicDiskNewTest", "Permission not granted, cannot access media controller");
            return null;
        }
        MediaSessionManager msm = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (msm != null) {
            try {
                // getActiveSessions is only allowed for an app whose notification listener
                // component is enabled, which is why this component is passed and why
                // isPermissionGranted is checked first.
                List<MediaController> controllers = msm.getActiveSessions(new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    Log.d("MusicDiskNewTest", "Active media controller found");
                    return controllers.get(0);
                }
                Log.d("MusicDiskNewTest", "No active media controllers found");
            } catch (SecurityException e) {
                Log.e("MusicDiskNewTest", "Permission denied for media controller", e);
            }
        } else {
            Log.w("MusicDiskNewTest", "MediaSessionManager is null");
        }
        return null;
    }

    /**
     * Returns fresh RemoteViews chosen from default preferences, which callers then size, wire and
     * fill. When the MusicDisk flag is false (its default), the store-prompt layout is returned
     * before any music click is set. Otherwise the material layout gets its main_container click
     * set to open the music app stored for this widget, or a generic music app.
     */
    public static RemoteViews buildLayout(Context context, int widgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMusicLicensed = prefs.getBoolean("MusicDisk", false);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);

        Log.d("MusicDiskNewTest", "getAppropriateLayout: isLicensed=" + isMusicLicensed + ", usesMaterialYou=" + useMaterialYou);

        RemoteViews rv;
        if (!isMusicLicensed) {
            rv = new RemoteViews(context.getPackageName(), R.layout.defult_widget);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 is used for every widget here; the store intent is identical for all
            // of them, so sharing one PendingIntent changes nothing.
            rv.setOnClickPendingIntent(R.id.dialog, PendingIntent.getActivity(context, 0, marketIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Log.d("MusicDiskNewTest", "Returning unlicensed layout for widget ID: " + widgetId);
            return rv;
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_material);

            // Handle improve visibility setting
            if (prefs.getBoolean("improve_visibility", false)) {
                rv.setViewVisibility(R.id.visibility_background, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.visibility_background, View.GONE);
            }

            if (useMaterialYou) {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_material);
            }
        }

        SharedPreferences urlPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // The per-widget key is "music_app_" plus the id, so widget 42 reads "music_app_42";
        // launchMusicApp reads the same key.
        String musicAppPackage = urlPrefs.getString("music_app_" + widgetId, null);
        // إذا وُجدت الحزمة المخصصة، نحاول إطلاق نشاطها الرئيسي
        Intent musicIntent;
        if (musicAppPackage != null) {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; then no click is attached and only a warning is logged.
            musicIntent = context.getPackageManager().getLaunchIntentForPackage(musicAppPackage);
        } else {
            // With no stored package, a generic main intent in the music category is used, and the
            // system resolves it when the user taps.
            musicIntent = new Intent(Intent.ACTION_MAIN);
            musicIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }
        if (musicIntent != null) {
            // setFlags replaces any flags the launch intent already carried with
            // FLAG_ACTIVITY_NEW_TASK alone.
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as the request code keeps a separate PendingIntent per widget,
            // so FLAG_UPDATE_CURRENT for one widget's intent does not overwrite another widget's
            // intent.
            PendingIntent musicPendingIntent = PendingIntent.getActivity(context, widgetId, musicIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.main_container, musicPendingIntent);
            Log.d("MusicDiskNewTest", "Music intent set for widget ID: " + widgetId + ", package: " + musicAppPackage);
        } else {
            Log.w("MusicDiskNewTest", "No music intent available for widget ID: " + widgetId);
        }

        return rv;
    }


    /**
     * For each id it builds and sizes the views, then takes one of two paths. With listener access
     * it shows the controls, starts the monitor service, binds media state and replaces the
     * progress thread and the controller callback. Without it, it shows a permission prompt. Each
     * id ends with a full updateAppWidget. ProgressRunnable and MediaCallback receive this
     * instance.
     */
    public final void performUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            Log.d("MusicDiskNewTest", "Performing update for widget ID: " + widgetId);
            Bundle opts = mgr.getAppWidgetOptions(widgetId);
            // The size comes from the options bundle of this widget, so widgets of different sizes
            // get different dimensions.
            WidgetSize widgetSize = new WidgetSize(context, opts);
            RemoteViews rv = buildLayout(context, widgetId);
            applyLayoutSizes(rv, widgetSize);

            boolean hasPerm = isPermissionGranted(context);
            Log.d("MusicDiskNewTest", "Permission status for widget ID " + widgetId + ": " + hasPerm);

            if (hasPerm) {
                // With access granted, every control is made visible and the prompt hidden,
                // whatever their visibility in the inflated layout.
                rv.setViewVisibility(R.id.main_container, View.VISIBLE);
                rv.setViewVisibility(R.id.btn_prev, View.VISIBLE);
                rv.setViewVisibility(R.id.btn_next, View.VISIBLE);
                rv.setViewVisibility(R.id.volume_up, View.VISIBLE);
                rv.setViewVisibility(R.id.volume_down, View.VISIBLE);
                rv.setViewVisibility(R.id.btn_play, View.VISIBLE);
                rv.setViewVisibility(R.id.music_title, View.VISIBLE);
                rv.setViewVisibility(R.id.music_artist, View.VISIBLE);
                rv.setViewVisibility(R.id.album_cover, View.VISIBLE);
                rv.setViewVisibility(R.id.album_art_container, View.VISIBLE);
                rv.setViewVisibility(R.id.progress_container, View.VISIBLE);
                rv.setViewVisibility(R.id.progressCanvas, View.VISIBLE);
                rv.setViewVisibility(R.id.permission_prompt, View.GONE);
                Log.d("MusicDiskNewTest", "Showing music controls for widget ID: " + widgetId);
                setupButtons(context, rv);

                Intent serviceIntent = new Intent(context, MediaMonitorService.class);
                try {
                    // startForegroundService is called once per widget id in the loop. Repeated
                    // starts reach onStartCommand, which reuses the existing listener.
                    // Background-start restrictions surface as an IllegalStateException, which is
                    // caught and logged.
                    context.startForegroundService(serviceIntent);
                } catch (IllegalStateException e) {
                    Log.e("MusicDiskNewTest", "Could not start media monitor service", e);
                }
                Log.d("MusicDiskNewTest", "Started MediaMonitorService for widget ID: " + widgetId);

                // Looked up per id, but every widget binds to the same first active session.
                MediaController ctrl = findActiveController(context);
                if (ctrl != null) {
                    Log.d("MusicDiskNewTest", "Media controller found, updating media info");
                    // State is bound before the thread and callback are set up, so the full update
                    // pushed at the end already shows the current track.
                    bindMediaState(context, rv, ctrl, widgetSize, widgetId);
                    // Under the lock, a live previous thread for this id is interrupted and its
                    // entry removed. Interrupt only sets a flag, so the old thread ends only if
                    // ProgressRunnable reacts to it.
                    synchronized (lock) {
                        WeakReference<Thread> oldThreadRef = updateThreads.get(widgetId);
                        if (oldThreadRef != null) {
                            Thread oldThread = oldThreadRef.get();
                            if (oldThread != null && oldThread.isAlive()) {
                                oldThread.interrupt();
                            }
                            updateThreads.remove(widgetId);
                        }
                    }
                    // The thread is started and then recorded, so the map always points at the
                    // newest thread for this id.
                    Thread newThread = new Thread(new ProgressRunnable(this, ctrl, mgr, widgetId, context, 0));
                    newThread.start();
                    updateThreads.put(widgetId, new WeakReference<>(newThread));

                    // One callback per widget id, but each is built with the whole appWidgetIds
                    // array of this pass.
                    MediaController.Callback callback = new MediaCallback(this, context, mgr, appWidgetIds, 0);
                    MediaController.Callback oldCallback = controllerCallbacks.get(widgetId);
                    MediaController oldCtrl = callbackControllers.get(widgetId);
                    // The old callback is unregistered from the controller it was stored with, not
                    // from ctrl. The new pair is then stored in both maps together, so onDisabled
                    // can undo each registration.
                    if (oldCallback != null && oldCtrl != null) {
                        oldCtrl.unregisterCallback(oldCallback);
                    }
                    ctrl.registerCallback(callback);
                    controllerCallbacks.put(widgetId, callback);
                    callbackControllers.put(widgetId, ctrl);
                } else {
                    Log.d("MusicDiskNewTest", "No media controller found, resetting widget state");
                    // With no session, placeholder text, an empty ring and default art are shown
                    // instead.
                    resetViews(rv, context, widgetSize);
                }
            } else {
                rv.setViewVisibility(R.id.permission_prompt, View.VISIBLE);
                Log.d("MusicDiskNewTest", "Showing permission prompt for widget ID: " + widgetId);
                // Tapping the prompt opens MainActivity through an intent carrying this provider's
                // class name and the listener permission kind. The widget id as request code keeps
                // one intent per widget.
                Intent permIntent = MainActivity.createPermissionIntent(context, MusicDisk.class.getName(), "NOTIFICATION_LISTENER");
                rv.setOnClickPendingIntent(R.id.permission_prompt, PendingIntent.getActivity(context, widgetId, permIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                Log.d("MusicDiskNewTest", "Set permission PendingIntent for widget ID: " + widgetId);
            }
            // A full update replaces all of the widget's views with rv, unlike the partial update
            // in updateProgress.
            mgr.updateAppWidget(widgetId, rv);
            Log.d("MusicDiskNewTest", "Updated widget ID: " + widgetId);
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listener components as one string.
     * Null, meaning none are enabled, gives false. The test is a substring match on this app's
     * package name, not on the NotificationListener component.
     */
    public static boolean isPermissionGranted(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean granted = enabledListeners != null && enabledListeners.contains(context.getPackageName());
        Log.d("MusicDiskNewTest", "isMusicPermissionGranted: " + granted + ", enabledListeners: " + enabledListeners);
        return granted;
    }


    /**
     * Wires five buttons to explicit broadcasts to this provider, each with its own action, which
     * onReceive dispatches on. The intents carry no widget id, so every widget shares the same
     * five PendingIntents, and the request codes 0 to 4 keep them apart.
     */
    public static void setupButtons(Context context, RemoteViews rv) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent playPauseIntent = new Intent(context, MusicDisk.class);
        playPauseIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE");
        PendingIntent playPausePI = PendingIntent.getBroadcast(context, 0, playPauseIntent, flags);
        rv.setOnClickPendingIntent(R.id.btn_play, playPausePI);

        Intent nextIntent = new Intent(context, MusicDisk.class);
        nextIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_NEXT");
        PendingIntent nextPI = PendingIntent.getBroadcast(context, 1, nextIntent, flags);
        rv.setOnClickPendingIntent(R.id.btn_next, nextPI);

        Intent prevIntent = new Intent(context, MusicDisk.class);
        prevIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS");
        PendingIntent prevPI = PendingIntent.getBroadcast(context, 2, prevIntent, flags);
        rv.setOnClickPendingIntent(R.id.btn_prev, prevPI);

        Intent volUpIntent = new Intent(context, MusicDisk.class);
        volUpIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_VOLUME_UP");
        PendingIntent volUpPI = PendingIntent.getBroadcast(context, 3, volUpIntent, flags);
        rv.setOnClickPendingIntent(R.id.volume_up, volUpPI);

        Intent volDownIntent = new Intent(context, MusicDisk.class);
        volDownIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_VOLUME_DOWN");
        PendingIntent volDownPI = PendingIntent.getBroadcast(context, 4, volDownIntent, flags);
        rv.setOnClickPendingIntent(R.id.volume_down, volDownPI);
        Log.d("MusicDiskNewTest", "Buttons set up with PendingIntents");
    }

    /**
     * Toggles playback, then redraws every id. A null controller or STATE_STOPPED launches the
     * music app, PLAYING pauses, and any other state (paused, buffering, none) calls play. A null
     * playback state sends no command. widgetId is only used to pick the stored package to launch.
     */
    public static void updateWidgetState(Context context, MediaController ctrl, AppWidgetManager mgr, int[] appWidgetIds, int widgetId) {
        if (ctrl == null) {
            Log.d("MusicDiskNewTest", "No media controller, launching music app");
            launchMusicApp(context, widgetId);
        } else {
            PlaybackState playback = ctrl.getPlaybackState();
            if (playback != null) {
                if (playback.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d("MusicDiskNewTest", "Media stopped, launching music app");
                    launchMusicApp(context, widgetId);
                } else if (playback.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d("MusicDiskNewTest", "Pausing media");
                    ctrl.getTransportControls().pause();
                } else {
                    Log.d("MusicDiskNewTest", "Playing media");
                    ctrl.getTransportControls().play();
                }
            }
        }
        // Each id gets views built from its own layout and size.
        for (int id : appWidgetIds) {
            WidgetSize widgetSize = new WidgetSize(context, mgr.getAppWidgetOptions(id));
            RemoteViews rv = buildLayout(context, id);
            setupButtons(context, rv);
            applyLayoutSizes(rv, widgetSize);
            // Views are only bound when a controller with a playback state exists; otherwise the
            // widget gets the layout defaults and buttons, without the resetViews placeholders.
            if (ctrl != null && ctrl.getPlaybackState() != null) {
                bindMediaState(context, rv, ctrl, widgetSize, id);
            }
            mgr.updateAppWidget(id, rv);
        }
    }

    /**
     * Sends a partial update that holds only the time text and, when the percent changed, the
     * ring, so the title, art and buttons already on the widget are left as they are.
     */
    public static void updateProgress(Context context, AppWidgetManager mgr, int widgetId, int progress, long position, long duration, WidgetSize widgetSize) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_material);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);
        if (useMaterialYou) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_material);
        }
        // Milliseconds are shown as minutes and two-digit seconds: 125000 gives "2:05", and
        // 3605000 gives "60:05", because hours are not split out.
        String posString = String.format("%d:%02d", position / 1000 / 60, (position / 1000) % 60);
        String durString = String.format("%d:%02d", duration / 1000 / 60, (duration / 1000) % 60);
        rv.setTextViewText(R.id.time_current, posString + " / " + durString);

        // The default of -1 makes the first call for a widget always draw. With 37 stored and 37
        // passed again, only the time text is sent and the bitmap is not rebuilt.
        Integer last = widgetProgress.getOrDefault(widgetId, -1);
        if (progress != last && Math.abs(progress - last) >= 1) {
            widgetProgress.put(widgetId, progress);
            rv.setProgressBar(R.id.progress_container, 100, progress, false);
            int color = getWidgetColor(context);
            // The ring bitmap is drawn at progressSize in the colour from getWidgetColor, and is
            // only set if it exists and is not recycled.
            Bitmap bmp = CircularProgressCreator.getSolidCircularProgressBitmap(context, progress, widgetSize.progressSize, color);
            if (bmp != null && !bmp.isRecycled()) {
                rv.setImageViewBitmap(R.id.progressCanvas, bmp);
            }
        }
        // partiallyUpdateAppWidget merges these views into the ones already shown instead of
        // replacing them.
        mgr.partiallyUpdateAppWidget(widgetId, rv);
    }

    /**
     * Picks one of four track colours from two choices: the material_you preference and whether
     * the current configuration's uiMode, masked to its night bits, says night.
     */
    public static int getWidgetColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMaterial3 = prefs.getBoolean("material_you", false);
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

        if (isMaterial3) {
            return context.getColor(isNightMode ? R.color.track_color_material_night : R.color.track_color_material_day);
        }
        return context.getColor(isNightMode ? R.color.track_color_night : R.color.track_color_day);
    }

    /**
     * Starts the music app for this widget, at most once per 5000 ms across all widgets. With the
     * last launch at 10000, a call at 13000 returns early and one at 15000 proceeds. The timestamp
     * is set only after startActivity returns, so a failed attempt or a missing intent does not
     * start the cooldown.
     */
    public static void launchMusicApp(Context context, int widgetId) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 5000) {
            Log.d("MusicDiskNewTest", "Music app launch prevented - cooldown period");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String musicAppPackage = prefs.getString("music_app_" + widgetId, null);
        Intent intent;
        if (musicAppPackage != null) {
            // The same per-widget package lookup as buildLayout, with the same generic
            // music-category fallback.
            intent = context.getPackageManager().getLaunchIntentForPackage(musicAppPackage);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            // Failures such as no app handling the music category are caught and logged.
            try {
                context.startActivity(intent);
                lastLaunchTime = currentTime;
                Log.d("MusicDiskNewTest", "Launched music app: " + musicAppPackage);
            } catch (Exception e) {
                Log.e("MusicDiskNewTest", "Error launching music app", e);
            }
        } else {
            Log.w("MusicDiskNewTest", "No music app intent available");
        }
    }

    /**
     * Fills one RemoteViews with the title, artist, play icon, art and progress, then records the
     * percent in widgetProgress so that updateProgress can skip an unchanged ring. Both metadata
     * and playback state are required; if either is missing, the views are reset instead.
     */
    public static void bindMediaState(Context ctx, RemoteViews rv, MediaController ctrl, WidgetSize widgetSize, int widgetId) {
        MediaMetadata meta = ctrl.getMetadata();
        PlaybackState playback = ctrl.getPlaybackState();
        if (meta == null || playback == null) {
            Log.d("MusicDiskNewTest", "Metadata or playback state is null, resetting widget");
            resetViews(rv, ctx, widgetSize);
            return;
        }

        String title = meta.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = meta.getString(MediaMetadata.METADATA_KEY_ARTIST);
        rv.setTextViewText(R.id.music_title, title != null ? title : "Unknown Title");
        rv.setTextViewText(R.id.music_artist, artist != null ? artist : "Unknown Artist");
        Log.d("MusicDiskNewTest", "Updated title: " + (title != null ? title : "Unknown Title") + ", artist: " + (artist != null ? artist : "Unknown Artist"));

        // Only STATE_PLAYING shows the pause icon; buffering and every other state show play.
        boolean isPlaying = playback.getState() == PlaybackState.STATE_PLAYING;
        rv.setImageViewResource(R.id.btn_play, isPlaying ? R.drawable.ic_music_pause : R.drawable.ic_music_play);
        Log.d("MusicDiskNewTest", "Playback state: " + (isPlaying ? "Playing" : "Paused"));

        Bitmap originalArt = meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (originalArt != null) {
            // تصغير الصورة إلى حجم بسيط
            int fixedSize = widgetSize.size;

            Bitmap resizedArt = null;
            try {
                // حساب النسبة للحفاظ على الأبعاد
                float xScale = (float) fixedSize / originalArt.getWidth();
                float yScale = (float) fixedSize / originalArt.getHeight();
                // The smaller scale keeps the aspect ratio inside a square of widgetSize.size.
                // With size 160 and art 512 by 384, the scales are 0.3125 and 0.4167, giving 160
                // by 120. Art smaller than the square is scaled up, so 100 by 100 becomes 160 by
                // 160.
                float scale = Math.min(xScale, yScale);

                // إنشاء Bitmap جديدة مصغرة
                resizedArt = Bitmap.createScaledBitmap(
                        originalArt,
                        Math.round(originalArt.getWidth() * scale),
                        Math.round(originalArt.getHeight() * scale),
                        true
                );
            } catch (Exception e) {
                Log.e("MusicDiskNewTest", "Error resizing bitmap", e);
            }

            // If scaling threw, the cover keeps whatever the layout provides.
            if (resizedArt != null && !resizedArt.isRecycled()) {
                rv.setImageViewBitmap(R.id.album_cover, resizedArt);
            }
        } else {
            rv.setImageViewResource(R.id.album_cover, R.drawable.ic_launcher_foreground);
        }

        int color = getWidgetColor(ctx);
        // getLong returns 0 when the duration key is absent, which makes progress 0. Position
        // 90000 with duration 240000 gives 9000000 / 240000 = 37. The multiply is done in long, so
        // large positions do not overflow before the division.
        long duration = meta.getLong(MediaMetadata.METADATA_KEY_DURATION);
        // getPosition is the position last reported by the session, not advanced by the time
        // elapsed since that report.
        long position = playback.getPosition();
        int progress = duration > 0 ? (int) (position * 100 / duration) : 0;
        rv.setProgressBar(R.id.progress_container, 100, progress, false);
        Bitmap bmp = CircularProgressCreator.getSolidCircularProgressBitmap(ctx, progress, widgetSize.progressSize, color);
        if (bmp != null && !bmp.isRecycled()) {
            rv.setImageViewBitmap(R.id.progressCanvas, bmp);
        }
        widgetProgress.put(widgetId, progress);
        Log.d("MusicDiskNewTest", "Updated progress for widget ID " + widgetId + ": " + progress);

    }

    /**
     * Draws the idle state: placeholder title, empty artist, a 0% ring and bar, the play icon and
     * the default cover. Used when there is no controller or when metadata or playback state is
     * missing.
     */
    public static void resetViews(RemoteViews rv, Context context, WidgetSize widgetSize) {
        rv.setTextViewText(R.id.music_title, "No music playing");
        rv.setTextViewText(R.id.music_artist, "");
        rv.setProgressBar(R.id.progress_container, 100, 0, false);
        int color = getWidgetColor(context);
        Bitmap bmp = CircularProgressCreator.getSolidCircularProgressBitmap(context, 0, widgetSize.progressSize, color);
        if (bmp != null && !bmp.isRecycled()) {
            rv.setImageViewBitmap(R.id.progressCanvas, bmp);
        }
        rv.setImageViewResource(R.id.btn_play, R.drawable.ic_music_play);
        rv.setImageViewResource(R.id.album_cover, R.drawable.ic_launcher_foreground);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Ensures ThemeCheckerService is running through the helper, then schedules an immediate
        // update for the given ids.
        ServiceHelper.startServiceIfNotStarted(ctx, MusicDisk.class, ThemeCheckerService.class);
        scheduleUpdate(ctx, mgr, ids, true);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Reschedules every widget of this provider immediately, not only the one whose options
        // changed.
        scheduleUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicDisk.class)), true);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget is removed. It stops the monitor service and unregisters each
        // stored callback from the controller it was registered on. Removing entries while
        // iterating is allowed because ConcurrentHashMap's key iterator is weakly consistent.
        context.stopService(new Intent(context, MediaMonitorService.class));
        for (Integer id : controllerCallbacks.keySet()) {
            MediaController.Callback callback = controllerCallbacks.remove(id);
            MediaController ctrl = callbackControllers.remove(id);
            if (ctrl != null && callback != null) {
                ctrl.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    /**
     * Debounces updates through one queued task. A non-immediate request is dropped while
     * updatePending is true; otherwise any queued task is removed and a new one posted, either at
     * once or after 500 ms. With three media-update broadcasts inside 500 ms, the first posts a
     * delayed task and the next two are dropped.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean immediate) {
        synchronized (lock) {
            if (updatePending && !immediate) {
                Log.d("MusicDiskNewTest", "Update already pending, skipping");
                return;
            }
            if (pendingUpdate != null) {
                mainHandler.removeCallbacks(pendingUpdate);
            }
            pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 0);
            updatePending = true;
            if (immediate) {
                Log.d("MusicDiskNewTest", "Scheduling immediate update");
                // post places the task at the end of the main queue, so it runs after this
                // callback returns, not inline.
                mainHandler.post(pendingUpdate);
            } else {
                Log.d("MusicDiskNewTest", "Scheduling delayed update");
                mainHandler.postDelayed(pendingUpdate, 500);
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDisabled and the
        // others. Those actions then match no case below.
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        if (action == null) {
            Log.w("MusicDiskNewTest", "Received null action in onReceive");
            return;
        }
        Log.d("MusicDiskNewTest", "Received action: " + action);

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName comp = new ComponentName(ctx, MusicDisk.class);
        int[] ids = mgr.getAppWidgetIds(comp);
        // Button PendingIntents carry no widget id, so play/pause launches the music app of the
        // first installed widget of this provider. The value is -1 when none exists.
        int widgetId = ids.length > 0 ? ids[0] : -1;
        // Looked up once before dispatch; the volume and media-update cases do not use it.
        MediaController ctrl = findActiveController(ctx);

        synchronized (lock) {
            switch (action) {

                case "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE":
                    updateWidgetState(ctx, ctrl, mgr, ids, widgetId);
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_NEXT":

                    // Next and previous send the transport command, then redraw every widget from
                    // the same controller with a full update.
                    if (ctrl != null) {
                        Log.d("MusicDiskNewTest", "Skipping to next track");
                        ctrl.getTransportControls().skipToNext();
                        for (int id : ids) {
                            WidgetSize widgetSize = new WidgetSize(ctx, mgr.getAppWidgetOptions(id));
                            RemoteViews rv = buildLayout(ctx, id);
                            setupButtons(ctx, rv);
                            applyLayoutSizes(rv, widgetSize);
                            bindMediaState(ctx, rv, ctrl, widgetSize, id);
                            mgr.updateAppWidget(id, rv);
                        }
                    } else {
                        Log.w("MusicDiskNewTest", "No media controller for next action");
                    }
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS":
                    if (ctrl != null) {
                        Log.d("MusicDiskNewTest", "Skipping to previous track");
                        ctrl.getTransportControls().skipToPrevious();
                        for (int id : ids) {
                            WidgetSize widgetSize = new WidgetSize(ctx, mgr.getAppWidgetOptions(id));
                            RemoteViews rv = buildLayout(ctx, id);
                            setupButtons(ctx, rv);
                            applyLayoutSizes(rv, widgetSize);
                            bindMediaState(ctx, rv, ctrl, widgetSize, id);
                            mgr.updateAppWidget(id, rv);
                        }
                    } else {
                        Log.w("MusicDiskNewTest", "No media controller for previous action");
                    }
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_VOLUME_UP":
                    AudioManager audioManagerUp = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManagerUp != null) {
                        // adjustVolume changes the stream the system considers most relevant, and
                        // FLAG_PLAY_SOUND plays the feedback tone. The widget views are not
                        // redrawn.
                        audioManagerUp.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                        Log.d("MusicDiskNewTest", "Volume increased");
                    } else {
                        Log.w("MusicDiskNewTest", "AudioManager is null");
                    }
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_VOLUME_DOWN":
                    AudioManager audioManagerDown = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManagerDown != null) {
                        audioManagerDown.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                        Log.d("MusicDiskNewTest", "Volume decreased");
                    } else {
                        Log.w("MusicDiskNewTest", "AudioManager is null");
                    }
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE":
                    // Sent by the monitor service, so it takes the delayed, debounced path.
                    scheduleUpdate(ctx, mgr, ids, false);
                    break;
            }
        }
    }

    /**
     * Foreground service that keeps a listener for active-session changes. performUpdate starts it
     * and onDisabled stops it.
     */
    public static class MediaMonitorService extends Service {
        /**
         * Null until the first onStartCommand registers it, and set back to null in onDestroy.
         */
        public SessionsChangedListener sessionListener;
        @SuppressLint("ForegroundServiceType")
        @Override
        public void onCreate() {
            super.onCreate();
            // Creating a channel with an id that already exists does not create a second one, so
            // repeated service creation is harmless.
            NotificationChannel channel = new NotificationChannel("music_widget_service", "Music Widget Service", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_widget_service");
            builder.setContentTitle("Music Widget");
            builder.setContentText("Monitoring media playback");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(Notification.PRIORITY_LOW);
            // startForeground has to be called soon after startForegroundService; doing it here in
            // onCreate covers every start.
            startForeground(1, builder.build());
            Log.d("MusicDiskNewTest", "MediaMonitorService started in foreground");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            // The listener is created once per service instance, so repeated
            // startForegroundService calls reuse it.
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 0);
                try {
                    // Registration needs the enabled listener component. Right after it, an update
                    // is sent so widgets reflect sessions that were already active. A
                    // SecurityException, from either call, stops the service and asks the system
                    // not to restart it.
                    msm.addOnActiveSessionsChangedListener(sessionListener, new ComponentName(this, NotificationListener.class));
                    sendMediaUpdateIfActive();
                    Log.d("MusicDiskNewTest", "Media session listener added");
                } catch (SecurityException e) {
                    Log.e("MusicDiskNewTest", "Permission denied for media session listener", e);
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // START_STICKY lets the system recreate the service after a kill, passing a null
            // intent, which this method does not read.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager msm = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    msm.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d("MusicDiskNewTest", "Media session listener removed");
                } catch (Exception e) {
                    Log.e("MusicDiskNewTest", "Error removing session listener", e);
                }
                sessionListener = null;
            }
            // Passing true also removes the foreground notification.
            stopForeground(true);
            super.onDestroy();
            Log.d("MusicDiskNewTest", "MediaMonitorService destroyed");
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            // Started-only service; binding returns null, so clients cannot bind.
            return null;
        }

        /**
         * Sends an explicit media-update broadcast to the provider only when at least one session
         * is active. getActiveSessions can throw a SecurityException, which the caller in
         * onStartCommand catches.
         */
        public final void sendMediaUpdateIfActive() {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = msm.getActiveSessions(new ComponentName(this, NotificationListener.class));
            if (!controllers.isEmpty()) {
                Intent updateIntent = new Intent(getApplicationContext(), MusicDisk.class);
                updateIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE");
                sendBroadcast(updateIntent);
                Log.d("MusicDiskNewTest", "Sent media update broadcast");
                Log.d("MusicDiskNewTest", "Active media session found, broadcasting update");
            }
        }
    }
}
