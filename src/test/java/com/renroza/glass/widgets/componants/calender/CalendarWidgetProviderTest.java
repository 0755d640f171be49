/*
 * Checks the calendar widget's month grid and what a tap on a day opens. The grid's items come
 * from CalendarWidgetService's factory, which adapter wraps in a BaseAdapter so a GridView can
 * show them; cells reads each day number and today's mark, and expected builds the same list
 * independently from java.util.Calendar. Setting the month-offset preference and rebuilding the
 * adapter shows the following month.
 */
package com.renroza.glass.widgets.componants.calender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gridHoldsTheMonthWithTodayMarkedAndOffsetShowsTheNext() throws Exception {
        Start.license(CalendarWidgetProvider.class);
        int id = Start.addWidget(CalendarWidgetProvider.class);
        GridView grid = Start.widgetView(id).findViewById(R.id.calendar_grid);
        // The rendered widget's grid already has an adapter, so the current month is read without
        // building one.
        assertEquals(expected(Calendar.getInstance(), true), cells(grid));

        // commit writes synchronously, so the factory that adapter builds next reads offset 1 for
        // this widget.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("current_month_offset_" + id, 1).commit();
        grid.setAdapter(adapter(id));
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        // Today lies in another month, so no cell is expected to carry the mark.
        assertEquals(expected(next, false), cells(grid));
    }

    @Test
    public void tapOnADayOpensTheCalendarApp() throws Exception {
        Start.license(CalendarWidgetProvider.class);
        int id = Start.addWidget(CalendarWidgetProvider.class);
        GridView grid = Start.widgetView(id).findViewById(R.id.calendar_grid);
        grid.setAdapter(adapter(id));
        // An exact 700x1400 measure and layout make the GridView create its child views, so
        // getChildAt(10) exists to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 700, 1400);

        // With at most 6 leading blanks, position 10 shows day 5 or later, so the click always
        // lands on a real day.
        grid.performItemClick(grid.getChildAt(10), 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_CALENDAR));
    }

    /**
     * The widget's factory made as the service makes it; as a device's RemoteViewsService does, its
     * items are marked as collection items, which keeps only their fill-in intents.
     */
    private BaseAdapter adapter(int id) {
        RemoteViewsFactory factory = Robolectric.setupService(CalendarWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate runs before any count or row is asked for, matching the order a widget host
        // uses.
        factory.onCreate();
        return new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = factory.getViewAt(position);
                item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return item.apply(app, parent);
            }
        };
    }

    /** Each cell's day number, with "*" where today's mark shows. */
    private static List<String> cells(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            boolean marked = cell.findViewById(R.id.date_label_background).getVisibility() == View.VISIBLE;
            out.add(((TextView) cell.findViewById(R.id.date_number)).getText() + (marked ? "*" : ""));
        }
        return out;
    }

    /** A Sunday-first grid of the month holding the given day, in 5 or 6 full weeks. */
    private static List<String> expected(Calendar day, boolean markDay) {
        int today = day.get(Calendar.DAY_OF_MONTH);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK counts Sunday as 1, so a month starting on a Wednesday (4) gets 3 blank
        // cells.
        int blank = first.get(Calendar.DAY_OF_WEEK) - 1;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> out = new ArrayList<>();
        // Five weeks hold 35 cells; six are needed when blanks plus days exceed 35, for example 6
        // blanks and 31 days make 37, giving 42.
        for (int i = 0; i < (blank + days > 35 ? 42 : 35); i++) {
            // d is the day number cell i shows; cells before day 1 or after the month's last day
            // stay empty.
            int d = i - blank + 1;
            out.add(d < 1 || d > days ? "" : d + (markDay && d == today ? "*" : ""));
        }
        return out;
    }
}
