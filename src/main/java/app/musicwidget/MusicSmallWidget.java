/*
 * Drives a home-screen music widget that shows the device's active media session and forwards
 * play/pause, next and previous taps to it. System widget events and the app's own broadcasts
 * arrive at the provider, which either redraws every placed widget at once or queues a
 * WidgetUpdateTask on the main-thread handler after a short delay. A foreground service listens
 * for session changes and broadcasts back to the provider to request that delayed refresh. Each
 * redraw builds RemoteViews, sizes them from WidgetSizes, and fills in title, artwork and play
 * state. One callback, controller and worker thread per widget id are kept in static maps shared
 * by all provider instances, and the lock object serializes the refresh queue, the thread swap and
 * the handling of custom broadcasts.
 */
package app.musicwidget;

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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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

import androidx.core.app.NotificationCompat;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import musicwidget.WidgetSizes;

import text.TextFormatter;
import utils.WidgetUtils;

public final class MusicSmallWidget extends AppWidgetProvider {

    /**
     * Delay in milliseconds before a non-immediate refresh runs; non-immediate requests made
     * during this wait are dropped rather than restarting the timer.
     */
    private static final long DEBOUNCE_DELAY = 500;
    /**
     * Wall-clock time in ms of the last successful music-app launch; it starts at 0, so the first
     * launch is never caught by the 5-second cooldown.
     */
    public static long lastLaunchTime = 0;

    /**
     * Per widget id, the last SessionUpdateTask thread started for it, held weakly so the map does
     * not keep a finished thread; get() may then return null.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> threadsByWidget =
            new ConcurrentHashMap<>();

    /**
     * Per widget id, the MediaController.Callback currently registered, paired with
     * controllersByWidget so it can later be unregistered from the controller it was registered
     * on.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> callbacksByWidget =
            new ConcurrentHashMap<>();

    /**
     * The controller each widget's callback was registered on; updateWidgets writes it together
     * with callbacksByWidget, and onDisabled clears it with that map.
     */
    private static final ConcurrentHashMap<Integer, MediaController> controllersByWidget =
            new ConcurrentHashMap<>();

    /**
     * Last playback progress per widget id, as a whole-number percentage of the track duration,
     * written by updateWithMetadata.
     */
    public static final ConcurrentHashMap<Integer, Integer> progressByWidget =
            new ConcurrentHashMap<>();

    /**
     * Monitor guarding updatePending, pendingRefresh and the per-widget thread swap. onReceive
     * holds it for its whole switch, and scheduleUpdate re-enters it on the same thread, which
     * Java's reentrant monitors allow.
     */
    public static final Object lock = new Object();
    /**
     * Main-looper handler, so queued refresh tasks run on the main thread whichever thread called
     * scheduleUpdate.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True once a refresh has been queued; while it stays true, non-immediate scheduleUpdate calls
     * are dropped.
     */
    public static volatile boolean updatePending = false;
    /**
     * The most recently queued refresh task, kept so that a newer request can remove it from the
     * handler before it runs.
     */
    public static WidgetUpdateTask pendingRefresh = null;

    /**
     * Public no-argument constructor, which the system needs to instantiate the provider as a
     * broadcast receiver.
     */
    public MusicSmallWidget() {
    }

    /**
     * Foreground service that watches the active media sessions while widgets are placed and asks
     * this provider to redraw when they change.
     */
    public static class MediaMonitorService extends Service {
        /**
         * Created on the first onStartCommand and released in onDestroy; a non-null value makes
         * later start commands skip registration.
         */
        public SessionsChangedListener sessionListener;

        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public final void onCreate() {
            super.onCreate();
            // The channel must exist before startForeground names it in the notification.
            // Re-creating an existing channel id is allowed, so repeated onCreate calls do not
            // fail. Calling startForeground meets the platform rule that a service launched
            // through startForegroundService must enter the foreground promptly.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "music_widget_service", "Music Widget Service", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new NotificationCompat.Builder(this, "music_widget_service")
                    .setContentTitle("Music Widget")
                    .setContentText("Monitoring media playback")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build());
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            // One session listener per service instance; without listener access the service stops.
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 4);
                try {
                    ((MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE)).addOnActiveSessionsChangedListener(
                            sessionListener, new ComponentName(this, NotificationListener.class));
                    // Pushes one refresh right after registering, so widgets reflect sessions that
                    // were already active before the listener existed.
                    broadcastMediaUpdate();
                } catch (SecurityException e) {
                    Log.e("MusicSmallNewTest", "Permission denied for media session listener", e);
                    // START_NOT_STICKY keeps the system from recreating the service after
                    // stopSelf.
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            // START_STICKY asks the system to recreate the service after it is killed; the new
            // instance starts with a null listener and registers again.
            return START_STICKY;
        }

