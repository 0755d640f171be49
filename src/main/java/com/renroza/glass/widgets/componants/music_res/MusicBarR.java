/*
 * Drives a home-screen music widget: the provider reads the active media session through
 * MediaSessionManager, which needs notification-listener access. It builds each widget's
 * RemoteViews with sizes scaled from that widget's options and turns button taps into
 * transport-control calls. A nested foreground service listens for session changes and broadcasts
 * an update action back to the provider. Full redraws are queued by scheduleUpdate under
 * updateLock and run later on the main looper. Static maps keyed by widget id hold progress
 * threads, registered controller callbacks, the controller each callback sits on, and the last
 * progress percent; onDeleted and onDisabled clear them.
 */
package com.renroza.glass.widgets.componants.music_res;

import receivers.TimeTickReceiver;

import app.musicwidget.ProgressRunnable;
import app.musicwidget.SessionsChangedListener;

import musicwidget.WidgetSizes;
import retry.CallbackRetryRunnable;

import widgetupdate.MediaControllerCallback;
import widgetupdate.RetryRunnable;
import widgetupdate.WidgetUpdateRunnable;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import utils.WidgetUtils;

/**
 * The system creates a new receiver object for each broadcast, so everything that must outlive one
 * call is kept in static fields shared by all widget ids of this provider.
 */
public class MusicBarR extends AppWidgetProvider {
    /**
     * Registered at most once, in onUpdate, and set back to null if registration throws so that a
     * later onUpdate tries again; onDisabled unregisters it.
     */
    public static TimeTickReceiver permissionReceiver;
    /**
     * Main-looper handler that runs every queued update, callback registration and retry in this
     * class, so MediaController callbacks and widget redraws all happen on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time in milliseconds of the last successful launch in launchMusicApp; 0 means
     * none yet, and launches within 3000 ms of it are ignored.
     */
    public static long lastLaunchTime = 0;
    /**
     * Weak references, so a finished thread is not kept alive just by this map; stopProgressThread
     * interrupts the thread and removes its entry.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> progressThreads = new ConcurrentHashMap<>();
    /**
     * The callback currently registered for each widget id; registerCallbackWithRetry writes this
     * map together with callbackControllers, and only when registration succeeds.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> controllerCallbacks = new ConcurrentHashMap<>();
    /**
     * Controller on which each widget's callback was registered, so unregistration reaches that
     * controller even after a different session has become the active one.
     */
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Last progress percent per widget, computed in updateWidgets; for example, 30000 ms played of
     * 120000 ms gives 25.
     */
    public static final ConcurrentHashMap<Integer, Integer> widgetProgress = new ConcurrentHashMap<>();

    /**
     * Guards pendingUpdate and updatePending; onReceive also holds it while dispatching, and Java
     * monitors are re-entrant, so scheduleUpdate can lock it again from inside a handler.
     */
    public static final Object updateLock = new Object();
    /**
     * Set to true whenever an update is queued; while it is true, non-forced scheduleUpdate calls
     * return without queuing anything.
     */
    public static volatile boolean updatePending = false;
    /**
     * The most recently queued update runnable, kept so the next scheduleUpdate can cancel it with
     * removeCallbacks before queuing a replacement.
     */
    public static WidgetUpdateRunnable pendingUpdate = null;

