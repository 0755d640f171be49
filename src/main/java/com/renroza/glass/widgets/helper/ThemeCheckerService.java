package com.renroza.glass.widgets.helper;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import licensing.LicenseChecker;

/**
 * The licence checker. Started with the widget's simple name ("class_to") and class name
 * ("class_toup"), it asks the licence check; only a granted licence sets the default-prefs flag
 * named after the widget, which the widget reads to leave its locked layout, and then refreshes
 * that widget.
 */
public class ThemeCheckerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra("class_to") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String widgetName = intent.getStringExtra("class_to");
        final String widgetClass = intent.getStringExtra("class_toup");
        new LicenseChecker(this).checkAccess(new LicenseChecker.Callback() {
            @Override
            public void allow() {
                PreferenceManager.getDefaultSharedPreferences(ThemeCheckerService.this)
                        .edit().putBoolean(widgetName, true).apply();
                if (widgetClass != null) {
                    ComponentName provider = new ComponentName(getPackageName(), widgetClass);
                    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
                    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                            AppWidgetManager.getInstance(ThemeCheckerService.this).getAppWidgetIds(provider));
                    sendBroadcast(update);
                }
                stopSelf(startId);
            }

            @Override
            public void dontAllow() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
