package com.renroza.glass.widgets.helper;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The to-do widgets' database: one table of items, each tagged with its widget id.
 */
@Database(entities = {TodoItem.class}, version = 1, exportSchema = false)
public abstract class TodoDatabase extends RoomDatabase {
    private static volatile TodoDatabase instance;

    public abstract TodoItemDao todoItemDao();

    // Double-checked locking: the volatile field lets later calls return without taking the lock,
    // and the second null check stops two threads that both saw null from building two databases.
    // The application context is used so the singleton keeps no activity alive.
    public static TodoDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TodoDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), TodoDatabase.class, "todo_database").build();
                }
            }
        }
        return instance;
    }
}
