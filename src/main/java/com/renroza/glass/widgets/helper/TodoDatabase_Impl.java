package com.renroza.glass.widgets.helper;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

/**
 * What Room's annotation processor generates for TodoDatabase, written by hand (the build runs no
 * processor). The schema matches TodoItem.
 */
public final class TodoDatabase_Impl extends TodoDatabase {
  private volatile TodoItemDao _todoItemDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1, with the same identity hash given twice; createAllTables stores that hash
    // in room_master_table so later opens can compare against it.
    return new RoomOpenDelegate(1, "f1e4796ad5064e0672a376c70fc8f190", "f1e4796ad5064e0672a376c70fc8f190") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `todo_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT, `isChecked` INTEGER NOT NULL, `widgetId` INTEGER NOT NULL)");
        // Room's bookkeeping table, holding the identity hash in a single row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f1e4796ad5064e0672a376c70fc8f190')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops the items table, losing every widget's list at once.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `todo_items`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Accepts the existing schema without checking its columns.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "todo_items");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "todo_items");
  }

  @Override
  public TodoItemDao todoItemDao() {
    if (_todoItemDao != null) {
      return _todoItemDao;
    }
    synchronized (this) {
      if (_todoItemDao == null) {
        _todoItemDao = new TodoItemDao_Impl(this);
      }
      return _todoItemDao;
    }
  }
}
