package com.renroza.glass.widgets.componants.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TodoDatabase;
import com.renroza.glass.widgets.services.TodoListWidgetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodoListWidgetProviderTest {
    @After
    public void tearDown() throws Exception {
        // get() blocks until the close has run on the executor. Clearing the static "instance"
        // field makes getInstance build a new database next time.
        TodoListWidgetProvider.executor.submit(() -> TodoDatabase.getInstance(RuntimeEnvironment.getApplication()).close()).get();
        ReflectionHelpers.setStaticField(TodoDatabase.class, "instance", null);
    }

    @Test
    public void startsWithDefaultItemsAndTogglesTheFirst() throws Exception {
        Start.license(TodoListWidgetProvider.class);
        int id = Start.addWidget(TodoListWidgetProvider.class);
        settle();
        ListView list = show(id);
        // Read from the laid-out children, so this is the order the list actually shows.
        assertEquals(Arrays.asList("Wake up early", "Work/study with focus", "Light workout/walk", "Reduce screen time"), texts(list));

        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        settle();
        // Built again, so the rows come from the data as it is after the toggle.
        list = show(id);

        // The checked item moves to the end and the other three keep their order.
        assertEquals(Arrays.asList("Work/study with focus", "Light workout/walk", "Reduce screen time", "Wake up early"), texts(list));
        View done = list.getChildAt(3);
        assertEquals(View.VISIBLE, done.findViewById(R.id.checkbox_checked).getVisibility());
        assertTrue((((TextView) done.findViewById(R.id.tv_item_text)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The adapter's item id comes from factory.getItemId. Here it is used to read the row back
        // from the DAO on the executor.
        int itemId = (int) list.getAdapter().getItemId(3);
        assertTrue(TodoListWidgetProvider.executor.submit(() -> TodoDatabase.getInstance(RuntimeEnvironment.getApplication()).todoItemDao().getItemById(itemId).isChecked()).get());
    }

    /** Waits for the provider's executor, then runs what it posted to the main thread. */
    private static void settle() throws Exception {
        // Three rounds let a short chain run, where executor work posts to the main thread and
        // that posts back again. The empty task's get() returns only once the executor has reached
        // it.
        for (int i = 0; i < 3; i++) {
            TodoListWidgetProvider.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher's part: binds the list's service, loads its rows and lays them out. */
    private static ListView show(int id) {
        ListView list = Start.widgetView(id).findViewById(R.id.list_view);
        // Creates the service and asks it for the factory of this widget id, as a bound list
        // would.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TodoListWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Called before any row is requested, as a launcher does before asking for rows.
        factory.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
                return row.apply(parent.getContext(), parent);
            }
        });
        // Exact 600x1200 specs give the ListView room to create a child for every row. texts()
        // reads only children, so a row outside this height would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        return list;
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_item_text)).getText().toString());
        }
        return texts;
    }
}
