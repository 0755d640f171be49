/*
 * Each instance is built with one mode and keeps it. On every broadcast, onReceive gets the widget
 * manager, collects all placed instance ids of the chosen battery provider through
 * WidgetUtils.getWidgetIds, and passes that whole array to the provider's static updateWidgets in
 * a single call. Only modes 4, 5 and 6 lead anywhere.
 */
package receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renroza.glass.widgets.componants.betttery_res.BatteryPercentageWithProgress2R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryPercentageWithProgress3R;
import com.renroza.glass.widgets.componants.betttery_res.BatteryPercentageWithProgressR;

import utils.WidgetUtils;

/**
 * Runtime receiver for battery changes. The mode picks the widget whose instances it redraws.
 */
public class WidgetRefreshTask extends BroadcastReceiver {
    /**
     * Final and set only in the constructor, so one receiver object always redraws the same
     * widget: 4 is BatteryPercentageWithProgress2R, 5 is 3R, 6 is R.
     */
    public final int mode;

    public WidgetRefreshTask(int mode) {
        this.mode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        switch (mode) {
            case 4:
                BatteryPercentageWithProgress2R.updateWidgets(context, appWidgetManager,
                        WidgetUtils.getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress2R.class));
                break;
            case 5:
                BatteryPercentageWithProgress3R.updateWidgets(context, appWidgetManager,
                        WidgetUtils.getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgress3R.class));
                break;
            case 6:
                BatteryPercentageWithProgressR.updateWidgets(context, appWidgetManager,
                        WidgetUtils.getWidgetIds(appWidgetManager, context, BatteryPercentageWithProgressR.class));
                break;
            // Any other mode drops the broadcast without touching a widget.
            default:
                break;
        }
    }
}
