/*
 * Drives a home-screen music widget: each refresh reads the widget's stored colours and chosen
 * player app, sizes its views from the widget's options, and fills them from the first active
 * media session, or shows a permission button or a placeholder instead. Redraw requests pass
 * through scheduleUpdate, which posts a WidgetUpdateTask on the main looper and drops
 * non-immediate requests while one is pending. Button taps come back as broadcasts to onReceive,
 * which sends transport commands to the controller and rebuilds every widget's views. The nested
 * MediaMonitorService runs in the foreground, watches active-session changes and broadcasts
 * ACTION_MEDIA_UPDATE back to this provider. Static maps keyed by widget ID hold each widget's
 * progress thread, its registered callback with the controller it belongs to, and its last
 * progress percentage.
 */
package com.renroza.glass.widgets.componants.music_res;

import text.TextFormatter;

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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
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


import app.musicwidget.ControllerProgressTask;
import app.musicwidget.MediaCallback;
import app.musicwidget.SessionsChangedListener;
import app.musicwidget.WidgetUpdateTask;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.CircularProgressCreator;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import musicwidget.WidgetSizes;
import utils.WidgetUtils;

/**
 * AppWidgetProvider is a BroadcastReceiver, and the platform creates a new instance for each
 * broadcast, so all state that must outlive one call is kept in static fields.
 */
public class MusicSimpleR extends AppWidgetProvider {
    /**
     * Every scheduled update runs on the main thread through this handler, and scheduleUpdate uses
     * the same handler to cancel the task it posted earlier.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock millis of the last successful music app launch. It starts at zero, so the first
     * launch always passes the 5000 ms cooldown check.
     */
    public static long lastLaunchTime = 0;
    /**
     * Weak references let a finished progress thread be collected; performUpdate uses the entry to
     * interrupt a widget's old thread before it starts a new one.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> updateThreads = new ConcurrentHashMap<>();
    /**
     * Kept in step with callbackControllers under the same widget ID, so a callback can be
     * unregistered from the exact controller it was registered on, even after the active session
     * has changed.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> mediaCallbacks = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Last progress percentage per widget, written by updateMediaInfo.
     */
    public static final ConcurrentHashMap<Integer, Integer> progressByWidget = new ConcurrentHashMap<>();
    /**
     * Guards pendingUpdate, updatePending and the swap of progress threads. onReceive holds it for
     * its whole switch and scheduleUpdate takes it again; Java monitors are reentrant, so the
     * nested lock in the ACTION_MEDIA_UPDATE branch does not deadlock.
     */
    public static final Object lock = new Object();
    /**
     * Set to true whenever a task is posted; while it is true, non-immediate requests are dropped.
     * Volatile so that reads from other threads see the latest write.
     */
    public static volatile boolean updatePending = false;
    /**
     * The most recently posted task, kept so that a newer request can remove it from the handler
     * queue.
     */
    public static WidgetUpdateTask pendingUpdate = null;
    /**
     * Fallback colours used when the preferences hold no value for the icon or the background.
     */
    public static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000");
    public static final int DEFAULT_BG_COLOR = Color.parseColor("#f5ca00");

