package utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.text.SimpleDateFormat;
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
}
