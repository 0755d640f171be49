/*
 * Drives a small home-screen music widget. It shows the active media session's title, artist,
 * artwork and a circular progress ring, and it turns taps on play/pause, next and previous into
 * broadcasts that this provider handles itself. onUpdate and option changes go through
 * scheduleUpdate, which posts a WidgetUpdateTask on the main-thread handler. updateWidgets builds
 * each widget's views, then starts MediaMonitorService and sets up a progress thread and a
 * controller callback for each widget id. The nested service listens for session changes and sends
 * ACTION_MEDIA_UPDATE back here, which schedules a delayed refresh. Static maps keyed by widget id
 * hold the threads, callbacks, controllers and last progress, and updateLock serialises
 * scheduling, button handling and thread replacement.
 */
package com.renroza.glass.widgets.componants.music;

import app.musicwidget.WidgetUpdateTask;
import app.musicwidget.MediaCallback;
import app.musicwidget.SessionsChangedListener;
import app.musicwidget.ControllerProgressTask;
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

import text.TextFormatter;
import utils.WidgetUtils;

/**
 * The provider keeps its state in static fields, so every instance the system creates for a
 * broadcast shares the same maps, flags and handler.
 */
public class MusicSmall extends AppWidgetProvider {

    /**
     * onReceive matches on these exact action strings. They must stay in step with the intents
     * built in bindControlButtons and broadcastMediaUpdateIfActive.
     */
    private static final String ACTION_PLAY_PAUSE = "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE";
    private static final String ACTION_NEXT = "com.demo.ioswidgets.musicwidget.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS";
    private static final String ACTION_MEDIA_UPDATE = "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE";
    private static final String TAG = "MusicSmallNewTest";
    /**
     * Main-looper handler on which scheduleUpdate posts and cancels WidgetUpdateTask runs, so
     * queued refreshes execute on the UI thread.
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Epoch milliseconds of the last successful launch in launchMusicApp. All widgets share it, so
     * one cooldown window covers every instance.
     */
    public static long lastLaunchTime = 0;
    /**
     * Progress thread per widget id, held weakly so the map does not keep a finished thread
     * reachable. updateWidgets interrupts and replaces the entry.
     */
    public static final ConcurrentHashMap<Integer, WeakReference<Thread>> progressThreads = new ConcurrentHashMap<>();
    /**
     * Callback registered per widget id. It is paired with callbackControllers so a later refresh
     * or onDisabled can unregister it from the controller it was actually registered on.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> controllerCallbacks = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Last progress percent per widget id, written by updateMediaInfo. It is 0 to 100 while the
     * position stays within the duration.
     */
    public static final ConcurrentHashMap<Integer, Integer> widgetProgress = new ConcurrentHashMap<>();
    /**
     * Guards pendingUpdate and updatePending in scheduleUpdate, the whole action switch in
     * onReceive, and progress-thread replacement in updateWidgets.
     */
    public static final Object updateLock = new Object();
    /**
     * scheduleUpdate only ever sets this to true. While it is true, a non-immediate request is
     * dropped instead of replacing the queued task.
     */
    public static volatile boolean updatePending = false;
    public static WidgetUpdateTask pendingUpdate = null;
    /**
     * Fallback icon and background colours, used when none has been saved in the default
     * preferences. getAppropriateLayout forces both to full opacity.
     */
    public static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000"); // Black
    public static final int DEFAULT_BG_COLOR = Color.parseColor("#f5ca00"); // Yellow

