package com.renroza.glass.widgets.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.creative.TodoListWidgetProvider;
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
public class TodoListActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Closing on the provider's executor puts the close behind any database work still queued
        // there; clearing the static instance field then drops the closed singleton.
        TodoListWidgetProvider.executor.submit(() -> TodoDatabase.getInstance(context).close()).get();
        ReflectionHelpers.setStaticField(TodoDatabase.class, "instance", null);
    }

    @Test
    public void addedItemShowsInTheWidget() throws Exception {
        int id = widget();
        TodoListActivity screen = open(id);
        ((EditText) screen.findViewById(R.id.todo_input)).setText("Buy milk");
        screen.findViewById(R.id.todo_add).performClick();
        settle();

        // A new widget's list starts with the four default items shown here, and the added item
        // goes last.
        assertEquals(Arrays.asList("Wake up early", "Work/study with focus", "Light workout/walk", "Reduce screen time", "Buy milk"), texts(screen));
        Intent update = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals("com.example.todowidget.ACTION_DATA_UPDATED", update.getAction());
        // onDataSetChanged makes the factory reload, so row 4, the fifth, built for this widget id
        // holds the added text.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(TodoListWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onDataSetChanged();
        TextView last = rows.getViewAt(4).apply(context, null).findViewById(R.id.tv_item_text);
        assertEquals("Buy milk", last.getText().toString());
    }

    @Test
    public void toggleMovesTheItemDownStruckAndDeleteRemovesIt() throws Exception {
        TodoListActivity screen = open(widget());
        // Checking the first item moves it to the end of the four, position 3, checked and drawn
        // with strike-through.
        row(screen, 0).checkBox.performClick();
        settle();
        assertEquals("Wake up early", texts(screen).get(3));
        TodoViewHolder done = row(screen, 3);
        assertTrue(done.checkBox.isChecked());
        assertTrue((done.textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // The second button on the done row deletes it, leaving the other three defaults in order.
        done.secondButton.performClick();
        settle();
        assertEquals(Arrays.asList("Work/study with focus", "Light workout/walk", "Reduce screen time"), texts(screen));
    }

    private static int widget() throws Exception {
        Start.license(TodoListWidgetProvider.class);
        int id = Start.addWidget(TodoListWidgetProvider.class);
        settle();
        return id;
    }

    private TodoListActivity open(int id) throws Exception {
        TodoListActivity screen = Robolectric.buildActivity(TodoListActivity.class, new Intent(context, TodoListActivity.class).putExtra("widget_id", id)).setup().get();
        settle();
        return screen;
    }

    /** Waits for the widget's executor, then runs what it posted to the main thread. */
    private static void settle() throws Exception {
        // Three rounds cover chains where main-thread work queues more executor work, which in
        // turn posts more main-thread work.
        for (int i = 0; i < 3; i++) {
            TodoListWidgetProvider.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static TodoViewHolder row(TodoListActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.todo_list);
        // Measuring and laying out the list at 1080x2000 makes the RecyclerView create and bind
        // holders for the rows that fit, without which findViewHolderForAdapterPosition answers
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return (TodoViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static List<String> texts(TodoListActivity screen) {
        List<String> texts = new ArrayList<>();
        // Reads texts from bound holders, so every item has to fit in the laid-out height.
        for (int i = 0; i < screen.adapter.getItemCount(); i++) {
            texts.add(row(screen, i).textView.getText().toString());
        }
        return texts;
    }
}
