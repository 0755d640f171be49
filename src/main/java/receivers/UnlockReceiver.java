/*
 * Mode 21 loops over each placed Battery5 instance and redraws it with its own options. Mode 22
 * collects every BatteryPercentageWithProgress id and hands the whole array to that provider in
 * one call. Any other mode ignores the broadcast.
 */
package receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renroza.glass.widgets.componants.battery.Battery5;
import com.renroza.glass.widgets.componants.battery.BatteryPercentageWithProgress;

import utils.WidgetUtils;

/**
 * Runtime receiver for battery changes and screen-on. The mode picks the widget whose instances
 * it redraws.
 */
public class UnlockReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor, so a registered receiver always serves the same widget.
     */
    public final int mode;

    public UnlockReceiver(int mode) {
        this.mode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        switch (mode) {
            case 21:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, Battery5.class)) {
                    Battery5.updateWidget(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 22:
                BatteryPercentageWithProgress.updateWidgets(context, appWidgetManager,
                        WidgetUtils.getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress.class));
                break;
            // Any mode other than 21 or 22 leaves the widgets untouched.
            default:
                break;
        }
    }
}
