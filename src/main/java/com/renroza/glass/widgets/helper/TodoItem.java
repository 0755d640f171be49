package com.renroza.glass.widgets.helper;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One to-do entry of a list widget. Each row belongs to the widget whose id it stores.
 */
@Entity(tableName = "todo_items")
public class TodoItem {
    /**
     * Left 0 by the constructor; with autoGenerate Room treats 0 as unset and assigns the next id
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String text;
    /**
     * Stored as 0 or 1; the list queries sort unchecked (0) items first.
     */
    private boolean isChecked;
    private int widgetId;

    public TodoItem(String text, boolean isChecked, int widgetId) {
        this.text = text;
        this.isChecked = isChecked;
        this.widgetId = widgetId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getWidgetId() {
        return widgetId;
    }
}
