package com.renroza.glass.widgets.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TodoItemDao_Impl implements TodoItemDao {
  /**
   * Connection source for every query and writer here; its invalidation tracker also feeds the two
   * LiveData getters.
   */
  private final RoomDatabase __db;

  private final EntityInsertAdapter<TodoItem> __insertAdapterOfTodoItem;

  private final EntityDeleteOrUpdateAdapter<TodoItem> __deleteAdapterOfTodoItem;

  private final EntityDeleteOrUpdateAdapter<TodoItem> __updateAdapterOfTodoItem;

  public TodoItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert writer: binds id, text, flag and widget id into the four placeholders in that order.
    this.__insertAdapterOfTodoItem = new EntityInsertAdapter<TodoItem>() {
      @Override
      @NonNull
      public String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so an unsaved item with id 0 leaves the key
        // to the table's own rule. An item with id 7 still inserts 7, and a clash aborts the
        // statement.
        return "INSERT OR ABORT INTO `todo_items` (`id`,`text`,`isChecked`,`widgetId`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final TodoItem entity) {
        statement.bindLong(1, entity.getId());
        // A null text is bound as SQL NULL rather than passed to `bindText`.
        if (entity.getText() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getText());
        }
        // The boolean is stored as an integer: true becomes 1 and false becomes 0.
        final int _tmp = entity.isChecked() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindLong(4, entity.getWidgetId());
      }
    };
    // Delete writer: only the id is bound, so the other fields of the passed item do not affect
    // which row goes.
    this.__deleteAdapterOfTodoItem = new EntityDeleteOrUpdateAdapter<TodoItem>() {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `todo_items` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final TodoItem entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfTodoItem = new EntityDeleteOrUpdateAdapter<TodoItem>() {
      @Override
      @NonNull
      public String createQuery() {
        // The id appears twice: once as a column to set and once in the WHERE clause. With the
        // same value bound to both, the row keeps its key. A conflict aborts the update.
        return "UPDATE OR ABORT `todo_items` SET `id` = ?,`text` = ?,`isChecked` = ?,`widgetId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement, @NonNull final TodoItem entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getText() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getText());
        }
        final int _tmp = entity.isChecked() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindLong(4, entity.getWidgetId());
        // Fifth slot is the WHERE id, matched against the item's current id.
        statement.bindLong(5, entity.getId());
      }
    };
  }

  @Override
  public long insert(final TodoItem item) {
    // Arguments mean writable (not read-only) and run in a transaction. The result is the row id
    // SQLite reports for the new row.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfTodoItem.insertAndReturnId(_connection, item);
    });
  }

  @Override
  public void update(final TodoItem item) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The affected-row count from `handle` is dropped; the block returns null only because the
      // lambda needs a value.
      __updateAdapterOfTodoItem.handle(_connection, item); return null;
    });
  }

  @Override
  public void delete(final TodoItem item) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfTodoItem.handle(_connection, item); return null;
    });
  }

  @Override
  public void createDefaultItemForWidget(final int widgetId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The interface's default body runs inside the writable transaction opened here, so any
      // writes it makes on this connection commit or roll back together. The returned Unit is
      // ignored.
      TodoItemDao.super.createDefaultItemForWidget(widgetId);
      return kotlin.Unit.INSTANCE;
    });
  }

  @Override
  @NonNull
  public LiveData<List<TodoItem>> getAllTodoItems() {
    // Sort example: rows (id 3, unchecked), (id 1, checked), (id 2, unchecked) come out as 2, 3,
    // 1.
    final String _sql = "SELECT * FROM todo_items ORDER BY isChecked ASC, id ASC";
    final InvalidationTracker _tracker = __db.getInvalidationTracker();
    final String[] _tableNames = new String[] {"todo_items"};
    return _tracker.createLiveData(_tableNames, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so `SELECT *` column order does not matter. A missing
        // column throws instead of reading the wrong index.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfIsChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isChecked");
        final int _columnIndexOfWidgetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "widgetId");
        final List<TodoItem> _result = new ArrayList<TodoItem>();
        while (_stmt.step()) {
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final boolean _tmpIsChecked;
          final int _tmp;
          // Any non-zero stored value reads as checked, not only 1.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsChecked));
          _tmpIsChecked = _tmp != 0;
          final int _tmpWidgetId;
          _tmpWidgetId = (int) (_stmt.getLong(_columnIndexOfWidgetId));
          // The constructor takes no id, so the key is assigned afterwards with `setId`.
          final TodoItem _item = new TodoItem(_tmpText,_tmpIsChecked,_tmpWidgetId);
          final int _tmpId;
          // The stored long is narrowed to int, matching the entity's int id.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in `finally` releases the statement even when a column lookup or read throws.
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public LiveData<List<TodoItem>> getTodoItemsForWidget(final int widgetId) {
    // Same ordering as the unfiltered query, restricted to one widget's rows.
    final String _sql = "SELECT * FROM todo_items WHERE widgetId = ? ORDER BY isChecked ASC, id ASC";
    final InvalidationTracker _tracker = __db.getInvalidationTracker();
    final String[] _tableNames = new String[] {"todo_items"};
    return _tracker.createLiveData(_tableNames, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The widget id fills the single placeholder before any rows are stepped.
        _stmt.bindLong(_argIndex, widgetId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfIsChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isChecked");
        final int _columnIndexOfWidgetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "widgetId");
        final List<TodoItem> _result = new ArrayList<TodoItem>();
        while (_stmt.step()) {
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final boolean _tmpIsChecked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsChecked));
          _tmpIsChecked = _tmp != 0;
          final int _tmpWidgetId;
          _tmpWidgetId = (int) (_stmt.getLong(_columnIndexOfWidgetId));
          final TodoItem _item = new TodoItem(_tmpText,_tmpIsChecked,_tmpWidgetId);
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int getItemCountForWidget(final int widgetId) {
    final String _sql = "SELECT COUNT(*) FROM todo_items WHERE widgetId = ?";
    // Read-only and without a transaction, the reverse of the writers' flags.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        final int _result;
        // `COUNT(*)` yields one row; the else branch yields 0 if no row is returned.
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public TodoItem getItemById(final int itemId) {
    // Lookup by primary key: at most the first matching row is read.
    final String _sql = "SELECT * FROM todo_items WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, itemId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfIsChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isChecked");
        final int _columnIndexOfWidgetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "widgetId");
        final TodoItem _result;
        if (_stmt.step()) {
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final boolean _tmpIsChecked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsChecked));
          _tmpIsChecked = _tmp != 0;
          final int _tmpWidgetId;
          _tmpWidgetId = (int) (_stmt.getLong(_columnIndexOfWidgetId));
          _result = new TodoItem(_tmpText,_tmpIsChecked,_tmpWidgetId);
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _result.setId(_tmpId);
        } else {
          // No matching id gives null, hence the `@Nullable` return.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insertDefaultItem1(final int widgetId) {
    // Adds one unchecked item with fixed text for the given widget. The id column is left out, so
    // the table supplies it.
    final String _sql = "INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Wake up early', 0, ?)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        // A single step runs the insert; there are no rows to read.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insertDefaultItem2(final int widgetId) {
    // Same shape as the first default insert, with different fixed text.
    final String _sql = "INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Work/study with focus', 0, ?)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insertDefaultItem3(final int widgetId) {
    // Third fixed-text default row, unchecked, for the given widget.
    final String _sql = "INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Light workout/walk', 0, ?)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insertDefaultItem4(final int widgetId) {
    // Fourth fixed-text default row, unchecked, for the given widget.
    final String _sql = "INSERT INTO todo_items (text, isChecked, widgetId) VALUES ('Reduce screen time', 0, ?)";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<TodoItem> getAllTodoItemsSync() {
    // One-shot snapshot of all items, returned directly instead of through LiveData, so later
    // changes are not seen.
    final String _sql = "SELECT * FROM todo_items ORDER BY isChecked ASC, id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfIsChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isChecked");
        final int _columnIndexOfWidgetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "widgetId");
        final List<TodoItem> _result = new ArrayList<TodoItem>();
        while (_stmt.step()) {
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final boolean _tmpIsChecked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsChecked));
          _tmpIsChecked = _tmp != 0;
          final int _tmpWidgetId;
          _tmpWidgetId = (int) (_stmt.getLong(_columnIndexOfWidgetId));
          final TodoItem _item = new TodoItem(_tmpText,_tmpIsChecked,_tmpWidgetId);
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<TodoItem> getTodoItemsForWidgetSync(final int widgetId) {
    // Blocking per-widget read; the widget factory below calls this from its background executor.
    final String _sql = "SELECT * FROM todo_items WHERE widgetId = ? ORDER BY isChecked ASC, id ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfIsChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isChecked");
        final int _columnIndexOfWidgetId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "widgetId");
        final List<TodoItem> _result = new ArrayList<TodoItem>();
        while (_stmt.step()) {
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final boolean _tmpIsChecked;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsChecked));
          _tmpIsChecked = _tmp != 0;
          final int _tmpWidgetId;
          _tmpWidgetId = (int) (_stmt.getLong(_columnIndexOfWidgetId));
          final TodoItem _item = new TodoItem(_tmpText,_tmpIsChecked,_tmpWidgetId);
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The entity needs no type converters, so this list is empty.
    return Collections.emptyList();
  }
}
