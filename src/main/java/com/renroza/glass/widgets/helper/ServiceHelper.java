/*
 * Keeps one boolean per widget class in WidgetPrefs, keyed by its simple name. It starts the
 * service, passing the simple and full class names as extras, only while that flag is unset.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts a widget's checker service once per widget class, as the providers' onUpdate does inline.
 */
public class ServiceHelper {
    public static void startServiceIfNotStarted(Context context, Class<?> widgetClass, Class<?> serviceClass) {
        SharedPreferences prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        String name = widgetClass.getSimpleName();
        if (!prefs.getBoolean(name, false)) {
            Intent intent = new Intent(context, serviceClass);
            intent.putExtra("class_to", name);
            intent.putExtra("class_toup", widgetClass.getName());
            context.startService(intent);
            // Nothing here clears the flag, so later calls for the same class do nothing.
            prefs.edit().putBoolean(name, true).apply();
        }
    }
}
