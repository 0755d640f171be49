/*
 * Runs the to-do DAO against an in-memory Room database. It checks the four default items per
 * widget, insert, update, delete and lookup by id, and the ordering in which checked items come
 * last. It also checks a LiveData list that follows inserts. JUnit makes a new instance for each
 * test, so each test gets a fresh empty database, which is closed after the test.
 */
package com.renroza.glass.widgets.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TodoItemDaoTest {
    /**
     * Main-thread queries are allowed so the synchronous DAO calls can run directly on the test
     * thread.
     */
    private final TodoDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TodoDatabase.class)
            .allowMainThreadQueries().build();
    private final TodoItemDao dao = db.todoItemDao();

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void defaultsGoToTheirWidgetOnly() {
        // Defaults are created only under id 7; id 8 must stay at zero.
        dao.createDefaultItemForWidget(7);
        assertEquals(4, dao.getItemCountForWidget(7));
        assertEquals(0, dao.getItemCountForWidget(8));
        assertEquals(Arrays.asList("Wake up early", "Work/study with focus", "Light workout/walk", "Reduce screen time"), texts(dao.getTodoItemsForWidgetSync(7)));
    }

    @Test
    public void insertUpdateDeleteAndCheckedLast() {
        // insert returns the new row id, which is narrowed to int for getItemById below.
        long first = dao.insert(new TodoItem("Milk", false, 7));
        // A null text is accepted and read back as null.
        long second = dao.insert(new TodoItem(null, false, 7));
        dao.insert(new TodoItem("Other widget", false, 8));

        TodoItem milk = dao.getItemById((int) first);
        assertEquals(7, milk.getWidgetId());
        assertNull(dao.getItemById((int) second).getText());
        milk.setChecked(true);
        dao.update(milk);
        // Once Milk is checked, widget 7's list puts the unchecked item first and Milk last.
        assertEquals(Arrays.asList(null, "Milk"), texts(dao.getTodoItemsForWidgetSync(7)));
        // The all-widgets list also puts every unchecked item (from widgets 7 and 8) before the
        // checked one.
        assertEquals(Arrays.asList(null, "Other widget", "Milk"), texts(dao.getAllTodoItemsSync()));

        dao.delete(milk);
        // A deleted id reads back as null rather than throwing.
        assertNull(dao.getItemById((int) first));
        assertEquals(1, dao.getItemCountForWidget(7));
    }

    @Test
    public void liveListFollowsChanges() throws Exception {
        LiveData<List<TodoItem>> live = dao.getTodoItemsForWidget(7);
        // An observer makes the LiveData active, which is what starts its query; this observer
        // does nothing itself.
        live.observeForever(items -> { });
        dao.insert(new TodoItem("Milk", false, 7));
        // The result arrives off the test thread and is set through the main looper. The loop
        // polls up to 100 times, 20 ms apart (about 2 s), idling the looper each time until a
        // non-empty list shows.
        for (int i = 0; i < 100 && (live.getValue() == null || live.getValue().isEmpty()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Milk"), texts(live.getValue()));
    }

    /**
     * Reduces items to their texts, nulls included, so whole lists can be compared in order.
     */
    private static List<String> texts(List<TodoItem> items) {
        List<String> texts = new ArrayList<>();
        for (TodoItem item : items) {
            texts.add(item.getText());
        }
        return texts;
    }
}
