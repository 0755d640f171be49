/*
 * Drives a home-screen music widget that shows the current media session's title, artist, album
 * art and a circular progress ring, with previous, play-pause and next buttons. System widget
 * callbacks and media-update broadcasts go through scheduleUpdate, which debounces redraws on a
 * main-thread handler; button broadcasts run the transport command and redraw every id at once.
 * performUpdate builds each widget from getAppropriateLayout, applyLayoutSizes, setupButtons and
 * updateMediaInfo, then starts MediaMonitorService, a per-widget progress thread and a per-widget
 * MediaCallback. The static maps keyed by widget id hold those threads, callbacks and controllers,
 * so a later update can replace them and onDisabled can unregister them. MediaMonitorService
 * watches active-session changes and sends ACTION_MEDIA_UPDATE back to the provider, closing the
 * loop.
 */
package com.renroza.glass.widgets.componants.music_res;

import app.musicwidget.ControllerProgressTask;
import app.musicwidget.MediaCallback;
import app.musicwidget.SessionsChangedListener;
import musicwidget.WidgetSizes;
import app.musicwidget.WidgetUpdateTask;

import androidx.core.app.NotificationCompat;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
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
import com.renroza.glass.widgets.helper.CircularProgressCreator;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import utils.WidgetUtils;

/**
 * The system creates a new provider instance for each broadcast, so everything that must outlive
 * one onReceive call lives in static fields shared by all widget ids of this provider.
 */
public class MusicSmallR extends AppWidgetProvider {
    /**
     * scheduleUpdate posts WidgetUpdateTask on this main-looper handler, so queued redraws run on
     * the main thread whichever thread asked for them.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds of the last successful launchMusicApp start. The zero start value
     * lets the first launch through.
     */
    public static long lastLaunchTime = 0;
    /**
     * Holds the progress thread for each widget id. The reference is weak so a finished thread can
     * be collected, and performUpdate interrupts the old thread before it starts a new one.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> threadsByWidget = new ConcurrentHashMap<>();
    /**
     * Holds the MediaCallback for each widget id. It is paired with controllersByWidget so the
     * callback can be unregistered from the controller it was registered on.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> callbacksByWidget = new ConcurrentHashMap<>();
    /**
     * Holds the controller that each stored callback was registered on. performUpdate and
     * onDisabled read it to unregister that callback.
     */
    private static final ConcurrentHashMap<Integer, MediaController> controllersByWidget = new ConcurrentHashMap<>();
    /**
     * Holds the last progress percentage that updateMediaInfo computed for each widget id.
     */
    public static final ConcurrentHashMap<Integer, Integer> progressByWidget = new ConcurrentHashMap<>();
    /**
     * Guards the pending-task swap in scheduleUpdate, the action switch in onReceive and the
     * progress-thread swap in performUpdate.
     */
    public static final Object lock = new Object();
    /**
     * scheduleUpdate sets this when it queues a task. While it is set, further delayed requests
     * are dropped.
     */
    public static volatile boolean updatePending = false;
    /**
     * Holds the task that scheduleUpdate last posted, so the next request can remove it from the
     * handler queue before posting its replacement.
     */
    public static WidgetUpdateTask pendingUpdate = null;

