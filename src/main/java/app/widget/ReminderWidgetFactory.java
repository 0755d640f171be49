/*
 * Feeds the lines of a per-widget reminder note to an app widget's list, one row for each
 * non-blank line. onDataSetChanged rebuilds reminderLines from the content_<widgetId> string in
 * the ReminderPrefs_<widgetId> preferences file and takes the bullet tint from the global
 * widget_bg_color preference; getCount and getViewAt then read that list. The fields context,
 * widgetId and reminderLines are assigned from outside and must be set before onDataSetChanged
 * runs.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.renroza.glass.widgets.R;

import java.util.ArrayList;

public final class ReminderWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Used when widget_bg_color has never been stored.
     */
    public static final int DEFAULT_BG_COLOR = Color.parseColor("#f5ca00");
    public Context context;
    public int widgetId;
    public int bgColor;
    public ArrayList reminderLines;

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDataSetChanged() {
        reminderLines.clear();
        SharedPreferences prefs = context.getSharedPreferences("ReminderPrefs_" + widgetId,
                Context.MODE_PRIVATE);
        String content = prefs.getString("content_" + widgetId, "");

        if (!content.isEmpty()) {
            String[] lines = content.split("\n");
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    // A leading bullet character is dropped together with the spaces after it, so
                    // "• Buy milk" and "Buy milk" are stored the same way.
                    if (line.trim().startsWith("\u2022")) {
                        reminderLines.add(line.trim().substring(1).trim());
                    } else {
                        reminderLines.add(line.trim());
                    }
                }
            }
        }

        // Get global background color
        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int originalColor = globalPrefs.getInt("widget_bg_color", DEFAULT_BG_COLOR);
        int red = Color.red(originalColor);
        int green = Color.green(originalColor);
        int blue = Color.blue(originalColor);
        // Alpha is forced to 255, so the tint is opaque whatever alpha the stored color has.
        bgColor = Color.argb(255, red, green, blue);
    }

    @Override
    public final void onDestroy() {
        reminderLines.clear();
    }

    @Override
    public final int getCount() {
        return reminderLines.size();
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        if (position < 0 || position >= reminderLines.size()) {
            return null;
        }

        String reminderText = (String) reminderLines.get(position);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.reminder_bullet_item);

        // Set full text
        rv.setTextViewText(R.id.reminder_text, reminderText);
        rv.setInt(R.id.circle_toggle_button, "setColorFilter", bgColor);

        // Set individual fill intent for each bullet
        Intent fillIntent = new Intent();
        // The row index lets the list's click template tell which line was tapped.
        fillIntent.putExtra("position", position);
        rv.setOnClickFillInIntent(R.id.reminder_text, fillIntent);
        return rv;
    }

    @Override
    public final RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }
}
