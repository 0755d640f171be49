/*
 * Drives a home-screen music widget. It reads the first active media session and renders its
 * title, artist, artwork, progress and play state into RemoteViews, and it turns button taps into
 * transport or volume commands. Refresh requests come from onUpdate, onAppWidgetOptionsChanged and
 * the media-update broadcast, and all go through scheduleUpdate, which posts a WidgetUpdateTask
 * built with this provider on the main looper; updateWidgets rebuilds each widget id. Per-widget
 * state sits in static maps keyed by widget id: progress threads, artwork, session callbacks and
 * the controllers those callbacks were registered on, partly guarded by updateLock. The nested
 * foreground service watches for session changes and sends the media-update broadcast back here,
 * and every path needs notification-listener access, without which the widget shows a permission
 * prompt.
 */
package com.renroza.glass.widgets.componants.music_res;

import app.musicwidget.MediaCallback;
import app.musicwidget.ProgressRunnable;
import app.musicwidget.SessionsChangedListener;
import app.musicwidget.WidgetUpdateTask;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import androidx.core.app.NotificationCompat;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.NotificationListener;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A new provider object may be created for each broadcast, so anything that must survive between
 * calls is kept in the static fields below rather than in instance fields.
 */
public class MusicLargeR extends AppWidgetProvider {

    private static final String TAG = "MusicLargeRNewasdasdTest";
    /**
     * Each action is delivered back to this class through an explicit intent and dispatched in
     * onReceive: the five button actions come from bindButtonIntents, and MEDIA_UPDATE comes from
     * MediaMonitorService.
     */
    private static final String ACTION_PLAY_PAUSE = "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE";
    private static final String ACTION_NEXT = "com.demo.ioswidgets.musicwidget.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS";
    private static final String ACTION_VOLUME_UP = "com.demo.ioswidgets.musicwidget.ACTION_VOLUME_UP";
    private static final String ACTION_VOLUME_DOWN = "com.demo.ioswidgets.musicwidget.ACTION_VOLUME_DOWN";
    private static final String ACTION_MEDIA_UPDATE = "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE";

    /**
     * Runs the update tasks on the main thread; scheduleUpdate removes the previous pendingUpdate
     * from this handler before posting a new one.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Minimum gap between two music-app launches in launchMusicApp. lastLaunchTime is static, so
     * the cooldown covers all widgets together, and it is advanced only after startActivity
     * succeeds.
     */
    private static final long LAUNCH_COOLDOWN_MS = 5000;
    public static long lastLaunchTime = 0;


    /**
     * Progress thread per widget id, held weakly; updateWidgets interrupts the live one for an id
     * before starting its replacement.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> updateThreads = new ConcurrentHashMap<>();
    /**
     * Last artwork bitmap per widget id; updateMediaInfo recycles the previous entry once a
     * different bitmap has been stored for that id.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Bitmap>> artworkCache = new ConcurrentHashMap<>();
    /**
     * Paired with callbackControllers under the same widget id, so a callback can later be
     * unregistered from the controller it was registered on, even after another session has become
     * active.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> sessionCallbacks = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Guards pendingUpdate and updatePending, the swap of old progress threads in updateWidgets
     * and the whole action dispatch in onReceive. Java monitors are reentrant, so scheduleUpdate
     * taking it again from inside onReceive does not block.
     */
    public static final Object updateLock = new Object();
    /**
     * This class only ever sets it to true. Once it is true, every non-forced scheduleUpdate call
     * returns early, so non-forced updates go through again only after something resets it.
     */
    public static volatile boolean updatePending = false;
    public static WidgetUpdateTask pendingUpdate = null;

    /**
     * Fallbacks that buildRemoteViews uses when the icon or background color preference is unset.
     */
    public static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000");
    public static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#f5ca00");

