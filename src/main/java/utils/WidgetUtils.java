package utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Small static helpers shared by the widget providers.
 */
public final class WidgetUtils {
    private WidgetUtils() {
    }

    /**
     * Every placed instance of the given provider.
     */
    public static int[] getWidgetIds(AppWidgetManager appWidgetManager, Context context, Class<?> provider) {
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
    }

    /**
     * The current time in the given format.
     */
    public static String formatTime(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * Points the intent at this app's store page: the builder holds the link's prefix.
     */
    public static void setMarketData(Context context, StringBuilder uriBuilder, Intent intent) {
        intent.setData(Uri.parse(uriBuilder.append(context.getPackageName()).toString()));
    }

    public static IntentFilter buildIntentFilter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    public static Intent createIntent(String action, String category) {
        Intent intent = new Intent(action);
        intent.addCategory(category);
        return intent;
    }

    /**
     * An intent for the given component carrying one string extra.
     */
    public static Intent createIntentFor(Context context, Class<?> cls, String key, String value) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(key, value);
        return intent;
    }

    /**
     * Names the widget class in the service intent, then starts the service.
     */
    public static void updateWidgetClass(Class<?> widgetClass, Intent intent, String key, Context context, Intent serviceIntent) {
        intent.putExtra(key, widgetClass.getName());
        context.startService(serviceIntent);
    }

    /**
     * A launch of the app that handles the category (for example the music app), as a selector.
     */
    public static Intent createLaunchIntent(String action, String category) {
        return Intent.makeMainSelectorActivity(action, category);
    }

    /**
     * The sticky broadcast of the action (the receiver may be null).
     */
    public static Intent queryBroadcast(String action, Context context, BroadcastReceiver receiver) {
        return context.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Opens the screen of the given action.
     */
    public static PendingIntent getActivityPendingIntent(Context context, String action, int requestCode, int flags) {
        return PendingIntent.getActivity(context, requestCode, new Intent(action), flags);
    }

    public static PendingIntent getActionPendingIntent(String action, int intentFlags, Context context, int requestCode, int flags) {
        return PendingIntent.getActivity(context, requestCode, new Intent(action).setFlags(intentFlags), flags);
    }

    /**
     * Binds the click, then returns a fresh intent for the given component.
     */
    public static Intent attachButtonIntent(RemoteViews views, int viewId, PendingIntent pendingIntent, Context context, Class<?> cls) {
        views.setOnClickPendingIntent(viewId, pendingIntent);
        return new Intent(context, cls);
    }

    public static Intent createWidgetIntent(Context context, Class<?> cls, String action, String key, int value) {
        return new Intent(context, cls).setAction(action).putExtra(key, value);
    }

    /**
     * The prefix followed by the number, e.g. ("location", 5) gives "location5".
     */
    public static String indexedName(int number, String prefix) {
        return prefix + number;
    }

    /**
     * The part from start to end, then the suffix.
     */
    public static String truncate(String text, int start, int end, StringBuilder builder, String suffix) {
        return builder.append(text.substring(start, end)).append(suffix).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static int readMaxHeight(Bundle options, String minWidthKey, String minHeightKey, String maxHeightKey) {
        return options.getInt(maxHeightKey);
    }

    public static void logError(Throwable error, StringBuilder message, String tag) {
        Log.e(tag, message.append(error.getMessage()).toString());
    }

    public static void logIds(int[] ids, StringBuilder message, String tag) {
        Log.d(tag, message.append(Arrays.toString(ids)).toString());
    }
}
