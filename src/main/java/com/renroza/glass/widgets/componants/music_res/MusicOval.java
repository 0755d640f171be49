/*
 * Drives a home-screen music widget that shows the first active media session's play state, album
 * art and transport buttons, or a prompt to grant notification-listener access when that access is
 * missing. Redraw requests from onUpdate, size changes and the ACTION_MEDIA_UPDATE broadcast all
 * go through scheduleUpdate, which keeps at most one WidgetUpdateTask queued on the main-thread
 * handler. performUpdate builds each widget's views, starts the nested monitor service, and
 * records one progress thread, one session callback and the controller it was registered on per
 * widget id in static maps. Button taps come back to onReceive as broadcasts aimed at this class.
 * The nested foreground service sends ACTION_MEDIA_UPDATE when it finds an active session, and
 * updateLock guards the shared scheduling state.
 */
package com.renroza.glass.widgets.componants.music_res;

import app.musicwidget.MediaCallback;
import app.musicwidget.ProgressRunnable;
import app.musicwidget.SessionsChangedListener;
import app.musicwidget.WidgetUpdateTask;
import musicwidget.WidgetSizes;

import androidx.core.app.NotificationCompat;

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

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The provider holds no instance state; everything shared between widget ids, callbacks and the
 * service lives in the static fields below, so it outlives any one broadcast.
 */
public class MusicOval extends AppWidgetProvider {
    // Constants
    private static final String ACTION_PLAY_PAUSE =
            "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE";
    /**
     * These action strings are matched by the switch in onReceive, and setupButtons sends them in
     * explicit intents addressed to this class.
     */
    private static final String ACTION_NEXT =
            "com.demo.ioswidgets.musicwidget.ACTION_NEXT";
    private static final String ACTION_PREVIOUS =
            "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS";
    private static final String ACTION_MEDIA_UPDATE =
            "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE";

    /**
     * Every scheduled update is posted to this main-looper handler, and removeCallbacks in
     * scheduleUpdate only finds a queued task if it was posted through this same handler.
     */
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Set by launchMusicApp only after a launch succeeds. Starting at 0 means the first launch
     * always clears the 5000 ms cooldown. Being static, it lasts only as long as the process.
     */
    public static long lastLaunchTime = 0;

    // Shared collections
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> widgetThreads =
            new ConcurrentHashMap<>();
    /**
     * Holds one MediaCallback per widget id. performUpdate replaces the entry and onDisabled
     * empties the map. Each entry is paired with the controller stored under the same id in
     * sessionControllers.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> sessionCallbacks =
            new ConcurrentHashMap<>();
    /**
     * Controller each callback in sessionCallbacks was registered on, kept for unregistering it.
     */
    private static final ConcurrentHashMap<Integer, MediaController> sessionControllers =
            new ConcurrentHashMap<>();
    /**
     * Last progress percent (0 to 100) per widget id, written by updateMediaInfo and
     * updateProgress.
     */
    public static final ConcurrentHashMap<Integer, Integer> widgetProgress =
            new ConcurrentHashMap<>();
    /**
     * Guards updatePending, pendingUpdate and the swap of progress threads. onReceive holds it
     * while calling scheduleUpdate, which takes it again; Java monitors are reentrant, so this
     * nesting does not deadlock.
     */
    public static final Object updateLock = new Object();
    /**
     * While this is true, non-immediate requests in scheduleUpdate are dropped; immediate requests
     * ignore it.
     */
    public static volatile boolean updatePending = false;
    /**
     * Last task posted by scheduleUpdate, kept so the next call can pull it out of the handler
     * queue before posting its replacement.
     */
    public static WidgetUpdateTask pendingUpdate = null;

