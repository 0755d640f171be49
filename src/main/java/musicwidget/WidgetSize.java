package musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Sizes of the disk music widgets, in dp, from the widget's options: the disk is the smaller
 * side and every other size is counted in units of a twentieth of it.
 */
public final class WidgetSize {
    public int size, unit, progressSize, marginUnit;

    public WidgetSize(Context context, Bundle options) {
        size = Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        unit = size / 20;
        progressSize = unit * 6;
        marginUnit = unit / 2;
    }
}