    /**
     * Sizes each element as a fixed fraction of minDimension, in dp. For example, 150 gives a
     * 190.5 by 192 dp main image, 21 dp container margins (0.1437 × 150 = 21.555, truncated by the
     * int cast), 30 dp buttons and a progress bar 150 dp wide and 3.75 dp high. When options is
     * null nothing at all is applied.
     */
    public static void applyScaledLayout(RemoteViews views, Bundle options, int minDimension) {
        if (options != null) {
            int baseSize = minDimension;

            // Scale main image
            views.setViewLayoutHeight(R.id.mainImage, 1.27f * baseSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.mainImage, 1.28f * baseSize, TypedValue.COMPLEX_UNIT_DIP);

            // Scale container margins
            int containerMargin = (int) (0.1437f * baseSize);
            views.setViewLayoutMargin(R.id.musicContainer, RemoteViews.MARGIN_START, containerMargin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.musicContainer, RemoteViews.MARGIN_TOP, containerMargin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.musicContainer, RemoteViews.MARGIN_END, containerMargin, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.musicContainer, RemoteViews.MARGIN_BOTTOM, containerMargin, TypedValue.COMPLEX_UNIT_DIP);

            // Scale progress bar
            views.setViewLayoutHeight(R.id.progressBar, 0.025f * baseSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.progressBar, 1f * baseSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.progressBar, RemoteViews.MARGIN_START, (int) (0.01f * baseSize), TypedValue.COMPLEX_UNIT_DIP);

            // Scale track name
            int trackMarginStart = (int) (-0.04f * baseSize);
            views.setViewLayoutMargin(R.id.trackNameContainer, RemoteViews.MARGIN_START, trackMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.trackNameContainer, RemoteViews.MARGIN_TOP, (int) (-0.08f * baseSize), TypedValue.COMPLEX_UNIT_DIP);

            // Scale artist name
            views.setViewLayoutMargin(R.id.artistNameContainer, RemoteViews.MARGIN_TOP, (int) (0.06f * baseSize), TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.artistNameContainer, RemoteViews.MARGIN_START, trackMarginStart, TypedValue.COMPLEX_UNIT_DIP);

            // Scale buttons
            float buttonSize = 0.2f * baseSize;
            views.setViewLayoutHeight(R.id.play, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.play, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.play2, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.play2, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.previousTrack, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.previousTrack, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.nextTrack, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.nextTrack, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.volUp, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.volUp, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.volDown, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.volDown, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.volUp2, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.volUp2, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.volDown2, buttonSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.volDown2, buttonSize, TypedValue.COMPLEX_UNIT_DIP);

            // Button margins
            int buttonMarginStart = (int) (0.4f * baseSize);
            views.setViewLayoutMargin(R.id.play, RemoteViews.MARGIN_END, buttonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.play2, RemoteViews.MARGIN_END, buttonMarginStart, TypedValue.COMPLEX_UNIT_DIP);

            // Shared by the end margin of nextTrack, the start margin of the volUp pair and the
            // bottom margins of play2 and the imageviewhider views: 0.12 × 130 = 15.6, truncated
            // to 15.
            int secondaryButtonMarginStart = (int) (0.12f * baseSize);
            views.setViewLayoutMargin(R.id.nextTrack, RemoteViews.MARGIN_END, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            // Larger end margin for previousTrack, 0.68 of the base, so 88 dp at 130 (88.4
            // truncated).
            views.setViewLayoutMargin(R.id.previousTrack, RemoteViews.MARGIN_END, (int) (0.68f * baseSize), TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.volUp, RemoteViews.MARGIN_START, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.volDown, RemoteViews.MARGIN_START, buttonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.volUp2, RemoteViews.MARGIN_START, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.volDown2, RemoteViews.MARGIN_START, buttonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.imageviewhider, RemoteViews.MARGIN_BOTTOM, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.imageviewhider2, RemoteViews.MARGIN_BOTTOM, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.play2, RemoteViews.MARGIN_BOTTOM, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.imageviewhider4, RemoteViews.MARGIN_BOTTOM, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.imageviewhider3, RemoteViews.MARGIN_BOTTOM, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.imageviewhider5, RemoteViews.MARGIN_BOTTOM, secondaryButtonMarginStart, TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    /**
     * Started service that runs in the foreground so that a session-change listener stays
     * registered while the widget is on screen. updateWidgets starts it and onDisabled stops it.
     */
    public static class MediaMonitorService extends Service {
        private static final int FOREGROUND_SERVICE_ID = 1;
        private static final String CHANNEL_ID = "music_widget_service";
        /**
         * Null until the first successful registration. onStartCommand registers only while it is
         * null, and onDestroy unregisters it and clears it again.
         */
        public SessionsChangedListener sessionListener;

        @Nullable
        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public final void onCreate() {
            super.onCreate();
            // The channel has to exist before startForeground posts its notification. A service
            // launched through startForegroundService also has to call startForeground soon after
            // it starts, or the system stops it, which is why both calls are made in onCreate.
            createNotificationChannel();
            startForeground(FOREGROUND_SERVICE_ID, buildNotification());
            Log.d(MusicLargeR.TAG, "MediaMonitorService started in foreground");

        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on every start request, including one from each updateWidgets pass, but the
            // listener is added only once per service instance.
            MediaSessionManager sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 7);
                try {
                    // Registering against the notification-listener component needs that component
                    // to have notification access. Without it the call throws SecurityException,
                    // and the service stops itself.
                    sessionManager.addOnActiveSessionsChangedListener(
                            sessionListener,
                            new ComponentName(this, NotificationListener.class)
                    );
                    // Checks the current sessions right away, so a session that is already active
                    // when the service starts still triggers a widget refresh.
                    sendMediaUpdateIfActive(); // Check current state on start
                    Log.d(TAG, "Media session listener added");
                } catch (SecurityException e) {
                    Log.e(TAG, "Permission denied for media session listener", e);
                    // START_NOT_STICKY keeps the system from recreating a service that cannot
                    // register its listener.
                    stopSelf(); // Stop service if permission is revoked
                    return START_NOT_STICKY;
                }
            }
            // With START_STICKY the system may recreate the service after killing it; a recreated
            // instance starts with a null sessionListener and registers again.
            return START_STICKY;
        }

        @Override
        public final void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    // Any failure here is only logged, and the field is cleared regardless, so the
                    // service can still shut down.
                    sessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d(TAG, "Media session listener removed");
                } catch (Exception e) {
                    Log.e(TAG, "Error removing session listener", e);
                }
                sessionListener = null;
            }
            // Passing true also removes the ongoing notification.
            stopForeground(true);
            super.onDestroy();
            Log.d(MusicLargeR.TAG, "MediaMonitorService destroyed");
        }

