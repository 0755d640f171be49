package com.renroza.glass.widgets.componants.calender;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

/**
 * The month-calendar widget: a grid whose day cells CalendarWidgetService fills through
 * app.widget.CalendarWidgetFactory. A tap on a day comes back here through the grid's template
 * and opens the calendar app.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, CalendarWidgetProvider.class, ThemeCheckerService.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views;
            if (prefs.getBoolean(CalendarWidgetProvider.class.getSimpleName(), false)) {
                views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);
                Intent adapter = new Intent(context, CalendarWidgetService.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        .putExtra("widget_bg_color", prefs.getInt("widget_bg_color", Color.parseColor("#f5ca00")))
                        .putExtra("widget_icon_color", prefs.getInt("widget_icon_color", Color.parseColor("#000000")));
                // The host keeps one factory per distinct data, so each widget gets its own.
                adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.calendar_grid, adapter);
                // Day cells only add a fill-in intent; a template has to be mutable to take it.
                views.setPendingIntentTemplate(R.id.calendar_grid, PendingIntent.getBroadcast(context, appWidgetId,
                        new Intent(context, CalendarWidgetProvider.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.clock_view_welcome_screen);
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                views.setOnClickPendingIntent(R.id.button_open_settings, PendingIntent.getActivity(context, 0, store,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Rebuilds the grids, so today's mark and the month move on with the periodic update.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.calendar_grid);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // A day's fill-in intent (MAIN in the APP_CALENDAR category) merged into the template.
        if (intent.hasCategory(Intent.CATEGORY_APP_CALENDAR)) {
            context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
