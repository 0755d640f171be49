package com.renroza.glass.widgets.helper;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TodoItemDao {
    /**
     * Returns the row id SQLite assigned to the new row.
     */
    @Insert
    long insert(TodoItem item);

    /**
     * Matches the row by primary key, so the item must carry the id it was loaded with; an id of 0
     * matches no row.
     */
    @Update
    void update(TodoItem item);

    @Delete
    void delete(TodoItem item);

    /**
     * Seeds a new widget's list with the four default items, in one transaction.
     */
    @Transaction
    default void createDefaultItemForWidget(int widgetId) {
        // The four inserts run in this order, so they get rising ids and list in this order while
        // unchecked; if one fails, the transaction rolls back all four.
        insertDefaultItem1(widgetId);
        insertDefaultItem2(widgetId);
        insertDefaultItem3(widgetId);
        insertDefaultItem4(widgetId);
    }

    /**
     * Every widget's items together, unlike getTodoItemsForWidget.
     */
    @Query("SELECT * FROM todo_items ORDER BY isChecked ASC, id ASC")
    LiveData<List<TodoItem>> getAllTodoItems();

    /**
     * Rows (id 3 checked, id 5 unchecked, id 7 unchecked) come back as 5, 7, 3.
     */
    @Query("SELECT * FROM todo_items WHERE widgetId = :widgetId ORDER BY isChecked ASC, id ASC")
    LiveData<List<TodoItem>> getTodoItemsForWidget(int widgetId);

    /**
     * Returns 0 for a widget with no rows.
     */
    @Query("SELECT COUNT(*) FROM todo_items WHERE widgetId = :widgetId")
    int getItemCountForWidget(int widgetId);

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM todo_items WHERE id = :itemId")
    TodoItem getItemById(int itemId);

    /**
     * Inserted unchecked (0), with id left out so SQLite assigns it.
     */
    @Query("INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Wake up early', 0, :widgetId)")
    void insertDefaultItem1(int widgetId);

    @Query("INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Work/study with focus', 0, :widgetId)")
    void insertDefaultItem2(int widgetId);

    @Query("INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Light workout/walk', 0, :widgetId)")
    void insertDefaultItem3(int widgetId);

    @Query("INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Reduce screen time', 0, :widgetId)")
    void insertDefaultItem4(int widgetId);

    @Query("SELECT * FROM todo_items ORDER BY isChecked ASC, id ASC")
    List<TodoItem> getAllTodoItemsSync();

    @Query("SELECT * FROM todo_items WHERE widgetId = :widgetId ORDER BY isChecked ASC, id ASC")
    List<TodoItem> getTodoItemsForWidgetSync(int widgetId);
}