        /**
         * Broadcasts ACTION_MEDIA_UPDATE only when at least one session is active; the provider
         * answers with a non-forced, debounced scheduleUpdate. A SecurityException from
         * getActiveSessions is not caught here and goes to the caller; for the call in
         * onStartCommand, that method's catch handles it.
         */
        public final void sendMediaUpdateIfActive() {
            MediaSessionManager sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = sessionManager.getActiveSessions(
                    new ComponentName(this, NotificationListener.class)
            );
            if (!controllers.isEmpty()) {
                // An explicit target class, so only this provider receives the broadcast.
                Intent updateIntent = new Intent(getApplicationContext(), MusicLargeR.class);
                updateIntent.setAction(ACTION_MEDIA_UPDATE);
                sendBroadcast(updateIntent);
                Log.d(TAG, "Sent media update broadcast");
                Log.d(MusicLargeR.TAG, "Active media session found, broadcasting update");
            }
        }

        /**
         * Low importance keeps the persistent notification quiet. Creating a channel whose id
         * already exists is allowed, so running this on each onCreate does no harm.
         */
        private void createNotificationChannel() {
            String channelName = "Music Widget Service";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        /**
         * The low priority matches the channel's low importance, for devices that read priority
         * instead of channels.
         */
        private Notification buildNotification() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Music Widget")
                    .setContentText("Monitoring media playback")
                    .setSmallIcon(2131755008)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            return builder.build();
        }
    }

    /**
     * Gives each button a broadcast back to this provider. Intents with different actions are
     * already separate PendingIntents, and the request codes 0 to 4 keep them apart as well.
     * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent in place. The play2, volUp2 and
     * volDown2 views get no click handler here.
     */
    public static void bindButtonIntents(Context context, RemoteViews views) {
        // Play/Pause
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(
                context, 0,
                new Intent(ACTION_PLAY_PAUSE).setClass(context, MusicLargeR.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.play, playPendingIntent);

        // Previous
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(
                context, 2,
                new Intent(ACTION_PREVIOUS).setClass(context, MusicLargeR.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.previousTrack, prevPendingIntent);

        // Next
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(
                context, 1,
                new Intent(ACTION_NEXT).setClass(context, MusicLargeR.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.nextTrack, nextPendingIntent);

        // Volume Up
        PendingIntent volUpPendingIntent = PendingIntent.getBroadcast(
                context, 3,
                new Intent(ACTION_VOLUME_UP).setClass(context, MusicLargeR.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.volUp, volUpPendingIntent);

        // Volume Down
        PendingIntent volDownPendingIntent = PendingIntent.getBroadcast(
                context, 4,
                new Intent(ACTION_VOLUME_DOWN).setClass(context, MusicLargeR.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.volDown, volDownPendingIntent);

        Log.d(TAG, "Buttons set up with PendingIntents");
    }

    /**
     * Fills the title, artist, artwork, progress and play icon from the controller. If metadata or
     * playback state is missing it hands off to showIdleState. It ends by running
     * applyScaledLayout again, and when the caller has already scaled with the same minDimension
     * this repeats identical values.
     */
    public static void updateMediaInfo(Context context, RemoteViews views, MediaController controller, Bundle options, int widgetId, int minDimension) {
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();

        if (metadata == null || state == null) {
            showIdleState(minDimension, context, options, views);
            return;
        }

        loadThemeColor(context);
        // Set text using bitmaps
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // Null, empty or whitespace-only strings get the same texts as the idle state, so no blank
        // text bitmap is drawn.
        title = title == null || title.trim().isEmpty() ? "No Music Playing" : title;
        artist = artist == null || artist.trim().isEmpty() ? "Tap to Play" : artist;

        // Text size follows minDimension: 0.1 of it for the title and 0.07 for the artist, about
        // 20 and 14 at 200. The remaining arguments go to TextBitmapCreator unchanged.
        Bitmap titleBitmap = TextBitmapCreator.createTextBitmapDot(context, title, 0.1f * minDimension, 15, 17, true);
        Bitmap artistBitmap = TextBitmapCreator.createTextBitmapDot(context, artist, 0.07f * minDimension, 15, 17, false);
        views.setImageViewBitmap(R.id.trackName, titleBitmap);
        views.setImageViewBitmap(R.id.artistName, artistBitmap);

        // Album art
        Bitmap artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        // With no artwork the main image is left as it is on these views; since callers pass views
        // fresh from buildRemoteViews, that is the layout's default.
        if (artwork != null) {

            Bitmap resizedBitmap = null;
            try {
                int originalWidth = artwork.getWidth();
                int originalHeight = artwork.getHeight();
                // Keeps the aspect ratio and brings the longer side to 256. For 1000 × 500 the
                // ratio is min(0.256, 0.512) = 0.256, giving 256 × 128. The ratio can be above 1,
                // so a 128 × 64 image is scaled up to 256 × 128.
                int maxSize = 256;

                float ratio = Math.min(
                        (float) maxSize / originalWidth,
                        (float) maxSize / originalHeight
                );

                int newWidth = Math.round(originalWidth * ratio);
                int newHeight = Math.round(originalHeight * ratio);
                resizedBitmap = Bitmap.createScaledBitmap(artwork, newWidth, newHeight, true);
            } catch (Exception e) {
                Log.e(TAG, "Error resizing bitmap", e);
            }

            Bitmap compressedBitmap = null;
            try {
                // Round-trips the bitmap through JPEG, which yields a new Bitmap separate from
                // artwork and resizedBitmap and drops any transparency. If resizing failed,
                // resizedBitmap is null, this block throws, and the catch leaves compressedBitmap
                // null, so the image view is not updated.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } catch (Exception e) {
                Log.e(TAG, "Error compressing bitmap", e);
            }

            // Cache the final bitmap and recycle the previous one
            if (compressedBitmap != null && !compressedBitmap.isRecycled()) {
                views.setImageViewBitmap(R.id.mainImage, compressedBitmap);
                WeakReference<Bitmap> oldWeakRef = artworkCache.get(widgetId);
                artworkCache.put(widgetId, new WeakReference<>(compressedBitmap));

                if (oldWeakRef != null) {
                    Bitmap oldBitmap = oldWeakRef.get();
                    if (oldBitmap != null && !oldBitmap.isRecycled() && oldBitmap != compressedBitmap) {
                        oldBitmap.recycle();
                    }
                }
            }
        }

        // Progress and duration
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long position = state.getPosition();
        int progress = duration > 0 ? (int) (position * 100 / duration) : 0;
        views.setProgressBar(R.id.progressBar, 100, progress, false);

        applyScaledLayout(views, options, minDimension);


        // Update play button icon based on play state
        boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
        views.setImageViewResource(R.id.play, isPlaying ? R.drawable.mm_pause : R.drawable.mm_play);
    }

    /**
     * Resets the texts, progress bar and play icon but does not touch the main image or the
     * visibility of any view.
     */
    public static void showIdleState(int minDimension, Context context, Bundle options, RemoteViews views) {
        loadThemeColor(context);
        // Set text using bitmaps for idle state
        Bitmap titleBitmap = TextBitmapCreator.createTextBitmapDot(context, "No Music Playing", 0.1f * minDimension, 15, 17, true);
        Bitmap artistBitmap = TextBitmapCreator.createTextBitmapDot(context, "Tap to Play", 0.07f * minDimension, 15, 17, false);
        views.setImageViewBitmap(R.id.trackName, titleBitmap);
        views.setImageViewBitmap(R.id.artistName, artistBitmap);

        // Reset progress bar
        views.setProgressBar(R.id.progressBar, 100, 0, false);

        applyScaledLayout(views, options, minDimension);

        // Default play button state
        views.setImageViewResource(R.id.play, R.drawable.mm_play);
    }

    // Helper method for launching music app
    public static void launchMusicApp(Context context, int appWidgetId) {
        // Compares against the last successful launch. With a 5000 ms cooldown, a tap 3 s after a
        // launch is ignored and one after 6 s goes through.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < LAUNCH_COOLDOWN_MS) {
            Log.d(TAG, "Music app launch prevented - cooldown period");
            return;
        }

        // The per-widget app choice is read from a separate prefs file under music_app_<id>. The
        // id -1 that onReceive passes when no widget is placed looks up music_app_-1. With nothing
        // stored, an implicit main intent in the music category is used.
        SharedPreferences prefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String appPackage = prefs.getString("music_app_" + appWidgetId, null);

        Intent intent = null;
        if (appPackage != null) {
            // Null when that package is not installed or has no launchable activity, which falls
            // through to the warning branch.
            intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }

        if (intent != null) {
            // The context here is not an Activity, so a new task is needed to start one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If no activity matches the intent, startActivity throws; that is caught, and
                // because lastLaunchTime is left as it was, the failure does not start the
                // cooldown.
                context.startActivity(intent);
                lastLaunchTime = currentTime;
                Log.d(TAG, "Music app launch successful: " + (appPackage != null ? appPackage : "System Default"));
            } catch (Exception e) {
                Log.e(TAG, "Error launching music app", e);
            }
        } else {
            Log.w(TAG, "No music app intent available");
        }
    }

    /**
     * Rebuilds each given widget from scratch: layout and colors come from buildRemoteViews and
     * size from its options. It then shows either live controls, with media info, a progress
     * thread and a session callback, or a permission prompt. Each RemoteViews is pushed whole with
     * updateAppWidget, so anything not set on this pass goes back to the layout default.
     */
    public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Both limits come from the default preferences, falling back to 145 and 200 when unset.
        int HEIGHT_THRESHOLD = prefs.getInt("widget_min_height_threshold", 145); // Minimum height threshold
        int MAX_WIDTH_FOR_SCALING = prefs.getInt("widget_max_width_for_scaling", 200); // Max width to scale by

        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "Performing update for widget ID: " + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            RemoteViews views = buildRemoteViews(context, appWidgetId);

            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Short widgets scale by width, capped. With the default limits, a widget 300 wide and
            // 110 high gives min(300, 200) = 200, while a 180 × 160 widget gives min(180, 160) =
            // 160.
            int minDimension; // This will be used for scaling with applyScaledLayout

            // --- Core Logic based on Height and Width ---
            if (minHeight < HEIGHT_THRESHOLD) {
                // Condition 1: Widget height is below the threshold
                minDimension = Math.min(minWidth, MAX_WIDTH_FOR_SCALING);
                Log.d(TAG, "Height too small - using capped width for scaling: " + minDimension);
            } else {
                // Condition 2: Height is sufficient, use the smaller dimension
                minDimension = Math.min(minWidth, minHeight);
                Log.d(TAG, "Using standard smaller dimension: " + minDimension);
            }

            // Scaling happens before the permission check, so the prompt layout is sized too;
            // updateMediaInfo and showIdleState apply the same values again.
            applyScaledLayout(views, options, minDimension);

            // --- Permission Check ---
            boolean hasPermission = isNotificationAccessGranted(context);
            Log.d(TAG, "Permission status for widget ID " + appWidgetId + ": " + hasPermission);

            // Each view's visibility is set in both branches because the pushed RemoteViews
            // replaces what the widget showed before.
            if (hasPermission) {
                views.setViewVisibility(R.id.musicLayout, View.VISIBLE);
                views.setViewVisibility(R.id.musicContainer, View.VISIBLE);
                views.setViewVisibility(R.id.progressBar, View.VISIBLE);
                views.setViewVisibility(R.id.trackName, View.VISIBLE);
                views.setViewVisibility(R.id.artistName, View.VISIBLE);
                views.setViewVisibility(R.id.previousTrack, View.VISIBLE);
                views.setViewVisibility(R.id.play, View.VISIBLE);
                views.setViewVisibility(R.id.play2, View.VISIBLE);
                views.setViewVisibility(R.id.nextTrack, View.VISIBLE);
                views.setViewVisibility(R.id.permissionRequestPrompt, View.GONE); // Hide the prompt

                views.setViewVisibility(R.id.volUp, View.VISIBLE);
                views.setViewVisibility(R.id.volDown, View.VISIBLE);
                Log.d(TAG, "Showing music controls for widget ID: " + appWidgetId);

                // Button intents are bound only on this branch, so while the prompt is shown the
                // controls have no click targets.
                bindButtonIntents(context, views);

                try {
                    // Called on every pass. A service that is already running only receives
                    // another onStartCommand, which does not register a second listener. Starting
                    // a foreground service from the background can throw an IllegalStateException
                    // subclass, which is logged here without stopping the widget update.
                    context.startForegroundService(new Intent(context, MediaMonitorService.class));
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Could not start media monitor service", e);
                }
                Log.d(TAG, "Started MediaMonitorService for widget ID: " + appWidgetId);

                // Checks notification access again and takes the first active session, or returns
                // null.
                MediaController controller = getActiveMediaController(context);
                if (controller != null) {
                    Log.d(TAG, "Media controller found, updating media info");
                    // Pass 'options' to updateMediaInfo for scaling within it
                    updateMediaInfo(context, views, controller, options, appWidgetId, minDimension); // Pass bundle for internal scaling

                    // Interrupts the earlier progress thread for this id, if it is still alive,
                    // and drops its entry. Whether the thread actually ends depends on how
                    // ProgressRunnable handles interruption.
                    synchronized (updateLock) {
                        WeakReference<Thread> oldThreadRef = updateThreads.get(appWidgetId);
                        if (oldThreadRef != null) {
                            Thread oldThread = oldThreadRef.get();
                            if (oldThread != null && oldThread.isAlive()) {
                                oldThread.interrupt();
                            }
                            updateThreads.remove(appWidgetId);
                        }
                    }
                    Thread updateProgressThread = new Thread(new ProgressRunnable(this, controller, context, appWidgetManager, appWidgetId));
                    updateProgressThread.start();
                    // Stored weakly under this id so the next pass can find and interrupt it.
                    updateThreads.put(appWidgetId, new WeakReference<>(updateProgressThread));

                    MediaController.Callback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 6);

                    // The previous callback for this widget is unregistered from the controller it
                    // was registered on before the new one is registered, so repeated refreshes do
                    // not stack callbacks. The callback receives all appWidgetIds
                    // of this pass but is stored under the current id only.
                    MediaController.Callback oldCallback = sessionCallbacks.get(appWidgetId);
                    MediaController oldController = callbackControllers.get(appWidgetId);
                    // If the earlier controller is not recorded, the current one is used for the
                    // unregister call.
                    if (oldCallback != null) (oldController != null ? oldController : controller).unregisterCallback(oldCallback);

                    // The new callback is registered first and then both maps are updated under
                    // the same id, so onDisabled can find the pair.
                    controller.registerCallback(callback);
                    sessionCallbacks.put(appWidgetId, callback);
                    callbackControllers.put(appWidgetId, controller);
                } else {
                    Log.d(TAG, "No media controller found, resetting widget state");
                    // Pass 'options' to showIdleState for scaling within it
                    showIdleState(minDimension, context, options, views); // Pass bundle for internal scaling
                }
            } else {
                // --- Permission not granted - Show Prompt ---
                views.setViewVisibility(R.id.musicLayout, View.GONE);
                views.setViewVisibility(R.id.musicContainer, View.GONE);
                views.setViewVisibility(R.id.progressBar, View.GONE);
                views.setViewVisibility(R.id.trackName, View.GONE);
                views.setViewVisibility(R.id.artistName, View.GONE);
                views.setViewVisibility(R.id.previousTrack, View.GONE);
                views.setViewVisibility(R.id.play, View.GONE);
                views.setViewVisibility(R.id.play2, View.GONE);
                views.setViewVisibility(R.id.nextTrack, View.GONE);
                views.setViewVisibility(R.id.permissionRequestPrompt, View.VISIBLE); // Show the prompt
                views.setViewVisibility(R.id.volUp, View.GONE);
                views.setViewVisibility(R.id.volDown, View.GONE);

                Log.d(TAG, "Showing permission prompt for widget ID: " + appWidgetId);

                // The widget id as request code gives each widget its own PendingIntent instead of
                // one shared by all.
                PendingIntent permissionPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                        MainActivity.createPermissionIntent(context, MusicLargeR.class.getName(), "NOTIFICATION_LISTENER"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.permissionRequestPrompt, permissionPendingIntent);
                Log.d(TAG, "Set permission PendingIntent for widget ID: " + appWidgetId);
            }

            // Sent per widget inside the loop, so every id in the array gets its own full update.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d(TAG, "Updated widget ID: " + appWidgetId);
        }
    }

    /**
     * Debounces refresh requests. A non-forced call while a task is pending is dropped; otherwise
     * any queued task is removed and a new WidgetUpdateTask is posted, immediately when forced or
     * after 200 ms when not. Three media-update broadcasts within 200 ms therefore post one task,
     * and a forced call replaces a delayed one that is still queued.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean force) {
        synchronized (updateLock) {
            if (updatePending && !force) {
                Log.d(TAG, "Update already pending, skipping");
                return;
            }
            // Removing a task that has already run has no effect, so this is done without
            // checking.
            if (pendingUpdate != null) mainHandler.removeCallbacks(pendingUpdate);
            pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 6);
            updatePending = true;
            if (force) {
                Log.d(TAG, "Scheduling immediate update");
                mainHandler.post(pendingUpdate);
            } else {
                Log.d(TAG, "Scheduling delayed update");
                mainHandler.postDelayed(pendingUpdate, 200); // Debounce by 200ms
            }
        }
    }


    @Nullable
    public static MediaController getActiveMediaController(Context context) {
        // **PERMISSION CHECK:**
        if (!isNotificationAccessGranted(context)) {
            Log.w(TAG, "Permission not granted, cannot access media controller");
            return null; // **Do not proceed if permission is missing**
        }

        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                        new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    MediaController controller = controllers.get(0);
                    Log.d(TAG, "Active media controller found");
                    return controller;
                } else {
                    Log.d(TAG, "No active media controllers found");
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Permission denied for media controller", e);
            }
        } else {
            Log.w(TAG, "MediaSessionManager is null");
        }
        return null;
    }

    /**
     * The secure setting lists enabled notification listeners as flattened component names in one
     * string. Access counts as granted when that string contains this package name; a null setting
     * means none is enabled.
     */
    public static boolean isNotificationAccessGranted(Context context) {
        String enabledListeners = Settings.Secure.getString(
                context.getContentResolver(),
                "enabled_notification_listeners"
        );

        // Check whether this app's package is among the enabled listeners
        String packageName = context.getPackageName();
        boolean isMusicPermissionGranted = enabledListeners != null &&
                enabledListeners.contains(packageName);

        Log.d(TAG, "isMusicPermissionGranted: " + isMusicPermissionGranted +
                ", enabledListeners: " + enabledListeners);
        return isMusicPermissionGranted;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action == null) {
            Log.w(TAG, "Received null action in onReceive");
            return;
        }

        Log.d(TAG, "Received action: " + action);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicLargeR.class));
        // Button broadcasts carry no widget id, so play/pause opens the music app chosen for the
        // first placed widget. -1 stands for none placed.
        int appWidgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1; // Use first widget ID or invalid ID

        // Fetched once before the lock and shared by all branches, including the volume ones,
        // which do not use it.
        MediaController controller = getActiveMediaController(context);
        // **Permission Check can be here as well, but getActiveMediaController already handles it**

        synchronized (updateLock) {
            switch (action) {
                case ACTION_PLAY_PAUSE:
                    togglePlayPause(context, controller, appWidgetManager, appWidgetIds, appWidgetId);
                    break;
                case ACTION_NEXT:
                    skipToNext2(context, controller, appWidgetManager, appWidgetIds);
                    break;
                case ACTION_PREVIOUS:
                    skipToPrevious2(context, controller, appWidgetManager, appWidgetIds);
                    break;
                case ACTION_MEDIA_UPDATE:
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    break;
                case ACTION_VOLUME_UP:
                    // adjustVolume lets the platform pick the most relevant stream, and
                    // FLAG_PLAY_SOUND plays its feedback tone.
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                        Log.d(TAG, "Volume increased");
                    } else {
                        Log.w(TAG, "AudioManager is null");
                    }
                    break;
                case ACTION_VOLUME_DOWN:
                    AudioManager audioManager1 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager1 != null) {
                        audioManager1.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                        Log.d(TAG, "Volume decreased");
                    } else {
                        Log.w(TAG, "AudioManager is null");
                    }
                    break;
            }
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Given this provider class and the theme-checking service class.
        ServiceHelper.startServiceIfNotStarted(context, MusicLargeR.class, ThemeCheckerService.class);

        // Forced, so the update is posted at once and replaces any delayed task still waiting.
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Rebuilds every widget of this provider, not just the resized one, and reads the ids
        // again because newOptions belongs to a single widget.
        scheduleUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicLargeR.class)), true);
        Log.d(TAG, "2x2 Min tesfsdf - Width: " + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
    }

    @Override
    public final void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed: it stops the monitor service and
        // unregisters each stored callback. Removing entries while looping over keySet is allowed
        // because ConcurrentHashMap iterators are weakly consistent.
        context.stopService(new Intent(context, MediaMonitorService.class));
        for (Integer id : sessionCallbacks.keySet()) {
            MediaController.Callback callback = sessionCallbacks.remove(id);
            MediaController controller = callbackControllers.remove(id);
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    public static void skipToNext2(Context context, MediaController controller, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Sends the command, then rebuilds every widget of this provider from its own options,
        // with minDimension following the same height threshold and width cap as updateWidgets.
        if (controller != null) {
            Log.d(TAG, "Skipping to next track");
            // skipToNext returns before the player has changed track, so metadata read straight
            // after may still describe the previous track.
            controller.getTransportControls().skipToNext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            for (int id : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(id);
                RemoteViews views = buildRemoteViews(context, id);
                bindButtonIntents(context, views);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int minDimension = minHeight < prefs.getInt("widget_min_height_threshold", 145) ? Math.min(minWidth, prefs.getInt("widget_max_width_for_scaling", 200)) : Math.min(minWidth, minHeight);
                applyScaledLayout(views, options, minDimension);
                updateMediaInfo(context, views, controller, options, id, minDimension);
                appWidgetManager.updateAppWidget(id, views);
            }
        } else {
            Log.w(TAG, "No media controller for next action");
        }
    }

    /**
     * Unlike updateWidgets, these rebuilds check no permission and start no progress thread or
     * callback; with a null controller the widgets are left as they are.
     */
    public static void skipToPrevious2(Context context, MediaController controller, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (controller != null) {
            Log.d(TAG, "Skipping to previous track");
            controller.getTransportControls().skipToPrevious();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            for (int id : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(id);
                RemoteViews views = buildRemoteViews(context, id);
                bindButtonIntents(context, views);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int minDimension = minHeight < prefs.getInt("widget_min_height_threshold", 145) ? Math.min(minWidth, prefs.getInt("widget_max_width_for_scaling", 200)) : Math.min(minWidth, minHeight);
                applyScaledLayout(views, options, minDimension);
                updateMediaInfo(context, views, controller, options, id, minDimension);
                appWidgetManager.updateAppWidget(id, views);
            }
        } else {
            Log.w(TAG, "No media controller for previous action");
        }
    }

    /**
     * Opens the music app instead of sending play when there is no session or the session is
     * stopped. Playing pauses, and any other state sends play. A session with a null playback
     * state gets no command.
     */
    public static void togglePlayPause(Context context, MediaController controller, AppWidgetManager appWidgetManager, int[] appWidgetIds, int appWidgetId) {
        if (controller == null) {
            Log.d(TAG, "No media controller, launching music app");
            launchMusicApp(context, appWidgetId);
        } else {
            PlaybackState state = controller.getPlaybackState();
            if (state != null) {
                if (state.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d(TAG, "Media stopped, launching music app");
                    launchMusicApp(context, appWidgetId);
                } else if (state.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d(TAG, "Pausing media");
                    controller.getTransportControls().pause();
                } else {
                    Log.d(TAG, "Playing media");
                    controller.getTransportControls().play();
                }
            }
        }
        // The rebuild runs in every case, including after a launch or when no command was sent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int id : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            RemoteViews views = buildRemoteViews(context, id);
            bindButtonIntents(context, views);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int minDimension = minHeight < prefs.getInt("widget_min_height_threshold", 145) ? Math.min(minWidth, prefs.getInt("widget_max_width_for_scaling", 200)) : Math.min(minWidth, minHeight);
            applyScaledLayout(views, options, minDimension);
            // When there is no controller or no state, showIdleState is not called, so the rebuilt
            // views show the layout's default text, image and progress.
            if (controller != null && controller.getPlaybackState() != null) {
                // Update UI to reflect new state immediately
                updateMediaInfo(context, views, controller, options, id, minDimension);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Picks the layout from preferences and applies colors and the tap action on the music body.
     * It sets no texts, images or button intents, which callers add afterwards.
     */
    public static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int primaryColor = prefs.getInt("black_white_mode_color", Color.BLACK);
        int iconColor = prefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        int backgroundColor = prefs.getInt("widget_bg_color", DEFAULT_BACKGROUND_COLOR);
        boolean checkLicense = prefs.getBoolean("MusicLargeR", false);
        boolean isMaterialYou = prefs.getBoolean("material_you", false);

        RemoteViews views;

        if (!checkLicense) {
            views = new RemoteViews(context.getPackageName(), R.layout.not_valid_widget_layout);
            // Points the purchase button at this package's market details page.
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            views.setOnClickPendingIntent(R.id.btnPurchase,
                    PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Log.d(TAG, "Returning unlicensed layout for widget ID: " + appWidgetId);
        } else if (isMaterialYou) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_roll_musicplayer_material);
            Log.d(TAG, "Using Material You layout for widget ID: " + appWidgetId);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_roll_musicplayer_material);
            Log.d(TAG, "Using default layout for widget ID: " + appWidgetId);
            boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
            // The overlay's visibility is set only on this branch.
            views.setViewVisibility(R.id.visibilityOverlay, improveVisibility ? View.VISIBLE : View.GONE);
        }
        // Convert colors to ARGB format for setColorFilter
        int iconArgb = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        int bgArgb = Color.argb(255, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
        int primaryArgb = Color.argb(255, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));

        // play2 gets the background color, play the icon color, and the volUp2 and volDown2 views
        // the primary color.
        views.setInt(R.id.play2, "setColorFilter", bgArgb);
        views.setInt(R.id.play, "setColorFilter", iconArgb);
        views.setInt(R.id.volUp2, "setColorFilter", primaryArgb);
        views.setInt(R.id.volDown2, "setColorFilter", primaryArgb);

        SharedPreferences widgetPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String selectedPackage = widgetPrefs.getString("music_app_" + appWidgetId, null);

        // Resolves the app the same way launchMusicApp does, but with no cooldown, so taps on the
        // music body always open the app.
        Intent intent = null;
        if (selectedPackage != null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(selectedPackage);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_MUSIC);
        }

        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id as request code keeps each widget's tap intent separate, since
            // different widgets can point at different apps.
            views.setOnClickPendingIntent(R.id.musicLayout,
                    PendingIntent.getActivity(context, appWidgetId, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Log.d(TAG, "Music intent set for widget ID: " + appWidgetId + ", package: " + selectedPackage);
        } else {
            Log.w(TAG, "No music intent available for widget ID: " + appWidgetId);
        }

        return views;
    }

    public static void loadThemeColor(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isMaterialYou = prefs.getBoolean("material_you", false);
        int uiMode = context.getResources().getConfiguration().uiMode;

        if (isMaterialYou) {
            int color = context.getColor(R.color.white);
        } else {
            int color = context.getColor(R.color.white);
        }
    }

}