        @Override
        public final void onDestroy() {
            if (sessionListener != null) {
                ((MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE)).removeOnActiveSessionsChangedListener(sessionListener);
                sessionListener = null;
            }
            // Passing true also removes the ongoing notification.
            stopForeground(true);
            super.onDestroy();
        }

        /** Sends this provider a media update when a session is active. */
        public final void broadcastMediaUpdate() {
            // Passing the NotificationListener component lets getActiveSessions succeed once that
            // listener is enabled. A SecurityException here propagates to the caller; the call in
            // onStartCommand sits inside its try.
            List<MediaController> sessions = ((MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE))
                    .getActiveSessions(new ComponentName(this, NotificationListener.class));
            if (!sessions.isEmpty()) {
                // The explicit intent targets the provider class, so it arrives in
                // MusicSmallWidget.onReceive, which turns it into a delayed refresh.
                sendBroadcast(new Intent(getApplicationContext(), MusicSmallWidget.class)
                        .setAction("com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE"));
            }
        }
    }

    public MusicSmallWidget(int ignored) {
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, MusicSmallWidget.class, ThemeCheckerService.class);
        // immediate=true bypasses the delay, so a system update request is drawn on the next
        // main-loop turn and replaces any refresh still waiting.
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        // Resizing one widget refreshes every widget of this provider at once, not only
        // appWidgetId. newOptions is not read because updateWidgets fetches each widget's options
        // again.
        int[] allWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSmallWidget.class);
        scheduleUpdate(context, appWidgetManager, allWidgetIds, true);
    }

    @Override
    public final void onDisabled(Context context) {
        // Runs when the last widget is removed. The monitor service is stopped and every stored
        // callback is unregistered from the controller it was attached to.
        context.stopService(new Intent(context, MediaMonitorService.class));
        // Removing entries while iterating the keySet is allowed here, because ConcurrentHashMap
        // iterators do not throw ConcurrentModificationException.
        for (Integer id : callbacksByWidget.keySet()) {
            MediaController.Callback callback = callbacksByWidget.remove(id);
            MediaController controller = controllersByWidget.remove(id);
            // A callback without its controller, or a controller without its callback, is just
            // dropped from the maps.
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean immediate) {
        // With immediate=false, work is queued only when nothing is pending. For example,
        // broadcasts at 0, 100 and 300 ms give a single task posted for 500 ms, and the later two
        // are dropped. With immediate=true, any queued task is removed and a new one is posted for
        // the next main-loop turn, carrying these appWidgetIds.
        synchronized (lock) {
            if (!updatePending || immediate) {
                // Removing the old task first means only the newest one runs, for example when an
                // immediate request arrives during a pending delay.
                if (pendingRefresh != null) {
                    handler.removeCallbacks(pendingRefresh);
                }
                pendingRefresh = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 4);
                updatePending = true;
                if (immediate) {
                    handler.post(pendingRefresh);
                } else {
                    handler.postDelayed(pendingRefresh, DEBOUNCE_DELAY);
                }
            }
        }
    }

    public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget's views are rebuilt from scratch and pushed by updateAppWidget at the end of
        // its iteration, so every branch below must finish editing views before that call.
        for (int widgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            // Sizes come from this widget's own options bundle, so widgets of different sizes are
            // laid out independently.
            WidgetSizes sizes = new WidgetSizes(options, context, 1);
            RemoteViews views = buildWidgetViews(context, widgetId);
            applyLayoutSizes(views, sizes);

            // Listener access is read from the secure setting that lists enabled notification
            // listeners. If it is null or does not contain this package name as a substring, the
            // permission prompt is shown instead of media content.
            String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (enabledListeners != null && enabledListeners.contains(context.getPackageName())) {
                views.setViewVisibility(R.id.Media_title_app, View.VISIBLE);
                views.setViewVisibility(R.id.music_progress_container, View.VISIBLE);
                views.setViewVisibility(R.id.music_artist, View.VISIBLE);
                views.setViewVisibility(R.id.music_widget_cover, View.VISIBLE);
                views.setViewVisibility(R.id.music_permission_container, View.GONE);

                bindControlButtons(context, views);
                try {
                    // Starting the monitor on every redraw works because onStartCommand registers
                    // its listener only once. Background-start restrictions on newer Android
                    // versions surface as an IllegalStateException subclass, which is logged, and
                    // the redraw continues.
                    context.startForegroundService(new Intent(context, MediaMonitorService.class));
                } catch (IllegalStateException e) {
                    Log.e("MusicSmallNewTest", "Could not start media monitor service", e);
                }
                // Takes the platform's first active session, or null when permission is missing,
                // no session exists, or a SecurityException occurs.
                MediaController session = getActiveMediaController(context);

                if (session != null) {
                    // Draws the current metadata synchronously, before this widget's worker thread
                    // and callback are replaced.
                    updateWithMetadata(context, views, session, sizes, widgetId);
                    // Under the lock, a still-running thread from an earlier redraw of this widget
                    // is interrupted and its entry removed, so the map then tracks only the thread
                    // started next.
                    synchronized (lock) {
                        WeakReference<Thread> oldRef = threadsByWidget.get(widgetId);
                        if (oldRef != null) {
                            Thread oldThread = oldRef.get();
                            if (oldThread != null && oldThread.isAlive()) {
                                oldThread.interrupt();
                            }
                            threadsByWidget.remove(widgetId);
                        }
                    }

                    // The new thread receives this session and widget id; its reference is stored
                    // weakly so that a later redraw can interrupt it.
                    Thread thread = new Thread(new SessionUpdateTask(this, session, widgetId, appWidgetManager, context, 2));
                    thread.start();
                    threadsByWidget.put(widgetId, new WeakReference<>(thread));

                    // The callback is built with the full appWidgetIds array passed to this
                    // method, not just this widget's id.
                    MediaController.Callback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 4);
                    // The previous callback is unregistered from the controller it was stored
                    // with, or from the new session if none was stored. Without this step, each
                    // redraw would leave one more callback attached.
                    MediaController.Callback oldCallback = callbacksByWidget.get(widgetId);
                    if (oldCallback != null) {
                        MediaController oldSession = controllersByWidget.get(widgetId);
                        (oldSession != null ? oldSession : session).unregisterCallback(oldCallback);
                    }
                    // Callback and controller are recorded as a pair, so onDisabled and the next
                    // redraw can undo exactly this registration.
                    session.registerCallback(callback);
                    callbacksByWidget.put(widgetId, callback);
                    controllersByWidget.put(widgetId, session);
                } else {
                    // With no active session, the widget shows the placeholder title, play icon
                    // and cover.
                    showPlaceholder(views, context, sizes, widgetId);
                }
            } else {
                // Without listener access, the container opens MainActivity with a
                // notification-listener permission request. Using widgetId as the request code
                // gives each widget its own PendingIntent, so one widget's FLAG_UPDATE_CURRENT
                // does not rewrite another's.
                views.setViewVisibility(R.id.music_permission_container, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.music_permission_container, PendingIntent.getActivity(
                        context, widgetId,
                        MainActivity.createPermissionIntent(context, MusicSmallWidget.class.getName(), "NOTIFICATION_LISTENER"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // Reached in every branch, so each widget id gets exactly one push per call.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    public static MediaController getActiveMediaController(Context context) {
        // Repeats the listener-access check so that callers such as onReceive get null early
        // instead of reaching getActiveSessions without access.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabledListeners == null || !enabledListeners.contains(context.getPackageName())) {
            Log.w("MusicSmallNewTest", "Permission not granted, cannot access media controller");
            return null;
        }

        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                // Active sessions come back in the platform's priority order, so index 0 is the
                // most important one; only that controller is used.
                List<MediaController> sessions = mediaSessionManager.getActiveSessions(
                        new ComponentName(context, NotificationListener.class));
                if (!sessions.isEmpty()) {
                    Log.d("MusicSmallNewTest", "Active media controller found");
                    return sessions.get(0);
                } else {
                    Log.d("MusicSmallNewTest", "No active media controllers found");
                }
            } catch (SecurityException e) {
                Log.e("MusicSmallNewTest", "Permission denied for media controller", e);
            }
        } else {
            Log.w("MusicSmallNewTest", "MediaSessionManager is null");
        }
        return null;
    }

    public static RemoteViews buildWidgetViews(Context context, int widgetId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isRoundedLayout = preferences.getBoolean(MusicSmallWidget.class.getSimpleName(), false);
        preferences.getBoolean("material_you", false);

        if (!isRoundedLayout) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.not_installed);
            Intent url_button = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), url_button);
            PendingIntent url_button2 = PendingIntent.getActivity(
                    context,
                    0,
                    url_button,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.gridnotinstalledlarge, url_button2);
            return views;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.musicwidget_small_glass);
        SharedPreferences musicPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // The music app is chosen per widget through the key music_app_<widgetId>. When none is
        // stored, a generic launch intent for the music category is built instead.
        String selectedMusicApp = musicPrefs.getString("music_app_" + widgetId, null);

        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity; in that case the cover gets no click handler.
        Intent musicAppIntent = selectedMusicApp != null ?
                context.getPackageManager().getLaunchIntentForPackage(selectedMusicApp) :
                WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);

        if (musicAppIntent != null) {
            musicAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using widgetId as the request code keeps each widget's cover PendingIntent apart, so
            // widgets that launch different apps do not overwrite each other through
            // FLAG_UPDATE_CURRENT.
            PendingIntent musicAppPendingIntent = PendingIntent.getActivity(
                    context, widgetId, musicAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.music_widget_cover, musicAppPendingIntent);
        }
        return views;
    }

    public static void bindControlButtons(Context context, RemoteViews views) {
        // Play/pause gets a broadcast to this provider with ACTION_PLAY_PAUSE under request code
        // 0. The Intent returned by WidgetUtils.attachButtonIntent is then set to ACTION_NEXT and
        // sent as the next button's broadcast under code 1. The Intent returned from that second
        // call becomes ACTION_PREVIOUS for the previous button under code 2.
        Intent nextIntent = WidgetUtils.attachButtonIntent(views, R.id.music_widget_play_button,
                PendingIntent.getBroadcast(context, 0,
                        TextFormatter.createActionIntent(context, MusicSmallWidget.class, "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                context, MusicSmallWidget.class);
        nextIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_NEXT");
        Intent previousIntent = WidgetUtils.attachButtonIntent(views, R.id.music_widget_next_button,
                PendingIntent.getBroadcast(context, 1, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                context, MusicSmallWidget.class);
        previousIntent.setAction("com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS");
        // Distinct request codes 0, 1 and 2 keep the three broadcasts as separate PendingIntents;
        // all of them reach onReceive, which acts on the action string.
        views.setOnClickPendingIntent(R.id.music_widget_previous_button, PendingIntent.getBroadcast(
                context, 2, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public static void applyLayoutSizes(RemoteViews views, WidgetSizes sizes) {
        // Every dimension is in dp and derived from WidgetSizes, so one set of ratios serves any
        // widget size; these RemoteViews layout setters exist from API level 31.
        views.setViewLayoutWidth(R.id.Media_title_app, sizes.minSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.Media_title_app, sizes.minSize, TypedValue.COMPLEX_UNIT_DIP);

        // Example with widthStep 20: the progress container is 100 x 50 dp, the previous and next
        // buttons are 40 dp wide, and the play button is 74 x 74 dp.
        views.setViewLayoutWidth(R.id.music_progress_container, sizes.widthStep * 5, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.music_progress_container, sizes.widthStep * 2.5f, TypedValue.COMPLEX_UNIT_DIP);

        // Casting to int truncates: with widthStep 15 and height 150, the artist top margin is
        // (int)(7.5 + 150) = 157 dp.
        views.setViewLayoutMargin(R.id.music_artist, RemoteViews.MARGIN_TOP, (int) (sizes.widthStep * 0.5f + sizes.height), TypedValue.COMPLEX_UNIT_DIP);
        // The title size follows heightStep in dp, so it scales with the widget and ignores the
        // system font-size setting that sp units would apply.
        views.setTextViewTextSize(R.id.music_artist, TypedValue.COMPLEX_UNIT_DIP, sizes.heightStep);

        views.setViewLayoutMargin(R.id.music_progress_container, RemoteViews.MARGIN_TOP, (int) (sizes.widthStep * 0.6f), TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_progress_container, RemoteViews.MARGIN_END, (int) (sizes.widthStep * 0.7f), TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_artist, RemoteViews.MARGIN_START, sizes.widthStep, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_artist, RemoteViews.MARGIN_END, sizes.widthStep, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutHeight(R.id.music_widget_previous_button, sizes.width, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.music_widget_previous_button, sizes.widthStep * 2, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.music_widget_next_button, sizes.width, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.music_widget_next_button, sizes.widthStep * 2, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.music_widget_next_button, RemoteViews.MARGIN_END, sizes.widthStep * 0.3f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_widget_previous_button, RemoteViews.MARGIN_START, sizes.widthStep * 0.3f, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutMargin(R.id.music_widget_next_button, RemoteViews.MARGIN_TOP, sizes.widthStep * 0.7f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_widget_previous_button, RemoteViews.MARGIN_TOP, sizes.widthStep * 0.7f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.music_widget_play_button, sizes.widthStep * 3.7f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.music_widget_play_button, sizes.widthStep * 3.7f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_widget_play_button, RemoteViews.MARGIN_BOTTOM, sizes.widthStep * 0.6f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_widget_play_button, RemoteViews.MARGIN_START, sizes.widthStep * 0.6f, TypedValue.COMPLEX_UNIT_DIP);

        // The cover is a height x height square pinned to the top-start corner with zero margins;
        // artwork is scaled to fit the same bound.
        views.setViewLayoutWidth(R.id.music_widget_cover, sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.music_widget_cover, sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_widget_cover, RemoteViews.MARGIN_TOP, 0, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.music_widget_cover, RemoteViews.MARGIN_START, 0, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void updateWithMetadata(Context context, RemoteViews views,
                                          android.media.session.MediaController session, WidgetSizes sizes, int widgetId) {
        // Both metadata and playback state are required. If either is null, only the placeholder
        // is drawn and no progress is stored for this widget.
        MediaMetadata metadata = session.getMetadata();
        PlaybackState playbackState = session.getPlaybackState();

        if (metadata == null || playbackState == null) {
            showPlaceholder(views, context, sizes, widgetId);
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);

        Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);

        SharedPreferences prefs = context.getSharedPreferences("WidgetPrefsc", Context.MODE_PRIVATE);
        prefs.getInt("borderc_" + widgetId, 12);

        if (bitmap != null) {
            // Artwork is fitted inside a height x height box before masking; a null scaling result
            // falls back to the placeholder.
            Bitmap scaledBitmap = scaleBitmap(bitmap, sizes.height, sizes.height);
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                // The mask must be drawn before recycle, because applyRoundedMask reads the scaled
                // pixels; the views keep only the masked copy.
                Bitmap roundedBitmap = applyRoundedMask(scaledBitmap, context);
                views.setImageViewBitmap(R.id.music_widget_cover, roundedBitmap);
                scaledBitmap.recycle();
            } else {
                showPlaceholder(views, context, sizes, widgetId);
            }
        } else {
            showPlaceholder(views, context, sizes, widgetId);
        }

        // A track without a title shows "Unknown Title" rather than an empty line.
        views.setTextViewText(R.id.music_artist, title != null ? title : "Unknown Title");
        // Only STATE_PLAYING shows widget_pause_icon; paused, buffering, stopped and every other
        // state show glass_play.
        views.setImageViewResource(R.id.music_widget_play_button,
                playbackState.getState() == PlaybackState.STATE_PLAYING ? R.drawable.widget_pause_icon : R.drawable.glass_play);

        boolean materialYou = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("material_you", false);
        boolean isDarkMode = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (materialYou) {
            context.getColor(isDarkMode ? R.color.white : R.color.black);
        } else {
            context.getColor(isDarkMode ? R.color.accent_light : R.color.accent_dark);
        }

        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long currentPosition = playbackState.getPosition();
        // getLong yields 0 when the duration key is missing, and the duration > 0 test then gives
        // 0 progress. Example: 50,000 ms into a 200,000 ms track gives 50,000 * 100 / 200,000 =
        // 25. Multiplying before dividing keeps whole-percent precision in long arithmetic.
        int progress = duration > 0 ? (int) ((currentPosition * 100) / duration) : 0;
        progressByWidget.put(widgetId, progress);
    }

    public static void showPlaceholder(RemoteViews views, Context context, WidgetSizes sizes, int widgetId) {
        // Resets the title and play icon, then builds the cover from glass_background through the
        // same scale-and-mask path used for artwork. The dummy drawable is used when decoding or
        // scaling yields nothing.
        views.setTextViewText(R.id.music_artist, "No music playing");
        views.setImageViewResource(R.id.music_widget_play_button, R.drawable.glass_play);
        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.glass_background);
        if (placeholder != null) {
            Bitmap scaledPlaceholder = scaleBitmap(placeholder, sizes.height, sizes.height);
            if (scaledPlaceholder != null && !scaledPlaceholder.isRecycled()) {
                SharedPreferences prefs = context.getSharedPreferences("WidgetPrefsc", Context.MODE_PRIVATE);
                prefs.getInt("borderc_" + widgetId, 12);
                Bitmap roundedCorners = applyRoundedMask(scaledPlaceholder, context);
                views.setImageViewBitmap(R.id.music_widget_cover, roundedCorners);
                // Both intermediate bitmaps are recycled after masking, since only the masked copy
                // is handed to the views.
                scaledPlaceholder.recycle();
            } else {
                views.setImageViewResource(R.id.music_widget_cover, R.drawable.dummy);
            }
            placeholder.recycle();
        } else {
            views.setImageViewResource(R.id.music_widget_cover, R.drawable.dummy);
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        try {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Using the smaller ratio for both axes keeps the aspect ratio, so the result fits
            // inside the target box. Example: a 300 x 200 bitmap into 100 x 100 gives ratios 0.333
            // and 0.5, scale 0.333, and a 100 x 67 result.
            float widthRatio = (float) targetWidth / bitmapWidth;
            float heightRatio = (float) targetHeight / bitmapHeight;
            float scaleRatio = Math.min(widthRatio, heightRatio);
            int newWidth = Math.round(bitmapWidth * scaleRatio);
            int newHeight = Math.round(bitmapHeight * scaleRatio);
            // A zero target size makes createScaledBitmap throw IllegalArgumentException, which
            // the catch turns into null, so every caller checks for null.
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } catch (Exception e) {
            Log.e("MusicSmallNewTest", "Error resizing bitmap", e);
            return null;
        }
    }

    // Clips the bitmap to a rounded outline designed on a 389x389 grid.
    public static Bitmap applyRoundedMask(Bitmap bitmap, Context context) {
        // Path coordinates are given in this 389-unit space and multiplied by scaleX and scaleY,
        // so the outline stretches to the bitmap's real size. Example: for a 100 x 67 bitmap,
        // scaleX is about 0.257 and scaleY about 0.172, so the point (378.69, 164.77) lands near
        // (97.3, 28.4).
        float designWidthDp = 389f;
        float designHeightDp = 389f;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleX = width / designWidthDp;
        float scaleY = height / designHeightDp;

        // ARGB_8888 gives the output an alpha channel; nothing is drawn outside the clip path set
        // below.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = TextFormatter.createPaint(true, true, true);

        android.graphics.Path path = new android.graphics.Path();

        // The contour starts and ends at (378.69, 164.77). Control points just beyond the grid,
        // such as -3.44 and 392.44, bend the curves, but every segment endpoint lies inside it.
        path.moveTo((378.69f * scaleX), (164.77f * scaleY));
        path.lineTo((378.69f * scaleX), (164.77f * scaleY));
        path.cubicTo((370.53f * scaleX), (154.43f * scaleY), (366.99f * scaleX), (141.18f * scaleY), (368.88f * scaleX), (128.15f * scaleY));
        path.lineTo((368.88f * scaleX), (128.15f * scaleY));
        path.cubicTo((372.07f * scaleX), (106.18f * scaleY), (359.77f * scaleX), (84.89f * scaleY), (339.15f * scaleX), (76.66f * scaleY));
        path.lineTo((339.15f * scaleX), (76.66f * scaleY));
        path.cubicTo((334.55f * scaleX), (74.83f * scaleY), (330.32f * scaleX), (72.31f * scaleY), (326.56f * scaleX), (69.24f * scaleY));
        path.cubicTo((320.31f * scaleX), (64.14f * scaleY), (315.39f * scaleX), (57.49f * scaleY), (312.34f * scaleX), (49.85f * scaleY));
        path.lineTo((312.34f * scaleX), (49.85f * scaleY));
        path.cubicTo((304.11f * scaleX), (29.23f * scaleY), (282.82f * scaleX), (16.93f * scaleY), (260.85f * scaleX), (20.12f * scaleY));
        path.cubicTo((247.81f * scaleX), (22.01f * scaleY), (234.57f * scaleX), (18.46f * scaleY), (224.23f * scaleX), (10.31f * scaleY));
        path.lineTo((224.23f * scaleX), (10.31f * scaleY));
        path.cubicTo((206.79f * scaleX), (-3.44f * scaleY), (182.21f * scaleX), (-3.44f * scaleY), (164.77f * scaleX), (10.31f * scaleY));
        path.lineTo((164.77f * scaleX), (10.31f * scaleY));
        path.cubicTo((154.43f * scaleX), (18.47f * scaleY), (141.19f * scaleX), (22.01f * scaleY), (128.15f * scaleX), (20.12f * scaleY));
        path.lineTo((128.15f * scaleX), (20.12f * scaleY));
        path.cubicTo((106.18f * scaleX), (16.93f * scaleY), (84.89f * scaleX), (29.23f * scaleY), (76.66f * scaleX), (49.85f * scaleY));
        path.lineTo((76.66f * scaleX), (49.85f * scaleY));
        path.cubicTo((74.07f * scaleX), (56.35f * scaleY), (70.12f * scaleX), (62.12f * scaleY), (65.16f * scaleX), (66.85f * scaleY));
        path.cubicTo((60.77f * scaleX), (71.02f * scaleY), (55.59f * scaleX), (74.37f * scaleY), (49.85f * scaleX), (76.66f * scaleY));
        path.lineTo((49.85f * scaleX), (76.66f * scaleY));
        path.cubicTo((29.23f * scaleX), (84.89f * scaleY), (16.93f * scaleX), (106.18f * scaleY), (20.12f * scaleX), (128.15f * scaleY));
        path.cubicTo((22.01f * scaleX), (141.19f * scaleY), (18.46f * scaleX), (154.43f * scaleY), (10.31f * scaleX), (164.77f * scaleY));
        path.lineTo((10.31f * scaleX), (164.77f * scaleY));
        path.cubicTo((-3.44f * scaleX), (182.21f * scaleY), (-3.44f * scaleX), (206.79f * scaleY), (10.31f * scaleX), (224.23f * scaleY));
        path.lineTo((10.31f * scaleX), (224.23f * scaleY));
        path.cubicTo((18.47f * scaleX), (234.57f * scaleY), (22.01f * scaleX), (247.82f * scaleY), (20.12f * scaleX), (260.85f * scaleY));
        path.lineTo((20.12f * scaleX), (260.85f * scaleY));
        path.cubicTo((16.93f * scaleX), (282.82f * scaleY), (29.23f * scaleX), (304.11f * scaleY), (49.85f * scaleX), (312.34f * scaleY));
        path.lineTo((49.85f * scaleX), (312.34f * scaleY));
        path.cubicTo((55.4f * scaleX), (314.55f * scaleY), (60.42f * scaleX), (317.75f * scaleY), (64.71f * scaleX), (321.73f * scaleY));
        path.cubicTo((69.89f * scaleX), (326.53f * scaleY), (73.99f * scaleX), (332.46f * scaleY), (76.66f * scaleX), (339.15f * scaleY));
        path.lineTo((76.66f * scaleX), (339.15f * scaleY));
        path.cubicTo((84.89f * scaleX), (359.77f * scaleY), (106.18f * scaleX), (372.07f * scaleY), (128.15f * scaleX), (368.88f * scaleY));
        path.cubicTo((141.19f * scaleX), (366.99f * scaleY), (154.43f * scaleX), (370.54f * scaleY), (164.77f * scaleX), (378.69f * scaleY));
        path.lineTo((164.77f * scaleX), (378.69f * scaleY));
        path.cubicTo((182.21f * scaleX), (392.44f * scaleY), (206.79f * scaleX), (392.44f * scaleY), (224.23f * scaleX), (378.69f * scaleY));
        path.lineTo((224.23f * scaleX), (378.69f * scaleY));
        path.cubicTo((234.57f * scaleX), (370.53f * scaleY), (247.81f * scaleX), (366.99f * scaleY), (260.85f * scaleX), (368.88f * scaleY));
        path.lineTo((260.85f * scaleX), (368.88f * scaleY));
        path.cubicTo((282.82f * scaleX), (372.07f * scaleY), (304.11f * scaleX), (359.77f * scaleY), (312.34f * scaleX), (339.15f * scaleY));
        path.lineTo((312.34f * scaleX), (339.15f * scaleY));
        path.cubicTo((314.73f * scaleX), (333.15f * scaleY), (318.29f * scaleX), (327.76f * scaleY), (322.73f * scaleX), (323.25f * scaleY));
        path.cubicTo((327.34f * scaleX), (318.57f * scaleY), (332.92f * scaleX), (314.83f * scaleY), (339.15f * scaleX), (312.34f * scaleY));
        path.lineTo((339.15f * scaleX), (312.34f * scaleY));
        path.cubicTo((359.77f * scaleX), (304.11f * scaleY), (372.07f * scaleX), (282.82f * scaleY), (368.88f * scaleX), (260.85f * scaleY));
        path.cubicTo((366.99f * scaleX), (247.81f * scaleY), (370.54f * scaleX), (234.57f * scaleY), (378.69f * scaleX), (224.23f * scaleY));
        path.lineTo((378.69f * scaleX), (224.23f * scaleY));
        path.cubicTo((392.44f * scaleX), (206.79f * scaleY), (392.44f * scaleX), (182.21f * scaleY), (378.69f * scaleX), (164.77f * scaleY));
        // close() seals the contour so that clipPath treats it as a filled region.
        path.close();

        // Clipping must come before drawBitmap; only source pixels inside the path reach the
        // output.
        canvas.clipPath(path);

        paint.setStyle(Paint.Style.FILL);

        // The source is drawn at the origin without scaling, matching the output's size pixel for
        // pixel.
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    public static void launchMusicApp(Context context, int widgetId) {
        long currentTime = System.currentTimeMillis();
        // A 5,000 ms cooldown shared by all widgets: after a launch at t = 10,000, a tap at 13,000
        // is ignored because 3,000 < 5,000, and one at 15,000 goes through. The timestamp changes
        // only after startActivity succeeds, so a failed launch starts no cooldown.
        if (currentTime - lastLaunchTime < 5000) {
            Log.d("MusicSmallNewTest", "Music app launch prevented - cooldown period");
            return;
        }
        SharedPreferences musicPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // Uses the same per-widget music_app_<id> choice as the cover click, so tapping play with
        // no session opens that app.
        String selectedMusicApp = musicPrefs.getString("music_app_" + widgetId, null);

        Intent musicAppIntent = selectedMusicApp != null ?
                context.getPackageManager().getLaunchIntentForPackage(selectedMusicApp) :
                WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);

        if (musicAppIntent != null) {
            // startActivity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            musicAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(musicAppIntent);
                lastLaunchTime = currentTime;
            } catch (Exception e) {
                Log.e("MusicSmallNewTest", "Error launching music app", e);
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and onDisabled; those actions match no case below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSmallWidget.class);
        // The first widget's id only picks the app play/pause launches. Every widget is redrawn
        // from its own id and sizes.
        int widgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        // Looked up once, before the lock is taken; the same controller is used both to send the
        // command and to redraw afterwards.
        MediaController session = getActiveMediaController(context);

        synchronized (lock) {
            switch (action) {
                case "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE":
                    RemoteViews views;

                    // No session, or a stopped one, opens the chosen music app instead of sending
                    // a command. PLAYING pauses, and any other state, such as paused or buffering,
                    // sends play. A null playback state sends nothing, but the widgets are still
                    // redrawn.
                    if (session == null) {
                        launchMusicApp(context, widgetId);
                    } else {
                        PlaybackState playbackState = session.getPlaybackState();
                        if (playbackState != null) {
                            if (playbackState.getState() == PlaybackState.STATE_STOPPED) {
                                launchMusicApp(context, widgetId);
                            } else if (playbackState.getState() == PlaybackState.STATE_PLAYING) {
                                session.getTransportControls().pause();
                            } else {
                                session.getTransportControls().play();
                            }
                        }
                    }
                    // Every widget is rebuilt with its own sizes. Title and artwork are filled
                    // only when a session with a playback state exists; otherwise the fresh views
                    // show the layout's own content.
                    for (int id : appWidgetIds) {
                        WidgetSizes idSizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 1);
                        views = buildWidgetViews(context, id);
                        bindControlButtons(context, views);
                        applyLayoutSizes(views, idSizes);
                        if (session != null && session.getPlaybackState() != null) {
                            updateWithMetadata(context, views, session, idSizes, id);
                        }
                        appWidgetManager.updateAppWidget(id, views);
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_NEXT":
                    // Without a session, next does nothing. With one, the skip is requested and
                    // all widgets are redrawn at once from the same controller.
                    if (session != null) {
                        session.getTransportControls().skipToNext();
                        for (int id : appWidgetIds) {
                            WidgetSizes idSizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 1);
                            views = buildWidgetViews(context, id);
                            bindControlButtons(context, views);
                            applyLayoutSizes(views, idSizes);
                            updateWithMetadata(context, views, session, idSizes, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS":
                    if (session != null) {
                        // Same as ACTION_NEXT but with skipToPrevious.
                        session.getTransportControls().skipToPrevious();
                        for (int id : appWidgetIds) {
                            WidgetSizes idSizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 1);
                            views = buildWidgetViews(context, id);
                            bindControlButtons(context, views);
                            applyLayoutSizes(views, idSizes);
                            updateWithMetadata(context, views, session, idSizes, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    }
                    break;

                case "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE":
                    // Session-change broadcasts from MediaMonitorService take the delayed path, so
                    // changes arriving while a refresh is already pending add no further refresh.
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    break;
            }
        }
    }
}
