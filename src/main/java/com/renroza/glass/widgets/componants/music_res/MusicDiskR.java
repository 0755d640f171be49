/*
 * Runs a home-screen music widget. It finds the first active media session through the app's
 * notification-listener access and draws that session's title, artist, album art, play state and
 * progress onto every placed instance. Button taps come back to this provider as broadcasts.
 * onReceive turns them into transport or volume commands and redraws each instance. System update
 * and option-change events, and the media-update broadcast sent by the nested foreground service,
 * go through scheduleUpdate, which posts a WidgetUpdateTask on the main thread. updateWidgets
 * starts that service and, for each widget, a ProgressRunnable thread and a MediaCallback. These
 * are kept in static maps keyed by widget id, so a later pass can replace them and onDisabled can
 * unregister them.
 */
package com.renroza.glass.widgets.componants.music_res;

import musicwidget.WidgetSize;

import app.musicwidget.ProgressRunnable;
import app.musicwidget.MediaCallback;
import app.musicwidget.SessionsChangedListener;
import app.musicwidget.WidgetUpdateTask;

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

import androidx.core.app.NotificationCompat;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.CircularProgressCreator;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MusicDiskR extends AppWidgetProvider {
    /**
     * A provider object is a broadcast receiver that Android creates fresh for each broadcast, so
     * this handler and the other static fields are what carry state from one broadcast to the next
     * within the process. Tasks posted here run on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds of the last successful launch in launchMusicApp. At 0 the first
     * launch always passes the 5000 ms cooldown, because the current time is far larger than 5000.
     */
    public static long lastLaunchTime = 0L;
    /**
     * Holds the progress thread started for each widget id. The weak reference keeps a finished
     * thread from being held by the map. updateWidgets interrupts the live thread for an id before
     * it starts a new one.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> widgetThreads = new ConcurrentHashMap<>();
    /**
     * Callback registered for each widget id. It is paired with callbackControllers so that
     * unregistering goes to the same controller the callback was added to, even after the active
     * session has changed.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> mediaCallbacks = new ConcurrentHashMap<>();
    /**
     * The controller each stored callback was registered on, keyed by widget id.
     */
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Last progress percentage drawn for each widget id. updateProgress reads a missing entry as
     * -1, so the first tick for a widget always redraws the bars.
     */
    public static final ConcurrentHashMap<Integer, Integer> progressMap = new ConcurrentHashMap<>();
    /**
     * Guards the action switch in onReceive, the pending-update fields in scheduleUpdate, and the
     * replacement of progress threads in updateWidgets.
     */
    public static final Object lock = new Object();
    /**
     * Set when scheduleUpdate posts a task. While it is true, scheduleUpdate drops delayed
     * requests, but an immediate request still replaces the queued task.
     */
    public static volatile boolean updatePending = false;
    /**
     * The task most recently posted, kept so that a newer request can take it off the handler
     * queue before posting its own.
     */
    public static WidgetUpdateTask pendingUpdate = null;

    /**
     * A resize of one instance redraws all instances at once. The passed id and options are not
     * used, because every id is read again and each instance gets its sizes from its own options.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        scheduleUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicDiskR.class)), true);
    }

    /**
     * Called when the last instance is removed. It stops the monitor service and unregisters every
     * stored media callback from the controller it was registered on.
     */
    @Override
    public final void onDisabled(Context context) {
        context.stopService(new Intent(context, MediaMonitorService.class));
        // A ConcurrentHashMap key set may be iterated while entries are removed; its iterator does
        // not throw ConcurrentModificationException.
        for (Integer id : mediaCallbacks.keySet()) {
            MediaController.Callback callback = mediaCallbacks.remove(id);
            MediaController controller = callbackControllers.remove(id);
            // The two maps are filled and emptied separately, so either entry can be missing. Only
            // a complete pair is unregistered.
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass routes the standard widget broadcasts (update, options changed, disabled)
        // to the matching callbacks above. The custom button actions fall through to the switch
        // below.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action == null) {
            Log.w("MusicDiskNewTest", "Received null action in onReceive");
            return;
        }

        Log.d("MusicDiskNewTest", "Received action: " + action);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MusicDiskR.class);
        // All placed instances of this provider. When none is placed the array is empty, and every
        // redraw loop below does nothing.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // The first placed instance's id picks the stored music app play/pause opens; every
        // instance is redrawn from its own options. The value is -1 when no instance is placed.
        int appWidgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        // Looked up once for the action. It is null when notification-listener access is missing
        // or no session is active.
        MediaController mediaController = findActiveMediaController(context);

        synchronized (lock) {
            // Only the six custom action strings are handled. Any other action, including the
            // standard widget broadcasts already handled by the superclass, falls through with no
            // effect.
            switch (action) {
                case "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE":
                    // refreshWidget handles a null controller itself by trying to open the music
                    // app.
                    refreshWidget(context, mediaController, appWidgetManager, appWidgetIds, appWidgetId);
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_NEXT":
                    if (mediaController != null) {
                        Log.d("MusicDiskNewTest", "Skipping to next track");
                        mediaController.getTransportControls().skipToNext();
                        for (int id : appWidgetIds) {
                            WidgetSize size = new WidgetSize(context, appWidgetManager.getAppWidgetOptions(id));
                            // Each instance is rebuilt from scratch: views, button intents, sizes,
                            // then media info. updateAppWidget replaces the whole view tree, so
                            // the click intents must be bound again on every rebuild or the
                            // buttons would stop working.
                            RemoteViews views = buildWidgetViews(context, id);
                            bindControlButtons(context, views);
                            applyLayoutSizes(views, size);
                            updateMediaInfo(context, views, mediaController, size, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        // No redraw happens when no session is active.
                        Log.w("MusicDiskNewTest", "No media controller for next action");
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS":
                    if (mediaController != null) {
                        Log.d("MusicDiskNewTest", "Skipping to previous track");
                        mediaController.getTransportControls().skipToPrevious();
                        // Same rebuild as for the next action, after the skip-to-previous command
                        // is sent.
                        for (int id : appWidgetIds) {
                            WidgetSize size = new WidgetSize(context, appWidgetManager.getAppWidgetOptions(id));
                            RemoteViews views = buildWidgetViews(context, id);
                            bindControlButtons(context, views);
                            applyLayoutSizes(views, size);
                            updateMediaInfo(context, views, mediaController, size, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w("MusicDiskNewTest", "No media controller for previous action");
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_VOLUME_UP":
                    AudioManager audioManagerUp = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManagerUp != null) {
                        // adjustVolume raises the stream the system picks as most relevant, and
                        // FLAG_PLAY_SOUND plays the feedback tone. Volume is not drawn on the
                        // widget, so no redraw follows.
                        audioManagerUp.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                        Log.d("MusicDiskNewTest", "Volume increased");
                    } else {
                        Log.w("MusicDiskNewTest", "AudioManager is null");
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_VOLUME_DOWN":
                    AudioManager audioManagerDown = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManagerDown != null) {
                        // Lowers the volume the same way. No redraw follows.
                        audioManagerDown.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                        Log.d("MusicDiskNewTest", "Volume decreased");
                    } else {
                        Log.w("MusicDiskNewTest", "AudioManager is null");
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE":
                    // Media changes reported by the monitor service take the delayed path, so a
                    // burst of broadcasts collapses into one redraw. Java monitors are reentrant,
                    // so calling scheduleUpdate here while holding lock is allowed.
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    break;
            }
        }
    }

    /**
     * Debounces widget redraws on the main thread. For example, two delayed requests 100 ms apart:
     * the first posts a task to run after 500 ms and sets updatePending, and the second sees the
     * flag and is skipped. An immediate request always cancels the queued task and posts a new one
     * to run as soon as the main thread is free.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean immediate) {
        synchronized (lock) {
            if (!updatePending || immediate) {
                if (pendingUpdate != null) {
                    // Removes the earlier task if it is still waiting in the queue. If it has
                    // already run, this has no effect.
                    mainHandler.removeCallbacks(pendingUpdate);
                }
                // The task captures this provider, the context and the id array as they are at
                // this moment. Ids placed later are not included.
                pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 5);
                updatePending = true;
                if (immediate) {
                    Log.d("MusicDiskNewTest", "Scheduling immediate update");
                    mainHandler.post(pendingUpdate);
                } else {
                    Log.d("MusicDiskNewTest", "Scheduling delayed update");
                    mainHandler.postDelayed(pendingUpdate, 500);
                }
            } else {
                Log.d("MusicDiskNewTest", "Update already pending, skipping");
            }
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, MusicDiskR.class, ThemeCheckerService.class);
        // A system update request is redrawn right away rather than debounced.
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    /**
     * Draws each given instance in full and pushes it with updateAppWidget. With listener access
     * it shows the controls, starts the monitor service and, when a session is active, attaches a
     * progress thread and a media callback for that widget id. Without access it shows a warning
     * that opens the permission screen.
     */
    public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.d("MusicDiskNewTest", "Performing update for widget ID: " + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            WidgetSize size = new WidgetSize(context, options);
            RemoteViews views = buildWidgetViews(context, appWidgetId);
            applyLayoutSizes(views, size);

            // Read again for each widget from secure settings, so access granted during the loop
            // applies to the next instance.
            boolean permissionGranted = isPermissionGranted(context);
            Log.d("MusicDiskNewTest", "Permission status for widget ID " + appWidgetId + ": " + permissionGranted);

            if (permissionGranted) {
                // Visibility is set explicitly for every control in each pass rather than left to
                // the layout's defaults.
                views.setViewVisibility(R.id.btn_music_app, View.VISIBLE);
                views.setViewVisibility(R.id.btn_previous, View.VISIBLE);
                views.setViewVisibility(R.id.btn_next, View.VISIBLE);
                views.setViewVisibility(R.id.btn_volume_up, View.VISIBLE);
                views.setViewVisibility(R.id.btn_volume_down, View.VISIBLE);
                views.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.song_title, View.VISIBLE);
                views.setViewVisibility(R.id.song_artist, View.VISIBLE);
                views.setViewVisibility(R.id.album_art, View.VISIBLE);
                views.setViewVisibility(R.id.album_art_container, View.VISIBLE);
                views.setViewVisibility(R.id.song_progress, View.VISIBLE);
                views.setViewVisibility(R.id.circularProgressImageView, View.VISIBLE);
                views.setViewVisibility(R.id.permissionWarning_container, View.GONE);
                Log.d("MusicDiskNewTest", "Showing music controls for widget ID: " + appWidgetId);

                bindControlButtons(context, views);

                Intent serviceIntent = new Intent(context, MediaMonitorService.class);
                // Starting a foreground service from the background can be refused with
                // IllegalStateException. The catch lets the widget still be drawn in that case.
                try {
                    context.startForegroundService(serviceIntent);
                } catch (IllegalStateException e) {
                    Log.e("MusicDiskNewTest", "Could not start media monitor service", e);
                }
                Log.d("MusicDiskNewTest", "Started MediaMonitorService for widget ID: " + appWidgetId);

                // Looked up for each widget, so every instance is tied to the first active session
                // at that moment.
                MediaController mediaController = findActiveMediaController(context);
                if (mediaController != null) {
                    Log.d("MusicDiskNewTest", "Media controller found, updating media info");
                    updateMediaInfo(context, views, mediaController, size, appWidgetId);

                    // Under the lock, any live thread for this id is interrupted and its entry
                    // dropped, so each widget keeps at most one progress thread.
                    synchronized (lock) {
                        WeakReference<Thread> threadRef = widgetThreads.get(appWidgetId);
                        if (threadRef != null) {
                            Thread oldThread = threadRef.get();
                            if (oldThread != null && oldThread.isAlive()) {
                                oldThread.interrupt();
                            }
                            widgetThreads.remove(appWidgetId);
                        }
                    }

                    // The new thread receives the same controller that was used to draw the
                    // widget.
                    Thread progressThread = new Thread(new ProgressRunnable(this, mediaController, appWidgetManager, appWidgetId, context, 5));
                    progressThread.start();
                    widgetThreads.put(appWidgetId, new WeakReference<>(progressThread));

                    // Each widget's callback receives the full id array, so with several instances
                    // there is one callback for each widget id, and each one is given every id.
                    MediaController.Callback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 5);
                    MediaController.Callback existingCallback = mediaCallbacks.get(appWidgetId);
                    if (existingCallback != null) {
                        // Unregisters the old callback from the controller it was added to. The
                        // current controller is used only when no record of that controller
                        // exists.
                        MediaController previousController = callbackControllers.get(appWidgetId);
                        (previousController != null ? previousController : mediaController).unregisterCallback(existingCallback);
                    }
                    // The callback is registered first and then recorded together with its
                    // controller, so onDisabled can later remove exactly this pair.
                    mediaController.registerCallback(callback);
                    mediaCallbacks.put(appWidgetId, callback);
                    callbackControllers.put(appWidgetId, mediaController);
                } else {
                    Log.d("MusicDiskNewTest", "No media controller found, resetting widget state");
                    // With no session, the idle look is drawn. Threads and callbacks left from
                    // earlier passes for this id are not touched.
                    showNoMusicState(views, context, size);
                }
            } else {
                views.setViewVisibility(R.id.permissionWarning_container, View.VISIBLE);
                Log.d("MusicDiskNewTest", "Showing permission prompt for widget ID: " + appWidgetId);
                Intent permissionIntent = MainActivity.createPermissionIntent(
                        context,
                        MusicDiskR.class.getName(),
                        "NOTIFICATION_LISTENER"
                );
                // The widget id as request code keeps each instance's PendingIntent separate,
                // because PendingIntents with equal intents and equal request codes are merged.
                PendingIntent permissionPendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        permissionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.permissionWarning_container, permissionPendingIntent);
                Log.d("MusicDiskNewTest", "Set permission PendingIntent for widget ID: " + appWidgetId);
            }
            // Pushes the complete tree, replacing whatever this instance showed before.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("MusicDiskNewTest", "Updated widget ID: " + appWidgetId);
        }
    }

    /**
     * Chooses the layout from default preferences. When the boolean stored under the class name is
     * false, it returns the widget_unlicensed layout, which opens this app's store page when
     * tapped. Otherwise it returns the disk layout with the music-app button wired for this
     * widget. The caller is left to bind the control buttons and sizes.
     */
    public static RemoteViews buildWidgetViews(Context context, int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLicensed = prefs.getBoolean("MusicDiskR", false);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);
        Log.d("MusicDiskNewTest", "getAppropriateLayout: isLicensed=" + isLicensed + ", usesMaterialYou=" + useMaterialYou);

        if (!isLicensed) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unlicensed);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            // The market scheme opens the store listing for this app's own package name.
            marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 is shared by every instance, which is fine because all of them carry
            // the same intent.
            PendingIntent marketPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    marketIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.whole_widget, marketPendingIntent);
            Log.d("MusicDiskNewTest", "Returning unlicensed layout for widget ID: " + appWidgetId);
            return views;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_disk_widget);
        // The improve_visibility preference shows or hides the dark circle behind the disk.
        boolean shouldApplyPadding = prefs.getBoolean("improve_visibility", false);
        if (shouldApplyPadding) {
            views.setViewVisibility(R.id.dark_circle, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.dark_circle, View.GONE);
        }
        if (useMaterialYou) {
            views = new RemoteViews(context.getPackageName(), R.layout.music_disk_widget);
        }

        SharedPreferences widgetPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // The stored app is looked up per instance under a key built from the id; for example, id
        // 42 reads "music_app_42". When nothing is stored, a generic intent for the music app
        // category is used instead.
        String musicPackage = widgetPrefs.getString("music_app_" + appWidgetId, null);
        Intent musicIntent;
        if (musicPackage != null) {
            // Returns null when the package is missing or has no launcher activity. The button is
            // then left without a click action.
            musicIntent = context.getPackageManager().getLaunchIntentForPackage(musicPackage);
        } else {
            musicIntent = new Intent(Intent.ACTION_MAIN);
            musicIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }
        if (musicIntent != null) {
            // NEW_TASK is needed because the activity is started from outside an activity.
            // setFlags also replaces any flags the launch intent already had.
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(
                    R.id.btn_music_app,
                    PendingIntent.getActivity(
                            context,
                            appWidgetId,
                            musicIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    )
            );
            Log.d("MusicDiskNewTest", "Music intent set for widget ID: " + appWidgetId + ", package: " + musicPackage);
        } else {
            Log.w("MusicDiskNewTest", "No music intent available for widget ID: " + appWidgetId);
        }
        return views;
    }

    /**
     * Foreground service that listens for changes in the set of active media sessions. Once the
     * listener is registered, it sends the media-update broadcast to the provider whenever a
     * session is active. It cannot be bound, only started.
     */
    public static class MediaMonitorService extends Service {
        /**
         * Null until the first onStartCommand registers it. onDestroy resets it to null after
         * unregistering.
         */
        public SessionsChangedListener sessionListener;

        @Override
        public final void onCreate() {
            super.onCreate();
            // Low importance keeps the required ongoing notification silent.
            NotificationChannel channel = new NotificationChannel(
                    "music_widget_service",
                    "Music Widget Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_widget_service")
                    .setContentTitle("Music Widget")
                    .setContentText("Monitoring media playback")
                    .setSmallIcon(R.drawable.purple_logo)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            // A service started with startForegroundService must call startForeground to keep
            // running in the background on newer Android versions. The channel must exist before
            // the notification is built on it.
            startForeground(1, builder.build());
            Log.d("MusicDiskNewTest", "MediaMonitorService started in foreground");
        }

        @Override
        public final IBinder onBind(Intent intent) {
            // Returning null means the service can only be started, not bound.
            return null;
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            // The service is started once for each updated widget. The null check makes sure the
            // session listener is registered only on the first start of this service instance.
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 6);
                try {
                    // The component of the enabled notification listener is what grants access to
                    // other apps' sessions. Without it the call throws SecurityException.
                    mediaSessionManager.addOnActiveSessionsChangedListener(sessionListener, new ComponentName(this, NotificationListener.class));
                    // Broadcasts once right away, so the widget picks up a session that was
                    // already playing without waiting for a session change.
                    broadcastMediaUpdateIfActive();
                    Log.d("MusicDiskNewTest", "Media session listener added");
                } catch (SecurityException e) {
                    Log.e("MusicDiskNewTest", "Permission denied for media session listener", e);
                    // Without access the service stops itself and returns NOT_STICKY, so the
                    // system does not recreate it.
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
            }
            // START_STICKY lets the system recreate the service after it is killed. The new
            // instance runs onCreate again with a null listener and registers it afresh. The start
            // intent is never read, so a null intent on restart does no harm.
            return Service.START_STICKY;
        }

        /**
         * Sends ACTION_MEDIA_UPDATE to the provider only when at least one session is active;
         * onReceive then schedules a delayed redraw. This method has no SecurityException catch of
         * its own; its call in onStartCommand sits inside that method's catch.
         */
        public final void broadcastMediaUpdateIfActive() {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(this, NotificationListener.class));
            if (!controllers.isEmpty()) {
                // An explicit intent naming the provider class is needed, because newer Android
                // versions do not deliver implicit broadcasts to receivers declared in the
                // manifest.
                Intent intent = new Intent(getApplicationContext(), MusicDiskR.class);
                intent.setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE");
                sendBroadcast(intent);
                Log.d("MusicDiskNewTest", "Sent media update broadcast");
                Log.d("MusicDiskNewTest", "Active media session found, broadcasting update");
            }
        }

        @Override
        public final void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                // Every exception is caught so that teardown always goes on to remove the
                // foreground notification.
                try {
                    mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d("MusicDiskNewTest", "Media session listener removed");
                } catch (Exception e) {
                    Log.e("MusicDiskNewTest", "Error removing session listener", e);
                }
                sessionListener = null;
            }
            // Passing true also removes the ongoing notification.
            stopForeground(true);
            super.onDestroy();
            Log.d("MusicDiskNewTest", "MediaMonitorService destroyed");
        }
    }

    /**
     * Light update for a running progress tick. Through partiallyUpdateAppWidget it changes only
     * the time text and, when the percentage has moved, the two progress bars. Everything else
     * shown, including the button intents, stays as it was.
     */
    public static void updateProgress(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int progress, long position, long duration, WidgetSize size) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_disk_widget);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);
        if (useMaterialYou) {
            views = new RemoteViews(context.getPackageName(), R.layout.music_disk_widget);
        }

        // Formats minutes and seconds. For example, 125000 ms gives 2 minutes and 125 % 60 = 5
        // seconds, so "2:05". Minutes are not wrapped into hours, so 3723000 ms shows as "62:03".
        String currentTime = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(position), TimeUnit.MILLISECONDS.toSeconds(position) % 60);
        String totalTime = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
        String durationText = currentTime + " / " + totalTime;
        views.setTextViewText(R.id.song_duration, durationText);

        // A widget with no entry yields -1, which never equals a real percentage, so its first
        // tick always draws the bars.
        int prevProgress = progressMap.getOrDefault(appWidgetId, -1);
        // When the percentage has not changed (for example 37 again), only the time text is sent
        // and the bitmap is not rebuilt.
        if (progress != prevProgress && Math.abs(progress - prevProgress) >= 1) {
            progressMap.put(appWidgetId, progress);
            views.setProgressBar(R.id.song_progress, 100, progress, false);
            int color = resolveThemeColor(context);
            // The ring bitmap is sized by progressSize and tinted with the theme color, matching
            // the size that applyLayoutSizes gives its image view.
            Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, progress, size.progressSize, color);
            if (progressBitmap != null && !progressBitmap.isRecycled()) {
                views.setImageViewBitmap(R.id.circularProgressImageView, progressBitmap);
            }
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Fills the given views from the controller's current metadata and playback state but does not
     * push them; callers push the views themselves. When either the metadata or the state is
     * missing, the idle look is drawn instead.
     */
    public static void updateMediaInfo(Context context, RemoteViews views, MediaController mediaController, WidgetSize size, int appWidgetId) {
        MediaMetadata metadata = mediaController.getMetadata();
        PlaybackState playbackState = mediaController.getPlaybackState();
        if (metadata == null || playbackState == null) {
            Log.d("MusicDiskNewTest", "Metadata or playback state is null, resetting widget");
            showNoMusicState(views, context, size);
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        views.setTextViewText(R.id.song_title, title != null ? title : "Unknown Title");
        views.setTextViewText(R.id.song_artist, artist != null ? artist : "Unknown Artist");
        Log.d("MusicDiskNewTest", "Updated title: " + (title != null ? title : "Unknown Title") + ", artist: " + (artist != null ? artist : "Unknown Artist"));

        // Only STATE_PLAYING shows the pause icon. Paused, buffering and every other state show
        // play.
        boolean isPlaying = playbackState.getState() == PlaybackState.STATE_PLAYING;
        views.setImageViewResource(R.id.btn_play_pause, isPlaying ? R.drawable.ic_pause_48dp : R.drawable.ic_play);
        Log.d("MusicDiskNewTest", "Playback state: " + (isPlaying ? "Playing" : "Paused"));

        Bitmap albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (albumArt != null) {
            int targetSize = size.size;
            Bitmap resizedBitmap;
            // Scale the album art to fit inside the disk while keeping its aspect ratio
            try {
                int width = albumArt.getWidth();
                int height = albumArt.getHeight();
                // Fits the art inside a square of size.size while keeping its shape. For example,
                // 600x400 art with a target of 300 gives a scale of min(0.5, 0.75) = 0.5, so
                // 300x200.
                float scale = Math.min((float) targetSize / (float) width, (float) targetSize / (float) height);
                resizedBitmap = Bitmap.createScaledBitmap(albumArt, Math.round(width * scale), Math.round(height * scale), true);
            } catch (Exception e) {
                Log.e("MusicDiskNewTest", "Error resizing bitmap", e);
                resizedBitmap = null;
            }
            if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                views.setImageViewBitmap(R.id.album_art, resizedBitmap);
            }
        } else {
            views.setImageViewResource(R.id.album_art, R.drawable.default_album_art);
        }

        int color = resolveThemeColor(context);
        // getLong returns 0 when the duration key is absent, and the guard below then gives 0
        // percent.
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long position = playbackState.getPosition();
        // The product is computed in long before the division. For example, position 90000 with
        // duration 240000 gives 9000000 / 240000 = 37.
        int progress = duration > 0 ? (int) (position * 100 / duration) : 0;
        views.setProgressBar(R.id.song_progress, 100, progress, false);

        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, progress, size.progressSize, color);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.circularProgressImageView, progressBitmap);
        }

        // Records the drawn percentage, so the next updateProgress call with the same value skips
        // rebuilding the bitmap.
        progressMap.put(appWidgetId, progress);
        Log.d("MusicDiskNewTest", "Updated progress for widget ID " + appWidgetId + ": " + progress);
    }

    /**
     * Play/pause tap. With no controller, or a stopped session, it tries to open the music app
     * stored for the given widget id. A playing session is paused, and any other state is told to
     * play. A null playback state sends no command. Afterwards every instance is rebuilt and
     * pushed.
     */
    public static void refreshWidget(Context context, MediaController mediaController, AppWidgetManager appWidgetManager, int[] appWidgetIds, int appWidgetId) {
        if (mediaController == null) {
            Log.d("MusicDiskNewTest", "No media controller, launching music app");
            launchMusicApp(context, appWidgetId);
        } else {
            PlaybackState playbackState = mediaController.getPlaybackState();
            if (playbackState != null) {
                if (playbackState.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d("MusicDiskNewTest", "Media stopped, launching music app");
                    launchMusicApp(context, appWidgetId);
                } else if (playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d("MusicDiskNewTest", "Pausing media");
                    mediaController.getTransportControls().pause();
                } else {
                    Log.d("MusicDiskNewTest", "Playing media");
                    mediaController.getTransportControls().play();
                }
            }
        }
        for (int id : appWidgetIds) {
            WidgetSize size = new WidgetSize(context, appWidgetManager.getAppWidgetOptions(id));
            RemoteViews views = buildWidgetViews(context, id);
            bindControlButtons(context, views);
            applyLayoutSizes(views, size);
            // The state is read again right after the command was sent. Media info is drawn only
            // when a controller and a state exist; otherwise the layout's own content is shown.
            if (mediaController != null && mediaController.getPlaybackState() != null) {
                updateMediaInfo(context, views, mediaController, size, id);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Idle look: the no-music title, an empty artist, both progress bars at 0, the play icon and
     * the default art. The views are not pushed here.
     */
    public static void showNoMusicState(RemoteViews views, Context context, WidgetSize size) {
        views.setTextViewText(R.id.song_title, "No music playing");
        views.setTextViewText(R.id.song_artist, "");
        views.setProgressBar(R.id.song_progress, 100, 0, false);

        int color = resolveThemeColor(context);
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, 0, size.progressSize, color);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.circularProgressImageView, progressBitmap);
        }

        views.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_play);
        views.setImageViewResource(R.id.album_art, R.drawable.default_album_art);
    }

    /**
     * Binds the five control buttons to broadcasts back to this provider. Each PendingIntent
     * differs by action and by a request code from 0 to 4. The intents carry no widget id, so
     * every instance shares the same five PendingIntents and a tap does not tell which widget was
     * tapped.
     */
    public static void bindControlButtons(Context context, RemoteViews views) {
        // Play/Pause
        Intent playPauseIntent = new Intent(context, MusicDiskR.class);
        playPauseIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE");
        PendingIntent playPausePending = PendingIntent.getBroadcast(
                context,
                0,
                playPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_play_pause, playPausePending);

        // Next
        Intent nextIntent = new Intent(context, MusicDiskR.class);
        nextIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_NEXT");
        PendingIntent nextPending = PendingIntent.getBroadcast(
                context,
                1,
                nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_next, nextPending);

        // Previous
        Intent previousIntent = new Intent(context, MusicDiskR.class);
        previousIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS");
        PendingIntent previousPending = PendingIntent.getBroadcast(
                context,
                2,
                previousIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_previous, previousPending);

        // Volume Up
        Intent volumeUpIntent = new Intent(context, MusicDiskR.class);
        volumeUpIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_VOLUME_UP");
        PendingIntent volumeUpPending = PendingIntent.getBroadcast(
                context,
                3,
                volumeUpIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_volume_up, volumeUpPending);

        // Volume Down
        Intent volumeDownIntent = new Intent(context, MusicDiskR.class);
        volumeDownIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_VOLUME_DOWN");
        PendingIntent volumeDownPending = PendingIntent.getBroadcast(
                context,
                4,
                volumeDownIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.btn_volume_down, volumeDownPending);
        Log.d("MusicDiskNewTest", "Buttons set up with PendingIntents");
    }

    /**
     * Opens the music app stored for the widget id, or any app in the music category, at most once
     * every 5000 ms. For example, after a launch at t=10000, a call at t=13000 is dropped (3000 <
     * 5000) and one at t=15500 goes through.
     */
    public static void launchMusicApp(Context context, int appWidgetId) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 5000) {
            Log.d("MusicDiskNewTest", "Music app launch prevented - cooldown period");
            return;
        }

        SharedPreferences widgetPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // Uses the same per-widget key as buildWidgetViews, so the play button and the music-app
        // button open the same app.
        String musicPackage = widgetPrefs.getString("music_app_" + appWidgetId, null);
        Intent musicIntent;
        if (musicPackage != null) {
            musicIntent = context.getPackageManager().getLaunchIntentForPackage(musicPackage);
        } else {
            musicIntent = new Intent(Intent.ACTION_MAIN);
            musicIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }
        if (musicIntent != null) {
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(musicIntent);
                // The cooldown starts only after startActivity returns, so a failed launch can be
                // retried at once.
                lastLaunchTime = currentTime;
                Log.d("MusicDiskNewTest", "Launched music app: " + musicPackage);
            } catch (Exception e) {
                // Covers failures such as no installed app handling the music category intent.
                Log.e("MusicDiskNewTest", "Error launching music app", e);
            }
        } else {
            Log.w("MusicDiskNewTest", "No music app intent available");
        }
    }

    /**
     * Returns the first controller in the active-session list, or null when access is missing, the
     * service is unavailable, no session is active, or the lookup throws SecurityException.
     */
    public static MediaController findActiveMediaController(Context context) {
        // Checking access first avoids the SecurityException in the usual no-permission case.
        if (!isPermissionGranted(context)) {
            Log.w("MusicDiskNewTest", "Permission not granted, cannot access media controller");
            return null;
        }

        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    Log.d("MusicDiskNewTest", "Active media controller found");
                    return controllers.get(0);
                } else {
                    Log.d("MusicDiskNewTest", "No active media controllers found");
                }
            } catch (SecurityException e) {
                Log.e("MusicDiskNewTest", "Permission denied for media controller", e);
                return null;
            }
        } else {
            Log.w("MusicDiskNewTest", "MediaSessionManager is null");
        }
        return null;
    }

    public static boolean isPermissionGranted(Context context) {
        // The setting lists the enabled notification listener components in one string, and is
        // null when none is enabled. Access counts as granted when this app's package name appears
        // anywhere in that string.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean isGranted = enabledListeners != null && enabledListeners.contains(context.getPackageName());
        Log.d("MusicDiskNewTest", "isMusicPermissionGranted: " + isGranted + ", enabledListeners: " + enabledListeners);
        return isGranted;
    }

    /**
     * Picks one of four colors: the Material You primary for dark or light mode when material_you
     * is on, otherwise purple_500 in night mode and black in day mode. Night mode is read from the
     * night bits of the current uiMode.
     */
    public static int resolveThemeColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);
        boolean isNightMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (useMaterialYou) {
            return isNightMode ? context.getColor(R.color.md_theme_dark_primary) : context.getColor(R.color.md_theme_light_primary);
        } else {
            return isNightMode ? context.getColor(R.color.purple_500) : context.getColor(R.color.black);
        }
    }

    /**
     * Sizes every element in dp from the WidgetSize fields. For example, with size 200 and unit
     * 20, the disk is 188, the album art 90, the linear progress 124, each side button 60 and
     * play/pause 104. With a marginUnit of 5, each side button gets a 95 dp margin on one side.
     * The setViewLayout calls on RemoteViews need Android 12 or later.
     */
    public static void applyLayoutSizes(RemoteViews views, WidgetSize size) {
        views.setViewLayoutWidth(R.id.disk_container, size.size * 0.94f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.disk_container, size.size * 0.94f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.disk_background, size.size * 0.94f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.disk_background, size.size * 0.94f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.album_art, size.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.album_art, size.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.album_art_container, size.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.album_art_container, size.unit * 4.5f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.song_progress, size.unit * 6.2f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.song_progress, size.unit * 6.2f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.circularProgressImageView, size.progressSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.circularProgressImageView, size.progressSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.btn_previous, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.btn_previous, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        // Previous, volume up, volume down and next each get the same 19-unit margin on a
        // different side: end, top, bottom and start.
        views.setViewLayoutMargin(R.id.btn_previous, RemoteViews.MARGIN_END, size.marginUnit * 19f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.btn_volume_up, RemoteViews.MARGIN_TOP, size.marginUnit * 19f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.btn_volume_down, RemoteViews.MARGIN_BOTTOM, size.marginUnit * 19f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.btn_next, RemoteViews.MARGIN_START, size.marginUnit * 19f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.btn_next, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.btn_next, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.btn_volume_up, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.btn_volume_up, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.btn_volume_down, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.btn_volume_down, size.unit * 3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.btn_play_pause, size.unit * 5.2f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.btn_play_pause, size.unit * 5.2f, TypedValue.COMPLEX_UNIT_DIP);
    }

}
