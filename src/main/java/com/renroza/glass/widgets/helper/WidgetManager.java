package com.renroza.glass.widgets.helper;

import android.content.Context;

/**
 * Tells whether a widget class has been pinned from the catalogue: the picker records each pinned
 * class in prefs "WidgetPrefssss" under its simple name.
 */
public class WidgetManager {
    private final Context context;

    public WidgetManager(Context context) {
        this.context = context;
    }

    public boolean isWidgetActive(Class widgetClass) {
        return context.getSharedPreferences("WidgetPrefssss", Context.MODE_PRIVATE).getBoolean(widgetClass.getSimpleName(), false);
    }
}
