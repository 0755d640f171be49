package text;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.RemoteViews;

/**
 * Small static text and intent helpers shared by the widgets and screens.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /**
     * An explicit broadcast to the given component with the given action.
     */
    public static Intent createActionIntent(Context context, Class<?> cls, String action) {
        return new Intent(context, cls).setAction(action);
    }

    /**
     * The number followed by the suffix, e.g. (3, "/4 apps selected") gives "3/4 apps selected".
     */
    public static String withSuffix(int value, String suffix) {
        return value + suffix;
    }

    /**
     * The number between prefix and suffix, e.g. "Maximum reached: 4/4 apps selected".
     */
    public static String surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String appendValue(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static String concat(String... parts) {
        return String.join("", parts);
    }

    /**
     * value * multiplier / divisor + offset; with 9, 5 and 32 it turns Celsius into Fahrenheit.
     */
    public static double convert(double value, double multiplier, double divisor, double offset) {
        return value * multiplier / divisor + offset;
    }

    /**
     * Binds the click, then returns the message followed by the id (for the log).
     */
    public static String setClickAndLog(RemoteViews views, int viewId, PendingIntent pendingIntent, String message, int id) {
        views.setOnClickPendingIntent(viewId, pendingIntent);
        return message + id;
    }

    public static Paint createPaint(boolean antiAlias, boolean filterBitmap, boolean dither) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setFilterBitmap(filterBitmap);
        paint.setDither(dither);
        return paint;
    }
}
