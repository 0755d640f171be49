package com.renroza.glass.widgets.componants.creative;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.TodoListActivity;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;
import com.renroza.glass.widgets.services.TodoListWidgetService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import widgetsupport.ToggleItemTask;
import widgetsupport.WidgetUpdateTask;

/**
 * The static executor and handler live for the whole process and are shared by every instance and
 * every widget of this provider.
 */
public class TodoListWidgetProvider extends AppWidgetProvider {

    // Default colors
    public static final int defaultIconColor = Color.parseColor("#000000");
    /**
     * Fallbacks used when no colour has been saved under "widget_icon_color" or "widget_bg_color".
     */
    public static final int defaultBackgroundColor = Color.parseColor("#f5ca00");

    // Thread management for updates
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts the theme service if needed, then queues one update per widget id, using each
     * widget's current options.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("TodoWidgetProvider", "onUpdate called for " + appWidgetIds.length + " widgets");

        ServiceHelper.startServiceIfNotStarted(context, TodoListWidgetProvider.class, ThemeCheckerService.class);

        // Update all widgets
        for (int widgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            scheduleUpdate(context, appWidgetManager, widgetId, options);
        }
    }

    /**
     * Work is never done on the calling thread; the task is queued behind any earlier updates or
     * toggles.
     */
    public static void scheduleUpdate(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle options) {
        // Use the separate WidgetUpdateTask class
        Log.d("TodoWidgetProvider", "Updating widget ID: " + widgetId);
        executor.execute(new WidgetUpdateTask(context, widgetId, appWidgetManager, options, 0));
    }

    // Builds the widget views and applies them
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle options) {
        // Builds the complete RemoteViews for one widget and applies it at the end. Each call gets
        // a fresh list adapter intent and re-registers the item template and launch intents. The
        // size thresholds are the same preference keys and defaults the contact widget uses.
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        int heightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int widthScalingCap = sharedPreferences.getInt("widget_max_width_for_scaling", 200);

        // The preference key is the provider's own class name; false selects the fallback layout
        // with a store link.
        boolean useColorMode = sharedPreferences.getBoolean("TodoListWidgetProvider", false);
        RemoteViews views;

        if (!useColorMode) {
            views = new RemoteViews(context.getPackageName(), R.layout.version_not_support_layout);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.main_layout, pendingIntent);

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.todolist_widget_layout);

            boolean improveVisibility = sharedPreferences.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.background_overlay, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.background_overlay, View.GONE);
            }

            // Get colors (use user preference if available, otherwise default)
            int originalIconColor = sharedPreferences.getInt("widget_icon_color", defaultIconColor);
            // Saved colours may carry any alpha; both are rebuilt below with alpha 255, so
            // 0x80F5CA00 becomes 0xFFF5CA00.
            int originalBackgroundColor = sharedPreferences.getInt("widget_bg_color", defaultBackgroundColor);

            // Check if user has enabled black/white_plus mode
            boolean useBlackWhitePlusMode = sharedPreferences.getBoolean("black_white_mode", false);
            sharedPreferences.getInt("black_white_mode_color", Color.BLACK);

            Log.d("TodoWidgetProvider", "Original Colors - Icon: " +
                    String.format("#%08X", originalIconColor) + ", Background: " +
                    String.format("#%08X", originalBackgroundColor) + ", BlackWhite Mode: " + useBlackWhitePlusMode);

            // Set the icon color (always keep it opaque)
            int finalIconColor = Color.argb(
                    255,
                    Color.red(originalIconColor),
                    Color.green(originalIconColor),
                    Color.blue(originalIconColor)
            );

            // Background color, also kept opaque
            int backgroundColor = Color.argb(
                    255,
                    Color.red(originalBackgroundColor),
                    Color.green(originalBackgroundColor),
                    Color.blue(originalBackgroundColor)
            );

            // Apply colors to the views
            views.setInt(R.id.background_image, "setColorFilter", backgroundColor);

            // Apply icon color (keeping it opaque)
            views.setInt(R.id.icon, "setColorFilter", finalIconColor);

            // Debug logging
            android.util.Log.d("TodoWidgetProvider", "Applied Final Colors - Icon: " +
                    String.format("#%08X", finalIconColor) + ", Background: " +
                    String.format("#%08X", backgroundColor));
        }

        // Configure the ListView
        Intent serviceIntent = new Intent(context, TodoListWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        serviceIntent.putExtra("widget_id", widgetId);
        // Extras don't make intents distinct, so the widget id and current time in the data URI
        // give every update a distinct adapter intent.
        serviceIntent.setData(Uri.parse("todowidget://" + widgetId + "/" + System.currentTimeMillis()));

        views.setRemoteAdapter(R.id.list_view, serviceIntent);
        // The host shows empty_view instead of the list whenever the adapter reports no rows.
        views.setEmptyView(R.id.list_view, R.id.empty_view);

        // Template for row taps: each row's fill-in intent is merged into it, and the result is
        // delivered to this provider's onReceive as ACTION_TOGGLE_ITEM.
        Intent toggleIntent = new Intent(context, TodoListWidgetProvider.class);
        toggleIntent.setAction("com.example.todowidget.ACTION_TOGGLE_ITEM");
        toggleIntent.putExtra("widget_id", widgetId);

        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            android.util.Log.d("TodoWidgetProvider", "Widget resized - ID: " + widgetId +
                    ", Width: " + minWidth + ", Height: " + minHeight);

            int effectiveDimension;
            // For 250 × 300 dp the square side is 250; at 250 × 100 dp, below the default
            // threshold 145, it becomes min(250, 200) = 200.
            if (minHeight < heightThreshold) {
                effectiveDimension = Math.min(minWidth, widthScalingCap);
                android.util.Log.d("TodoWidgetProvider", "Height too small - using capped width for scaling: " + effectiveDimension);
            } else {
                effectiveDimension = Math.min(minWidth, minHeight);
                android.util.Log.d("TodoWidgetProvider", "Using standard smaller dimension: " + effectiveDimension);
            }

            // Apply sizing with the calculated dimension
            views.setViewLayoutHeight(R.id.background_container, effectiveDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.background_container, effectiveDimension, TypedValue.COMPLEX_UNIT_DIP);
        }

        // FLAG_MUTABLE is needed because fill-in intents can only add their extras to a mutable
        // template. The request code is the widget id, so each widget keeps its own template.
        views.setPendingIntentTemplate(R.id.list_view, PendingIntent.getBroadcast(
                context, widgetId, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // Opens the list activity for this widget. The launch intent shares the widget-id request
        // code with the broadcast template but is an activity PendingIntent, so the two don't
        // replace each other.
        Intent launchIntent = new Intent(context, TodoListActivity.class);
        launchIntent.putExtra("widget_id", widgetId);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(
                context, widgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        views.setOnClickPendingIntent(R.id.empty_view, launchPendingIntent);
        views.setOnClickPendingIntent(R.id.root_layout, launchPendingIntent);

        // These extra tap targets are added only for the full layout, the same branch that colours
        // background_image and icon.
        if (useColorMode) {
            // For the full layout
            views.setOnClickPendingIntent(R.id.background_image, launchPendingIntent);
            views.setOnClickPendingIntent(R.id.icon, launchPendingIntent);
        }

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        Log.d("TodoWidgetProvider", "onReceive action: " + action);

        // A specific widget id refreshes that widget only. Without one, every widget of this
        // provider has its list data invalidated and a full update queued.
        if ("com.example.todowidget.ACTION_DATA_UPDATED".equals(action)) {
            int widgetId = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                refreshWidget(context, widgetId);
            } else {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] widgetIds = appWidgetManager.getAppWidgetIds(new android.content.ComponentName(
                        context, TodoListWidgetProvider.class));
                Log.d("TodoWidgetProvider", "Updating " + widgetIds.length + " widgets");
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.list_view);
                for (int id : widgetIds) {
                    scheduleUpdate(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
            }
        } else if ("com.example.todowidget.ACTION_TOGGLE_ITEM".equals(action)) {
            // Handle toggle action
            int itemId = intent.getIntExtra("item_id", -1);
            int widgetId = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d("TodoWidgetProvider", "Received toggle item action for ID: " + itemId + ", Widget ID: " + widgetId);

            // Toggles need both an item id and a widget id; the provider instance is handed to the
            // task together with them.
            if (itemId != -1 && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Use the separate ToggleItemTask class
                executor.execute(new ToggleItemTask(this, context, itemId, widgetId, 0));
            }
        }
    }

    /**
     * Refreshes only a widget that still exists. Existence is checked by asking for the provider
     * registered for widgetId and searching that provider's current ids. If the lookup throws, for
     * example when no info exists for the id, the error is logged and nothing is refreshed.
     */
    public static void refreshWidget(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Check if widget exists
        boolean widgetExists = false;
        int[] widgetIds = null;
        try {
            widgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(
                            appWidgetManager.getAppWidgetInfo(widgetId).provider.getPackageName(),
                            appWidgetManager.getAppWidgetInfo(widgetId).provider.getClassName()
                    )
            );

            for (int id : widgetIds) {
                if (id == widgetId) {
                    widgetExists = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("TodoWidgetProvider", "Error checking widget existence", e);
        }

        if (widgetExists) {
            Log.d("TodoWidgetProvider", "Updating widget: " + widgetId);
            // List data is invalidated before the full update is queued, so the adapter reloads
            // its rows and the rest of the views are rebuilt.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.list_view);
            scheduleUpdate(context, appWidgetManager, widgetId, appWidgetManager.getAppWidgetOptions(widgetId));
        }
    }

    /**
     * Only logs and defers to the base class; no shared state is created here.
     */
    @Override
    public final void onEnabled(Context context) {
        Log.d("TodoWidgetProvider", "Widget provider enabled");
        super.onEnabled(context);
    }

    @Override
    public final void onDisabled(Context context) {
        Log.d("TodoWidgetProvider", "Widget provider disabled");
        super.onDisabled(context);
    }

    /**
     * Size changes go through the same queue as every other update, so they are applied in order
     * with pending toggles.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        Log.d("TodoWidgetProvider", "Options changed for widget ID: " + appWidgetId);

        // Update the widget with the new size
        scheduleUpdate(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Only logs each deleted id; this provider removes no stored data on deletion.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Log.d("TodoWidgetProvider", "Widget deleted: " + id);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
