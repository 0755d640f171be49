package com.renroza.glass.widgets.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.renroza.glass.widgets.helper.TodoListRemoteViewsFactory2;

/**
 * Serves the rows of a to-do list widget: one factory per widget id.
 */
public class TodoListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new TodoListRemoteViewsFactory2(getApplicationContext(), widgetId);
    }
}