    /**
     * Fallback colors used by updateWidgets when the default preferences have no stored icon or
     * background color.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * Does nothing when no entry exists for the id; otherwise the entry is removed even when the
     * referenced thread is already dead or has been collected.
     */
    public static void stopProgressThread(int widgetId) {
        WeakReference<Thread> threadRef = progressThreads.get(widgetId);
        if (threadRef != null) {
            Thread thread = threadRef.get();
            if (thread != null && thread.isAlive()) {
                // Interrupting asks the thread to stop; join then waits up to one second, so a
                // call on the main thread can block that long.
                thread.interrupt();
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    // Restores the caller's interrupt flag, which catching InterruptedException
                    // clears, so code further up can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
            progressThreads.remove(widgetId);
            Log.d("MusicBarRFixed", "Cleaned up progress thread for widget: " + widgetId);
        }
    }

    /**
     * Foreground service started from onUpdate and stopped in onDisabled; it keeps a
     * session-change listener registered for as long as it runs.
     */
    public static class MediaMonitorService extends Service {
        public static final int defaultFlags = 0;
        /**
         * A non-null value makes startSessionListener return early; onDestroy removes the listener
         * from the session manager and then clears this field.
         */
        public SessionsChangedListener sessionListener;
        /**
         * Posted 5000 ms after a SecurityException from listener registration; kept so onDestroy
         * can cancel it before it runs.
         */
        public RetryRunnable retryRunnable;
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public final void onCreate() {
            super.onCreate();
            Log.d("MusicBarRFixed", "MediaMonitorService onCreate");
            // Low importance, plus no badge, sound, lights or vibration, keeps the ongoing
            // notification quiet.
            NotificationChannel channel = new NotificationChannel(
                    "music_widget_service",
                    "Music Widget Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Monitors music playback for widget updates");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_widget_service")
                    .setContentTitle("Music Widget Active")
                    .setContentText("Monitoring media playback")
                    .setSmallIcon(2131755008)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setShowWhen(false);

            // Notification id 1 identifies this service's ongoing notification;
            // stopForeground(true) in onDestroy removes it.
            startForeground(1, builder.build());
            Log.d("MusicBarRFixed", "MediaMonitorService started in foreground");
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("MusicBarRFixed", "MediaMonitorService onStartCommand");
            startSessionListener();
            return START_STICKY;
        }

        public final void startSessionListener() {
            if (sessionListener != null) {
                Log.d("MusicBarRFixed", "Session listener already exists");
                return;
            }

            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            // Without a session manager no listener can exist, so the service stops itself instead
            // of staying in the foreground doing nothing.
            if (mediaSessionManager == null) {
                Log.e("MusicBarRFixed", "MediaSessionManager is null");
                stopSelf();
                return;
            }

            sessionListener = new SessionsChangedListener(this, 5);
            try {
                // Registration names the notification listener component; the platform throws
                // SecurityException when that listener is not enabled for this app, which the
                // catch below handles.
                mediaSessionManager.addOnActiveSessionsChangedListener(
                        sessionListener,
                        new ComponentName(this, NotificationListener.class)
                );
                Log.d("MusicBarRFixed", "Media session listener added successfully");
                // Checks sessions right after registering, so players that were already running
                // update the widget without waiting for the first change event.
                checkActiveSessions();
            } catch (SecurityException e) {
                Log.e("MusicBarRFixed", "Permission denied for media session listener", e);
                // Schedules another attempt in 5000 ms instead of giving up, so access granted
                // later can still be picked up.
                retryRunnable = new RetryRunnable(this, 0);
                handler.postDelayed(retryRunnable, 5000);
            }
        }

        /**
         * Sends the update broadcast without the "immediate" extra, so onReceive takes the
         * debounced scheduleUpdate path. Any exception, including a missing session manager, is
         * only logged.
         */
        public final void checkActiveSessions() {
            try {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                        new ComponentName(this, NotificationListener.class)
                );
                Log.d("MusicBarRFixed", "Active controllers found: " + controllers.size());

                // Nothing is sent when no session is active; the widget keeps whatever it last
                // showed.
                if (!controllers.isEmpty()) {
                    // The explicit target class makes the broadcast reach only this provider.
                    Intent updateIntent = new Intent(getApplicationContext(), MusicBarR.class);
                    updateIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE");
                    sendBroadcast(updateIntent);
                    Log.d("MusicBarRFixed", "Sent media update broadcast");
                }
            } catch (Exception e) {
                Log.e("MusicBarRFixed", "Error checking active sessions", e);
            }
        }

        @Override
        public final void onDestroy() {
            Log.d("MusicBarRFixed", "MediaMonitorService onDestroy");
            if (retryRunnable != null) {
                handler.removeCallbacks(retryRunnable);
                retryRunnable = null;
            }

            if (sessionListener != null) {
                try {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                    if (mediaSessionManager != null) {
                        mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                    }
                    Log.d("MusicBarRFixed", "Media session listener removed");
                } catch (Exception e) {
                    Log.e("MusicBarRFixed", "Error removing session listener", e);
                }
                sessionListener = null;
            }

            stopForeground(true);
            super.onDestroy();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("MusicBarRFixed", "onUpdate called for widget IDs: " + Arrays.toString(appWidgetIds));
        Intent serviceIntent = new Intent(context, MediaMonitorService.class);
        // On recent Android versions a foreground-service start from the background can be refused
        // with an IllegalStateException subclass; catching it keeps the widget redraw below from
        // being skipped.
        try {
            context.startForegroundService(serviceIntent);
        } catch (IllegalStateException e) {
            Log.e("MusicBarRFixed", "Could not start media monitor service", e);
        }
        Log.d("MusicBarRFixed", "Ensured MediaMonitorService is running");
        ServiceHelper.startServiceIfNotStarted(context, MusicBarR.class, ThemeCheckerService.class);

        // Register permission receiver once
        if (permissionReceiver == null) {
            // The receiver is built with this provider object, and the static field keeps that
            // object reachable for as long as the receiver stays registered.
            permissionReceiver = new TimeTickReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.security.IKeystoreService.PERMISSION_GRANTED");
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            try {
                context.registerReceiver(permissionReceiver, filter);
                Log.d("MusicBarRFixed", "Permission change receiver registered");
            } catch (Exception e) {
                Log.e("MusicBarRFixed", "Error registering permission receiver", e);
                // Clearing the field means the next onUpdate attempts registration again.
                permissionReceiver = null;
            }
        }

        // Force immediate update
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    // Debounced update scheduling; a forced update runs right away
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean force) {
        // Example: a non-forced call queues an update with a 150 ms delay and sets updatePending;
        // a second non-forced call made before anything resets the flag returns here without
        // queuing. A forced call always passes this check.
        synchronized (updateLock) {
            if (updatePending && !force) {
                Log.d("MusicBarRFixed", "Update already pending, skipping unless forced");
                return;
            }

            // Cancel any pending update
            if (pendingUpdate != null) {
                // Removing the queued runnable means only the newest request runs, and the
                // cancelled one's widget ids, context and manager are dropped along with it.
                mainHandler.removeCallbacks(pendingUpdate);
            }

            long delay = force ? 0 : 150;

            pendingUpdate = new WidgetUpdateRunnable(this, appWidgetIds, context, appWidgetManager);
            updatePending = true;

            Log.d("MusicBarRFixed", "Scheduling update with delay: " + delay + "ms, force: " + force);

            if (force) {
                // A forced update is posted without delay, behind whatever the main looper already
                // has queued.
                mainHandler.post(pendingUpdate);
            } else {
                mainHandler.postDelayed(pendingUpdate, delay);
            }
        }
    }

    // Builds the full layout for each widget and pushes it
    public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget gets a newly built RemoteViews that is sent with updateAppWidget, so
        // anything not set in this pass returns to the layout's defaults.
        for (int appWidgetId : appWidgetIds) {
            Log.d("MusicBarRFixed", "Performing update for widget ID: " + appWidgetId);

            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // minSize from this object drives every dimension below; the ids come from the
            // widget's current options bundle.
            WidgetSizes widgetSizeInfo = new WidgetSizes(options, context, 1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Colors come from the default shared preferences, with the class defaults used when a
            // key is absent.
            int iconColor = prefs.getInt("widget_icon_color", defaultIconColor);
            int bgColor = prefs.getInt("widget_bg_color", defaultBgColor);
            prefs.getBoolean("black_white_mode", false);
            int blackWhiteColor = prefs.getInt("black_white_mode_color", Color.BLACK);
            // A boolean stored under the key "MusicBarR" selects the layout: false gives the
            // alternate layout, whose click opens the store details page for this app's package.
            boolean isPaid = prefs.getBoolean("MusicBarR", false);

            Log.d("MusicBarRFixed", "getAppropriateLayout: isLicensed=" + isPaid +
                    ", usesMaterialYou=" + prefs.getBoolean("material_you", false));

            RemoteViews views;
            if (!isPaid) {
                views = new RemoteViews(context.getPackageName(), 2131558896);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                // Request code 0 is shared by all widgets, which is fine because every widget gets
                // the same store intent.
                views.setOnClickPendingIntent(2131363415, PendingIntent.getActivity(context, 0, marketIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                Log.d("MusicBarRFixed", "Returning unlicensed layout for widget ID: " + appWidgetId);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.music_bar_r);
                if (prefs.getBoolean("improve_visibility", false)) {
                    views.setViewVisibility(2131361978, View.VISIBLE);
                } else {
                    views.setViewVisibility(2131361978, View.GONE);
                }
                // Alpha is forced to 255 and the RGB is kept, so a stored 0x80FF0000 is drawn as
                // 0xFFFF0000.
                int opaqueIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
                int opaqueBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                int opaqueBlackWhiteColor = Color.argb(255, Color.red(blackWhiteColor), Color.green(blackWhiteColor),
                        Color.blue(blackWhiteColor));
                // RemoteViews.setInt invokes the named view method by reflection when the widget
                // is inflated, tinting these views.
                views.setInt(2131362743, "setColorFilter", opaqueBgColor);
                views.setInt(R.id.media_play_pause, "setColorFilter", opaqueIconColor);
                views.setInt(2131362744, "setColorFilter", opaqueBlackWhiteColor);

                // The chosen player is stored per widget under "music_app_" plus the id, for
                // example "music_app_42". With no stored choice, a generic music-category launch
                // intent is built instead.
                SharedPreferences selectedPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
                String selectedPackage = selectedPrefs.getString("music_app_" + appWidgetId, null);
                Intent musicIntent = selectedPackage != null ? context.getPackageManager().getLaunchIntentForPackage(selectedPackage) :
                        WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
                // getLaunchIntentForPackage returns null when the stored package is not installed
                // or has no launcher activity; in that case no click action is attached.
                if (musicIntent != null) {
                    musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Using the widget id as request code keeps each widget's PendingIntent
                    // separate, so with FLAG_UPDATE_CURRENT one widget's player choice does not
                    // overwrite another's.
                    views.setOnClickPendingIntent(2131362863, PendingIntent.getActivity(context, appWidgetId, musicIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    Log.d("MusicBarRFixed", "Music intent set for widget ID: " + appWidgetId + ", package: " + selectedPackage);
                } else {
                    Log.w("MusicBarRFixed", "No music intent available for widget ID: " + appWidgetId);
                }
            }

            // Scale every element relative to the widget size
            Log.d("MusicBarRFixed", "Applying dimensions: widgetSize=" + widgetSizeInfo.minSize
                    + ", waveWidth=" + widgetSizeInfo.widthStep);
            // Every dimension is a fixed multiple of minSize in dp. For size 100: album 75.5,
            // album frame 78 with start margin 13, title text 17 and artist text 14, text start
            // margin 106, buttons 50, and play/pause backgrounds 180. These RemoteViews layout
            // setters exist only from API level 31.
            float size = widgetSizeInfo.minSize;
            views.setViewLayoutHeight(2131362863, size, TypedValue.COMPLEX_UNIT_DIP);
            float albumSize = 0.755F * size;
            views.setViewLayoutWidth(R.id.image_album, albumSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.image_album, albumSize, TypedValue.COMPLEX_UNIT_DIP);
            float albumFrameSize = 0.78F * size;
            views.setViewLayoutWidth(2131361880, albumFrameSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131361880, albumFrameSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(2131361880, RemoteViews.MARGIN_START, 0.13F * size, TypedValue.COMPLEX_UNIT_DIP);
            views.setTextViewTextSize(R.id.media_title, TypedValue.COMPLEX_UNIT_DIP, 0.17F * size);
            views.setTextViewTextSize(R.id.artist_title, TypedValue.COMPLEX_UNIT_DIP, 0.14F * size);
            float textStartMargin = 1.06F * size;
            views.setViewLayoutMargin(R.id.artist_title, RemoteViews.MARGIN_START, textStartMargin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.media_title, RemoteViews.MARGIN_START, textStartMargin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.artist_title, RemoteViews.MARGIN_TOP, 0.21F * size, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.media_title, RemoteViews.MARGIN_BOTTOM, 0.26F * size, TypedValue.COMPLEX_UNIT_DIP);
            float buttonSize = 0.5F * size;
            views.setViewLayoutHeight(R.id.previous, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.previous, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.previous, RemoteViews.MARGIN_END, size * 1.25F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.next, RemoteViews.MARGIN_END, 0.2F * size, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.play_pause_container, RemoteViews.MARGIN_END, 0.715F * size, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.next, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.next, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.play_pause_container, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.play_pause_container, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            float backgroundSize = 1.8F * size;
            views.setViewLayoutHeight(R.id.media_play_pause, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.media_play_pause, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131362742, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(2131362742, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131362743, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(2131362743, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131362744, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(2131362744, backgroundSize, TypedValue.COMPLEX_UNIT_DIP);

            // Check permission and update UI
            boolean hasPermission = isPermissionGranted(context);
            Log.d("MusicBarRFixed", "Permission status for widget ID " + appWidgetId + ": " + hasPermission);

            if (hasPermission) {
                // Show music controls and hide permission prompt
                views.setViewVisibility(2131362863, View.VISIBLE);
                views.setViewVisibility(R.id.progressTxtm, View.GONE);
                views.setViewVisibility(R.id.image_album, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.VISIBLE);
                views.setViewVisibility(R.id.btn_allow_permission, View.GONE);

                Log.d("MusicBarRFixed", "Showing music controls for widget ID: " + appWidgetId);

                // All three buttons send broadcasts with no widget id, and onReceive applies them
                // to every widget of this provider. Request codes 0, 1 and 2 keep the three
                // PendingIntents apart.
                Intent playPauseIntent = new Intent(context, MusicBarR.class);
                playPauseIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE");
                PendingIntent playPausePending = PendingIntent.getBroadcast(context, 0, playPauseIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.play_pause_container, playPausePending);

                Intent nextIntent = new Intent(context, MusicBarR.class);
                nextIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_NEXT");
                PendingIntent nextPending = PendingIntent.getBroadcast(context, 1, nextIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.next, nextPending);

                Intent prevIntent = new Intent(context, MusicBarR.class);
                prevIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS");
                PendingIntent prevPending = PendingIntent.getBroadcast(context, 2, prevIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.previous, prevPending);

                Log.d("MusicBarRFixed", "Buttons set up with PendingIntents");

                // Get media controller and determine state
                MediaController activeController = getMediaController(context);
                if (activeController != null) {
                    MediaMetadata metadata = activeController.getMetadata();
                    PlaybackState playbackState = activeController.getPlaybackState();
                    if (metadata != null && playbackState != null) {
                        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                        // Valid means the title is not blank, the artist is not null, and neither
                        // equals the literal text "null"; any other case falls through to
                        // resetWidgetState.
                        boolean hasValidMetadata = title != null && !title.trim().isEmpty() && artist != null &&
                                !title.equals("null") && !artist.equals("null");

                        if (hasValidMetadata) {
                            Log.d("MusicBarRFixed", "Media controller found with valid metadata, updating media info");

                            views.setViewVisibility(R.id.media_title, View.VISIBLE);
                            views.setViewVisibility(R.id.artist_title, View.VISIBLE);

                            // Get fresh metadata and state
                            metadata = activeController.getMetadata();
                            playbackState = activeController.getPlaybackState();

                            if (metadata != null && playbackState != null) {
                                title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                                artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);

                                // Each field has its own fallback text. resetWidgetState is used
                                // only when both fall back, so a missing artist alone still shows
                                // the title with "Tap to Play".
                                String displayTitle = title != null && !title.trim().isEmpty() && !title.equals("null")
                                        ? truncateTitle(title)
                                        : "No Music Playing";
                                String displayArtist = artist != null && !artist.trim().isEmpty() && !artist.equals("null")
                                        ? truncateTitle(artist)
                                        : "Tap to Play";

                                if (displayTitle.equals("No Music Playing") && displayArtist.equals("Tap to Play")) {
                                    resetWidgetState(views);
                                } else {
                                    views.setTextViewText(R.id.media_title, displayTitle);
                                    views.setTextViewText(R.id.artist_title, displayArtist);
                                    Log.d("MusicBarRFixed", "Updated title: " + displayTitle + ", artist: " + displayArtist);

                                    // Update play/pause state
                                    boolean isPlaying = playbackState.getState() == PlaybackState.STATE_PLAYING;
                                    // The background is set before the icon; the icon shows pause
                                    // while playing and play in every other state.
                                    views.setImageViewResource(R.id.play_pause_container, R.drawable.play_pause_background);
                                    Log.d("MusicBarRFixed", "Playback state: " + (isPlaying ? "Playing" : "Paused"));

                                    views.setImageViewResource(R.id.media_play_pause,
                                            isPlaying ? R.drawable.pause_24px : R.drawable.play_arrow_24px);

                                    // Handle album art
                                    Bitmap albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                                    Bitmap resizedAlbumArt = null;
                                    if (albumArt != null) {
                                        try {
                                            // The session owner may have recycled the bitmap
                                            // already; a recycled bitmap cannot be scaled and also
                                            // ends in the placeholder.
                                            if (!albumArt.isRecycled()) {
                                                int originalWidth = albumArt.getWidth();
                                                int originalHeight = albumArt.getHeight();
                                                float scaleFactor = Math.min(
                                                        (float) widgetSizeInfo.minSize / originalWidth,
                                                        (float) widgetSizeInfo.minSize / originalHeight
                                                );
                                                int newWidth = Math.round(originalWidth * scaleFactor);
                                                int newHeight = Math.round(originalHeight * scaleFactor);
                                                resizedAlbumArt = Bitmap.createScaledBitmap(albumArt, newWidth, newHeight, true);
                                            }
                                        } catch (Exception e) {
                                            Log.e("MusicBarRFixed", "Error resizing bitmap", e);
                                        }
                                        if (resizedAlbumArt != null && !resizedAlbumArt.isRecycled()) {
                                            views.setImageViewBitmap(R.id.image_album, resizedAlbumArt);
                                        } else {
                                            views.setImageViewResource(R.id.image_album, R.drawable.music_not_supported_24px);
                                        }
                                    } else {
                                        views.setImageViewResource(R.id.image_album, R.drawable.music_not_supported_24px);
                                    }

                                    // Update progress
                                    long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                                    long position = playbackState.getPosition();
                                    if (isPlaying) {
                                        long timeDiff = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
                                        position += (long) (timeDiff * playbackState.getPlaybackSpeed());
                                    }
                                    int progress = duration > 0 ? (int) ((position * 100) / duration) : 0;
                                    String progressText = formatTime(position) + " / " + formatTime(duration);
                                    views.setTextViewText(R.id.progressTxtm, progressText);
                                    widgetProgress.put(appWidgetId, progress);
                                    Log.d("MusicBarRFixed", "Updated progress for widget ID " + appWidgetId + ": " + progress);
                                }
                            } else {
                                Log.d("MusicBarRFixed", "Metadata or playback state is null, resetting widget");
                                resetWidgetState(views);
                            }

                            // Start progress thread
                            stopProgressThread(appWidgetId);
                            Thread progressThread = new Thread(new ProgressRunnable(this, appWidgetId, activeController, appWidgetManager, context),
                                    WidgetUtils.indexedName(appWidgetId, "ProgressThread-"));
                            progressThread.start();
                            progressThreads.put(appWidgetId, new WeakReference<>(progressThread));

                            // Replace any previous callback of this widget
                            MediaController.Callback existingCallback = controllerCallbacks.get(appWidgetId);
                            MediaController previousController = callbackControllers.remove(appWidgetId);
                            if (existingCallback != null) {
                                try {
                                    (previousController != null ? previousController : activeController).unregisterCallback(existingCallback);
                                    Log.d("MusicBarRFixed", "Successfully removed previous callback for widget: " + appWidgetId);
                                } catch (Exception e) {
                                    Log.e("MusicBarRFixed", "Error removing previous callback for widget: " + appWidgetId, e);
                                } finally {
                                    controllerCallbacks.remove(appWidgetId);
                                }
                            }

                            // A new callback is registered on every full redraw that shows valid
                            // metadata; the maps record it only after registration succeeds.
                            MediaControllerCallback callback = new MediaControllerCallback(appWidgetId, appWidgetManager, context, this, appWidgetIds);
                            registerCallbackWithRetry(activeController, callback, appWidgetId, 0);
                        } else {
                            // Each of the idle branches makes the title and artist views visible
                            // and then shows the "No Music Playing" state.
                            Log.d("MusicBarRFixed", "Media controller found but no valid metadata, showing 'No Music Playing'");
                            views.setViewVisibility(R.id.media_title, View.VISIBLE);
                            views.setViewVisibility(R.id.artist_title, View.VISIBLE);
                            resetWidgetState(views);
                        }
                    } else {
                        Log.d("MusicBarRFixed",
                                "Media controller found but metadata/playback state is null, showing 'No Music Playing'");
                        views.setViewVisibility(R.id.media_title, View.VISIBLE);
                        views.setViewVisibility(R.id.artist_title, View.VISIBLE);
                        resetWidgetState(views);
                    }
                } else {
                    Log.d("MusicBarRFixed", "No media controller found, showing 'No Music Playing'");
                    views.setViewVisibility(R.id.media_title, View.VISIBLE);
                    views.setViewVisibility(R.id.artist_title, View.VISIBLE);
                    resetWidgetState(views);
                }
            } else {
                // Show permission prompt
                views.setViewVisibility(R.id.btn_allow_permission, View.VISIBLE);
                Log.d("MusicBarRFixed", "Showing permission prompt for widget ID: " + appWidgetId);
                Intent permissionIntent = MainActivity.createPermissionIntent(context, MusicBarR.class.getName(), "NOTIFICATION_LISTENER");
                PendingIntent permissionPendingIntent = PendingIntent.getActivity(context, appWidgetId, permissionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.btn_allow_permission, permissionPendingIntent);
                Log.d("MusicBarRFixed", "Set permission PendingIntent for widget ID: " + appWidgetId);
            }

            // A full update replaces whatever the host showed before for this widget.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d("MusicBarRFixed", "Updated widget ID: " + appWidgetId);
        }
    }

    /**
     * Changes only the play/pause images through partiallyUpdateAppWidget, which merges with the
     * views the host already has, so the title, art and sizes stay as they were. Errors are caught
     * per widget, so one failure does not stop the others.
     */
    public static void performImmediateUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("MusicBarRFixed", "Performing immediate update for widgets: " + Arrays.toString(appWidgetIds));

        for (int appWidgetId : appWidgetIds) {
            try {
                if (!isPermissionGranted(context)) {
                    Log.d("MusicBarRFixed", "No permission for immediate update, skipping widget: " + appWidgetId);
                    continue;
                }

                // The lookup runs for each widget but returns the same session, so every widget
                // shows the same playback state.
                MediaController activeController = getMediaController(context);
                if (activeController != null) {
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_bar_r);

                    // Only update playback state, not metadata
                    try {
                        PlaybackState state = activeController.getPlaybackState();
                        if (state != null) {
                            boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
                            views.setImageViewResource(R.id.play_pause_container, R.drawable.play_pause_background);
                            views.setImageViewResource(R.id.media_play_pause,
                                    isPlaying ? R.drawable.pause_24px : R.drawable.play_arrow_24px);
                            Log.d("MusicBarRFixed", "Updated playback state to: " + (isPlaying ? "Playing" : "Paused"));
                        }
                    } catch (Exception e) {
                        Log.e("MusicBarRFixed", "Error updating playback state only", e);
                    }

                    // Runs even when the state was null or could not be read; the views then hold
                    // no changes and the widget looks the same.
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                    Log.d("MusicBarRFixed", "Immediate state updated for widget: " + appWidgetId);
                } else {
                    Log.d("MusicBarRFixed", "No controller available for immediate update, widget: " + appWidgetId);
                }
            } catch (Exception e) {
                Log.e("MusicBarRFixed", "Error in immediate update for widget: " + appWidgetId, e);
            }
        }
    }

    /**
     * The callback runs on mainHandler. On failure with attempt below 3, a retry is posted after
     * (attempt+1)*1000 ms, so 1, 2 and 3 s for attempts 0, 1 and 2. The runnable receives the
     * current attempt number.
     */
    public final void registerCallbackWithRetry(MediaController controller, MediaControllerCallback callback, int appWidgetId, int attempt) {
        try {
            controller.registerCallback(callback, mainHandler);
            // Both maps are written only after registerCallback returns, so a failed attempt
            // leaves no record to unregister later.
            controllerCallbacks.put(appWidgetId, callback);
            callbackControllers.put(appWidgetId, controller);
            Log.d("MusicBarRFixed", "Successfully registered callback for widget: " + appWidgetId);
        } catch (Exception e) {
            Log.e("MusicBarRFixed", "Failed to register callback for widget: " + appWidgetId + ", attempt: " + (attempt + 1), e);
            if (attempt < 3) {
                mainHandler.postDelayed(new CallbackRetryRunnable(this, controller, callback, appWidgetId, attempt), (attempt + 1) * 1000);
            } else {
                Log.e("MusicBarRFixed", "Failed to register callback after 3 attempts for widget: " + appWidgetId);
            }
        }
    }

    /**
     * After skipping, two full redraws are posted at 50 and 200 ms, because the player may report
     * the new track late. These go straight to mainHandler and bypass scheduleUpdate's debounce.
     */
    public final void handleNext(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MediaController activeController = getMediaController(context);
        if (activeController != null) {
            Log.d("MusicBarRFixed", "Skipping to next track");
            activeController.getTransportControls().skipToNext();

            // Schedule multiple updates with different delays
            mainHandler.postDelayed(new WidgetUpdateRunnable(6, appWidgetManager, context, this, appWidgetIds), 50);
            mainHandler.postDelayed(new WidgetUpdateRunnable(7, appWidgetManager, context, this, appWidgetIds), 200);
        } else {
            Log.w("MusicBarRFixed", "No media controller for next action");
        }
    }

    /**
     * PLAYING pauses; STOPPED or NONE launches the first widget's chosen player; any other state
     * plays. In all three cases two redraws are queued. A null state or no controller only
     * launches the player. appWidgetIds must not be empty, which onReceive ensures.
     */
    public final void handlePlayPause(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("MusicBarRFixed", "Handling play/pause action");

        MediaController activeController = getMediaController(context);

        if (activeController != null) {
            PlaybackState state = activeController.getPlaybackState();
            if (state != null) {
                int currentState = state.getState();
                Log.d("MusicBarRFixed", "Current playback state: " + currentState);

                if (currentState != PlaybackState.STATE_STOPPED && currentState != PlaybackState.STATE_NONE) {
                    if (currentState == PlaybackState.STATE_PLAYING) {
                        Log.d("MusicBarRFixed", "Pausing media");
                        activeController.getTransportControls().pause();
                    } else {
                        Log.d("MusicBarRFixed", "Playing media");
                        activeController.getTransportControls().play();
                    }
                } else {
                    Log.d("MusicBarRFixed", "Media stopped/none, launching music app");
                    launchMusicApp(context, appWidgetIds[0]);
                }

                // Schedule update after a delay to allow state change
                mainHandler.postDelayed(new WidgetUpdateRunnable(2, appWidgetManager, context, this, appWidgetIds), 50);

                // Also schedule a second update to catch async state changes
                mainHandler.postDelayed(new WidgetUpdateRunnable(3, appWidgetManager, context, this, appWidgetIds), 200);
            } else {
                Log.d("MusicBarRFixed", "Playback state is null, launching music app");
                launchMusicApp(context, appWidgetIds[0]);
            }
        } else {
            Log.d("MusicBarRFixed", "No media controller, launching music app");
            launchMusicApp(context, appWidgetIds[0]);
        }
    }

    /**
     * Same pattern as handleNext: skip, then full redraws at 50 and 200 ms; nothing happens
     * without a controller.
     */
    public final void handlePrevious(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MediaController activeController = getMediaController(context);
        if (activeController != null) {
            Log.d("MusicBarRFixed", "Skipping to previous track");
            activeController.getTransportControls().skipToPrevious();

            mainHandler.postDelayed(new WidgetUpdateRunnable(4, appWidgetManager, context, this, appWidgetIds), 50);
            mainHandler.postDelayed(new WidgetUpdateRunnable(5, appWidgetManager, context, this, appWidgetIds), 200);
        } else {
            Log.w("MusicBarRFixed", "No media controller for previous action");
        }
    }

    /**
     * Only sets texts and images; callers decide which views are visible before calling it.
     */
    public static void resetWidgetState(RemoteViews views) {
        views.setTextViewText(R.id.media_title, "No Music Playing");
        views.setTextViewText(R.id.artist_title, "Tap to Play");
        views.setTextViewText(R.id.progressTxtm, "00:00/00:00");
        views.setImageViewResource(R.id.play_pause_container, R.drawable.play_pause_background);
        views.setImageViewResource(R.id.image_album, R.drawable.music_note_24px);
        views.setImageViewResource(R.id.media_play_pause, R.drawable.play_arrow_24px);
        Log.d("MusicBarRFixed", "Widget state reset to 'No Music Playing'");
    }

    /**
     * Truncates to whole seconds, and minutes are not wrapped into hours. For example, 3725000 ms
     * is 3725 s, which gives "62:05".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Splits on runs of whitespace. More than 14 words keeps the first 14, joined by single
     * spaces, plus "..."; otherwise the original string is returned with its spacing unchanged. A
     * leading space adds an empty first token that counts toward the 14.
     */
    public static String truncateTitle(String title) {
        String[] words = title.split("\\s+");
        if (words.length > 14) {
            return String.join(" ", java.util.Arrays.copyOfRange(words, 0, 14)) + "...";
        }
        return title;
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("MusicBarRFixed", "onAppWidgetOptionsChanged called for widget ID: " + appWidgetId);
        scheduleUpdate(context, appWidgetManager, WidgetUtils.getWidgetIds(appWidgetManager, context, MusicBarR.class), true);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("MusicBarRFixed", "onDeleted called for widgets: " + Arrays.toString(appWidgetIds));

        for (int appWidgetId : appWidgetIds) {
            stopProgressThread(appWidgetId);

            // Remove callbacks
            MediaController.Callback callback = controllerCallbacks.get(appWidgetId);
            if (callback != null) {
                // Unregisters from the controller the callback was registered on. The map entry is
                // removed even when no controller is stored.
                MediaController controller = callbackControllers.remove(appWidgetId);
                if (controller != null) {
                    try {
                        controller.unregisterCallback(callback);
                        Log.d("MusicBarRFixed", "Unregistered callback for deleted widget: " + appWidgetId);
                    } catch (Exception e) {
                        Log.e("MusicBarRFixed", "Error unregistering callback for widget: " + appWidgetId, e);
                    }
                }
                controllerCallbacks.remove(appWidgetId);
            }

            // Removes any controller entry still recorded for this id when no callback was found
            // above; otherwise it is a no-op.
            callbackControllers.remove(appWidgetId);
            widgetProgress.remove(appWidgetId);
            Log.d("MusicBarRFixed", "Cleaned up resources for widget: " + appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public final void onDisabled(Context context) {
        Log.d("MusicBarRFixed", "onDisabled called - stopping service");
        Intent stopIntent = new Intent(context, MediaMonitorService.class);
        context.stopService(stopIntent);

        // Clean up all resources
        for (int widgetId : progressThreads.keySet()) {
            stopProgressThread(widgetId);
        }

        // Every recorded callback is unregistered from the controller it was registered on.
        for (int widgetId : controllerCallbacks.keySet()) {
            MediaController controller = callbackControllers.remove(widgetId);
            if (controller != null) {
                try {
                    controller.unregisterCallback(controllerCallbacks.get(widgetId));
                } catch (Exception e) {
                    Log.e("MusicBarRFixed", "Error unregistering callback during cleanup", e);
                }
            }
        }

        // All four maps are emptied at the end, including entries whose unregistration failed.
        controllerCallbacks.clear();
        callbackControllers.clear();
        widgetProgress.clear();
        progressThreads.clear();

        Log.d("MusicBarRFixed", "All resources cleaned up");
        if (permissionReceiver != null) {
            try {
                context.unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
                Log.d("MusicBarRFixed", "Permission change receiver unregistered");
            } catch (Exception e) {
                Log.e("MusicBarRFixed", "Error unregistering permission receiver", e);
            }
        }
        super.onDisabled(context);
    }

    // Picks the session with the most recent position update, else the first one
    public static MediaController getMediaController(Context context) {
        // Returns null when access is missing, when there is no session manager, when no session
        // is active, or when the platform throws SecurityException.
        if (!isPermissionGranted(context)) {
            Log.w("MusicBarRFixed", "Permission not granted, cannot access media controller");
            return null;
        }

        MediaController activeController = null;
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    long latestUpdateTime = 0;
                    for (MediaController controller : controllers) {
                        PlaybackState state = controller.getPlaybackState();
                        // Only sessions with a state and a strictly later update time are chosen,
                        // so ties keep the earlier one. For example, A at 5000, B with no state
                        // and C at 9000 give C; if no session has a state, the first is used.
                        if (state != null && state.getLastPositionUpdateTime() > latestUpdateTime) {
                            latestUpdateTime = state.getLastPositionUpdateTime();
                            activeController = controller;
                        }
                    }
                    if (activeController == null && !controllers.isEmpty()) {
                        activeController = controllers.get(0);
                    }
                    Log.d("MusicBarRFixed", "Active media controller found: " + (activeController != null));
                } else {
                    Log.d("MusicBarRFixed", "No active media controllers found");
                }
            } catch (SecurityException e) {
                Log.e("MusicBarRFixed", "Permission denied for media controller", e);
            }
        } else {
            Log.w("MusicBarRFixed", "MediaSessionManager is null");
        }
        return activeController;
    }

    public static void launchMusicApp(Context context, int appWidgetId) {
        // Cooldown check: after a launch at time t, a tap at t+2000 is ignored and one at t+3000
        // goes ahead. lastLaunchTime changes only after startActivity succeeds, so a failed launch
        // starts no cooldown.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 3000) {
            Log.d("MusicBarRFixed", "Music app launch prevented - cooldown period");
            return;
        }

        SharedPreferences selectedPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String selectedPackage = selectedPrefs.getString("music_app_" + appWidgetId, null);

        Intent musicIntent = selectedPackage != null ? context.getPackageManager().getLaunchIntentForPackage(selectedPackage) :
                WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        if (musicIntent != null) {
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // receiver; CLEAR_TOP brings an existing instance forward instead of stacking a new
            // one.
            musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(musicIntent);
                lastLaunchTime = currentTime;
                Log.d("MusicBarRFixed", "Launched music app: " + selectedPackage);
            } catch (Exception e) {
                Log.e("MusicBarRFixed", "Error launching music app", e);
                try {
                    // The fallback is the generic music-category intent; it does not update
                    // lastLaunchTime.
                    context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception fallbackException) {
                    Log.e("MusicBarRFixed", "Error launching fallback music app", fallbackException);
                }
            }
        } else {
            Log.w("MusicBarRFixed", "No music app intent available");
        }
    }

    public static boolean isPermissionGranted(Context context) {
        // The setting is a single string of enabled listener components. Access is granted when
        // this app's package name appears anywhere in it; a null setting means not granted.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean granted = enabledListeners != null && enabledListeners.contains(context.getPackageName());
        Log.d("MusicBarRFixed", "isMusicPermissionGranted: " + granted + ", enabledListeners: " + enabledListeners);
        return granted;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive goes first, so the standard widget broadcasts reach onUpdate,
        // onAppWidgetOptionsChanged, onDeleted and onDisabled before the custom actions below are
        // checked.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action == null) {
            Log.w("MusicBarRFixed", "Received null action in onReceive");
            return;
        }

        Log.d("MusicBarRFixed", "Received action: " + action);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The handlers act on every widget of this provider; returning when there are none means
        // they can safely read appWidgetIds[0].
        int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, MusicBarR.class);

        if (appWidgetIds.length == 0) {
            Log.w("MusicBarRFixed", "No widgets found for action: " + action);
            return;
        }

        // Only the media update action reads this extra.
        boolean immediate = intent.getBooleanExtra("immediate", false);

        // Holding updateLock during dispatch serializes action handling with scheduleUpdate calls
        // from other threads.
        synchronized (updateLock) {
            switch (action) {
                case "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE":
                    handlePlayPause(context, appWidgetManager, appWidgetIds);
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_NEXT":
                    handleNext(context, appWidgetManager, appWidgetIds);
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS":
                    handlePrevious(context, appWidgetManager, appWidgetIds);
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE":
                    Log.d("MusicBarRFixed", "Received media update broadcast, immediate: " + immediate);
                    // Immediate means the play/pause icon is updated at once by a partial update,
                    // then a full redraw follows after 300 ms.
                    if (immediate) {
                        performImmediateUpdate(context, appWidgetManager, appWidgetIds);
                        mainHandler.postDelayed(new WidgetUpdateRunnable(1, appWidgetManager, context, this, appWidgetIds), 300);
                    } else {
                        scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    }
                    break;

                // super.onReceive has already called onUpdate for this action, and that queued a
                // forced update; this forced call cancels that one if it has not run and queues
                // its own.
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    Log.d("MusicBarRFixed", "Received widget update action");
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
                    break;

                // Permission changes force an immediate redraw, so the prompt or the controls
                // appear without waiting for the debounce.
                case "com.demo.ioswidgets.musicwidget.ACTION_PERMISSION_CHANGED":
                    Log.d("MusicBarRFixed", "Permission changed, forcing update");
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
                    break;
            }
        }
    }
}