    /**
     * Ensures the theme checker service is running, then redraws the requested ids at once instead
     * of waiting for the 500 ms coalescing delay.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d("MusicSimpleNewTest", "onUpdate called for widget IDs: " +
                Arrays.toString(appWidgetIds));
        ServiceHelper.startServiceIfNotStarted(context, MusicOval.class, ThemeCheckerService.class);
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        Log.d("MusicSimpleNewTest",
                "onAppWidgetOptionsChanged called for widget ID: " +
                        appWidgetId);
        // A size change redraws straight away, so the dimensions follow the new options. All ids
        // are passed because this request replaces any queued update for the other widgets.
        scheduleUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MusicOval.class)), true);
    }

    /**
     * Runs when the last widget of this provider is removed. It stops the monitor service and
     * unregisters each stored callback from its own controller. Removing entries while walking a
     * ConcurrentHashMap key set is allowed, because its iterator never throws
     * ConcurrentModificationException.
     */
    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, MediaMonitorService.class));
        for (Integer id : sessionCallbacks.keySet()) {
            MediaController.Callback callback = sessionCallbacks.remove(id);
            MediaController controller = sessionControllers.remove(id);
            // Callback and controller are stored and removed as a pair; if either half is missing
            // there is nothing to unregister.
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    /**
     * Coalesces redraw requests. Example: two ACTION_MEDIA_UPDATE broadcasts arrive 200 ms apart;
     * the first posts a task delayed by 500 ms and sets updatePending, the second sees the flag
     * and returns, so one redraw happens. An immediate request instead cancels any queued task and
     * posts a new one right away.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager,
                                     int[] appWidgetIds, boolean immediate) {
        synchronized (updateLock) {
            if (updatePending && !immediate) {
                Log.d("MusicSimpleNewTest",
                        "Update already pending, skipping");
                return;
            }
            // Keeps at most one task from this method in the handler queue; the replaced task and
            // the id array it carried are discarded.
            if (pendingUpdate != null) {
                mainHandler.removeCallbacks(pendingUpdate);
            }
            // The task captures only the ids passed now, which is why onAppWidgetOptionsChanged
            // passes every id of this provider rather than just the resized one.
            pendingUpdate = new WidgetUpdateTask(this,
                    context, appWidgetManager, appWidgetIds, 7);
            updatePending = true;

            if (immediate) {
                Log.d("MusicSimpleNewTest", "Scheduling immediate update");
                mainHandler.post(pendingUpdate);
            } else {
                Log.d("MusicSimpleNewTest", "Scheduling delayed update");
                mainHandler.postDelayed(pendingUpdate, 500);
            }
        }
    }

    /**
     * For each id it builds fresh views, sizes them, branches on listener access and pushes them
     * with updateAppWidget. That call replaces the widget's whole view state, so every visibility
     * and click handler has to be set again on each pass.
     */
    public final void performUpdate(Context context,
                                    AppWidgetManager appWidgetManager,
                                    int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.d("MusicSimpleNewTest",
                    "Performing update for widget ID: " + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The widget's current options go into WidgetSizes; its widthStep later sizes the
            // buttons in dp and the album art.
            WidgetSizes sizeInfo = new WidgetSizes(options, context, 2);

            RemoteViews views = getAppropriateLayout(context, appWidgetId);
            applyDimensions(views, sizeInfo);

            boolean musicAccess = isMusicPermissionGranted(context);
            Log.d("MusicSimpleNewTest",
                    "Permission status for widget ID " + appWidgetId +
                            ": " + musicAccess);

            // With access granted, the art, controls and wave view are shown, while the title,
            // timer and no-media text stay hidden.
            if (musicAccess) {
                views.setViewVisibility(R.id.music_wave_view_ovel,
                        View.VISIBLE);
                views.setViewVisibility(R.id.noMediaText, View.GONE);
                views.setViewVisibility(R.id.musicTitle, View.GONE);
                views.setViewVisibility(R.id.musicTimer, View.GONE);
                views.setViewVisibility(R.id.musicArt, View.VISIBLE);
                views.setViewVisibility(R.id.musicControls,
                        View.VISIBLE);
                views.setViewVisibility(R.id.requestPermissionText,
                        View.GONE);
                Log.d("MusicSimpleNewTest",
                        "Showing music controls for widget ID: " +
                                appWidgetId);

                setupButtons(context, views);

                // startForegroundService throws an IllegalStateException subclass when the
                // platform forbids starting a foreground service from the background. Catching it
                // lets the widget still render. If the service is already running, this only
                // delivers another onStartCommand, and its null check there prevents a second
                // listener registration.
                Intent serviceIntent = new Intent(context,
                        MediaMonitorService.class);
                try {
                    context.startForegroundService(serviceIntent);
                } catch (IllegalStateException e) {
                    Log.e("MusicSimpleNewTest", "Could not start media monitor service", e);
                }
                Log.d("MusicSimpleNewTest",
                        "Started MediaMonitorService for widget ID: " +
                                appWidgetId);

                // Returns null when access is missing, no session is active, or the session lookup
                // throws SecurityException.
                MediaController controller =
                        getActiveMediaController(context);
                if (controller != null) {
                    Log.d("MusicSimpleNewTest",
                            "Media controller found, updating media info");
                    updateMediaInfo(context, views, controller, sizeInfo,
                            appWidgetId);

                    // Interrupts and forgets the previous progress thread for this widget before a
                    // new one starts, so repeated updates do not stack threads for the same id.
                    // The weak reference lets a finished thread be collected even if its entry
                    // stays in the map.
                    synchronized (updateLock) {
                        WeakReference<Thread> oldThreadRef =
                                widgetThreads.get(appWidgetId);
                        if (oldThreadRef != null) {
                            Thread oldThread = oldThreadRef.get();
                            if (oldThread != null && oldThread.isAlive()) {
                                oldThread.interrupt();
                            }
                            widgetThreads.remove(appWidgetId);
                        }
                    }

                    // Background thread that keeps the playback progress up to date
                    Thread updateThread = new Thread(new ProgressRunnable(this, controller,
                            appWidgetManager, appWidgetId, context, 7));
                    updateThread.start();
                    widgetThreads.put(appWidgetId,
                            new WeakReference<>(updateThread));

                    // The callback receives the whole id array, not only the current id.
                    MediaController.Callback callback = new MediaCallback(
                            this, context, appWidgetManager,
                            appWidgetIds, 7);

                    // The old callback is unregistered from the controller it was registered on,
                    // taken from sessionControllers, because the active session may now belong to
                    // a different controller.
                    MediaController.Callback oldCallback =
                            sessionCallbacks.get(appWidgetId);
                    MediaController oldController = sessionControllers.get(appWidgetId);
                    if (oldCallback != null && oldController != null) {
                        oldController.unregisterCallback(oldCallback);
                    }
                    controller.registerCallback(callback);
                    sessionCallbacks.put(appWidgetId, callback);
                    sessionControllers.put(appWidgetId, controller);
                } else {
                    Log.d("MusicSimpleNewTest",
                            "No media controller found, resetting widget state");
                    // No active session: the play icon, default art and placeholder texts are
                    // written into the views.
                    showNoMusicState(views);
                }
            } else {
                // Without access, only the prompt's visibility is changed here; the other views
                // keep what the chosen layout declares.
                views.setViewVisibility(R.id.requestPermissionText,
                        View.VISIBLE);
                Log.d("MusicSimpleNewTest",
                        "Showing permission prompt for widget ID: " +
                                appWidgetId);

                Intent permissionIntent = MainActivity.createPermissionIntent(context,
                        MusicOval.class.getName(), "NOTIFICATION_LISTENER");

                // Using appWidgetId as the request code gives each widget its own PendingIntent.
                // With one shared code, FLAG_UPDATE_CURRENT would make every widget reuse the same
                // entry and overwrite its extras.
                PendingIntent permissionPendingIntent =
                        PendingIntent.getActivity(context, appWidgetId,
                                permissionIntent,
                                PendingIntent.FLAG_IMMUTABLE |
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.requestPermissionText,
                        permissionPendingIntent);
                Log.d("MusicSimpleNewTest",
                        "Set permission PendingIntent for widget ID: " +
                                appWidgetId);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("MusicSimpleNewTest",
                    "Updated widget ID: " + appWidgetId);
        }
    }


    /**
     * Picks the layout from the "MusicOval" flag in default preferences. Without it, the
     * unlicensed layout gets an overlay that opens the store page. With it, the full layout gets
     * the optional fade view and a tap action that opens the music app chosen for this widget.
     */
    public static RemoteViews getAppropriateLayout(Context context, int appWidgetId) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLicensed = sharedPrefs.getBoolean("MusicOval", false);
        boolean usesMaterialYou = sharedPrefs.getBoolean("material_you", false);

        Log.d("MusicSimpleNewTest", "getAppropriateLayout: isLicensed=" +
                isLicensed + ", usesMaterialYou=" + usesMaterialYou);

        RemoteViews views;
        if (!isLicensed) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.music_layout_oval_unlicesed);

            Intent openAppIntent = new Intent(Intent.ACTION_VIEW);
            openAppIntent.setData(Uri.parse("market://details?id=" +
                    context.getPackageName()));

            // Request code 0 is shared by all widgets, which works because every widget carries
            // the same store intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, openAppIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.unlicensedOverlay, pendingIntent);
            Log.d("MusicSimpleNewTest",
                    "Returning unlicensed layout for widget ID: " + appWidgetId);
            return views;
        } else {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.music_layout_oval);

            boolean improveVisibility =
                    sharedPrefs.getBoolean("improve_visibility", false);

            if (improveVisibility) {
                views.setViewVisibility(R.id.fadeView, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.fadeView, View.GONE);
            }

            // Reads the same file and "music_app_<id>" key that MusicOvalConfigActivity reads, so
            // widget 42 looks up "music_app_42".
            SharedPreferences widgetPrefs =
                    context.getSharedPreferences("music_widget_prefs",
                            Context.MODE_PRIVATE);
            String selectedPackage =
                    widgetPrefs.getString("music_app_" + appWidgetId, null);

            Intent musicIntent;
            // getLaunchIntentForPackage returns null when the package has no launcher activity or
            // is not installed, and then no tap action is set. With no saved package, the generic
            // music-category intent is used instead.
            if (selectedPackage != null) {
                musicIntent =
                        context.getPackageManager().getLaunchIntentForPackage(selectedPackage);
            } else {
                musicIntent = new Intent(Intent.ACTION_MAIN);
                musicIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
            }

            if (musicIntent != null) {
                musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent musicPendingIntent =
                        PendingIntent.getActivity(context, appWidgetId,
                                musicIntent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.music_wave_view_ovel,
                        musicPendingIntent);
                Log.d("MusicSimpleNewTest",
                        "Music intent set for widget ID: " + appWidgetId +
                                ", package: " + selectedPackage);
            } else {
                Log.w("MusicSimpleNewTest",
                        "No music intent available for widget ID: " +
                                appWidgetId);
            }

            return views;
        }
    }


    /**
     * Writes the play/pause icon, scaled art, timer text and stored progress into the given views,
     * but does not push them; the caller must call updateAppWidget.
     */
    public static void updateMediaInfo(Context context, RemoteViews views,
                                       MediaController controller, WidgetSizes sizeInfo, int appWidgetId) {
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();
        // Metadata and playback state are both required; if either is missing, the widget falls
        // back to the no-music look.
        if (metadata != null && state != null) {
            String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artist =
                    metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            Log.d("MusicSimpleNewTest",
                    "Updated title: " + (title != null ? title :
                            "Unknown Title") + ", artist: " + (artist != null ? artist : "Unknown Artist"));

            // Only STATE_PLAYING shows the pause icon; paused, buffering and every other state
            // show play.
            boolean isPlaying = state.getState() ==
                    PlaybackState.STATE_PLAYING;
            views.setImageViewResource(R.id.musicPlayPause,
                    isPlaying ? R.drawable.ios_pause : R.drawable.ios_play);
            Log.d("MusicSimpleNewTest", "Playback state: " + (isPlaying ? "Playing" : "Paused"));

            Bitmap albumArt =
                    metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (albumArt != null) {
                Bitmap resizedBitmap = null;
                // widthStep serves as the pixel bound of a square box. Scaling by the smaller
                // ratio keeps the aspect ratio: with widthStep 100 and 500x250 art, the ratios are
                // 0.2 and 0.4, the factor is 0.2, and the result is 100x50.
                int OVAL_SIZE = sizeInfo.widthStep;
                try {
                    int width = albumArt.getWidth();
                    int height = albumArt.getHeight();
                    float scaleWidth = ((float) OVAL_SIZE) / width;
                    float scaleHeight = ((float) OVAL_SIZE) / height;
                    float scaleFactor = Math.min(scaleWidth, scaleHeight);
                    int newWidth = Math.round(width * scaleFactor);
                    int newHeight = Math.round(height * scaleFactor);
                    resizedBitmap = Bitmap.createScaledBitmap(albumArt,
                            newWidth, newHeight, true);
                } catch (Exception e) {
                    Log.e("MusicSimpleNewTest", "Error resizing bitmap", e);
                }
                if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                    views.setImageViewBitmap(R.id.musicArt, resizedBitmap);

                }
            } else {
                views.setImageViewResource(R.id.musicArt,
                        R.drawable.ic_music_default);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean usesMaterialYou = prefs.getBoolean("material_you", false);
            // Night mode is read from the current configuration's uiMode bits.
            boolean isAmoled = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (usesMaterialYou) {
                context.getColor(isAmoled ? R.color.wave_color_amoled_material_you : R.color
                        .wave_color_material_you);
            } else {
                context.getColor(isAmoled ? R.color.wave_color_amoled : R.color.wave_color);
            }

            // A missing duration key reads as 0, which leaves progress at 0. Example: position
            // 90000 ms and duration 180000 ms give 9000000 / 180000 = 50. getPosition returns the
            // last position the session reported.
            long duration =
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            long position = state.getPosition();

            int progress = 0;
            if (duration > 0) {
                progress = (int) ((position * 100) / duration);
            }

            views.setTextViewText(R.id.musicTimer,
                    formatTime(position) + " / " + formatTime(duration));

            // Stored so updateProgress can compare new values against it.
            widgetProgress.put(appWidgetId, progress);
            Log.d("MusicSimpleNewTest",
                    "Updated progress for widget ID " + appWidgetId +
                            ": " + progress);
        } else {
            Log.d("MusicSimpleNewTest",
                    "Metadata or playback state is null, resetting widget");
            showNoMusicState(views);
        }
    }

    /**
     * Wires three explicit broadcasts back to this provider, using request codes 0, 1 and 2. The
     * intents are not tied to a widget id, so every widget shares the same three PendingIntents
     * and onReceive acts on all widgets at once.
     */
    public static void setupButtons(Context context, RemoteViews views) {
        Intent playPauseIntent = new Intent(context, MusicOval.class);
        playPauseIntent.setAction(ACTION_PLAY_PAUSE);
        PendingIntent playPausePendingIntent =
                PendingIntent.getBroadcast(context, 0, playPauseIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.musicPlayPause,
                playPausePendingIntent);

        Intent nextIntent = new Intent(context, MusicOval.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent skipNextPendingIntent =
                PendingIntent.getBroadcast(context, 1, nextIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.musicSkipNext,
                skipNextPendingIntent);

        Intent previousIntent = new Intent(context, MusicOval.class);
        previousIntent.setAction(ACTION_PREVIOUS);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 2, previousIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.musicSkipPrevious,
                pendingIntent);

        Log.d("MusicSimpleNewTest", "Buttons set up with PendingIntents");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first routes the standard widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and onDisabled. Those actions match no case below, so only the
        // custom actions do work in the switch.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) {
            Log.w("MusicSimpleNewTest",
                    "Received null action in onReceive");
            return;
        }
        Log.d("MusicSimpleNewTest", "Received action: " + action);

        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MusicOval.class));
        // Only the first id is used, and only to choose which app to launch. With no widgets it is
        // -1, giving the key "music_app_-1" and so the generic music intent unless that key
        // exists.
        int appWidgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        MediaController controller = getActiveMediaController(context);

        // The lock is held for the whole dispatch, including the transport command and every
        // redraw.
        synchronized (updateLock) {
            switch (action) {
                case ACTION_PLAY_PAUSE:
                    updateWidget(context, controller,
                            appWidgetManager, appWidgetIds, appWidgetId);
                    break;
                case ACTION_NEXT:
                    if (controller != null) {
                        Log.d("MusicSimpleNewTest", "Skipping to next track");
                        // Transport commands are asynchronous, so the views built right after show
                        // whatever metadata the controller reports at that moment, which can still
                        // be the previous track.
                        controller.getTransportControls().skipToNext();
                        for (int id : appWidgetIds) {
                            WidgetSizes idSizeInfo = new WidgetSizes(
                                    appWidgetManager.getAppWidgetOptions(id), context, 2);
                            RemoteViews views = getAppropriateLayout(context, id);
                            setupButtons(context, views);
                            applyDimensions(views, idSizeInfo);
                            updateMediaInfo(context, views, controller, idSizeInfo, id);
                            // Each widget ID gets views built from its own settings.
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w("MusicSimpleNewTest",
                                "No media controller for next action");
                    }
                    break;
                case ACTION_PREVIOUS:
                    if (controller != null) {
                        Log.d("MusicSimpleNewTest",
                                "Skipping to previous track");
                        controller.getTransportControls().skipToPrevious();
                        for (int id : appWidgetIds) {
                            WidgetSizes idSizeInfo = new WidgetSizes(
                                    appWidgetManager.getAppWidgetOptions(id), context, 2);
                            RemoteViews views = getAppropriateLayout(context, id);
                            setupButtons(context, views);
                            applyDimensions(views, idSizeInfo);
                            updateMediaInfo(context, views, controller, idSizeInfo, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w("MusicSimpleNewTest",
                                "No media controller for previous action");
                    }
                    break;
                case ACTION_MEDIA_UPDATE:
                    scheduleUpdate(context, appWidgetManager,
                            appWidgetIds, false);
                    break;
            }
        }
    }

    /**
     * Play/pause toggle. With no controller, or a STOPPED state, it launches the music app
     * (subject to the cooldown). PLAYING pauses; every other state calls play. A null state sends
     * no command and pushes the layout without media info. Every ID gets views built from its own
     * settings.
     */
    public static void updateWidget(Context context, MediaController controller, AppWidgetManager manager,
                                    int[] ids, int id) {
        if (controller == null) {
            Log.d("MusicSimpleNewTest",
                    "No media controller, launching music app");
            launchMusicApp(context, id);
        } else {
            PlaybackState state = controller.getPlaybackState();
            if (state != null) {
                // A stopped session launches the music app, because a play command on a stopped
                // session may have nothing to resume.
                if (state.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d("MusicSimpleNewTest",
                            "Media stopped, launching music app");
                    launchMusicApp(context, id);
                } else if (state.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d("MusicSimpleNewTest", "Pausing media");
                    controller.getTransportControls().pause();
                } else {
                    Log.d("MusicSimpleNewTest", "Playing media");
                    controller.getTransportControls().play();
                }
            }
        }
        // All widgets are redrawn even after a launch attempt or with no controller; in that case
        // they get only layout, buttons and sizes.
        for (int widgetId : ids) {
            WidgetSizes sizeInfo = new WidgetSizes(manager.getAppWidgetOptions(widgetId), context, 2);
            RemoteViews views = getAppropriateLayout(context, widgetId);
            setupButtons(context, views);
            applyDimensions(views, sizeInfo);
            if (controller != null && controller.getPlaybackState() != null) {
                updateMediaInfo(context, views, controller, sizeInfo, widgetId);
            }
            manager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Applies widthStep in dp as the wave view's height and as both sides of each button. Example:
     * widthStep 40 gives three 40x40 dp buttons and a 40 dp tall wave. heightStep is only logged.
     * RemoteViews.setViewLayoutWidth and setViewLayoutHeight require API 31.
     */
    public static void applyDimensions(RemoteViews views, WidgetSizes sizeInfo) {
        int size = sizeInfo.widthStep;
        Log.d("MusicSimpleNewTest", "Applying dimensions: widgetSize=" + size + ", waveWidth=" + sizeInfo.heightStep);
        views.setViewLayoutHeight(R.id.music_wave_view_ovel, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.musicSkipPrevious, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.musicSkipPrevious, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.musicSkipNext, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.musicSkipNext, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.musicPlayPause, size, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.musicPlayPause, size, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Changes only text and images, never visibility; the caller decides which of these views are
     * shown.
     */
    public static void showNoMusicState(RemoteViews views) {
        views.setTextViewText(R.id.noMediaText, "No music playing");
        views.setTextViewText(R.id.musicTimer, "00:00/00:00");
        views.setImageViewResource(R.id.musicPlayPause,
                R.drawable.ios_play);
        views.setImageViewResource(R.id.musicArt,
                R.drawable.ic_music_default);
    }

    /**
     * Checks listener access first, because getActiveSessions needs the component to be an enabled
     * notification listener and throws SecurityException otherwise. It returns the first
     * controller in the system's list, or null on missing access, an empty list, a missing manager
     * or that exception.
     */
    public static MediaController getActiveMediaController(Context context) {
        if (!isMusicPermissionGranted(context)) {
            Log.w("MusicSimpleNewTest",
                    "Permission not granted, cannot access media controller");
            return null;
        }

        MediaSessionManager manager =
                (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (manager != null) {
            try {
                List<MediaController> controllers =
                        manager.getActiveSessions(new ComponentName(context,
                                NotificationListener.class));
                if (!controllers.isEmpty()) {
                    Log.d("MusicSimpleNewTest",
                            "Active media controller found");
                    return controllers.get(0);
                } else {
                    Log.d("MusicSimpleNewTest",
                            "No active media controllers found");
                    return null;
                }
            } catch (SecurityException e) {
                Log.e("MusicSimpleNewTest",
                        "Permission denied for media controller", e);
                return null;
            }
        }
        Log.w("MusicSimpleNewTest", "MediaSessionManager is null");
        return null;
    }

    /**
     * The secure setting holds the enabled listeners as colon-separated flattened component names.
     * Access counts as granted when that string contains this package name anywhere, and a null
     * setting counts as not granted.
     */
    public static boolean isMusicPermissionGranted(Context context) {
        String enabledListeners =
                Settings.Secure.getString(context.getContentResolver(),
                        "enabled_notification_listeners");
        boolean isGranted = enabledListeners != null &&
                enabledListeners.contains(context.getPackageName());
        Log.d("MusicSimpleNewTest",
                "isMusicPermissionGranted: " + isGranted +
                        ", enabledListeners: " + enabledListeners);
        return isGranted;
    }

    /**
     * Applies a 5000 ms cooldown. Example: a launch at t=10000 blocks a request at 13000 (3000 <
     * 5000) and allows one at 15000. A failed startActivity does not update lastLaunchTime, so it
     * does not start the cooldown.
     */
    public static void launchMusicApp(Context context, int appWidgetId) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 5000) {
            Log.d("MusicSimpleNewTest",
                    "Music app launch prevented - cooldown period");
            return;
        }
        SharedPreferences widgetPrefs =
                context.getSharedPreferences("music_widget_prefs",
                        Context.MODE_PRIVATE);
        String selectedPackage =
                widgetPrefs.getString("music_app_" + appWidgetId, null);
        Intent musicIntent;

        if (selectedPackage != null) {
            musicIntent =
                    context.getPackageManager().getLaunchIntentForPackage(selectedPackage);
        } else {
            musicIntent = new Intent(Intent.ACTION_MAIN);
            musicIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }

        if (musicIntent != null) {
            // NEW_TASK is required because the context here is a receiver or application context,
            // not an activity.
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(musicIntent);
                lastLaunchTime = currentTime;
                Log.d("MusicSimpleNewTest",
                        "Launched music app: " + selectedPackage);
            } catch (Exception e) {
                Log.e("MusicSimpleNewTest", "Error launching music app", e);
            }
        } else {
            Log.w("MusicSimpleNewTest", "No music app intent available");
        }
    }

    /**
     * Integer division drops sub-second parts and seconds are zero-padded. Example: 125400 ms
     * gives 125 s, then 2 minutes and 5 seconds, so "2:05".
     */
    public static String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Builds a layout holding only the timer text and merges it with partiallyUpdateAppWidget, so
     * the rest of the widget's views stay as they were. The default of -1 makes the first call for
     * an id always store its progress.
     */
    public static void updateProgress(Context context,
                                      AppWidgetManager appWidgetManager,
                                      int appWidgetId, int progress,
                                      long position, long duration) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.music_layout_oval_progress);
        views.setTextViewText(R.id.musicTimer,
                formatTime(position) + " / " + formatTime(duration));

        int currentProgress = widgetProgress.getOrDefault(appWidgetId, -1);
        if (progress != currentProgress &&
                Math.abs(progress - currentProgress) >= 1) {
            widgetProgress.put(appWidgetId, progress);
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }


    /**
     * A foreground service that exists to keep a session-change listener registered while widgets
     * are on screen. performUpdate starts it and onDisabled stops it.
     */
    public static class MediaMonitorService extends Service {
        public static final int DEFAULT_ID = 0;
        public SessionsChangedListener sessionListener;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Creating a channel that already exists does nothing, so repeated service creation is
            // harmless.
            NotificationChannel channel =
                    new NotificationChannel("music_widget_service",
                            "Music Widget Service",
                            NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager =
                    getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_widget_service");
            builder.setContentTitle("Music Widget");
            builder.setContentText("Monitoring media playback");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(Notification.PRIORITY_LOW);
            // startForeground must follow startForegroundService promptly or the system kills the
            // app, and it rejects id 0, so DEFAULT_ID + 1 gives id 1.
            startForeground(DEFAULT_ID + 1, builder.build());

            Log.d("MusicSimpleNewTest",
                    "MediaMonitorService started in foreground");
        }

        /**
         * Registers the listener only once per service instance, then broadcasts once so widgets
         * refresh even before any session change. On SecurityException the service stops and
         * returns START_NOT_STICKY so the system does not restart it. Otherwise START_STICKY lets
         * it be recreated after being killed.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager manager =
                    (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 8);
                try {
                    manager.addOnActiveSessionsChangedListener(sessionListener,
                            new ComponentName(this,
                                    NotificationListener.class));
                    broadcastMediaUpdateIfActive();
                    Log.d("MusicSimpleNewTest", "Media session listener added");
                } catch (SecurityException e) {
                    Log.e("MusicSimpleNewTest",
                            "Permission denied for media session listener", e);
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            return START_STICKY;
        }

        /**
         * Unregisters the listener and clears the field, then removes the foreground notification
         * with stopForeground(true).
         */
        @Override
        public void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager manager =
                        (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    manager.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d("MusicSimpleNewTest",
                            "Media session listener removed");
                } catch (Exception e) {
                    Log.e("MusicSimpleNewTest",
                            "Error removing session listener", e);
                }
                sessionListener = null;
            }
            stopForeground(true);
            super.onDestroy();
            Log.d("MusicSimpleNewTest", "MediaMonitorService destroyed");
        }

        /**
         * Sends ACTION_MEDIA_UPDATE to the provider only while some session is active. onReceive
         * passes it to scheduleUpdate with immediate=false, so bursts of updates coalesce. This
         * method has no catch of its own; the SecurityException it can throw is handled by the try
         * block in onStartCommand.
         */
        public final void broadcastMediaUpdateIfActive() {
            MediaSessionManager manager =
                    (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = manager.getActiveSessions(new ComponentName(this,
                    NotificationListener.class));
            if (!controllers.isEmpty()) {
                Intent broadcastIntent = new Intent(getApplicationContext(),
                        MusicOval.class);
                broadcastIntent.setAction(ACTION_MEDIA_UPDATE);
                sendBroadcast(broadcastIntent);
                Log.d("MusicSimpleNewTest", "Sent media update broadcast");
                Log.d("MusicSimpleNewTest",
                        "Active media session found, broadcasting update");
            }
        }
    }
}
