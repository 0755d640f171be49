/*
 * Redraws the ring-shaped progress of four music widgets on each per-second tick of
 * ProgressRunnable's loop. Each tick picks the widget's layout, image view, colour and last-drawn
 * map by type. It skips when the percent has not moved. Otherwise it renders a solid ring bitmap
 * sized to the widget and pushes it as a partial update.
 */
package app.musicwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.session.MediaController;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.music.MusicSimple;
import com.renroza.glass.widgets.componants.music.MusicSmall;
import com.renroza.glass.widgets.componants.music_res.MusicSimpleR;
import com.renroza.glass.widgets.componants.music_res.MusicSmallR;
import com.renroza.glass.widgets.helper.CircularProgressCreator;

import java.util.Map;

import musicwidget.WidgetSizes;

/**
 * Progress poller of the ring music widgets (type 0 MusicSimple, 1 MusicSmall, 2 MusicSimpleR,
 * 3 MusicSmallR): it redraws the widget's progress ring when the percent changes.
 */
public final class ControllerProgressTask extends ProgressRunnable {
    public ControllerProgressTask(MediaController controller, int widgetId, AppWidgetManager manager, Context context, int type) {
        // The provider slot is null because the override below reaches each widget only through
        // its static members.
        super(null, controller, manager, widgetId, context, type);
    }

    @Override
    protected void showProgress(int progress, long position, long duration) {
        int layout, view, color, sizeType;
        Map<Integer, Integer> drawn;
        // Any type above 2 takes the MusicSmallR branch; sizeType is passed unchanged to
        // WidgetSizes.
        switch (type) {
            case 0:
                layout = R.layout.music_widget_material_you;
                view = R.id.mediaProgressBar;
                color = MusicSimple.getThemeColor(context);
                drawn = MusicSimple.progressByWidget;
                sizeType = 0;
                break;
            case 1:
                layout = R.layout.widget_music_image;
                view = R.id.proBar;
                color = MusicSmall.getThemeTextColor(context);
                drawn = MusicSmall.widgetProgress;
                sizeType = 0;
                break;
            case 2:
                layout = R.layout.music_widget;
                view = R.id.circularProgress_widget;
                color = MusicSimpleR.getProgressColor(context);
                drawn = MusicSimpleR.progressByWidget;
                sizeType = 1;
                break;
            default:
                layout = R.layout.widget_music;
                view = R.id.progress;
                color = MusicSmallR.getThemeColor(context);
                drawn = MusicSmallR.progressByWidget;
                sizeType = 2;
                break;
        }
        // The map is shared with the widget class. A widget not yet in it reads -1, which no
        // percent of 0 or more matches, so its first tick always draws. After that, position 31000
        // of 120000 ms gives 25, the same as 30000 did, so nothing is redrawn.
        if (drawn.getOrDefault(widgetId, -1) == progress) {
            return;
        }
        drawn.put(widgetId, progress);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        int size = new WidgetSizes(manager.getAppWidgetOptions(widgetId), context, sizeType).widthStep;
        views.setImageViewBitmap(view, CircularProgressCreator.getSolidCircularProgressBitmap(context, progress, size, color));
        // A partial update replaces only the ring image and leaves the widget's other views as
        // they are.
        manager.partiallyUpdateAppWidget(widgetId, views);
    }
}
