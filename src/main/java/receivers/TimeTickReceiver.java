/*
 * Each instance is built with one mode and redraws one widget whenever a broadcast arrives. For
 * the clock, photo and watch battery modes, onReceive loops over every placed instance of that
 * provider and calls its static per-widget update with that instance's own options, so each copy
 * is drawn for its own size. Mode -1 redraws nothing itself: it forwards a permission-changed
 * action to the music provider it was built with. An empty id array means no work, and an unlisted
 * mode does nothing.
 */
package receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renroza.glass.widgets.componants.digital_clock.DayTimeDigiClock;
import com.renroza.glass.widgets.componants.digital_clock.DayTimeDigiClockR;
import com.renroza.glass.widgets.componants.digital_clock.DigitalAnalogNew;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYou;
import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYouR;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery2;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery2R;
import com.renroza.glass.widgets.componants.earbuds.WatchBatteryR;
import com.renroza.glass.widgets.componants.photos.PhotoWidgetName;

import utils.WidgetUtils;

/**
 * Runtime receiver for the time broadcasts. The mode picks the widget whose instances it redraws.
 */
public class TimeTickReceiver extends BroadcastReceiver {
    /**
     * Final, so a receiver keeps its widget for its whole life. The values onReceive acts on are
     * 1, 3, 4, 5, 18, 21, 22 to 25, and -1 for the provider form.
     */
    public final int mode;

    public TimeTickReceiver(int mode) {
        this.mode = mode;
    }

    /**
     * The form PhotoWidgetName registers (mode 1); onReceive gets the manager again itself.
     */
    public TimeTickReceiver(AppWidgetManager appWidgetManager, int mode) {
        // The manager argument is not kept; onReceive fetches it again on each broadcast, so this
        // constructor behaves the same as the int one.
        this(mode);
    }

    /** A music widget's permission receiver: each broadcast asks that provider to redraw. */
    public AppWidgetProvider provider;

    public TimeTickReceiver(AppWidgetProvider provider) {
        // Mode -1 is the value the forwarding branch in onReceive keys on, and provider is set
        // only here, so that branch gets a provider.
        this(-1);
        this.provider = provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched on every broadcast rather than stored, so no manager outlives the context it
        // came from.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        switch (mode) {
            case 1:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, PhotoWidgetName.class)) {
                    // Options are read per id, so each instance gets its own size bundle rather
                    // than one shared across all copies.
                    PhotoWidgetName.updateWidget(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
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
                    // The shape clocks are redrawn through updateWidgetViews; the other clock
                    // modes call updateWidget.
                    ShapeClockYou.updateWidgetViews(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 21:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, ShapeClockYouR.class)) {
                    ShapeClockYouR.updateWidgetViews(context, appWidgetManager, id, appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case -1:
                // Only the provider's class is used: the intent is explicit to that component, and
                // the provider's own onReceive decides what the action triggers.
                context.sendBroadcast(new Intent(context, provider.getClass()).setAction("com.demo.ioswidgets.musicwidget.ACTION_PERMISSION_CHANGED"));
                break;
            case 22:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, WatchBattery.class)) {
                    // The watch battery reading is taken inside the loop, once per instance, and
                    // handed to updateWidget along with that instance's options.
                    WatchBattery.updateWidget(context, appWidgetManager, id, WatchBattery.getWatchBattery(context), appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 23:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, WatchBattery2.class)) {
                    WatchBattery2.updateWidget(context, appWidgetManager, id, WatchBattery2.getWatchBattery(context), appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 24:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, WatchBattery2R.class)) {
                    WatchBattery2R.updateWidget(context, appWidgetManager, id, WatchBattery2R.getWatchBattery(context), appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            case 25:
                for (int id : WidgetUtils.getWidgetIds(appWidgetManager, context, WatchBatteryR.class)) {
                    // This provider reads its value through getBatteryInfo; the other three watch
                    // battery modes use getWatchBattery.
                    WatchBatteryR.updateWidget(context, appWidgetManager, id, WatchBatteryR.getBatteryInfo(context), appWidgetManager.getAppWidgetOptions(id));
                }
                break;
            // Modes not listed, including any mode a caller invents, leave every widget as it is.
            default:
                break;
        }
    }
}