    /**
     * The service is started before the redraw, and the system-requested update is posted
     * immediately rather than delayed.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, MusicSimpleR.class, ThemeCheckerService.class);
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    /**
     * The appWidgetId argument is ignored: every ID of this provider is refreshed, because a size
     * change for one widget is handled by the same full pass.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        scheduleUpdate(context, appWidgetManager, WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSimpleR.class), true); // Immediate update on option change
    }

    /**
     * Called when the last widget of this provider is removed. It stops the monitor service and
     * detaches every media callback that is still registered.
     */
    @Override
    public final void onDisabled(Context context) {
        context.stopService(new Intent(context, MediaMonitorService.class));
        // Removing entries while iterating keySet is allowed on a ConcurrentHashMap, whose
        // iterator is weakly consistent and does not throw ConcurrentModificationException.
        for (Integer id : mediaCallbacks.keySet()) {
            MediaController.Callback callback = mediaCallbacks.remove(id);
            MediaController controller = callbackControllers.remove(id);
            // If either half of the pair is missing, the entry is only dropped from the maps.
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    /**
     * Coalesces redraws. For example, two ACTION_MEDIA_UPDATE broadcasts arriving 100 ms apart:
     * the first posts a 500 ms delayed task and sets updatePending; the second finds it pending
     * and returns, so only one redraw runs. Immediate requests are never skipped.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean immediate) {
        synchronized (lock) {
            if (updatePending && !immediate) {
                Log.d("MusicSimpleRNewTest", "Update already pending, skipping");
                return;
            }
            // Removes the earlier task so an immediate request does not leave a stale delayed task
            // to run after it. Removing a task that has already run does nothing.
            if (pendingUpdate != null) {
                mainHandler.removeCallbacks(pendingUpdate);
            }
            pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 9);
            updatePending = true;
            if (immediate) {
                Log.d("MusicSimpleRNewTest", "Scheduling immediate update");
                mainHandler.post(pendingUpdate);
            } else {
                Log.d("MusicSimpleRNewTest", "Scheduling delayed update");
                mainHandler.postDelayed(pendingUpdate, 500);
            }
        }
    }

    /**
     * For each ID, builds fresh views from the stored preferences and the widget's options, fills
     * them according to the notification-listener permission, and pushes them. With permission it
     * also restarts the progress thread and re-registers the media callback for that ID.
     */
    public final void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            Log.d("MusicSimpleRNewTest", "Performing update for widget ID: " + widgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            WidgetSizes sizes = new WidgetSizes(options, context, 1);
            RemoteViews views = getAppropriateLayout(context, widgetId);
            applyDimensions(views, sizes);

            boolean hasPermission = isMusicPermissionGranted(context);
            Log.d("MusicSimpleRNewTest", "Permission status for widget ID " + widgetId + ": " + hasPermission);

            if (hasPermission) {
                // With access granted, every music control is shown and the permission button is
                // hidden.
                views.setViewVisibility(R.id.musicInformationContainer, View.VISIBLE);
                views.setViewVisibility(R.id.music_widget_container, View.VISIBLE);
                views.setViewVisibility(R.id.circularProgress_widget, View.VISIBLE);
                views.setViewVisibility(R.id.songDescription, View.VISIBLE);
                views.setViewVisibility(R.id.songSinger, View.VISIBLE);
                views.setViewVisibility(R.id.prevBtn_widget, View.VISIBLE);
                views.setViewVisibility(R.id.playPauseBtn_widget, View.VISIBLE);
                views.setViewVisibility(R.id.playPauseContainer, View.VISIBLE);
                views.setViewVisibility(R.id.nextBtn_widget, View.VISIBLE);
                views.setViewVisibility(R.id.singlePermission_btn, View.GONE);
                Log.d("MusicSimpleRNewTest", "Showing music controls for widget ID: " + widgetId);

                // Play/pause, next and previous are wired only in this branch. The
                // permission-prompt layout gets no transport intents.
                setupButtons(context, views);

                Intent serviceIntent = new Intent(context, MediaMonitorService.class);
                // Starting the service can throw IllegalStateException, for example when a
                // foreground service start is not allowed. The catch lets the widget redraw go on,
                // and the log below runs either way.
                try {
                    context.startForegroundService(serviceIntent);
                } catch (IllegalStateException e) {
                    Log.e("MusicSimpleRNewTest", "Could not start media monitor service", e);
                }
                Log.d("MusicSimpleRNewTest", "Started MediaMonitorService for widget ID: " + widgetId);

                MediaController controller = getActiveController(context);
                if (controller != null) {
                    Log.d("MusicSimpleRNewTest", "Media controller found, updating media info");
                    // Text, cover, play/pause icon and progress ring are filled into views before
                    // anything is pushed.
                    updateMediaInfo(context, views, controller, sizes, widgetId);

                    // Under the lock, interrupts any live progress thread for this ID and clears
                    // its entry, so at most one thread is started per pass for a widget.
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

                    // The new thread runs ControllerProgressTask. Its map entry is written outside
                    // the lock, after the thread has started.
                    Thread updateThread = new Thread(new ControllerProgressTask(controller, widgetId, appWidgetManager, context, 2));
                    updateThread.start();
                    updateThreads.put(widgetId, new WeakReference<>(updateThread));

                    // A new callback is made on every pass, so the old one is first unregistered
                    // from the controller stored with it. Without this, repeated updates would
                    // pile callbacks onto the same session. The callback receives the full
                    // appWidgetIds array, not just this ID.
                    MediaController.Callback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 9);
                    MediaController.Callback oldCallback = mediaCallbacks.get(widgetId);
                    MediaController oldController = callbackControllers.get(widgetId);
                    if (oldCallback != null && oldController != null) {
                        oldController.unregisterCallback(oldCallback);
                    }
                    controller.registerCallback(callback);
                    mediaCallbacks.put(widgetId, callback);
                    callbackControllers.put(widgetId, controller);
                } else {
                    Log.d("MusicSimpleRNewTest", "No media controller found, resetting widget state");
                    // No active session, so placeholder text, an empty ring and default images are
                    // shown.
                    showPlaceholder(views, context, sizes);
                }
            } else {
                views.setViewVisibility(R.id.singlePermission_btn, View.VISIBLE);
                Log.d("MusicSimpleRNewTest", "Showing permission prompt for widget ID: " + widgetId);
                // Using widgetId as the request code keeps each widget's permission PendingIntent
                // separate, so FLAG_UPDATE_CURRENT on one widget does not replace another widget's
                // intent.
                Intent permIntent = MainActivity.createPermissionIntent(context, MusicSimpleR.class.getName(), "NOTIFICATION_LISTENER");
                PendingIntent permPendingIntent = PendingIntent.getActivity(context, widgetId, permIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Log.d("MusicSimpleRNewTest", TextFormatter.setClickAndLog(views, R.id.singlePermission_btn, permPendingIntent, "Set permission PendingIntent for widget ID: ", widgetId));
            }

            // Runs for both branches, so every ID is pushed with the views built in this pass.
            appWidgetManager.updateAppWidget(widgetId, views);
            Log.d("MusicSimpleRNewTest", "Updated widget ID: " + widgetId);
        }
    }

    /**
     * Foreground service that keeps an active-session listener registered and tells the provider,
     * by broadcast, that media state may have changed.
     */
    public static class MediaMonitorService extends Service {
        public static final int NO_FLAGS;
        /**
         * Null until the first onStartCommand. A non-null value stops later start commands from
         * adding a second listener.
         */
        public SessionsChangedListener sessionListener;

        static {
            NO_FLAGS = 0;
        }

        @Override
        public final IBinder onBind(Intent intent) {
            // Binding is not supported; the service is only started.
            return null;
        }

        @Override
        public final void onCreate() {
            super.onCreate();
            // Creating a channel that already exists with the same ID does not add a duplicate, so
            // this is harmless on each creation of the service.
            NotificationChannel channel = new NotificationChannel("music_widget_service", "Music Widget Service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_widget_service");
            builder.setContentTitle("Music Widget");
            builder.setContentText("Monitoring media playback");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // -1 is NotificationCompat.PRIORITY_LOW, which matches the low-importance channel on
            // older platforms.
            builder.setPriority(-1);
            // Runs in onCreate, before the first onStartCommand, because a service started with
            // startForegroundService must promote itself promptly.
            startForeground(1, builder.build());
            Log.d("MusicSimpleRNewTest", "MediaMonitorService started in foreground");
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (sessionListener == null) {
                // Registration needs the app's NotificationListener component to be enabled; if it
                // is not, the platform throws SecurityException.
                sessionListener = new SessionsChangedListener(this, 10);
                try {
                    mediaSessionManager.addOnActiveSessionsChangedListener(sessionListener, new ComponentName(this, NotificationListener.class));
                    // The listener only fires on later changes, so sessions that are already
                    // active are checked once right away.
                    notifyIfSessionActive();
                    Log.d("MusicSimpleRNewTest", "Media session listener added");
                } catch (SecurityException e) {
                    Log.e("MusicSimpleRNewTest", "Permission denied for media session listener", e);
                    // Without the permission the service stops itself, and START_NOT_STICKY keeps
                    // the system from restarting it. On the normal path START_STICKY asks for a
                    // restart if the process is killed.
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            return START_STICKY;
        }

        /**
         * Sends the provider an explicit ACTION_MEDIA_UPDATE broadcast only if at least one
         * session is active. With an empty list nothing is sent and the widget keeps its current
         * views.
         */
        public final void notifyIfSessionActive() {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> activeSessions = mediaSessionManager.getActiveSessions(new ComponentName(this, NotificationListener.class));
            if (!activeSessions.isEmpty()) {
                Intent updateIntent = new Intent(getApplicationContext(), MusicSimpleR.class);
                updateIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE");
                // onReceive turns this action into a non-immediate scheduleUpdate, so bursts of
                // these broadcasts are coalesced.
                sendBroadcast(updateIntent);
                Log.d("MusicSimpleRNewTest", "Sent media update broadcast");
                Log.d("MusicSimpleRNewTest", "Active media session found, broadcasting update");
            }
        }

        @Override
        public final void onDestroy() {
            // Unregisters the listener and clears the field, so a fresh listener is created if the
            // service starts again. Any exception on removal is logged and teardown goes on.
            if (sessionListener != null) {
                MediaSessionManager manager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    manager.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d("MusicSimpleRNewTest", "Media session listener removed");
                } catch (Exception e) {
                    Log.e("MusicSimpleRNewTest", "Error removing session listener", e);
                }
                sessionListener = null;
            }
            // The argument true also removes the ongoing notification.
            stopForeground(true);
            super.onDestroy();
            Log.d("MusicSimpleRNewTest", "MediaMonitorService destroyed");
        }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts such as onUpdate and onDisabled.
     * The switch below then handles this provider's own actions, and any other action matches no
     * case and does nothing more.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) {
            Log.w("MusicSimpleRNewTest", "Received null action in onReceive");
            return;
        }
        Log.d("MusicSimpleRNewTest", "Received action: " + action);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSimpleR.class);
        // When no widget is placed, widgetId is -1. Each branch builds every ID's layout from
        // that ID's own options.
        int widgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        // The controller is looked up once, before the lock, and every branch uses that same
        // instance.
        MediaController controller = getActiveController(context);

        synchronized (lock) {
            switch (action) {
                // Toggles play or pause through updateWidget, which also redraws every ID.
                case "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE":
                    updateWidget(context, controller, appWidgetManager, appWidgetIds, widgetId);
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_NEXT":
                    if (controller != null) {
                        Log.d("MusicSimpleRNewTest", "Skipping to next track");
                        // The redraw reads the controller right after the command is sent, so it
                        // shows whatever metadata the session reports at that moment.
                        controller.getTransportControls().skipToNext();
                        for (int id : appWidgetIds) {
                            WidgetSizes sizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 1);
                            RemoteViews nextViews = getAppropriateLayout(context, id);
                            setupButtons(context, nextViews);
                            applyDimensions(nextViews, sizes);
                            updateMediaInfo(context, nextViews, controller, sizes, id);
                            appWidgetManager.updateAppWidget(id, nextViews);
                        }
                    } else {
                        Log.w("MusicSimpleRNewTest", "No media controller for next action");
                    }
                    break;
                // Mirrors ACTION_NEXT, but sends skipToPrevious.
                case "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS":
                    if (controller != null) {
                        Log.d("MusicSimpleRNewTest", "Skipping to previous track");
                        controller.getTransportControls().skipToPrevious();
                        for (int id : appWidgetIds) {
                            WidgetSizes sizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 1);
                            RemoteViews prevViews = getAppropriateLayout(context, id);
                            setupButtons(context, prevViews);
                            applyDimensions(prevViews, sizes);
                            updateMediaInfo(context, prevViews, controller, sizes, id);
                            appWidgetManager.updateAppWidget(id, prevViews);
                        }
                    } else {
                        Log.w("MusicSimpleRNewTest", "No media controller for previous action");
                    }
                    break;
                case "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE":
                    // Delayed by 500 ms and dropped if an update is already pending.
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false); // Non-immediate update for broadcast
                    break;
            }
        }
    }

    /**
     * Builds the base views for one widget: it picks the layout from preferences, tints the
     * buttons and points the info area at the music app. Media content is filled in later by the
     * callers.
     */
    public static RemoteViews getAppropriateLayout(Context context, int widgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int iconColor = prefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        int bgColor = prefs.getInt("widget_bg_color", DEFAULT_BG_COLOR);
        int grayscaleColor = prefs.getInt("black_white_mode_color", Color.BLACK);
        // A false or missing value selects the draft layout, whose unlock button opens a store
        // page. Every other step below applies to both layouts.
        boolean isLicensed = prefs.getBoolean("MusicSimpleR", false);
        boolean isClearMaterial = prefs.getBoolean("material_you", false);
        RemoteViews views;

        Log.d("MusicSimpleRNewTest", "getAppropriateLayout: isLicensed=" + isLicensed + ", usesMaterialYou=" + isClearMaterial);

        if (!isLicensed) {
            views = new RemoteViews(context.getPackageName(), R.layout.draft_widget);
            Intent unlockIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), unlockIntent);
            // Request code 0 is shared by all widgets, so every unlock button uses the same
            // PendingIntent.
            PendingIntent unlockPendingIntent = PendingIntent.getActivity(context, 0, unlockIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Log.d("MusicSimpleRNewTest", TextFormatter.setClickAndLog(views, R.id.unlock_apps, unlockPendingIntent, "Returning unlicensed layout for widget ID: ", widgetId));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.music_widget);
            // The Material You branch only logs. The blurred background is toggled only in the
            // default branch, where it depends on improve_visibility.
            if (isClearMaterial) {
                Log.d("MusicSimpleRNewTest", "Using Material You layout for widget ID: " + widgetId);
            } else {
                Log.d("MusicSimpleRNewTest", "Using default layout for widget ID: " + widgetId);
                boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
                views.setViewVisibility(R.id.blurred_bg, improveVisibility ? View.VISIBLE : View.GONE);
            }
        }

        // Each colour keeps its RGB channels, and its alpha is forced to 255. For example, a
        // stored 0x80F5CA00 becomes the opaque 0xFFF5CA00.
        int iconR = Color.red(iconColor);
        int iconG = Color.green(iconColor);
        int iconB = Color.blue(iconColor);
        int finalIconColor = Color.argb(255, iconR, iconG, iconB);
        int bgR = Color.red(bgColor);
        int bgG = Color.green(bgColor);
        int bgB = Color.blue(bgColor);
        int finalBgColor = Color.argb(255, bgR, bgG, bgB);
        int grayscaleR = Color.red(grayscaleColor);
        int grayscaleG = Color.green(grayscaleColor);
        int grayscaleB = Color.blue(grayscaleColor);
        int finalGrayscaleColor = Color.argb(255, grayscaleR, grayscaleG, grayscaleB);

        // The previous and next backgrounds take the black-and-white colour, the play/pause
        // background takes the background colour, and its icon takes the icon colour.
        views.setInt(R.id.prevBtnContainer, "setColorFilter", finalGrayscaleColor);
        views.setInt(R.id.nextBtnContainer, "setColorFilter", finalGrayscaleColor);
        views.setInt(R.id.playPauseContainer, "setColorFilter", finalBgColor);
        views.setInt(R.id.playPauseBtn_widget, "setColorFilter", finalIconColor);

        SharedPreferences musicPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // Each widget can have its own player, stored under "music_app_" plus its ID. With no
        // stored package, a generic music-category launch intent is used.
        String selectedPackage = musicPrefs.getString("music_app_" + widgetId, null);
        Intent musicIntent = selectedPackage != null ? context.getPackageManager().getLaunchIntentForPackage(selectedPackage) : WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);

        // getLaunchIntentForPackage returns null for a package with no launchable activity, so the
        // info area is then left without a click action.
        if (musicIntent != null) {
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using widgetId as the request code gives each widget its own PendingIntent for its
            // chosen player.
            PendingIntent musicPendingIntent = PendingIntent.getActivity(context, widgetId, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.musicInformationContainer, musicPendingIntent);
            Log.d("MusicSimpleRNewTest", "Music intent set for widget ID: " + widgetId + ", package: " + selectedPackage);
        } else {
            Log.w("MusicSimpleRNewTest", "No music intent available for widget ID: " + widgetId);
        }

        return views;
    }

    /**
     * Wires play/pause, next and previous to broadcasts back to this provider. The PendingIntents
     * do not depend on the widget, so a tap on any widget acts on the one active controller.
     */
    public static void setupButtons(Context context, RemoteViews views) {
        Intent playPauseIntent = TextFormatter.createActionIntent(context, MusicSimpleR.class, "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE");
        PendingIntent playPausePending = PendingIntent.getBroadcast(context, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The Intent returned by attachButtonIntent is reused for the next button. Its action must
        // be set after this call and before getBroadcast, and the next call's result is reused the
        // same way for previous.
        Intent nextIntent = WidgetUtils.attachButtonIntent(views, R.id.playPauseBtn_widget, playPausePending, context, MusicSimpleR.class);

        nextIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_NEXT");
        // Request codes 0, 1 and 2, together with the distinct actions, keep the three broadcast
        // PendingIntents apart.
        PendingIntent nextPending = PendingIntent.getBroadcast(context, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent prevIntent = WidgetUtils.attachButtonIntent(views, R.id.nextBtn_widget, nextPending, context, MusicSimpleR.class);

        prevIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS");
        PendingIntent prevPending = PendingIntent.getBroadcast(context, 2, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.prevBtn_widget, prevPending);
        Log.d("MusicSimpleRNewTest", "Buttons set up with PendingIntents");
    }

    /**
     * Every button, spacer and album size is proportional to sizes.height. At scale 200, prev/next
     * buttons are 36 dp with 102 dp side margins and 21 dp bottom spacers. Play/pause is 46 dp
     * with a 16 dp spacer. The album container is 62 dp with a 16.8 dp top margin.
     */
    public static void applyDimensions(RemoteViews views, WidgetSizes sizes) {
        // The song text size and top margin follow heightStep, and the artist text size follows
        // width, so they do not scale with height like the buttons below.
        views.setViewLayoutMargin(R.id.songDescription, RemoteViews.MARGIN_TOP, sizes.heightStep, TypedValue.COMPLEX_UNIT_DIP);
        views.setTextViewTextSize(R.id.songDescription, TypedValue.COMPLEX_UNIT_DIP, sizes.heightStep);
        views.setTextViewTextSize(R.id.songSinger, TypedValue.COMPLEX_UNIT_DIP, sizes.width);

        float prevNextMargin = sizes.height * 0.51f;
        views.setViewLayoutMargin(R.id.prevBtn_widget, RemoteViews.MARGIN_END, prevNextMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.nextBtn_widget, RemoteViews.MARGIN_START, prevNextMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.prevBtnContainer, RemoteViews.MARGIN_END, prevNextMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.nextBtnContainer, RemoteViews.MARGIN_START, prevNextMargin, TypedValue.COMPLEX_UNIT_DIP);

        float prevNextBottomMargin = sizes.height * 0.105f;
        views.setViewLayoutMargin(R.id.prevBtnSpace, RemoteViews.MARGIN_BOTTOM, prevNextBottomMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.nextBtnSpace, RemoteViews.MARGIN_BOTTOM, prevNextBottomMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.prevBgSpace, RemoteViews.MARGIN_BOTTOM, prevNextBottomMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.nextBgSpace, RemoteViews.MARGIN_BOTTOM, prevNextBottomMargin, TypedValue.COMPLEX_UNIT_DIP);

        float playPauseBottomMargin = sizes.height * 0.08f;
        views.setViewLayoutMargin(R.id.playPauseBtnSpace, RemoteViews.MARGIN_BOTTOM, playPauseBottomMargin, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.playPauseBgSpace, RemoteViews.MARGIN_BOTTOM, playPauseBottomMargin, TypedValue.COMPLEX_UNIT_DIP);

        float prevNextSize = sizes.height * 0.18f;
        views.setViewLayoutWidth(R.id.prevBtn_widget, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.prevBtn_widget, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.prevBtnContainer, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.prevBtnContainer, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.nextBtn_widget, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.nextBtn_widget, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.nextBtnContainer, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.nextBtnContainer, prevNextSize, TypedValue.COMPLEX_UNIT_DIP);

        float playSize = sizes.height * 0.23f;
        views.setViewLayoutWidth(R.id.playPauseBtn_widget, playSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.playPauseBtn_widget, playSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.playPauseContainer, playSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.playPauseContainer, playSize, TypedValue.COMPLEX_UNIT_DIP);

        float albumTopMargin = sizes.height * 0.084f;
        views.setViewLayoutMargin(R.id.albumCoverContainer, RemoteViews.MARGIN_TOP, albumTopMargin, TypedValue.COMPLEX_UNIT_DIP);

        float albumContainerSize = sizes.height * 0.31f;
        views.setViewLayoutWidth(R.id.albumCoverContainer, albumContainerSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.albumCoverContainer, albumContainerSize, TypedValue.COMPLEX_UNIT_DIP);

        // The cover image follows widthStep, not height, so its size is set apart from the 0.31 ×
        // height container around it.
        float coverSize = sizes.widthStep;
        views.setViewLayoutWidth(R.id.albumCover_widget, coverSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.albumCover_widget, coverSize, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Play/pause toggle. STOPPED opens the music app and PLAYING pauses. Any other state, such as
     * PAUSED or BUFFERING, calls play. With a null playback state, no command is sent, but the
     * layout is still pushed. Every ID gets a layout built from its own options.
     */
    public static void updateWidget(Context context, MediaController controller, AppWidgetManager appWidgetManager, int[] appWidgetIds, int widgetId) {
        // With no session, the app is launched instead, subject to the launch cooldown.
        if (controller == null) {
            Log.d("MusicSimpleRNewTest", "No media controller, launching music app");
            launchMusicApp(context, widgetId);
        } else {
            PlaybackState state = controller.getPlaybackState();
            if (state != null) {
                // Only STOPPED launches the app. Any other non-playing state, such as NONE or
                // ERROR, sends play.
                if (state.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d("MusicSimpleRNewTest", "Media stopped, launching music app");
                    launchMusicApp(context, widgetId);
                } else if (state.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d("MusicSimpleRNewTest", "Pausing media");
                    controller.getTransportControls().pause();
                } else {
                    Log.d("MusicSimpleRNewTest", "Playing media");
                    controller.getTransportControls().play();
                }
            }
        }

        for (int id : appWidgetIds) {
            WidgetSizes sizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 1);
            RemoteViews views = getAppropriateLayout(context, id);
            setupButtons(context, views);
            applyDimensions(views, sizes);
            // The playback state is read again here. If it is now null, the fresh views keep their
            // layout defaults, and no placeholder text is set.
            if (controller != null && controller.getPlaybackState() != null) {
                updateMediaInfo(context, views, controller, sizes, id);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Fills the idle look: fixed prompt text, a ring at 0 progress, the play icon and the default
     * album art. Visibility is not changed here.
     */
    public static void showPlaceholder(RemoteViews views, Context context, WidgetSizes sizes) {
        views.setTextViewText(R.id.songDescription, "No music playing");
        views.setTextViewText(R.id.songSinger, "Tap to play");
        int progressColor = getProgressColor(context);
        // If the ring bitmap is null or recycled, the ring view keeps whatever image the layout
        // already had.
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, 0, sizes.widthStep, progressColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.circularProgress_widget, progressBitmap);
        }
        views.setImageViewResource(R.id.playPauseBtn_widget, R.drawable.play_btn_widget_icon);
        views.setImageViewResource(R.id.albumCover_widget, R.drawable.defaultalbumart);
    }

    /**
     * Chooses the ring colour from two settings. With Material You on, it uses the dark or light
     * primary colour to match night mode; with it off, night mode uses colorPrimary and day mode
     * uses dark_colorPrimary.
     */
    public static int getProgressColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isClearMaterial = prefs.getBoolean("material_you", false);
        // The mask keeps only the night bits of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as day.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        if (isClearMaterial) {
            return isNightMode ? context.getColor(R.color.md_theme_dark_primary) : context.getColor(R.color.md_theme_light_primary);
        } else {
            return isNightMode ? context.getColor(R.color.colorPrimary) : context.getColor(R.color.dark_colorPrimary);
        }
    }

    /**
     * Returns the first active session, or null when there is no permission, no manager, no active
     * session or a SecurityException. The permission check runs first, so the usual
     * missing-permission case does not reach the exception path.
     */
    public static MediaController getActiveController(Context context) {
        if (!isMusicPermissionGranted(context)) {
            Log.w("MusicSimpleRNewTest", "Permission not granted, cannot access media controller");
            return null;
        }
        MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (manager != null) {
            try {
                List<MediaController> controllers = manager.getActiveSessions(new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    Log.d("MusicSimpleRNewTest", "Active media controller found");
                    return controllers.get(0);
                }
                Log.d("MusicSimpleRNewTest", "No active media controllers found");
            } catch (SecurityException e) {
                Log.e("MusicSimpleRNewTest", "Permission denied for media controller", e);
            }
        } else {
            Log.w("MusicSimpleRNewTest", "MediaSessionManager is null");
        }
        return null;
    }

    /**
     * Reads the colon-separated list of enabled notification listener components and checks
     * whether this package name appears in it as a substring. A null setting counts as not
     * granted.
     */
    public static boolean isMusicPermissionGranted(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean granted = enabledListeners != null && enabledListeners.contains(context.getPackageName());
        Log.d("MusicSimpleRNewTest", "isMusicPermissionGranted: " + granted + ", enabledListeners: " + enabledListeners);
        return granted;
    }

    /**
     * Fills title, artist, play/pause icon, cover and progress ring from the controller. If
     * metadata or playback state is missing, it falls back to the placeholder and leaves
     * progressByWidget unchanged.
     */
    public static void updateMediaInfo(Context context, RemoteViews views, MediaController controller, WidgetSizes sizes, int widgetId) {
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();
        if (metadata == null || state == null) {
            Log.d("MusicSimpleRNewTest", "Metadata or playback state is null, resetting widget");
            showPlaceholder(views, context, sizes);
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        int maxLength = 15;
        int maxArtistLength = 25;
        // Only titles longer than 15 characters and artists longer than 25 are passed to truncate.
        // Shorter strings are shown as they are.
        if (title != null && title.length() > maxLength) {
            title = WidgetUtils.truncate(title, 0, maxLength, new StringBuilder(), "...");
        }
        if (artist != null && artist.length() > maxArtistLength) {
            artist = WidgetUtils.truncate(artist, 0, maxArtistLength, new StringBuilder(), "...");
        }
        // A null or all-whitespace value shows the placeholder text instead, so a blank title
        // still reads "No music playing".
        views.setTextViewText(R.id.songDescription, title != null && !title.trim().isEmpty() ? title : "No music playing");
        views.setTextViewText(R.id.songSinger, artist != null && !artist.trim().isEmpty() ? artist : "Tap to play");
        Log.d("MusicSimpleRNewTest", "Updated title: " + (title != null ? title : "Unknown Title") + ", artist: " + (artist != null ? artist : "Unknown Artist"));

        // Only STATE_PLAYING shows the pause icon. Buffering, paused and every other state show
        // play.
        boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
        views.setImageViewResource(R.id.playPauseBtn_widget, isPlaying ? R.drawable.pause_icon_for_widget : R.drawable.play_btn_widget_icon);
        Log.d("MusicSimpleRNewTest", "Playback state: " + (isPlaying ? "Playing" : "Paused"));

        Bitmap albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (albumArt != null) {
            // Scales by the smaller ratio so the whole image fits a minSize square and keeps its
            // aspect ratio. For example, with a 600×300 image and minSize 120: min(0.2, 0.4) =
            // 0.2, which gives 120×60.
            int reqSize = sizes.minSize;
            Bitmap resizedBitmap = null;
            try {
                int width = albumArt.getWidth();
                int height = albumArt.getHeight();
                float scale = Math.min((float) reqSize / width, (float) reqSize / height);
                int newWidth = Math.round(width * scale);
                int newHeight = Math.round(height * scale);
                resizedBitmap = Bitmap.createScaledBitmap(albumArt, newWidth, newHeight, true);
            } catch (Exception e) {
                Log.e("MusicSimpleRNewTest", "Error resizing bitmap", e);
            }
            if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                views.setImageViewBitmap(R.id.albumCover_widget, resizedBitmap);
            }
        } else {
            // With no album art, the music logo is shown rather than the placeholder art.
            views.setImageViewResource(R.id.albumCover_widget, R.drawable.defaultmusiclogo);
        }

        int progressColor = getProgressColor(context);
        // getLong returns 0 when the duration key is absent, and the duration > 0 check then gives
        // 0 progress.
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long position = state.getPosition();
        // The product is computed in long before the division. For example, position 90000 ms and
        // duration 240000 ms give 9000000 / 240000 = 37.
        int progress = (duration > 0) ? (int) (position * 100 / duration) : 0;
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, progress, sizes.widthStep, progressColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.circularProgress_widget, progressBitmap);
        }
        progressByWidget.put(widgetId, progress);
        Log.d("MusicSimpleRNewTest", "Updated progress for widget ID " + widgetId + ": " + progress);
    }

    /**
     * Applies a 5-second cooldown shared by all widgets through the static field. For example,
     * after a launch at 10000 ms, a tap at 13000 ms is ignored and one at 15000 ms goes through.
     */
    public static void launchMusicApp(Context context, int widgetId) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 5000) {
            Log.d("MusicSimpleRNewTest", "Music app launch prevented - cooldown period");
            return;
        }
        // Resolves the player the same way as getAppropriateLayout: the stored package for this
        // widget first, otherwise the generic music-category intent.
        SharedPreferences prefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String selectedPackage = prefs.getString("music_app_" + widgetId, null);
        Intent musicIntent = selectedPackage != null ? context.getPackageManager().getLaunchIntentForPackage(selectedPackage) : WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        if (musicIntent != null) {
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(musicIntent);
                // The timestamp is updated only after startActivity succeeds, so a failed launch
                // does not start the cooldown.
                lastLaunchTime = currentTime;
                Log.d("MusicSimpleRNewTest", "Launched music app: " + selectedPackage);
            } catch (Exception e) {
                Log.e("MusicSimpleRNewTest", "Error launching music app", e);
            }
        } else {
            Log.w("MusicSimpleRNewTest", "No music app intent available");
        }
    }
}