    /**
     * Foreground service that keeps an active-sessions listener registered while widgets show
     * music controls. Session changes can then trigger a widget refresh between system updates.
     */
    public static class MediaMonitorService extends Service {
        public static final int DEFAULT_ID = 0;
        public SessionsChangedListener sessionListener;

        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Creates a low-importance channel and promotes the service to foreground at once.
         * updateWidgets starts it with startForegroundService, which requires startForeground to
         * follow soon after. Creating a channel again with the same id on a later start is allowed
         * by the platform.
         */
        @Override
        public final void onCreate() {
            super.onCreate();
            String channelId = "music_widget_service";
            NotificationChannel channel = new NotificationChannel(
                    channelId, "Music Widget Service", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle("Music Widget");
            builder.setContentText("Monitoring media playback");
            builder.setSmallIcon(2131755008);
            // Priority -1 matches NotificationCompat.PRIORITY_LOW, in line with the channel's low
            // importance.
            builder.setPriority(-1);
            Notification notification = builder.build();
            // Notification id 1 identifies this foreground notification, and onDestroy removes it
            // through stopForeground(true).
            startForeground(1, notification);
            Log.d(TAG, "MediaMonitorService started in foreground");
        }

        /**
         * The listener is added only once per service instance, so later startForegroundService
         * calls from updateWidgets just return START_STICKY. A SecurityException, such as one
         * caused by missing notification-listener access, stops the service and asks the system
         * not to restart it.
         */
        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 3);
                try {
                    mediaSessionManager.addOnActiveSessionsChangedListener(
                            sessionListener, new ComponentName(this, NotificationListener.class));
                    // Fires one refresh right after registering, so a session that was already
                    // playing is shown without waiting for a change event.
                    broadcastMediaUpdateIfActive();
                    Log.d(TAG, "Media session listener added");
                } catch (SecurityException e) {
                    Log.e(TAG, "Permission denied for media session listener", e);
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
            return START_STICKY;
        }