    /**
     * Tint for the play-pause icon when the default preferences hold no widget_icon_color.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    /**
     * Tint for the play circle when no widget_bg_color is stored.
     */
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * Called for the first placement and for periodic updates. It makes sure ThemeCheckerService
     * runs for this provider, then redraws the given ids at once, replacing any queued delayed
     * update.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, MusicSmallR.class, ThemeCheckerService.class);
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    /**
     * The base class dispatches the standard widget broadcasts first, which is how onUpdate and
     * onDisabled get called. Then this provider's own actions are handled, and any other action
     * matches no case and ends here.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        // A broadcast without an action gives the switch nothing to dispatch on, so it is dropped.
        if (action == null) {
            Log.w("MusicSmallRNewTest", "Received null action in onReceive");
            return;
        }
        Log.d("MusicSmallRNewTest", "Received action: ".concat(action));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSmallR.class);
        // These broadcasts carry no widget id. The first placed widget decides the chosen music
        // app, and every id of this provider is redrawn from its own layout and size.
        int appWidgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        // The controller is looked up once, outside the lock. It is null when listener access is
        // missing or no session is active, and each case below handles that.
        MediaController controller = getMediaController(context);

        // Holding the lock keeps a button tap from interleaving with scheduleUpdate's swap of the
        // pending task.
        synchronized (lock) {
            switch (action) {
                case "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE":
                    handlePlayPause(context, controller, appWidgetManager, appWidgetIds, appWidgetId);
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_NEXT":
                    // After the skip, every widget is rebuilt from scratch. getAppropriateLayout
                    // returns a fresh RemoteViews and updateAppWidget replaces the whole widget
                    // with it, so buttons and sizes must be set again before the media info.
                    if (controller != null) {
                        Log.d("MusicSmallRNewTest", "Skipping to next track");
                        controller.getTransportControls().skipToNext();
                        for (int id : appWidgetIds) {
                            WidgetSizes size = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 2);
                            RemoteViews views = getAppropriateLayout(context, id);
                            setupButtons(context, views);
                            applyLayoutSizes(views, size);
                            updateMediaInfo(context, views, controller, size, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w("MusicSmallRNewTest", "No media controller for next action");
                    }
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS":
                    // Uses the same redraw sequence as the next-track case, after asking the
                    // session to go back.
                    if (controller != null) {
                        Log.d("MusicSmallRNewTest", "Skipping to previous track");
                        controller.getTransportControls().skipToPrevious();
                        for (int id : appWidgetIds) {
                            WidgetSizes size = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 2);
                            RemoteViews views = getAppropriateLayout(context, id);
                            setupButtons(context, views);
                            applyLayoutSizes(views, size);
                            updateMediaInfo(context, views, controller, size, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w("MusicSmallRNewTest", "No media controller for previous action");
                    }
                    break;
                // MediaMonitorService sends this when sessions change. It takes the delayed path
                // so a burst of these collapses into one redraw.
                case "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE":
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    break;
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Resizing redraws immediately, so the new sizes apply without delay. All ids are passed
        // because this request replaces any pending update for the other widgets.
        scheduleUpdate(context, appWidgetManager, WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSmallR.class), true);
    }

    /**
     * Runs when the last widget of this provider is removed. It stops the monitor service and
     * detaches every stored media callback, so sessions no longer call into the provider.
     */
    @Override
    public final void onDisabled(Context context) {
        context.stopService(new Intent(context, MediaMonitorService.class));
        // ConcurrentHashMap allows removal while its key set is being iterated. Removing both
        // entries also leaves the maps empty for a later first placement.
        for (Integer id : callbacksByWidget.keySet()) {
            MediaController.Callback callback = callbacksByWidget.remove(id);
            MediaController controller = controllersByWidget.remove(id);
            // A pair with either half missing is just dropped.
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    // A pending delayed update is only replaced by an immediate request
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean isImmediate) {
        // Debounces redraws. For example, three media-update broadcasts within 500 ms queue one
        // task and drop the other two, while onUpdate or a resize cancels the queued task and
        // posts a new one for its own ids.
        synchronized (lock) {
            if (updatePending && !isImmediate) {
                Log.d("MusicSmallRNewTest", "Update already pending, skipping");
                return;
            }
            // The old task is removed before a new one is posted, so at most one task from this
            // method waits in the handler queue.
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate);
            }
            // The task gets this provider instance, the context, the manager and only this
            // request's ids.
            pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 10);
            updatePending = true;
            if (isImmediate) {
                Log.d("MusicSmallRNewTest", "Scheduling immediate update");
                handler.post(pendingUpdate);
            } else {
                Log.d("MusicSmallRNewTest", "Scheduling delayed update");
                // The half-second delay gives a burst of session changes time to settle before a
                // single redraw.
                handler.postDelayed(pendingUpdate, 500);
            }
        }
    }

    /**
     * Redraws each id in turn, giving every widget a fresh RemoteViews whose content depends on
     * whether notification-listener access is granted. The updateAppWidget call at the end of each
     * pass replaces that widget's previous views.
     */
    public final void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.d("MusicSmallRNewTest", "Performing update for widget ID: " + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            WidgetSizes size = new WidgetSizes(options, context, 2);
            RemoteViews views = getAppropriateLayout(context, appWidgetId);
            applyLayoutSizes(views, size);

            // Media sessions can only be read through the enabled notification listener, so
            // without it the widget shows only the prompt.
            boolean hasPermission = isMusicPermissionGranted(context);
            Log.d("MusicSmallRNewTest", "Permission status for widget ID " + appWidgetId + ": " + hasPermission);

            if (hasPermission) {
                // Show all other views and hide permission prompt
                views.setViewVisibility(R.id.music_app_button, View.VISIBLE);
                views.setViewVisibility(R.id.weatherIcon, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.VISIBLE);
                views.setViewVisibility(R.id.music_title, View.VISIBLE);
                views.setViewVisibility(R.id.music_artist, View.VISIBLE);
                views.setViewVisibility(R.id.play_previous, View.VISIBLE);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.play_circle, View.VISIBLE);
                views.setViewVisibility(R.id.play_next, View.VISIBLE);
                views.setViewVisibility(R.id.permission_text, View.GONE);
                Log.d("MusicSmallRNewTest", "Showing music controls for widget ID: " + appWidgetId);

                // Only the granted branch attaches the button intents; the prompt view gets its
                // own click intent below.
                setupButtons(context, views);

                // The platform can refuse a foreground-service start from the background with an
                // IllegalStateException. That is logged and the redraw continues.
                try {
                    context.startForegroundService(new Intent(context, MediaMonitorService.class));
                } catch (IllegalStateException e) {
                    Log.e("MusicSmallRNewTest", "Could not start media monitor service", e);
                }
                Log.d("MusicSmallRNewTest", "Started MediaMonitorService for widget ID: " + appWidgetId);
                // Each pass does a fresh lookup instead of reusing the stored per-widget
                // controller, so a change of active session is picked up here.
                MediaController controller = getMediaController(context);
                if (controller != null) {
                    Log.d("MusicSmallRNewTest", "Media controller found, updating media info");
                    updateMediaInfo(context, views, controller, size, appWidgetId);

                    // Keeps one progress thread per widget. An earlier thread that is still alive
                    // is interrupted and its entry is cleared before a replacement starts.
                    synchronized (lock) {
                        Thread oldThread = threadsByWidget.get(appWidgetId) != null ? threadsByWidget.get(appWidgetId).get() : null;
                        if (oldThread != null && oldThread.isAlive()) {
                            oldThread.interrupt();
                        }
                        threadsByWidget.remove(appWidgetId);
                    }

                    // ControllerProgressTask runs on its own thread with this controller and
                    // widget id, off the main thread.
                    Thread progressThread = new Thread(new ControllerProgressTask(controller, appWidgetId, appWidgetManager, context, 3));
                    progressThread.start();
                    threadsByWidget.put(appWidgetId, new WeakReference<>(progressThread));

                    // The previous callback is unregistered from the controller it was registered
                    // on, or from the current controller when none was recorded. This stops
                    // repeated updates from stacking callbacks on a session.
                    MediaController.Callback oldCallback = callbacksByWidget.get(appWidgetId);
                    MediaController oldController = controllersByWidget.get(appWidgetId);
                    if (oldCallback != null) {
                        (oldController != null ? oldController : controller).unregisterCallback(oldCallback);
                    }

                    // Each widget id registers its own callback, and each callback gets the full
                    // id array of this pass.
                    MediaController.Callback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 10);
                    controller.registerCallback(callback);
                    callbacksByWidget.put(appWidgetId, callback);
                    controllersByWidget.put(appWidgetId, controller);
                } else {
                    // With no active session the widget shows placeholder texts, an empty ring,
                    // the play icon and the default art.
                    Log.d("MusicSmallRNewTest", "No media controller found, resetting widget state");
                    resetWidget(views, context, size);
                }
            } else {

                // Show permission prompt
                views.setViewVisibility(R.id.permission_text, View.VISIBLE);
                Log.d("MusicSmallRNewTest", "Showing permission prompt for widget ID: " + appWidgetId);
                // The request code is the widget id, so each widget keeps its own PendingIntent
                // instead of sharing one that is updated in place.
                PendingIntent permissionIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        MainActivity.createPermissionIntent(
                                context,
                                MusicSmallR.class.getName(),
                                "NOTIFICATION_LISTENER"
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.permission_text, permissionIntent);
                Log.d("MusicSmallRNewTest", "Set permission PendingIntent for widget ID: " + appWidgetId);
            }
            // Both branches reach this call, so every id is pushed once per pass.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("MusicSmallRNewTest", "Updated widget ID: " + appWidgetId);
        }
    }

    /**
     * Picks an action from the session state. No controller or a stopped session launches the
     * music app, playing pauses, any other non-null state resumes play, and a null state sends
     * nothing. Every id is then redrawn, with media info only when a state exists; otherwise the
     * layout keeps its own defaults.
     */
    public static void handlePlayPause(Context context, MediaController controller, AppWidgetManager appWidgetManager, int[] appWidgetIds, int appWidgetId) {
        if (controller == null) {
            Log.d("MusicSmallRNewTest", "No media controller, launching music app");
            // appWidgetId is the first placed widget, or -1 when there are no widgets. In that
            // case no music_app_-1 preference exists and the generic music-app intent is used.
            launchMusicApp(context, appWidgetId);
        } else {
            PlaybackState state = controller.getPlaybackState();
            if (state != null) {
                if (state.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d("MusicSmallRNewTest", "Media stopped, launching music app");
                    launchMusicApp(context, appWidgetId);
                } else if (state.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d("MusicSmallRNewTest", "Pausing media");
                    controller.getTransportControls().pause();
                } else {
                    Log.d("MusicSmallRNewTest", "Playing media");
                    controller.getTransportControls().play();
                }
            }
        }
        for (int id : appWidgetIds) {
            WidgetSizes size = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 2);
            RemoteViews views = getAppropriateLayout(context, id);
            setupButtons(context, views);
            applyLayoutSizes(views, size);
            if (controller != null && controller.getPlaybackState() != null) {
                updateMediaInfo(context, views, controller, size, id);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Builds a fresh RemoteViews for one widget. When the boolean preference keyed by this class's
     * name is false it uses the unlicensed layout, otherwise the music layout. Tints and the
     * music-app click intent are then applied to whichever layout was chosen.
     */
    public static RemoteViews getAppropriateLayout(Context context, int appWidgetId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int iconColor = sharedPreferences.getInt("widget_icon_color", defaultIconColor);
        int bgColor = sharedPreferences.getInt("widget_bg_color", defaultBgColor);
        boolean isLicensed = sharedPreferences.getBoolean("MusicSmallR", false);
        Log.d("MusicSmallRNewTest",
                "getAppropriateLayout: isLicensed=" + isLicensed + ", usesMaterialYou="
                + sharedPreferences.getBoolean("material_you", false));

        RemoteViews views;
        // With the flag unset, the widget only offers to open this package's page in the store
        // app.
        if (!isLicensed) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_unlicensed_widget);
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 is shared by all widgets. The store intent is identical for each, so
            // one PendingIntent serves them all.
            PendingIntent storePendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    storeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.unlicensed_button, storePendingIntent);
            Log.d("MusicSmallRNewTest", "Returning unlicensed layout for widget ID: " + appWidgetId);
        } else {
            int layoutId = R.layout.widget_music;
            views = new RemoteViews(context.getPackageName(), layoutId);
            Log.d("MusicSmallRNewTest", "Using default layout for widget ID: " + appWidgetId);

            // day_layout is shown only when the improve_visibility preference is on.
            if (sharedPreferences.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.day_layout, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.day_layout, View.GONE);
            }
        }

        // Keeps the stored RGB but forces full alpha. For example, a stored 0x80FF8800 becomes
        // 0xFFFF8800.
        int opaqueIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        int opaqueBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        views.setInt(R.id.play_circle, "setColorFilter", opaqueBgColor);
        views.setInt(R.id.play_pause, "setColorFilter", opaqueIconColor);

        // The chosen music app is stored per widget id in a separate private preference file. When
        // none is chosen, a generic MAIN intent in the music-app category is built.
        SharedPreferences prefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String selectedPackage = prefs.getString("music_app_" + appWidgetId, null);
        Intent musicIntent;
        if (selectedPackage != null) {
            musicIntent = context.getPackageManager().getLaunchIntentForPackage(selectedPackage);
        } else {
            musicIntent = WidgetUtils.createLaunchIntent("android.intent.action.MAIN", Intent.CATEGORY_APP_MUSIC);
        }
        // getLaunchIntentForPackage returns null when the package has no launch activity or is no
        // longer installed. The button then gets no click action.
        if (musicIntent != null) {
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using appWidgetId as the request code keeps widgets that chose different apps from
            // overwriting each other's PendingIntent under FLAG_UPDATE_CURRENT.
            PendingIntent musicPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    musicIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.music_app_button, musicPendingIntent);
            Log.d("MusicSmallRNewTest", "Music intent set for widget ID: " + appWidgetId + ", package: " + selectedPackage);
        } else {
            Log.w("MusicSmallRNewTest", "No music intent available for widget ID: " + appWidgetId);
        }
        return views;
    }

    /**
     * Points the three transport buttons at explicit broadcasts to this provider, which onReceive
     * dispatches by action. The intents carry no widget id, so a button on any widget acts on the
     * same session.
     */
    public static void setupButtons(Context context, RemoteViews views) {
        Intent playIntent = new Intent(context, MusicSmallR.class);
        playIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE");
        // Current platform versions require a mutability flag on every PendingIntent. Nothing here
        // fills in extras later, so immutable is enough.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.play_pause, playPendingIntent);

        Intent nextIntent = new Intent(context, MusicSmallR.class);
        nextIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.play_next, nextPendingIntent);

        Intent prevIntent = new Intent(context, MusicSmallR.class);
        prevIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(
                context,
                2,
                prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.play_previous, prevPendingIntent);
        Log.d("MusicSmallRNewTest", "Buttons set up with PendingIntents");
    }

    /**
     * Fills the title, artist, play-pause icon, album art and progress ring from the controller's
     * current metadata and playback state, and records the progress in progressByWidget. If either
     * the metadata or the state is null, it falls back to resetWidget.
     */
    public static void updateMediaInfo(Context context, RemoteViews views, MediaController controller, WidgetSizes size, int appWidgetId) {
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();
        if (metadata != null && state != null) {
            String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);

            // A 20-character title keeps its first 15 characters plus an ellipsis, 18 in all. An
            // artist is cut the same way once it is longer than 25 characters.
            if (title != null && title.length() > 15) {
                title = title.substring(0, 15) + "...";
            }

            if (artist != null && artist.length() > 25) {
                artist = artist.substring(0, 25) + "...";
            }

            // Fall back to placeholder text for missing or blank values
            String normalizedTitle = title != null && !title.trim().isEmpty() ? title : "No music playing";
            views.setTextViewText(R.id.music_title, normalizedTitle);
            String normalizedArtist = artist != null && !artist.trim().isEmpty() ? artist : "Tap to play";
            views.setTextViewText(R.id.music_artist, normalizedArtist);
            Log.d("MusicSmallRNewTest", "Updated title: " + (title == null ? "Unknown Title" : title)
                    + ", artist: " + (artist == null ? "Unknown Artist" : artist));

            // Only STATE_PLAYING shows the pause icon; paused, buffering or any other state shows
            // play.
            boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
            views.setImageViewResource(R.id.play_pause, isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            Log.d("MusicSmallRNewTest", "Playback state: ".concat(isPlaying ? "Playing" : "Paused"));

            Bitmap albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            // The art is fitted into a square of size.minSize on each side, then faded toward the
            // bottom. If the fade fails the plain scaled art is used, and if scaling fails no
            // bitmap is set.
            int smallSize = size.minSize;
            if (albumArt != null) {
                Bitmap scaledArt = scaleBitmap(albumArt, smallSize, smallSize);
                if (scaledArt != null && !scaledArt.isRecycled()) {
                    Bitmap gradientArt = applyBottomFade(scaledArt);
                    if (gradientArt != null && !gradientArt.isRecycled()) {
                        views.setImageViewBitmap(R.id.alb, gradientArt);
                    } else {
                        views.setImageViewBitmap(R.id.alb, scaledArt);
                    }
                }
            } else {
                // Without embedded art, the notification_bg drawable gets the same scale and fade.
                views.setImageViewBitmap(R.id.alb, loadGradientBitmap(context, R.drawable.notification_bg, smallSize));
            }

            int themeColor = getThemeColor(context);
            long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            long position = state.getPosition();
            // Both values are in milliseconds. A position of 90000 in a 180000 track gives 50, and
            // a missing or zero duration gives 0 instead of dividing by zero. The multiplication
            // is done in long before the cast.
            int progress = duration > 0 ? (int) (position * 100 / duration) : 0;
            // The ring is drawn at size.widthStep in the current theme color.
            Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(
                    context,
                    progress,
                    size.widthStep,
                    themeColor
            );
            if (progressBitmap != null && !progressBitmap.isRecycled()) {
                views.setImageViewBitmap(R.id.progress, progressBitmap);
            }

            progressByWidget.put(appWidgetId, progress);
            Log.d("MusicSmallRNewTest", "Updated progress for widget ID " + appWidgetId + ": " + progress);
        } else {
            Log.d("MusicSmallRNewTest", "Metadata or playback state is null, resetting widget");
            resetWidget(views, context, size);
        }
    }

    /**
     * Sets the idle look used when no session, metadata or state is available. The faded
     * default-art bitmap set last is what shows.
     */
    public static void resetWidget(RemoteViews views, Context context, WidgetSizes size) {
        views.setTextViewText(R.id.music_title, "No music playing");
        views.setTextViewText(R.id.music_artist, "Tap to play");
        int themeColor = getThemeColor(context);
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, 0, size.widthStep, themeColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.progress, progressBitmap);
        }
        views.setImageViewResource(R.id.play_pause, R.drawable.ic_play);
        views.setImageViewResource(R.id.alb, R.drawable.default_album_art);
        views.setImageViewBitmap(R.id.alb, loadGradientBitmap(context, R.drawable.default_album_art, size.minSize));
    }

    /**
     * Scales margins and button sizes in dp from size.height; the title text uses size.heightStep.
     * For a height of 160, previous gets an end margin and next a start margin of 81.6 dp, the
     * text rows get 16.8 dp bottom margins and the control rows 12.8 dp. The skip buttons are 28.8
     * dp square, and the play button and its circle are 36.8 dp square.
     */
    public static void applyLayoutSizes(RemoteViews views, WidgetSizes size) {
        views.setTextViewTextSize(R.id.music_title, TypedValue.COMPLEX_UNIT_DIP, size.heightStep);
        views.setTextViewTextSize(R.id.music_artist, TypedValue.COMPLEX_UNIT_DIP, size.width);
        float marginBottomAlb = size.height * 0.51f;
        views.setViewLayoutMargin(R.id.play_previous, RemoteViews.MARGIN_END, marginBottomAlb, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.play_next, RemoteViews.MARGIN_START, marginBottomAlb, TypedValue.COMPLEX_UNIT_DIP);
        float marginTopTexts = size.height * 0.105f;
        views.setViewLayoutMargin(R.id.title_layout, RemoteViews.MARGIN_BOTTOM, marginTopTexts, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.info_layout, RemoteViews.MARGIN_BOTTOM, marginTopTexts, TypedValue.COMPLEX_UNIT_DIP);
        float marginTopPermission = size.height * 0.08f;
        views.setViewLayoutMargin(R.id.controls_top, RemoteViews.MARGIN_BOTTOM, marginTopPermission, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.controls_bottom, RemoteViews.MARGIN_BOTTOM, marginTopPermission, TypedValue.COMPLEX_UNIT_DIP);
        float playSize = size.height * 0.18f;
        views.setViewLayoutWidth(R.id.play_previous, playSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.play_previous, playSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.play_next, playSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.play_next, playSize, TypedValue.COMPLEX_UNIT_DIP);
        float circleIconSize = size.height * 0.23f;
        views.setViewLayoutWidth(R.id.play_pause, circleIconSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.play_pause, circleIconSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.play_circle, circleIconSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.play_circle, circleIconSize, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Opens the widget's chosen music app, or any music-category app, at most once every 5
     * seconds. After a launch at 10000 ms, a tap at 13000 is ignored and one at 15000 goes
     * through. The timestamp is stored only after startActivity succeeds, so a failed launch
     * starts no cooldown.
     */
    public static void launchMusicApp(Context context, int appWidgetId) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 5000) {
            Log.d("MusicSmallRNewTest", "Music app launch prevented - cooldown period");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String selectedPackage = prefs.getString("music_app_" + appWidgetId, null);
        Intent intent;
        if (selectedPackage != null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(selectedPackage);
        } else {
            intent = WidgetUtils.createLaunchIntent("android.intent.action.MAIN", Intent.CATEGORY_APP_MUSIC);
        }
        if (intent != null) {
            // NEW_TASK is needed to start an activity from a non-activity context such as a
            // broadcast receiver.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                lastLaunchTime = currentTime;
                Log.d("MusicSmallRNewTest", "Launched music app: " + selectedPackage);
            } catch (Exception e) {
                Log.e("MusicSmallRNewTest", "Error launching music app", e);
            }
        } else {
            Log.w("MusicSmallRNewTest", "No music app intent available");
        }
    }

    /**
     * Reads the secure setting that lists the enabled notification-listener components. Access
     * counts as granted when that string contains this package name; a null setting means none are
     * enabled.
     */
    public static boolean isMusicPermissionGranted(Context context) {
        String packageName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean granted = flat != null && flat.contains(packageName);
        Log.d("MusicSmallRNewTest", "isMusicPermissionGranted: " + granted + ", enabledListeners: " + flat);
        return granted;
    }

    /**
     * Returns the first active session visible through this package's NotificationListener. It
     * returns null when access is missing, the session service is unavailable, no session is
     * active or the platform throws SecurityException.
     */
    public static MediaController getMediaController(Context context) {
        if (!isMusicPermissionGranted(context)) {
            Log.w("MusicSmallRNewTest", "Permission not granted, cannot access media controller");
            return null;
        }

        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                // getActiveSessions requires the given component to be an enabled notification
                // listener, which is why the permission check comes first.
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                        new ComponentName(context, NotificationListener.class)
                );
                if (!controllers.isEmpty()) {
                    Log.d("MusicSmallRNewTest", "Active media controller found");
                    return controllers.get(0);
                } else {
                    Log.d("MusicSmallRNewTest", "No active media controllers found");
                }
            } catch (SecurityException e) {
                Log.e("MusicSmallRNewTest", "Permission denied for media controller", e);
            }
        } else {
            Log.w("MusicSmallRNewTest", "MediaSessionManager is null");
        }
        return null;
    }

    /**
     * Decodes a drawable resource, fits it into a size-by-size box and fades it. It returns null
     * if decoding or scaling yields nothing or any step throws.
     */
    public static Bitmap loadGradientBitmap(Context context, int resourceId, int size) {
        try {
            Bitmap original = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (original != null) {
                Bitmap scaled = scaleBitmap(original, size, size);
                if (scaled != null) {
                    Bitmap gradient = applyBottomFade(scaled);
                    return gradient;
                }
            }
            return null;
        } catch (Exception e) {
            Log.e("MusicSmallRNewTest", "Error applying gradient to resource bitmap", e);
            return null;
        }
    }

    /**
     * Fits the bitmap inside width by height while keeping its aspect ratio, using the smaller
     * scale factor. For example, 300 by 200 into 100 by 100 gives scales of 0.333 and 0.5, so the
     * result is 100 by 67. A null input, or a result that rounds to zero size, throws inside the
     * try and returns null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        try {
            int sourceWidth = bitmap.getWidth();
            int sourceHeight = bitmap.getHeight();
            float scaleWidth = (float) width / sourceWidth;
            float scaleHeight = (float) height / sourceHeight;
            float scale = Math.min(scaleWidth, scaleHeight);

            int scaledWidth = Math.round(sourceWidth * scale);
            int scaledHeight = Math.round(sourceHeight * scale);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            return scaledBitmap;
        } catch (Exception e) {
            Log.e("MusicSmallRNewTest", "Error resizing bitmap", e);
            return null;
        }
    }

    /**
     * Returns a new ARGB copy that is fully opaque at the top and fades to fully transparent at
     * the bottom. A recycled input gives null, and any other failure returns the input unchanged.
     */
    public static Bitmap applyBottomFade(Bitmap bitmap) {
        try {
            if (bitmap.isRecycled()) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0, 0, null);
            Paint paint = new Paint();
            LinearGradient shader = new LinearGradient(
                    0, height, 0, 0,
                    0, Color.BLACK,
                    Shader.TileMode.CLAMP
            );
            paint.setShader(shader);
            // The shader runs from transparent at y = height to opaque black at y = 0. DST_IN
            // keeps the drawn art scaled by the shader's alpha, so a row halfway down keeps about
            // half its alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, 0, width, height, paint);
            return result;
        } catch (Exception e) {
            Log.e("MusicSmallRNewTest", "Error applying bottom to top gradient transparency", e);
            return bitmap;
        }
    }

    /**
     * Picks the progress ring color from two pairs of color resources. The material_you preference
     * chooses the pair, and the night-mode bits of the current configuration choose dark or light
     * within it.
     */
    public static int getThemeColor(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMaterialYou = sharedPreferences.getBoolean("material_you", false);
        int nightModeFlags = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        if (isMaterialYou) {
            return context.getColor(isDarkMode ? R.color.progress_dark : R.color.progress_light);
        } else {
            return context.getColor(isDarkMode ? R.color.progress_one_ui_dark : R.color.progress_one_ui_light);
        }
    }

    /**
     * Foreground service that watches the set of active media sessions and asks the provider to
     * redraw. performUpdate starts it and onDisabled stops it.
     */
    public static class MediaMonitorService extends Service {
        /**
         * Non-null once assigned. onStartCommand checks it to register only once, and onDestroy
         * uses it to unregister.
         */
        public SessionsChangedListener sessionListener;

        @Override
        public final void onCreate() {
            super.onCreate();
            // A low-importance channel keeps the required ongoing notification quiet. Creating a
            // channel with an id that already exists does not duplicate it.
            String channelId = "music_widget_service";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Music Widget Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle("Music Widget");
            builder.setContentText("Monitoring media playback");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // Low priority
            builder.setPriority(-1);
            // startForeground must follow startForegroundService promptly, so it is called in
            // onCreate before any session work.
            startForeground(1, builder.build());
            Log.d("MusicSmallRNewTest", "MediaMonitorService started in foreground");
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

            // onStartCommand runs on every service start, and performUpdate starts it on each
            // update. The null check registers the session listener only once per service
            // instance.
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 11);
                try {
                    mediaSessionManager.addOnActiveSessionsChangedListener(
                            sessionListener,
                            new ComponentName(this, NotificationListener.class)
                    );
                    // The first broadcast makes the provider redraw as soon as monitoring begins,
                    // without waiting for a session change.
                    broadcastMediaUpdate();
                    Log.d("MusicSmallRNewTest", "Media session listener added");
                } catch (SecurityException e) {
                    Log.e("MusicSmallRNewTest", "Permission denied for media session listener", e);
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // START_STICKY asks the system to recreate the service after it is killed, so
            // monitoring resumes.
            return START_STICKY;
        }

        public static final int initialValue = 0;


        /**
         * This is a started-only service; returning null refuses any binding.
         */
        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Sends ACTION_MEDIA_UPDATE to the provider only when at least one session is active; with
         * none, nothing is sent. A SecurityException from getActiveSessions is not caught here,
         * and onStartCommand catches it around its call.
         */
        public final void broadcastMediaUpdate() {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                    new ComponentName(this, NotificationListener.class)
            );
            if (!controllers.isEmpty()) {
                Intent updateIntent = new Intent(getApplicationContext(), MusicSmallR.class);
                updateIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE");
                sendBroadcast(updateIntent);
                Log.d("MusicSmallRNewTest", "Sent media update broadcast");
                Log.d("MusicSmallRNewTest", "Active media session found, broadcasting update");
            }
        }

        /**
         * Unregisters the session listener and clears the field, then stopForeground(true) also
         * removes the ongoing notification.
         */
        @Override
        public final void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d("MusicSmallRNewTest", "Media session listener removed");
                } catch (Exception e) {
                    Log.e("MusicSmallRNewTest", "Error removing session listener", e);
                }
                sessionListener = null;
            }
            stopForeground(true);
            super.onDestroy();
            Log.d("MusicSmallRNewTest", "MediaMonitorService destroyed");
        }
    }
}
