package com.renroza.glass.widgets.componants.calender;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.CalendarWidgetFactory;

/**
 * Hands the calendar widget's grid its factory, one per widget (the adapter intent carries the
 * widget id and the colours for today's mark).
 */
public class CalendarWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CalendarWidgetFactory(getApplicationContext(), intent,
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID), 0);
    }
}
