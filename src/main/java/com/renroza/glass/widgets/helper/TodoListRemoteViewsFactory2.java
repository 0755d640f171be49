package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.renroza.glass.widgets.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TodoListRemoteViewsFactory2 implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "TodoRemoteFactory";
    private static final String PREF_WIDGET_ICON_COLOR = "widget_icon_color";
    private static final String PREF_WIDGET_BG_COLOR = "widget_bg_color";
    /**
     * Fallbacks used when no color is stored under the preference keys.
     */
    private static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000");
    private static final int DEFAULT_BG_COLOR = Color.parseColor("#f5ca00");
    
    private Context context;
    private final int widgetId;
    /**
     * Shared between the executor thread and the view callbacks. The list object itself is never
     * replaced, so it doubles as the lock.
     */
    private List<TodoItem> todoItems;
    private int iconColor;
    private int bgColor;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public TodoListRemoteViewsFactory2(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        this.todoItems = new ArrayList<>();
        // One worker thread, so two loads never run at once.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Initialize colors immediately in the constructor
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only RGB is kept: a stored 0x80FF0000 becomes 0xFFFF0000 after the alpha is set to 255.
        int tempIconColor = prefs.getInt(PREF_WIDGET_ICON_COLOR, DEFAULT_ICON_COLOR);
        int tempBgColor = prefs.getInt(PREF_WIDGET_BG_COLOR, DEFAULT_BG_COLOR);
        
        // Ensure colors are fully opaque
        this.iconColor = Color.argb(255, 
                Color.red(tempIconColor), 
                Color.green(tempIconColor), 
                Color.blue(tempIconColor));
        this.bgColor = Color.argb(255, 
                Color.red(tempBgColor), 
                Color.green(tempBgColor), 
                Color.blue(tempBgColor));
        
        // `%08X` prints all eight hex digits, so the forced FF alpha shows in the log.
        Log.d(TAG, "Factory created for widget ID: " + widgetId + 
              ", Icon color: " + String.format("#%08X", iconColor) + 
              ", BG color: " + String.format("#%08X", bgColor));
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called for widget ID: " + widgetId);
    }

    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged called for widget ID: " + widgetId);
        // Reload colors here, then load data on the executor
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int tempIconColor = prefs.getInt(PREF_WIDGET_ICON_COLOR, DEFAULT_ICON_COLOR);
        int tempBgColor = prefs.getInt(PREF_WIDGET_BG_COLOR, DEFAULT_BG_COLOR);

        // Colors are recomputed on every refresh, so a preference change shows after the next data
        // change.
        this.iconColor = Color.argb(255,
                Color.red(tempIconColor),
                Color.green(tempIconColor),
                Color.blue(tempIconColor));
        this.bgColor = Color.argb(255,
                Color.red(tempBgColor),
                Color.green(tempBgColor),
                Color.blue(tempBgColor));

        // Use a lock object to wait for the executor to finish
        final Object lock = new Object();
        // The caller holds `lock` while submitting the task. The worker's `synchronized (lock)`
        // can only enter once `wait` releases it, so the notify cannot arrive before the wait and
        // be lost.
        synchronized (lock) {
            executor.execute(() -> loadDataAndNotify(lock));
            try {
                // Wait at most five seconds for the data
                lock.wait(5000);
            } catch (InterruptedException e) {
                // On interrupt, the refresh continues with the list as it stands.
                Log.e(TAG, "Interrupted while waiting for data", e);
            }
        }
    }

    /**
     * The notify is sent on both the success and the exception path, so the waiting thread is
     * released either way, not only by the timeout.
     */
    private void loadDataAndNotify(Object lock) {
        try {
            loadItemsFromDatabase();
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading data", e);
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    private void loadItemsFromDatabase() {
        try {
            // The new list is built without the lock, so readers are blocked only for the short
            // clear-and-add below.
            List<TodoItem> newItems = new ArrayList<>();
            TodoDatabase db = TodoDatabase.getInstance(context);
            List<TodoItem> items = db.todoItemDao().getTodoItemsForWidgetSync(widgetId);

            Log.d(TAG, "Loaded " + items.size() + " items for widget ID: " + widgetId);
            
            for (TodoItem item : items) {
                TodoItem newItem = new TodoItem(
                        item.getText(),
                        item.isChecked(),
                        item.getWidgetId()
                );
                newItem.setId(item.getId());
                newItems.add(newItem);
            }
            
            // Clear and add happen under one lock, so a reader sees either the old list or the
            // full new one, never a half-filled list.
            synchronized (todoItems) {
                todoItems.clear();
                todoItems.addAll(newItems);
            }
            
            for (int i = 0; i < todoItems.size(); i++) {
                TodoItem item = todoItems.get(i);
                Log.d(TAG, "Item " + i + ": ID=" + item.getId() + ", Text=" + item.getText() + 
                      ", Checked=" + item.isChecked() + ", WidgetID=" + item.getWidgetId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading todo items", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy called for widget ID: " + widgetId);
        // Dropping the items makes `getCount` return 0 after teardown.
        synchronized (todoItems) {
            todoItems.clear();
        }
        // No new loads are accepted after shutdown; a task already submitted may still finish.
        executor.shutdown();
    }

    @Override
    public int getCount() {
        synchronized (todoItems) {
            return todoItems.size();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d(TAG, "getViewAt position: " + position + " for widget ID: " + widgetId);
        TodoItem item;
        synchronized (todoItems) {
            // An out-of-range position gets null instead of an exception.
            if (position < 0 || position >= todoItems.size()) {
                return null;
            }
            item = todoItems.get(position);
        }
        Log.d(TAG, "Creating view for item ID: " + item.getId() + ", checked: " + item.isChecked());

        // Each row is built from scratch from the one row layout, so every property is set in both
        // branches.
        RemoteViews views = new RemoteViews(context.getPackageName(), 
                R.layout.widget_classic_todo_todo_item);

        // Set item text
        views.setTextViewText(R.id.tv_item_text, item.getText());

        // Set checkbox states
        if (item.isChecked()) {
            // Checked: the overlay is shown and the base image switches to its checked drawable.
            // Unchecked reverses both.
            views.setViewVisibility(R.id.checkbox_checked, View.VISIBLE);
            views.setImageViewResource(R.id.checkbox_unchecked, R.drawable.cb_cd_checked);
        } else {
            views.setImageViewResource(R.id.checkbox_unchecked, R.drawable.cb_cd_unchecked);
            views.setViewVisibility(R.id.checkbox_checked, View.GONE);
        }

        // Set colors
        views.setInt(R.id.checkbox_unchecked, "setColorFilter", bgColor);
        // The base checkbox image is tinted with the background color and the checked overlay with
        // the icon color.
        views.setInt(R.id.checkbox_checked, "setColorFilter", iconColor);

        // Update text style for completed items
        if (item.isChecked()) {
            // Checked items get strike-through; the anti-alias flag is kept in both branches
            // because this call replaces all paint flags.
            views.setInt(R.id.tv_item_text, "setPaintFlags",
                    Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            views.setTextColor(R.id.tv_item_text, context.getResources().getColor(R.color.colorSecondaryD));
        } else {
            views.setInt(R.id.tv_item_text, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setTextColor(R.id.tv_item_text, context.getResources().getColor(R.color.colorSecondaryD));
        }

        // Set click intents
        Intent fillInIntent = new Intent();
        // These extras are merged into the list's pending-intent template when a row is tapped.
        fillInIntent.putExtra("item_id", item.getId());
        fillInIntent.putExtra("widget_id", widgetId);

        // Ensure the fill-in intent has all necessary extras
        Bundle extras = new Bundle();
        extras.putInt("item_id", item.getId());
        extras.putInt("widget_id", widgetId);
        fillInIntent.putExtras(extras);

        // The same fill-in intent is attached to all three checkbox views, so a tap on any of them
        // sends the same item and widget ids.
        views.setOnClickFillInIntent(R.id.checkbox, fillInIntent);
        views.setOnClickFillInIntent(R.id.checkbox_unchecked, fillInIntent);
        views.setOnClickFillInIntent(R.id.checkbox_checked, fillInIntent);

        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same layout, so one view type.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        synchronized (todoItems) {
            // In range, the database id is returned. Out of range, the position itself is returned
            // as a fallback; for example, position 5 in a three-item list gives 5.
            return position < 0 || position >= todoItems.size() ? position : todoItems.get(position).getId();
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from database keys, so the host can match rows across refreshes.
        return true;
    }
}
