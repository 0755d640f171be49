/*
 * Draws a battery widget showing the charge percentage and a five-band status message on a square
 * that is sized to the host, or an unlock placeholder while the "Battery5" preference is false.
 * One static receiver is registered on the application context for battery-change and screen-on
 * broadcasts. A one-shot exact alarm fires at the next local midnight. Whenever onReceive sees one
 * of those three actions, it redraws every instance through updateWidget. onEnabled and onUpdate
 * set up the receiver and the alarm, and onDisabled removes both.
 */
package com.renroza.glass.widgets.componants.battery;

import receivers.UnlockReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import text.TextFormatter;


import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.util.Calendar;

import utils.WidgetUtils;

public class Battery5 extends AppWidgetProvider {

    /**
     * Static, so every instance shares one registration for as long as the process lives; null
     * means none is held, and each registration path tests for that.
     */
    public static UnlockReceiver batteryReceiver;

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        // registerBatteryReceiver repeats this null check, so either guard alone prevents a second
        // registration.
        if (batteryReceiver == null) {
            registerBatteryReceiver(context);
        }
        scheduleMidnightUpdate(context);
    }

    @Override
    public final void onDisabled(Context context) {
        if (batteryReceiver != null) {
            try {
                // Unregistering must use the same application context that registerReceiver used;
                // the field is cleared only when unregister succeeds, so a failed attempt leaves
                // it set.
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("BatteryDataUsageTAG", "Receiver was not registered");
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The action, target class and request code 0 must match scheduleMidnightUpdate, because
        // cancel removes only an alarm whose PendingIntent is equal to the one that was set.
        Intent intent = TextFormatter.createActionIntent(context, Battery5.class, "com.renroza.nothing.widgetspro.MIDNIGHT_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (batteryReceiver == null) {
            registerBatteryReceiver(context);
        }
        ServiceHelper.startServiceIfNotStarted(context, Battery5.class, ThemeCheckerService.class);
        // Scheduling again with an equal PendingIntent replaces the pending alarm instead of
        // adding a second one, so calling this on every update is harmless.
        scheduleMidnightUpdate(context);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Calling super first lets the standard widget actions still reach onUpdate,
        // onAppWidgetOptionsChanged and the other callbacks.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action) ||
                Intent.ACTION_SCREEN_ON.equals(action) ||
                "com.renroza.nothing.widgetspro.MIDNIGHT_UPDATE".equals(action)) {
            // The exact alarm fires only once, so each midnight broadcast books the next one
            // before redrawing; without this the widget would refresh at a single midnight.
            if ("com.renroza.nothing.widgetspro.MIDNIGHT_UPDATE".equals(action)) {
                scheduleMidnightUpdate(context);
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Every instance of this provider is redrawn whatever the action, each with its own
            // stored size options.
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, Battery5.class);
            for (int appWidgetId : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidget(context, appWidgetManager, appWidgetId, options);
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Redrawing with the new bundle makes the text bitmaps and the square follow a resize
        // right away.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    public static void registerBatteryReceiver(Context context) {
        if (batteryReceiver == null) {
            batteryReceiver = new UnlockReceiver(21);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // From Android 13 a runtime registration takes an export flag; the not-exported form
            // keeps other apps from sending to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The provider's own context in a broadcast callback may not register receivers,
                // so the application context is used, and the registration outlives the callback.
                context.getApplicationContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(batteryReceiver, filter);
            }
        }
    }

    public static void scheduleMidnightUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = TextFormatter.createActionIntent(context, Battery5.class, "com.renroza.nothing.widgetspro.MIDNIGHT_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        // The alarm goes to tomorrow's midnight whenever today's is not in the future; at 14:30
        // today's 00:00 has passed, so one day is added, and exactly 00:00:00.000 also moves on
        // because of the inclusive test.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        // RTC_WAKEUP with the allow-while-idle form wakes the device at the wall-clock time, even
        // in idle mode.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        RemoteViews views;
        
        // The flag defaults to false, so until it is set the placeholder layout shows, and tapping
        // it opens the store page that WidgetUtils completes.
        if (!prefs.getBoolean("Battery5", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.glass_bt_unlock);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            views.setOnClickPendingIntent(R.id.glass_unlock,
                    PendingIntent.getActivity(context, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.battery5);
            // The box view exists only in the full layout, so its visibility is set only on this
            // branch.
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.box, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.box, View.GONE);
            }
        }

        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batteryLevel = 0;
        
        if (bm != null) {
            // The capacity property is already a percentage; the sticky broadcast below is used
            // only when the service is unavailable.
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent2 = WidgetUtils.queryBroadcast(Intent.ACTION_BATTERY_CHANGED, context, null);
            if (intent2 != null) {
                int level = intent2.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent2.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    // The level is scaled to a percentage: level 45 with scale 50 gives 90. A
                    // missing or invalid extra leaves the level at 0.
                    batteryLevel = (int) ((level * 100.0f) / scale);
                }
            }
        }

        views.setTextViewText(2131361997, batteryLevel + "%");
        
        String message = "";
        // The bands are inclusive at their upper bound: 20 gives "Charging Needed", 21 gives "Low
        // Battery", 80 gives "Standard Level" and 81 or more gives "Fully Charged".
        if (batteryLevel <= 20) {
            message = "Charging Needed";
        } else if (batteryLevel <= 40) {
            message = "Low Battery";
        } else if (batteryLevel <= 60) {
            message = "Battery Stable";
        } else if (batteryLevel <= 80) {
            message = "Standard Level";
        } else {
            message = "Fully Charged";
        }

        // With no options bundle, the size-dependent bitmaps and layout are skipped, and only the
        // text, click and update steps below apply.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            Log.d("BatteryDataUsageTAG", "DIMENSION " + minHeight + " x " + minWidth);
            
            int widgetDimension;
            // On a short widget the width, capped by a preference, sets the scale, otherwise the
            // smaller side does. With the defaults, 180 wide and 110 high gives min(180, 200) =
            // 180, and 250 by 250 gives 250.
            if (minHeight < prefs.getInt("widget_min_height_threshold", 145)) {
                widgetDimension = Math.min(minWidth, prefs.getInt("widget_max_width_for_scaling", 200));
                Log.d("BatteryDataUsageTAG", "Height too small - using capped width for scaling: " + widgetDimension);
            } else {
                widgetDimension = Math.min(minWidth, minHeight);
                Log.d("BatteryDataUsageTAG", "Using standard smaller dimension: " + widgetDimension);
            }

            // The text size follows the widget's scale: at a dimension of 180 the percentage is
            // drawn at 27 and the message below it at about 14.2.
            Bitmap percentTextBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    TextFormatter.withSuffix(batteryLevel, "%"),
                    widgetDimension * 0.15f,
                    15,
                    17,
                    false
            );
            views.setImageViewBitmap(R.id.percentage_text, percentTextBitmap);

            Bitmap messageBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    message,
                    widgetDimension * 0.079f,
                    15,
                    17,
                    false
            );
            views.setImageViewBitmap(R.id.message, messageBitmap);

            // Width and height both get the same dp value, which keeps the container square.
            views.setViewLayoutHeight(R.id.bt_6, widgetDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.bt_6, widgetDimension, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutMargin(R.id.percentage_text, RemoteViews.MARGIN_BOTTOM, widgetDimension * 0.01f, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.message, RemoteViews.MARGIN_TOP, widgetDimension * 0.05f, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Tapping opens the system power usage summary in a new task.
        views.setOnClickPendingIntent(R.id.bt_6,
                WidgetUtils.getActionPendingIntent(Intent.ACTION_POWER_USAGE_SUMMARY,
                        Intent.FLAG_ACTIVITY_NEW_TASK, context, 0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // This replaces the widget's whole previous RemoteViews with this one.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
