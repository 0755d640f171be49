package com.renroza.glass.widgets.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.musicwidget.WidgetListAdapter;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.creative.TodoListWidgetProvider;
import com.renroza.glass.widgets.helper.TodoDatabase;
import com.renroza.glass.widgets.helper.TodoItem;
import com.renroza.glass.widgets.helper.TodoItemDao;

import java.util.List;

/**
 * The to-do list of the widget named by "widget_id": its items (WidgetListAdapter mode 12), a field
 * and button to add one. Changes run on the widget's executor; then the list is read anew and the
 * widget is told with ACTION_DATA_UPDATED.
 */
public class TodoListActivity extends AppCompatActivity {
    public int widgetId;
    public TodoItemDao dao;
    public WidgetListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_list);
        widgetId = getIntent().getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
        dao = TodoDatabase.getInstance(this).todoItemDao();
        adapter = new WidgetListAdapter(this);
        RecyclerView list = findViewById(R.id.todo_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        EditText input = findViewById(R.id.todo_input);
        findViewById(R.id.todo_add).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                input.setText("");
                change(() -> dao.insert(new TodoItem(text, false, widgetId)));
            }
        });
        TodoListWidgetProvider.executor.execute(this::load);
    }

    /** Runs a change of the items off the main thread, tells the widget, and shows the list anew. */
    public void change(Runnable edit) {
        TodoListWidgetProvider.executor.execute(() -> {
            edit.run();
            sendBroadcast(new Intent("com.example.todowidget.ACTION_DATA_UPDATED", null, this, TodoListWidgetProvider.class).putExtra("widget_id", widgetId));
            load();
        });
    }

    private void load() {
        List<TodoItem> items = dao.getTodoItemsForWidgetSync(widgetId);
        runOnUiThread(() -> {
            adapter.items = items;
            adapter.notifyDataSetChanged();
        });
    }
}
