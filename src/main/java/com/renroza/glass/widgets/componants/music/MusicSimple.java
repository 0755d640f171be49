/*
 * Drives a home-screen music widget that shows the current media session's title, artist, album
 * art and a circular progress ring, with previous, play/pause and next buttons. Platform widget
 * callbacks and the three button broadcasts lead either to scheduleUpdate or to a direct redraw of
 * every placed widget. Each redraw builds views from preferences, sizes them from the widget's
 * options and fills them from the first active MediaController. performUpdate also starts the
 * nested MediaMonitorService, replaces a per-widget progress thread and registers a per-widget
 * controller callback, all tracked in static concurrent maps that onDeleted and onDisabled empty.
 * The service watches active-session changes and broadcasts ACTION_MEDIA_UPDATE back here, which
 * schedules a delayed update.
 */
package com.renroza.glass.widgets.componants.music;

import app.musicwidget.ControllerProgressTask;
import app.musicwidget.MediaCallback;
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

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MusicSimple extends AppWidgetProvider {
    private static final String TAG = "MusicSimpleNewTest";
    /**
     * The three button actions are used both to build the broadcast PendingIntents in
     * setButtonIntents and to match cases in onReceive, so any change must keep both sides
     * identical.
     */
    private static final String ACTION_PLAY_PAUSE = "com.demo.ioswidgets.musicwidget.ACTION_PLAY_PAUSE";
    private static final String ACTION_NEXT = "com.demo.ioswidgets.musicwidget.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "com.demo.ioswidgets.musicwidget.ACTION_PREVIOUS";
    /**
     * MediaMonitorService.MEDIA_ACTION repeats this exact string, so its broadcast lands in the
     * ACTION_MEDIA_UPDATE case of onReceive; the two literals must stay in step.
     */
    private static final String ACTION_MEDIA_UPDATE = "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE";
    /**
     * Update tasks are posted to the main looper, so they run on the main thread one at a time,
     * whichever thread called scheduleUpdate.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last successful music-app start in milliseconds, shared by every widget; the
     * initial 0 means the first launch is never held back by the cooldown.
     */
    public static long lastLaunchTime = 0;
    /**
     * Keyed by widget id. A WeakReference still returns a thread while it runs, because the
     * runtime keeps live threads reachable; after the thread ends the reference may clear, which
     * the readers handle by checking for null.
     */
    public static final ConcurrentHashMap<Integer, Reference<Thread>> widgetThreads = new ConcurrentHashMap<>();
    /**
     * mediaCallbacks and callbackControllers are filled and emptied as a pair under the same
     * widget id, because a callback can only be unregistered from the controller instance it was
     * registered on.
     */
    public static final ConcurrentHashMap<Integer, MediaController.Callback> mediaCallbacks = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, MediaController> callbackControllers = new ConcurrentHashMap<>();
    /**
     * Last progress percentage written by updateMediaInfo for each widget id.
     */
    public static final ConcurrentHashMap<Integer, Integer> progressByWidget = new ConcurrentHashMap<>();
    /**
     * Guards the pending-update fields, the replacement of entries in widgetThreads and the whole
     * of onReceive's action handling. Java monitors are reentrant, so scheduleUpdate can lock it
     * again when called from inside onReceive.
     */
    public static final Object lock = new Object();
    /**
     * Set by scheduleUpdate; while it is true, non-immediate requests are dropped. It is volatile
     * so a read outside the lock sees the latest write.
     */
    public static volatile boolean updatePending = false;
    public static WidgetUpdateTask pendingUpdate = null;
    public static final int DEFAULT_ICON_COLOR;
    public static final int DEFAULT_BG_COLOR;

    static {
        // Parsed once at class load; DEFAULT_ICON_COLOR is the fallback for the
        // "widget_icon_color" preference and DEFAULT_BG_COLOR for "widget_bg_color" in
        // buildRemoteViews.
        DEFAULT_ICON_COLOR = Color.parseColor("#000000");
        DEFAULT_BG_COLOR = Color.parseColor("#f5ca00");
    }

    /**
     * Every dimension is set in dip and derived from the WidgetSizes fields. As a worked case with
     * sizes.height = 200, the previous and next buttons and icons become 36 dp square, play/pause
     * 46 dp, the album-art frame 62 dp with a 16.8 dp top margin, the side margins 102 dp, the
     * spacers 21 dp and the logo margin 16 dp. The title uses heightStep for both its text size
     * and its top margin, the artist text uses width, and the art image uses widthStep.
     */
    public static void applyLayoutSizes(RemoteViews views, WidgetSizes sizes) {
        views.setViewLayoutWidth(R.id.widgetBackgroundImage, sizes.minSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.widgetBackgroundImage, sizes.minSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.songTitle, RemoteViews.MARGIN_TOP, sizes.heightStep, TypedValue.COMPLEX_UNIT_DIP);
        views.setTextViewTextSize(R.id.songTitle, TypedValue.COMPLEX_UNIT_DIP, sizes.heightStep);
        views.setTextViewTextSize(R.id.songArtist, TypedValue.COMPLEX_UNIT_DIP, sizes.width);
        views.setViewLayoutMargin(R.id.prevButton, RemoteViews.MARGIN_END, 0.51f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.nextButton, RemoteViews.MARGIN_START, 0.51f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.prevIcon, RemoteViews.MARGIN_END, 0.51f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.nextIcon, RemoteViews.MARGIN_START, 0.51f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.rowSpacer, RemoteViews.MARGIN_BOTTOM, 0.105f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.controlSpacer, RemoteViews.MARGIN_BOTTOM, 0.105f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.rowSpacerMat, RemoteViews.MARGIN_BOTTOM, 0.105f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.controlSpacerMat, RemoteViews.MARGIN_BOTTOM, 0.105f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.appLogo, RemoteViews.MARGIN_BOTTOM, 0.08f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.appLogoMat, RemoteViews.MARGIN_BOTTOM, 0.08f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.prevButton, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.prevButton, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.prevIcon, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.prevIcon, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.nextButton, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.nextButton, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.nextIcon, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.nextIcon, 0.18f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.playPauseButton, 0.23f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.playPauseButton, 0.23f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.playPauseBg, 0.23f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.playPauseBg, 0.23f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(R.id.albumArtFrame, RemoteViews.MARGIN_TOP, 0.084f * sizes.height, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.albumArtFrame, sizes.height * 0.31f, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.albumArtFrame, sizes.height * 0.31f, TypedValue.COMPLEX_UNIT_DIP);
        // The inner album-art image is sized from widthStep rather than from the 0.31 × height
        // frame around it.
        float iconSize = sizes.widthStep;
        views.setViewLayoutWidth(R.id.albumArt, iconSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(R.id.albumArt, iconSize, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Returns the first controller in the list the system gives for sessions visible to
     * NotificationListener, or null when access is not enabled, no session is active, the session
     * service is missing or the lookup throws SecurityException.
     */
    public static MediaController getActiveController(Context context) {
        // Checking the enabled-listener setting first avoids calling getActiveSessions, which
        // throws SecurityException when this app's listener is not enabled.
        if (!isPermissionGranted(context)) {
            Log.w(TAG, "Permission not granted, cannot access media controller");
            return null;
        }
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (mediaSessionManager != null) {
            try {
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(context, NotificationListener.class));
                if (!controllers.isEmpty()) {
                    Log.d(TAG, "Active media controller found");
                    return controllers.get(0);
                } else {
                    Log.d(TAG, "No active media controllers found");
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Permission denied for media controller", e);
                return null;
            }
        } else {
            Log.w(TAG, "MediaSessionManager is null");
        }
        return null;
    }

    /**
     * Chooses the layout from the "MusicSimple" licence flag and the "material_you" flag, tints
     * the controls from saved colours and points the background tap at the widget's chosen music
     * app. Media content, button broadcasts and sizes are not set here; callers follow with
     * setButtonIntents, applyLayoutSizes and updateMediaInfo.
     */
    public static RemoteViews buildRemoteViews(Context context, int widgetId) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int savedIconColor = appPrefs.getInt("black_white_mode_color", Color.BLACK);
        int savedBgColor = appPrefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        int savedWidgetBgColor = appPrefs.getInt("widget_bg_color", DEFAULT_BG_COLOR);
        boolean licenced = appPrefs.getBoolean("MusicSimple", false);
        boolean useMaterialYou = appPrefs.getBoolean("material_you", false);
        Log.d(TAG, "getAppropriateLayout: isLicensed=" + licenced + ", usesMaterialYou=" + useMaterialYou);

        RemoteViews views;
        // An unlicensed widget makes its whole container open this package's market details page,
        // using request code 0 for that PendingIntent.
        if (!licenced) {
            views = new RemoteViews(context.getPackageName(), R.layout.top_container_unlicensed);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.fullWidgetContainer, pendingIntent);
            Log.d(TAG, "Returning unlicensed layout for widget ID: " + widgetId);
        } else if (useMaterialYou) {
            views = new RemoteViews(context.getPackageName(), R.layout.music_widget_material_you);
            Log.d(TAG, "Using Material You layout for widget ID: " + widgetId);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.music_widget_material_you);
            Log.d(TAG, "Using default layout for widget ID: " + widgetId);
            // Only the non-Material You path changes the backgroundShade view; the other paths
            // leave it as the layout defines it.
            if (appPrefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.backgroundShade, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.backgroundShade, View.GONE);
            }
        }

        // Each saved colour is rebuilt with alpha forced to 255, so a stored translucent value
        // such as 0x80FF0000 is applied as opaque 0xFFFF0000.
        int playIconTint = Color.argb(255, Color.red(savedIconColor), Color.green(savedIconColor), Color.blue(savedIconColor));
        int bgTint = Color.argb(255, Color.red(savedBgColor), Color.green(savedBgColor), Color.blue(savedBgColor));
        int widgetBgTint = Color.argb(255, Color.red(savedWidgetBgColor), Color.green(savedWidgetBgColor), Color.blue(savedWidgetBgColor));
        views.setInt(R.id.prevIcon, "setColorFilter", playIconTint);
        views.setInt(R.id.nextIcon, "setColorFilter", playIconTint);
        views.setInt(R.id.playPauseBg, "setColorFilter", widgetBgTint);
        views.setInt(R.id.playPauseButton, "setColorFilter", bgTint);

        // The "music_app_" + widgetId key lets each widget name its own package. Without one, a
        // generic main intent in the music-app category is used. getLaunchIntentForPackage returns
        // null for a package with no launch activity, which leaves the background without a click
        // action.
        String pref = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE).getString("music_app_" + widgetId, null);
        Intent launchIntent = pref != null ? context.getPackageManager().getLaunchIntentForPackage(pref) : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The widget id is used as the request code so each widget keeps its own launch
            // PendingIntent instead of replacing another widget's with FLAG_UPDATE_CURRENT.
            PendingIntent appIntent = PendingIntent.getActivity(context, widgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widgetBackgroundImage, appIntent);
            Log.d(TAG, "Music intent set for widget ID: " + widgetId + ", package: " + pref);
        } else {
            Log.w(TAG, "No music intent available for widget ID: " + widgetId);
        }

        return views;
    }

    /**
     * Picks one of four colour resources from the Material You flag and whether the current
     * configuration's night-mode bits are set; the result colours the progress ring.
     */
    public static int getThemeColor(Context context) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useMaterialYou = appPrefs.getBoolean("material_you", false);
        boolean isDarkTheme = (Configuration.UI_MODE_NIGHT_YES == (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK));

        if (useMaterialYou) {
            return context.getColor(isDarkTheme ? R.color.mat_dark_theme : R.color.mat_light_theme);
        } else {
            return context.getColor(isDarkTheme ? R.color.dark_theme : R.color.light_theme);
        }
    }

    /**
     * For each removed widget, interrupts and forgets its progress thread under the lock, then
     * unregisters its media callback from the controller that holds it. Ids that never got a
     * thread or callback are skipped by the null checks.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            synchronized (lock) {
                Reference<Thread> threadRef = widgetThreads.remove(appWidgetId);
                Thread thread = threadRef != null ? threadRef.get() : null;
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }
            MediaController.Callback callback = mediaCallbacks.remove(appWidgetId);
            MediaController callbackController = callbackControllers.remove(appWidgetId);
            if (callback != null && callbackController != null) {
                callbackController.unregisterCallback(callback);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last widget of this provider is removed: stops the monitor service and
     * unregisters every remaining callback. Removing entries while walking a ConcurrentHashMap key
     * set is allowed and does not throw ConcurrentModificationException.
     */
    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, MediaMonitorService.class));
        for (Integer id : mediaCallbacks.keySet()) {
            MediaController.Callback callback = mediaCallbacks.remove(id);
            MediaController callbackController = callbackControllers.remove(id);
            if (callback != null && callbackController != null) {
                callbackController.unregisterCallback(callback);
            }
        }
        super.onDisabled(context);
    }

    /**
     * A size change on one widget redraws every widget of this provider at once, since the ids are
     * fetched again rather than only appWidgetId being used.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        scheduleUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicSimple.class)), true);
    }

    /**
     * Passes this provider and ThemeCheckerService to ServiceHelper.startServiceIfNotStarted
     * before asking for an immediate update of the given ids.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, MusicSimple.class, ThemeCheckerService.class);
        scheduleUpdate(context, appWidgetManager, appWidgetIds, true);
    }

    /**
     * An immediate request always cancels any queued task and posts a new one with no delay. A
     * non-immediate request is dropped while updatePending is true; otherwise it replaces the
     * queued task and runs after 500 ms. For example, two ACTION_MEDIA_UPDATE broadcasts close
     * together post only the first task, because the second sees updatePending set and returns.
     */
    public final void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean immediate) {
        synchronized (lock) {
            if (updatePending && !immediate) {
                Log.d(TAG, "Update already pending, skipping");
                return;
            }
            // removeCallbacks cancels the earlier task only if it has not run yet, so the new task
            // is the only one still queued.
            if (pendingUpdate != null) {
                mainHandler.removeCallbacks(pendingUpdate);
            }
            pendingUpdate = new WidgetUpdateTask(this, context, appWidgetManager, appWidgetIds, 1);
            updatePending = true;
            long delay = immediate ? 0 : 500;
            if (immediate) {
                Log.d(TAG, "Scheduling immediate update");
                mainHandler.post(pendingUpdate);
            } else {
                Log.d(TAG, "Scheduling delayed update");
                mainHandler.postDelayed(pendingUpdate, delay);
            }
        }
    }

    /**
     * super.onReceive routes the standard widget broadcasts to onUpdate, onDeleted and the other
     * callbacks; those actions then reach the switch below and match no case.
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
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MusicSimple.class));
        // The first placed widget only picks the app play/pause launches; every id is redrawn
        // from its own sizes and prefs. The value is -1 when no widget is placed.
        int widgetId = appWidgetIds.length > 0 ? appWidgetIds[0] : -1;
        // The controller is looked up once for every received action, including
        // ACTION_MEDIA_UPDATE, which does not use it.
        MediaController controller = getActiveController(context);
        synchronized (lock) {
            switch (action) {
                case ACTION_PLAY_PAUSE:
                    updateWidget(context, controller, appWidgetManager, appWidgetIds, widgetId);
                    break;
                // Next and previous send the transport command and then rebuild each widget from
                // the same controller's current metadata and state; with no controller nothing is
                // sent and no widget is redrawn.
                case ACTION_NEXT:
                    if (controller != null) {
                        Log.d(TAG, "Skipping to next track");
                        controller.getTransportControls().skipToNext();
                        for (int id : appWidgetIds) {
                            // Each widget is sized from its own options, so widgets of different
                            // sizes each get their own layout values.
                            WidgetSizes sizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 0);
                            RemoteViews views = buildRemoteViews(context, id);
                            setButtonIntents(context, views);
                            applyLayoutSizes(views, sizes);
                            updateMediaInfo(context, views, controller, sizes, id);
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
                            WidgetSizes sizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 0);
                            RemoteViews views = buildRemoteViews(context, id);
                            setButtonIntents(context, views);
                            applyLayoutSizes(views, sizes);
                            updateMediaInfo(context, views, controller, sizes, id);
                            appWidgetManager.updateAppWidget(id, views);
                        }
                    } else {
                        Log.w(TAG, "No media controller for previous action");
                    }
                    break;
                case ACTION_MEDIA_UPDATE:
                    // Media-change broadcasts from the monitor service take the non-immediate
                    // path, so a burst of them produces one delayed update.
                    scheduleUpdate(context, appWidgetManager, appWidgetIds, false);
                    break;
            }
        }
    }

    /**
     * Play/pause toggle. With no controller, or when stopped, it opens the music app instead. When
     * playing it pauses. Any other state, such as paused or buffering, sends play. With a null
     * playback state no command is sent and media info is left as built, but every id is still
     * redrawn from its own views.
     */
    public static void updateWidget(Context context, MediaController controller, AppWidgetManager appWidgetManager, int[] appWidgetIds, int widgetId) {
        if (controller == null) {
            Log.d(TAG, "No media controller, launching music app");
            launchMusicApp(context, widgetId);
        } else {
            // The state is read before any command is sent, so the branch follows the state at the
            // moment of the tap.
            PlaybackState state = controller.getPlaybackState();
            if (state != null) {
                if (state.getState() == PlaybackState.STATE_STOPPED) {
                    Log.d(TAG, "Media stopped, launching music app");
                    launchMusicApp(context, widgetId);
                } else if (state.getState() == PlaybackState.STATE_PLAYING) {
                    Log.d(TAG, "Pausing media");
                    controller.getTransportControls().pause();
                } else {
                    Log.d(TAG, "Playing media");
                    controller.getTransportControls().play();
                }
            }
        }
        // Views are rebuilt from scratch for every id, so button intents and layout sizes have to
        // be applied again each time or the redrawn widget would lose them.
        for (int id : appWidgetIds) {
            WidgetSizes sizes = new WidgetSizes(appWidgetManager.getAppWidgetOptions(id), context, 0);
            RemoteViews views = buildRemoteViews(context, id);
            setButtonIntents(context, views);
            applyLayoutSizes(views, sizes);
            if (controller != null && controller.getPlaybackState() != null) {
                updateMediaInfo(context, views, controller, sizes, id);
            }
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * The three broadcasts target this provider with request codes 0, 1 and 2 and carry no widget
     * id, so every widget shares the same three PendingIntents, and onReceive redraws all placed
     * ids whichever widget was tapped.
     */
    public static void setButtonIntents(Context context, RemoteViews views) {
        Intent playPauseAction = new Intent(context, MusicSimple.class);
        playPauseAction.setAction(ACTION_PLAY_PAUSE);
        PendingIntent playPauseIntent = PendingIntent.getBroadcast(context, 0, playPauseAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playPauseButton, playPauseIntent);
        Intent nextAction = new Intent(context, MusicSimple.class);
        nextAction.setAction(ACTION_NEXT);
        PendingIntent nextIntent = PendingIntent.getBroadcast(context, 1, nextAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.nextButton, nextIntent);
        Intent prevAction = new Intent(context, MusicSimple.class);
        prevAction.setAction(ACTION_PREVIOUS);
        PendingIntent prevIntent = PendingIntent.getBroadcast(context, 2, prevAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.prevButton, prevIntent);
        Log.d(TAG, "Buttons set up with PendingIntents");
    }

    /**
     * Fills title, artist, play/pause icon, album art and progress ring from the controller. If
     * metadata or playback state is null it shows the idle state instead and stores no progress
     * value.
     */
    public static void updateMediaInfo(Context context, RemoteViews views, MediaController controller, WidgetSizes sizes, int widgetId) {
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState state = controller.getPlaybackState();
        if (metadata == null || state == null) {
            Log.d(TAG, "Metadata or playback state is null, resetting widget");
            showIdleState(views, context, sizes);
            return;
        }

        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // Text is cut to a fixed length plus "...": a 20-character title keeps its first 15
        // characters and becomes 18 characters long; artists are cut after 25 characters.
        if (title != null && title.length() > 15) {
            title = title.substring(0, 15) + "...";
        }
        if (artist != null && artist.length() > 25) {
            artist = artist.substring(0, 25) + "...";
        }
        views.setTextViewText(R.id.songTitle, title != null ? title : "No music playing");
        views.setTextViewText(R.id.songArtist, artist != null ? artist : "Tap to play");
        Log.d(TAG, "Updated title: " + (title != null ? title : "Unknown Title") + ", artist: " + (artist != null ? artist : "Unknown Artist"));

        // Only STATE_PLAYING shows the pause icon; paused, buffering and every other state show
        // play.
        boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
        views.setImageViewResource(R.id.playPauseButton, isPlaying ? R.drawable.pause_black : R.drawable.play_black);
        Log.d(TAG, "Playback state: " + (isPlaying ? "Playing" : "Paused"));

        Bitmap artBitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (artBitmap != null) {
            Bitmap scaledBitmap = null;
            try {
                // The art is scaled to fit inside a minSize square while keeping its aspect ratio.
                // With 500×250 art and minSize 100, widthRatio is 0.2 and heightRatio 0.4, so
                // ratio 0.2 gives a 100×50 bitmap. If scaling throws, the albumArt view is left as
                // the layout set it.
                int targetWidth = sizes.minSize;
                int targetHeight = sizes.minSize;
                float widthRatio = (float) targetWidth / artBitmap.getWidth();
                float heightRatio = (float) targetHeight / artBitmap.getHeight();
                float ratio = Math.min(widthRatio, heightRatio);
                int finalWidth = Math.round(artBitmap.getWidth() * ratio);
                int finalHeight = Math.round(artBitmap.getHeight() * ratio);
                scaledBitmap = Bitmap.createScaledBitmap(artBitmap, finalWidth, finalHeight, true);
            } catch (Exception e) {
                Log.e(TAG, "Error resizing bitmap", e);
            }
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                views.setImageViewBitmap(R.id.albumArt, scaledBitmap);
            }
        } else {
            views.setImageViewResource(R.id.albumArt, R.drawable.ic_music_note);
        }

        int progressColor = getThemeColor(context);
        // getLong returns 0 when the duration key is absent, which the duration > 0 guard turns
        // into 0% progress.
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long position = state.getPosition();
        // Multiplying by 100 before dividing keeps the percentage from truncating to 0. For
        // example, position 50,000 ms of duration 200,000 ms gives 5,000,000 / 200,000 = 25.
        int progress = duration > 0 ? (int) (100 * position / duration) : 0;
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, progress, sizes.widthStep, progressColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.mediaProgressBar, progressBitmap);
        }
        progressByWidget.put(widgetId, progress);
        Log.d(TAG, "Updated progress for widget ID " + widgetId + ": " + progress);
    }

    /**
     * Resets the texts to their placeholders, draws a 0% ring in the theme colour and shows the
     * play icon with the idle music-note art.
     */
    public static void showIdleState(RemoteViews views, Context context, WidgetSizes sizes) {
        views.setTextViewText(R.id.songTitle, "No music playing");
        views.setTextViewText(R.id.songArtist, "Tap to play");
        int progressColor = getThemeColor(context);
        Bitmap progressBitmap = CircularProgressCreator.getSolidCircularProgressBitmap(context, 0, sizes.widthStep, progressColor);
        if (progressBitmap != null && !progressBitmap.isRecycled()) {
            views.setImageViewBitmap(R.id.mediaProgressBar, progressBitmap);
        }
        views.setImageViewResource(R.id.playPauseButton, R.drawable.play_black);
        views.setImageViewResource(R.id.albumArt, R.drawable.ic_music_note_idle);
    }

    /**
     * Reads the secure setting that lists enabled notification-listener components and treats the
     * permission as granted when that text contains this package name; a null setting counts as
     * not granted.
     */
    public static boolean isPermissionGranted(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        boolean isGranted = enabledListeners != null && enabledListeners.contains(context.getPackageName());
        Log.d(TAG, "isMusicPermissionGranted: " + isGranted + ", enabledListeners: " + enabledListeners);
        return isGranted;
    }

    /**
     * At most one launch per 5000 ms across all widgets. A launch at 10,000 ms blocks a tap at
     * 13,000 ms because 3,000 is under 5,000. lastLaunchTime moves only after startActivity
     * succeeds, so a failed start does not begin the cooldown.
     */
    public static void launchMusicApp(Context context, int widgetId) {
        long now = System.currentTimeMillis();
        if (now - lastLaunchTime < 5000) {
            Log.d(TAG, "Music app launch prevented - cooldown period");
            return;
        }
        String pref = context.getSharedPreferences("music_widget_prefs", Context.MODE_PRIVATE).getString("music_app_" + widgetId, null);
        // Picks the app the same way as buildRemoteViews: the saved package's launch intent, or a
        // generic music-category intent when no package is saved.
        Intent launchIntent = pref != null ? context.getPackageManager().getLaunchIntentForPackage(pref) : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(launchIntent);
                lastLaunchTime = now;
                Log.d(TAG, "Launched music app: " + pref);
            } catch (Exception e) {
                Log.e(TAG, "Error launching music app", e);
            }
        } else {
            Log.w(TAG, "No music app intent available");
        }
    }

    /**
     * Full refresh of each given widget, including the permission check, monitor service start,
     * progress thread replacement and callback registration. Each id is pushed with
     * updateAppWidget at the end of its loop pass, whatever branch it took.
     */
    public final void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "Performing update for widget ID: " + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            WidgetSizes sizes = new WidgetSizes(options, context, 0);
            RemoteViews views = buildRemoteViews(context, appWidgetId);
            applyLayoutSizes(views, sizes);

            // Check permissions and show appropriate view
            boolean isPermissionGranted = isPermissionGranted(context);
            Log.d(TAG, "Permission status for widget ID " + appWidgetId + ": " + isPermissionGranted);
            // Without notification-listener access only the permission layout is made visible and
            // given a tap target; no controller, thread or callback is set up for that widget.
            if (!isPermissionGranted) {
                views.setViewVisibility(R.id.permissionRequestLayout, View.VISIBLE);
                Log.d(TAG, "Showing permission prompt for widget ID: " + appWidgetId);
                // The widget id is the request code, so each widget's permission PendingIntent
                // stays separate.
                views.setOnClickPendingIntent(R.id.permissionRequestLayout, PendingIntent.getActivity(context, appWidgetId, MainActivity.createPermissionIntent(context, MusicSimple.class.getName(), "NOTIFICATION_LISTENER"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                Log.d(TAG, "Set permission PendingIntent for widget ID: " + appWidgetId);
            } else {
                // Show music controls, hide permission layout
                views.setViewVisibility(R.id.widgetBackgroundImage, View.VISIBLE);
                views.setViewVisibility(R.id.contentLayout, View.VISIBLE);
                views.setViewVisibility(R.id.mediaProgressBar, View.VISIBLE);
                views.setViewVisibility(R.id.songTitle, View.VISIBLE);
                views.setViewVisibility(R.id.songArtist, View.VISIBLE);
                views.setViewVisibility(R.id.prevButton, View.VISIBLE);
                views.setViewVisibility(R.id.playPauseButton, View.VISIBLE);
                views.setViewVisibility(R.id.playPauseBg, View.VISIBLE);
                views.setViewVisibility(R.id.nextButton, View.VISIBLE);
                views.setViewVisibility(R.id.permissionRequestLayout, View.GONE);
                Log.d(TAG, "Showing music controls for widget ID: " + appWidgetId);
                setButtonIntents(context, views);

                // Ensure MediaMonitorService is running
                try {
                    // The service is started once per widget in this loop; repeated starts only
                    // call onStartCommand again, which adds the session listener just once. The
                    // platform may refuse a foreground start from the background, which surfaces
                    // as IllegalStateException and is logged.
                    context.startForegroundService(new Intent(context, MediaMonitorService.class));
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Could not start media monitor service", e);
                }
                Log.d(TAG, "Started MediaMonitorService for widget ID: " + appWidgetId);

                MediaController controller = getActiveController(context);
                if (controller != null) {
                    Log.d(TAG, "Media controller found, updating media info");
                    updateMediaInfo(context, views, controller, sizes, appWidgetId);

                    // Manage progress task
                    synchronized (lock) {
                        // Any earlier progress thread for this widget is interrupted and removed
                        // before a new one starts, so each widget has at most one tracked thread.
                        Reference<Thread> threadRef = widgetThreads.get(appWidgetId);
                        if (threadRef != null) {
                            Thread thread = threadRef.get();
                            if (thread != null && thread.isAlive()) {
                                thread.interrupt();
                            }
                            widgetThreads.remove(appWidgetId);
                        }
                    }
                    // ControllerProgressTask gets the controller, widget id, manager and context
                    // and runs on its own thread; only a weak reference to that thread is kept.
                    Thread progressThread = new Thread(new ControllerProgressTask(controller, appWidgetId, appWidgetManager, context, 0));
                    progressThread.start();
                    widgetThreads.put(appWidgetId, new WeakReference<>(progressThread));

                    // Set up media callback
                    MediaController.Callback callback = new MediaCallback(this, context, appWidgetManager, appWidgetIds, 1);
                    MediaController.Callback existingCallback = mediaCallbacks.get(appWidgetId);
                    MediaController existingController = callbackControllers.get(appWidgetId);
                    // The old callback is unregistered from the controller it was registered on,
                    // which may differ from the current one when the active session has changed.
                    if (existingCallback != null && existingController != null) {
                        existingController.unregisterCallback(existingCallback);
                    }
                    controller.registerCallback(callback);
                    mediaCallbacks.put(appWidgetId, callback);
                    callbackControllers.put(appWidgetId, controller);
                } else {
                    // With no controller the widget shows the idle state and its existing progress
                    // thread and callback are left as they are.
                    Log.d(TAG, "No media controller found, resetting widget state");
                    showIdleState(views, context, sizes);
                }
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Log.d(TAG, "Updated widget ID: " + appWidgetId);
        }
    }

    /**
     * Foreground service that listens for changes in active media sessions and tells the provider
     * to refresh. It is started from performUpdate and stopped from onDisabled.
     */
    public static class MediaMonitorService extends Service {
        private static final String TAG = "MusicSimpleNewTest";
        private static final String MEDIA_ACTION = "com.demo.ioswidgets.musicwidget.ACTION_MEDIA_UPDATE";
        /**
         * startForeground needs a non-zero notification id.
         */
        private static final int NOTIFICATION_ID = 1;
        public static final int DEFAULT_STATE;
        public SessionsChangedListener sessionListener;

        static {
            DEFAULT_STATE = 0;
        }

        /**
         * Creates the channel before building the notification, since on current Android a
         * notification for a missing channel is not shown. startForeground must be called soon
         * after a startForegroundService request, or the system stops the app.
         */
        @Override
        public final void onCreate() {
            super.onCreate();
            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_widget_service");
            builder.setContentTitle("Music Widget");
            builder.setContentText("Monitoring media playback");
            builder.setSmallIcon(R.drawable.ic_app_logo);
            builder.setPriority(Notification.PRIORITY_LOW);
            startForeground(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "MediaMonitorService started in foreground");
        }

        /**
         * The null check keeps repeated start requests from adding more than one listener. The
         * intent is not read, so a START_STICKY restart with a null intent works the same way.
         */
        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            MediaSessionManager mm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            if (sessionListener == null) {
                sessionListener = new SessionsChangedListener(this, 1);
                try {
                    mm.addOnActiveSessionsChangedListener(sessionListener, new ComponentName(this, NotificationListener.class));
                    // Sends one refresh right after the listener is added so the widgets reflect
                    // sessions that were already active. A SecurityException thrown inside
                    // broadcastMediaUpdate is also caught by this try.
                    broadcastMediaUpdate();
                    Log.d(TAG, "Media session listener added");
                } catch (SecurityException e) {
                    Log.e(TAG, "Permission denied for media session listener", e);
                    stopSelf();
                    // START_NOT_STICKY keeps the system from recreating a service that cannot get
                    // session access.
                    return START_NOT_STICKY;
                }
            }
            return START_STICKY;
        }

        /**
         * Removes the session listener and the foreground notification; the listener is nulled so
         * a later onStartCommand on a new instance registers afresh.
         */
        @Override
        public final void onDestroy() {
            if (sessionListener != null) {
                MediaSessionManager mm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
                try {
                    mm.removeOnActiveSessionsChangedListener(sessionListener);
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
         * The service is only started, never bound, so no binder is returned.
         */
        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        private void createNotificationChannel() {
            // The channel id must match the one given to the NotificationCompat.Builder in
            // onCreate; low importance keeps the ongoing notification quiet.
            NotificationChannel channel = new NotificationChannel("music_widget_service", "Music Widget Service", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        /**
         * Broadcasts only when at least one session is active; the explicit intent names
         * MusicSimple, so it reaches this provider's onReceive, which schedules a delayed update.
         */
        public final void broadcastMediaUpdate() {
            MediaSessionManager mm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            List<MediaController> controllers = mm.getActiveSessions(new ComponentName(this, NotificationListener.class));
            if (!controllers.isEmpty()) {
                Intent intent = new Intent(getApplicationContext(), MusicSimple.class);
                intent.setAction(MEDIA_ACTION);
                sendBroadcast(intent);
                Log.d(TAG, "Sent media update broadcast");
                Log.d(TAG, "Active media session found, broadcasting update");
            }
        }
    }
}
