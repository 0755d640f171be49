package receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renroza.glass.widgets.componants.digital_clock.DayTimeDigiClock;
import com.renroza.glass.widgets.componants.digital_clock.DayTimeDigiClockR;
import com.renroza.glass.widgets.componants.digital_clock.DigitalAnalogNew;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYou;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYouR;

import utils.WidgetUtils;

/**
 * Runtime receiver for the time broadcasts. The mode picks the widget whose instances it redraws.
 */
public class TimeTickReceiver extends BroadcastReceiver {
    public final int mode;

    public TimeTickReceiver(int mode) {
        this.mode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        switch (mode) {
            case 3:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, DayTimeDigiClock.class)) {
                    DayTimeDigiClock.updateWidget(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 4:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, DayTimeDigiClockR.class)) {
                    DayTimeDigiClockR.updateWidget(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 5:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, DigitalAnalogNew.class)) {
                    DigitalAnalogNew.updateWidget(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 18:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, ShapeClockYou.class)) {
                    ShapeClockYou.updateWidgetViews(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 21:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, ShapeClockYouR.class)) {
                    ShapeClockYouR.updateWidgetViews(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            default:
                break;
        }
    }
}