        /**
         * Removes the listener before leaving the foreground. A failure while removing is logged,
         * and the field is still cleared so that a later start registers afresh.
         */
        @Override
        public final void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                try {
                    mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                    Log.d(TAG, "Media session listener removed");
                } catch (Exception e) {
                    Log.e(TAG, "Error removing session listener", e);
                }
                sessionListener = null;
            }
            stopForeground(true);
            super.onDestroy();
            Log.d(TAG, "MediaMonitorService destroyed");
        }

        /**
         * Sends ACTION_MEDIA_UPDATE to MusicSmall only when at least one session is active.
         * onReceive turns it into a delayed scheduleUpdate, so several quick broadcasts collapse
         * into one pending refresh.
         */
        public final void broadcastMediaUpdateIfActive() {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                    new ComponentName(this, NotificationListener.class));
            if (!controllers.isEmpty()) {
                Intent updateIntent = new Intent(getApplicationContext(), MusicSmall.class);
                updateIntent.setAction(ACTION_MEDIA_UPDATE);
                sendBroadcast(updateIntent);
                Log.d(TAG, "Sent media update broadcast");
                Log.d(TAG, "Active media session found, broadcasting update");
            }
        }
    }

    /**
     * Keeps the aspect ratio by using the smaller of the two scale factors, so the result fits
     * inside maxWidth by maxHeight. For example, a 400x200 bitmap with limits 100x100 gets scale
     * min(0.25, 0.5) = 0.25 and becomes 100x50. Smaller images are enlarged the same way, and any
     * exception, including one from a null original, is logged and yields null.
     */
    public static Bitmap scaleBitmapToFit(Bitmap original, int maxWidth, int maxHeight) {
        try {
            int width = original.getWidth();
            int height = original.getHeight();
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            int newWidth = Math.round(width * scale);
            int newHeight = Math.round(height * scale);
            return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        } catch (Exception e) {
            Log.e(TAG, "Error resizing bitmap", e);
            return null;
        }
    }

    /**
     * Copies the bitmap onto a new ARGB_8888 canvas, then draws a vertical gradient over it in
     * DST_IN mode. That mode multiplies the copy's alpha by the gradient's, so the artwork fades
     * out towards the bottom. A recycled input returns null, while a drawing error falls back to
     * the unmodified original.
     */
    public static Bitmap applyBottomFade(Bitmap original) {
        try {
            if (original.isRecycled()) return null;
            int width = original.getWidth();
            int height = original.getHeight();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(original, 0, 0, null);

            Paint gradientPaint = new Paint();
            // The gradient runs from colour 0, fully transparent, at y = height to opaque black at
            // y = 0. Under DST_IN only its alpha matters, so a row halfway down keeps about half
            // its opacity.
            LinearGradient gradient = new LinearGradient(0, height, 0, 0,
                    0, Color.BLACK, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, 0, width, height, gradientPaint);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error applying bottom to top gradient transparency", e);
            return original;
        }
    }

    /**
     * Decodes a drawable resource, fits it into a size-by-size square and fades its bottom. It
     * returns null if decoding or scaling fails, and callers pass the result straight to
     * setImageViewBitmap.
     */
    public static Bitmap loadScaledGradientBitmap(Context context, int resourceId, int size) {
        try {
            Bitmap original = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (original != null) {
                Bitmap scaled = scaleBitmapToFit(original, size, size);
                if (scaled != null) {
                    return applyBottomFade(scaled);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error applying gradient to resource bitmap", e);
        }
        return null;
    }

    /**
     * Builds a fresh RemoteViews for one widget from the default preferences. An unlicensed
     * install gets the big image layout, whose title opens a store page; otherwise the image
     * layout is used. Only the branch without 'material_you' toggles the dark backing view from
     * 'improve_visibility'. Colours and the tap-to-open-app action are then applied to whichever
     * layout was chosen.
     */
    public static RemoteViews getAppropriateLayout(Context context, int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int iconColor = prefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        int bgColor = prefs.getInt("widget_bg_color", DEFAULT_BG_COLOR);
        boolean isLicensed = prefs.getBoolean("MusicSmall", false);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);
        Log.d(TAG, "getAppropriateLayout: isLicensed=" + isLicensed + ", usesMaterialYou=" + useMaterialYou);
        RemoteViews views;
        Intent intent;
        if (!isLicensed) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_music_image_big);
            intent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            Log.d(TAG, TextFormatter.setClickAndLog(views, R.id.apptitle, PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT),
                    "Returning unlicensed layout for widget ID: ", appWidgetId));
        } else if (useMaterialYou) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_music_image);
            Log.d(TAG, "Using Material You layout for widget ID: " + appWidgetId);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_music_image);
            Log.d(TAG, "Using default layout for widget ID: " + appWidgetId);
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.background_black, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.background_black, View.GONE);
            }
        }

        // Rebuilds each colour with alpha 255, so a saved translucent colour is shown opaque:
        // 0x80FF0000 becomes 0xFFFF0000.
        int solidIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        int solidBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        views.setInt(R.id.background_control, "setColorFilter", solidBgColor);
        views.setInt(R.id.playpause, "setColorFilter", solidIconColor);

        SharedPreferences musicAppPrefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        // A package saved for this widget id under 'music_app_<id>' takes precedence; without one,
        // a generic main/app-music launch intent is used. getLaunchIntentForPackage returns null
        // for a package with no launcher activity, which leads to the warning branch below.
        String packageName = musicAppPrefs.getString("music_app_" + appWidgetId, null);
        Intent launchIntent = packageName != null ?
                context.getPackageManager().getLaunchIntentForPackage(packageName) :
                WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);

        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id is the request code, so each widget keeps its own PendingIntent. With
            // one shared code, FLAG_UPDATE_CURRENT would make every widget open the last widget's
            // app.
            views.setOnClickPendingIntent(R.id.playlist, PendingIntent.getActivity(context,
                    appWidgetId, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Log.d(TAG, "Music intent set for widget ID: " + appWidgetId + ", package: " + packageName);
        } else {
            Log.w(TAG, "No music intent available for widget ID: " + appWidgetId);
        }

        return views;
    }

    /**
     * Chooses one of four colour resources from two flags. The 'material_you' preference selects
     * the 'small' pair, and the night bit of the current configuration selects dark or light.
     */
    public static int getThemeTextColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useMaterialYou = prefs.getBoolean("material_you", false);
        boolean isDarkTheme = (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (useMaterialYou) {
            return isDarkTheme ?
                    context.getColor(R.color.widget_text_color_dark_small) :
                    context.getColor(R.color.widget_text_color_light_small);
        } else {
            return isDarkTheme ?
                    context.getColor(R.color.widget_text_color_dark) :
                    context.getColor(R.color.widget_text_color);
        }
    }

    /**
     * Derives every button size and margin from size.height in dp, sizes the artwork area from
     * size.minSize, and takes the two text sizes from other WidgetSizes fields. For a height of
     * 150, the prev/next margins come to 76.5, the two bottom-margin pairs to 15.75 and 12,
     * prev/next to 27 square, and play/pause with its backing to 34.5 square.
     */
    public static void applyWidgetDimensions(RemoteViews views, WidgetSizes size) {
        views.setViewLayoutWidth(R.id.playlist, size.minSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.playlist, size.minSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setTextViewTextSize(R.id.metaData, TypedValue.COMPLEX_UNIT_DIP, size.heightStep);
        views.setTextViewTextSize(R.id.metaData1, TypedValue.COMPLEX_UNIT_DIP, size.width);

        float LEFT_RIGHT_MARGIN_FACTOR = 0.51f;
        // The same factor sets prev's end margin and next's start margin, so changing it moves
        // both buttons together.
        views.setViewLayoutMargin(R.id.prev, RemoteViews.MARGIN_END,
                size.height * LEFT_RIGHT_MARGIN_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.next, RemoteViews.MARGIN_START,
                size.height * LEFT_RIGHT_MARGIN_FACTOR, TypedValue.COMPLEX_UNIT_DIP);

        float VERTICAL_MARGIN_FACTOR = 0.105f;
        views.setViewLayoutMargin(R.id.MetaContainer, RemoteViews.MARGIN_BOTTOM,
                size.height * VERTICAL_MARGIN_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.Meta, RemoteViews.MARGIN_BOTTOM,
                size.height * VERTICAL_MARGIN_FACTOR, TypedValue.COMPLEX_UNIT_DIP);

        float BOTTOM_MARGIN_FACTOR = 0.08f;
        views.setViewLayoutMargin(R.id.textTitle, RemoteViews.MARGIN_BOTTOM,
                size.height * BOTTOM_MARGIN_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.subTextTitle, RemoteViews.MARGIN_BOTTOM,
                size.height * BOTTOM_MARGIN_FACTOR, TypedValue.COMPLEX_UNIT_DIP);

        float BUTTON_SIZE_FACTOR = 0.18f;
        views.setViewLayoutWidth(R.id.prev, size.height * BUTTON_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.prev, size.height * BUTTON_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.next, size.height * BUTTON_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.next, size.height * BUTTON_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);

        // The play icon and its tinted backing share one size, which keeps the coloured background
        // aligned with the icon.
        float PLAY_SIZE_FACTOR = 0.23f;
        views.setViewLayoutWidth(R.id.playpause, size.height * PLAY_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.playpause, size.height * PLAY_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.background_control, size.height * PLAY_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.background_control, size.height * PLAY_SIZE_FACTOR, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Play/pause handler. A missing controller or a stopped session launches the music app
     * instead. Playing pauses, and any other state plays. Media info is refreshed only when a
     * playback state exists, but every id is always redrawn from its own layout and sizes.
     */
    public static void updateWidget(Context context, MediaController controller, AppWidgetManager appWidgetManager,
                                    int[] appWidgetIds, int appWidgetId) {
        if (controller == null) {
            Log.d(TAG, "No media controller, launching music app");
            launchMusicApp(context, appWidgetId);
        } else {
            PlaybackState state = controller.getPlaybackState();
            // A controller that reports no playback state is neither toggled nor replaced by an
            // app launch; only the redraw below runs.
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
        for (int id : appWidgetIds) {
            // Each id is rebuilt from scratch because updateAppWidget replaces the whole widget.
            // Buttons and dimensions must therefore be bound again before drawing.
            WidgetSizes size = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 0);
            RemoteViews views = getAppropriateLayout(context, id);
            bindControlButtons(context, views);
            applyWidgetDimensions(views, size);
            // The state is read again after the transport command, so it may still show the state
            // from before the toggle.
            if (controller != null && controller.getPlaybackState() != null) {
                updateMediaInfo(context, views, controller, size, id);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and does a plain
     * substring check for this package name. A null setting counts as not granted.
     */
    public static boolean isMusicPermissionGranted(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean isGranted = enabledListeners != null && enabledListeners.contains(context.getPackageName());
        Log.d(TAG, "isMusicPermissionGranted: " + isGranted + ", enabledListeners: " + enabledListeners);
        return isGranted;
    }

    /**
     * Resets the text, draws a 0 percent ring, and shows the play icon and placeholder artwork.
     * The noimage resource is set first and then replaced by the faded bitmap, which is null if
     * loading fails.
     */
    public static void showIdleState(RemoteViews views, Context context, WidgetSizes size) {
        views.setTextViewText(R.id.metaData, "No music playing");
        views.setTextViewText(R.id.metaData1, "Tap to play");
        int textColor = getThemeTextColor(context);
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(
                context, 0, size.widthStep, textColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.proBar, progressBitmap);
        }
        views.setImageViewResource(R.id.playpause, R.drawable.play);
        views.setImageViewResource(R.id.new_artwork, R.drawable.noimage);
        views.setImageViewBitmap(R.id.new_artwork, loadScaledGradientBitmap(context, R.drawable.noimage, size.minSize));
    }

    /**
     * Returns the first controller in the active-sessions list. It returns null when access is not
     * granted, the service is unavailable, the list is empty or the call is refused. Callers
     * handle null by launching the app, showing the idle state or skipping the action.
     */
    public static MediaController getActiveMediaController(Context context) {
        if (!isMusicPermissionGranted(context)) {
            Log.w(TAG, "Permission not granted, cannot access media controller");
            return null;
        }
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                        new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    Log.d(TAG, "Active media controller found");
                    return controllers.get(0);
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
     * Wires play/pause, next and prev to broadcasts back to this provider, using request codes 0,
     * 1 and 2. The intents carry no widget id, so every widget shares these three PendingIntents,
     * and onReceive redraws all widgets anyway.
     */
    public static void bindControlButtons(Context context, RemoteViews views) {
        // attachButtonIntent sets the click intent on the view and returns a fresh intent for this widget class
        Intent nextIntent = WidgetUtils.attachButtonIntent(views, R.id.playpause,
                PendingIntent.getBroadcast(context, 0,
                        TextFormatter.createActionIntent(context, MusicSmall.class, ACTION_PLAY_PAUSE),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT),
                context, MusicSmall.class);

        // The intent returned for play/pause is reused for next by changing its action, and the
        // intent returned for next is reused for prev in the same way.
        nextIntent.setAction(ACTION_NEXT);
        Intent prevIntent = WidgetUtils.attachButtonIntent(views, R.id.next,
                PendingIntent.getBroadcast(context, 1, nextIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT),
                context, MusicSmall.class);

        prevIntent.setAction(ACTION_PREVIOUS);
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 2, prevIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.prev, prevPendingIntent);
        Log.d(TAG, "Buttons set up with PendingIntents");
    }

    /**
     * Fills the text, play/pause icon, artwork and progress ring for one widget from the
     * controller's current metadata and state. It falls back to showIdleState when either is null
     * and records the percent in widgetProgress.
     */
    public static void updateMediaInfo(Context context, RemoteViews views, MediaController controller, WidgetSizes size, int appWidgetId) {
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();

        if (metadata == null || state == null) {
            Log.d(TAG, "Metadata or playback state is null, resetting widget");
            showIdleState(views, context, size);
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // Keeps the first 15 title characters or 25 artist characters and appends an ellipsis, so
        // a 20-character title becomes 18 characters long.
        if (title != null && title.length() > 15) title = title.substring(0, 15) + "...";
        if (artist != null && artist.length() > 25) artist = artist.substring(0, 25) + "...";

        views.setTextViewText(R.id.metaData, title != null ? title : "No music playing");
        views.setTextViewText(R.id.metaData1, artist != null ? artist : "Tap to play");
        Log.d(TAG, "Updated title: " + (title != null ? title : "Unknown Title") + ", artist: " + (artist != null ? artist : "Unknown Artist"));

        boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
        views.setImageViewResource(R.id.playpause, isPlaying ? R.drawable.pause : R.drawable.play);
        Log.d(TAG, "Playback state: " + (isPlaying ? "Playing" : "Paused"));

        // Artwork is fitted into a minSize square and faded; if fading fails, the plain resized
        // bitmap is used. If resizing fails, the view keeps whatever it already shows, and without
        // album art a faded placeholder drawable is shown.
        Bitmap artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        int size1 = size.minSize;
        if (artwork != null) {
            Bitmap resized = scaleBitmapToFit(artwork, size1, size1);
            if (resized != null && !resized.isRecycled()) {
                Bitmap faded = applyBottomFade(resized);
                if (faded != null && !faded.isRecycled()) {
                    views.setImageViewBitmap(R.id.new_artwork, faded);
                } else {
                    views.setImageViewBitmap(R.id.new_artwork, resized);
                }
            }
        } else {
            views.setImageViewBitmap(R.id.new_artwork, loadScaledGradientBitmap(context, R.drawable.placeholder, size1));
        }

        int textColor = getThemeTextColor(context);
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long currentPosition = state.getPosition();
        // The percent is computed in long arithmetic before narrowing. Position 90000 ms of
        // duration 180000 ms gives 9000000 / 180000 = 50. A missing duration, which getLong
        // reports as 0, gives 0.
        int percent = duration > 0 ? (int) ((currentPosition * 100) / duration) : 0;
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(
                context, percent, size.widthStep, textColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.proBar, progressBitmap);
        }
        widgetProgress.put(appWidgetId, percent);
        Log.d(TAG, "Updated progress for widget ID " + appWidgetId + ": " + percent);
    }

    /**
     * Starts the widget's saved music app, or a generic music launcher, at most once per 5000 ms
     * across all widgets. The timestamp is updated only after startActivity succeeds, so a failed
     * launch or a missing intent does not start the cooldown. A second tap 3 seconds after a
     * successful launch is ignored.
     */
    public static void launchMusicApp(Context context, int appWidgetId) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLaunchTime < 5000) {
            Log.d(TAG, "Music app launch prevented - cooldown period");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE);
        String packageName = prefs.getString("music_app_" + appWidgetId, null);
        Intent launchIntent = packageName != null ?
                context.getPackageManager().getLaunchIntentForPackage(packageName) :
                WidgetUtils.createLaunchIntent(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);

        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(launchIntent);
                lastLaunchTime = currentTime;
                Log.d(TAG, "Launched music app: " + packageName);
            } catch (Exception e) {
                Log.e(TAG, "Error launching music app", e);
            }
        } else {
            Log.w(TAG, "No music app intent available");
        }
    }

    /**
     * Makes sure the theme checker service is running, then queues an immediate refresh instead of
     * drawing inline.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, MusicSmall.class, ThemeCheckerService.class);
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    /**
     * A resize of any one widget refreshes all of this provider's widgets, since the update path
     * works on the full id array.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId, Bundle newOptions) {
        scheduleUpdate(context, appWidgetManager, WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSmall.class), true);
    }

    /**
     * Runs when the last widget of this provider is removed. It stops the monitor service and
     * unregisters each stored callback from the controller stored with it. Removing keys while
     * iterating is permitted because ConcurrentHashMap's key-set iterator is weakly consistent.
     */
    @Override
    public final void onDisabled(Context context) {
        context.stopService(new Intent(context, MediaMonitorService.class));
        for (Integer id : controllerCallbacks.keySet()) {
            MediaController.Callback callback = controllerCallbacks.remove(id);
            MediaController controller = callbackControllers.remove(id);
            if (controller != null && callback != null) {
                controller.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    /**
     * Queues one WidgetUpdateTask on uiHandler. An immediate request always cancels any queued
     * task and posts a new one at once. A delayed request posts with a 500 ms delay only when
     * nothing is pending and is dropped otherwise. A burst of ACTION_MEDIA_UPDATE broadcasts
     * therefore yields one delayed refresh, while an immediate request still goes through.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean immediate) {
        synchronized (updateLock) {
            if (!updatePending || immediate) {
                if (pendingUpdate != null) {
                    uiHandler.removeCallbacks(pendingUpdate);
                }
                pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 3);
                updatePending = true;
                if (immediate) {
                    Log.d(TAG, "Scheduling immediate update");
                    uiHandler.post(pendingUpdate);
                } else {
                    Log.d(TAG, "Scheduling delayed update");
                    uiHandler.postDelayed(pendingUpdate, 500);
                }
            } else {
                Log.d(TAG, "Update already pending, skipping");
            }
        }
    }

    /**
     * super.onReceive runs first, so standard widget broadcasts such as update, options-changed
     * and disabled still reach the overridden callbacks. Custom actions then fall through to the
     * switch, and unknown actions do nothing.
     */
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
        int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, MusicSmall.class);
        // Falls back to -1 when no widget is placed. The first widget's id only picks the app
        // play/pause launches; every id is redrawn from its own options.
        int appWidgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        // Looked up once, outside the lock, and shared by every branch below.
        MediaController controller = getActiveMediaController(context);

        // Holding updateLock while handling a button keeps it from interleaving with
        // scheduleUpdate and progress-thread replacement. scheduleUpdate takes the same lock again
        // from the media-update branch, which reentrant Java monitors allow.
        synchronized (updateLock) {
            switch (action) {
                case ACTION_PLAY_PAUSE:
                    updateWidget(context, controller, appWidgetManager, appWidgetIds, appWidgetId);
                    break;
                case ACTION_NEXT:
                    if (controller != null) {
                        Log.d(TAG, "Skipping to next track");
                        controller.getTransportControls().skipToNext();
                        // Metadata is read right after the skip command is sent, so the redraw may
                        // show the previous track until a later refresh.
                        for (int id : appWidgetIds) {
                            WidgetSizes size = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 0);
                            RemoteViews views = getAppropriateLayout(context, id);
                            bindControlButtons(context, views);
                            applyWidgetDimensions(views, size);
                            updateMediaInfo(context, views, controller, size, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w(TAG, "No media controller for next action");
                    }
                    break;
                case ACTION_PREVIOUS:
                    if (controller != null) {
                        Log.d(TAG, "Skipping to previous track");
                        controller.getTransportControls().skipToPrevious();
                        for (int id : appWidgetIds) {
                            WidgetSizes size = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 0);
                            RemoteViews views = getAppropriateLayout(context, id);
                            bindControlButtons(context, views);
                            applyWidgetDimensions(views, size);
                            updateMediaInfo(context, views, controller, size, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w(TAG, "No media controller for previous action");
                    }
                    break;
                case ACTION_MEDIA_UPDATE:
                    // Delayed scheduling lets repeated service broadcasts collapse into a single
                    // refresh.
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    break;
            }
        }
    }

    /**
     * Full refresh for each given id. It builds the layout and applies sizes, then either shows
     * the controls and hooks the id to the active session, or shows a grant-access prompt. Hooking
     * a session means starting the monitor service, replacing the id's progress thread and
     * swapping its controller callback.
     */
    public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "Performing update for widget ID: " + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            WidgetSizes size = new WidgetSizes(options, context, 0);
            RemoteViews views = getAppropriateLayout(context, appWidgetId);
            applyWidgetDimensions(views, size);

            // Permission is checked again for every id in the loop.
            boolean isPermissionGranted = isMusicPermissionGranted(context);
            Log.d(TAG, "Permission status for widget ID " + appWidgetId + ": " + isPermissionGranted);

            if (isPermissionGranted) {
                // Only show music controls if permission is granted
                views.setViewVisibility(R.id.playlist, View.VISIBLE);
                views.setViewVisibility(R.id.blurBG, View.VISIBLE);
                views.setViewVisibility(R.id.proBar, View.VISIBLE);
                views.setViewVisibility(R.id.metaData, View.VISIBLE);
                views.setViewVisibility(R.id.metaData1, View.VISIBLE);
                views.setViewVisibility(R.id.prev, View.VISIBLE);
                views.setViewVisibility(R.id.playpause, View.VISIBLE);
                views.setViewVisibility(R.id.background_control, View.VISIBLE);
                views.setViewVisibility(R.id.next, View.VISIBLE);
                views.setViewVisibility(R.id.grant_access_text, View.GONE); // Hide permission prompt
                Log.d(TAG, "Showing music controls for widget ID: " + appWidgetId);

                bindControlButtons(context, views);
                Intent serviceIntent = new Intent(context, MediaMonitorService.class);
                try {
                    // A start refused with IllegalStateException, for instance while the app may
                    // not start foreground services, is logged and the refresh continues.
                    context.startForegroundService(serviceIntent);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Could not start media monitor service", e);
                }
                Log.d(TAG, "Started MediaMonitorService for widget ID: " + appWidgetId);

                MediaController controller = getActiveMediaController(context);
                if (controller != null) {
                    Log.d(TAG, "Media controller found, updating media info");
                    updateMediaInfo(context, views, controller, size, appWidgetId);

                    // The old thread is interrupted and its entry dropped under the lock before
                    // the new thread starts, so the map keeps one thread per id.
                    synchronized (updateLock) {
                        WeakReference<Thread> existingRef = progressThreads.get(appWidgetId);
                        if (existingRef != null) {
                            Thread existingThread = existingRef.get();
                            if (existingThread != null && existingThread.isAlive()) {
                                existingThread.interrupt();
                            }
                            progressThreads.remove(appWidgetId);
                        }
                    }
                    Thread progressThread = new Thread(new ControllerProgressTask(controller, appWidgetId, appWidgetManager, context, 1));
                    progressThread.start();
                    progressThreads.put(appWidgetId, new WeakReference<>(progressThread));

                    // Each id gets a new callback covering all ids in this call. The previous
                    // callback is unregistered from the controller stored with it, or from the
                    // current controller if none was stored. The new one is then registered, and
                    // both maps are updated together.
                    MediaCallback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 3);
                    MediaController.Callback existingCallback = controllerCallbacks.get(appWidgetId);
                    MediaController existingController = callbackControllers.get(appWidgetId);
                    if (existingCallback != null) {
                        (existingController != null ? existingController : controller).unregisterCallback(existingCallback);
                    }
                    controller.registerCallback(callback);
                    controllerCallbacks.put(appWidgetId, callback);
                    callbackControllers.put(appWidgetId, controller);
                } else {
                    Log.d(TAG, "No media controller found, resetting widget state");
                    showIdleState(views, context, size);
                }
            } else {
                // Show permission prompt, hide music controls
                views.setViewVisibility(R.id.grant_access_text, View.VISIBLE);
                Log.d(TAG, "Showing permission prompt for widget ID: " + appWidgetId);
                // The prompt opens MainActivity with this class name and the NOTIFICATION_LISTENER
                // key. Using the widget id as the request code keeps one PendingIntent per widget.
                Intent permissionIntent = MainActivity.createPermissionIntent(
                        context, MusicSmall.class.getName(), "NOTIFICATION_LISTENER");
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                        permissionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Log.d(TAG, TextFormatter.setClickAndLog(views, R.id.grant_access_text, pendingIntent,
                        "Set permission PendingIntent for widget ID: ", appWidgetId));
            }

            // Pushed once per id after all changes, so the controls, idle state or permission
            // prompt appear together.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d(TAG, "Updated widget ID: " + appWidgetId);
        }
    }
}
