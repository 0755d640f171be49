/*
 * Holds one to-do row's views, each found once by id when the row is built, along with the
 * WidgetListAdapter that built it.
 */
package com.renroza.glass.widgets.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.musicwidget.WidgetListAdapter;

import com.renroza.glass.widgets.R;

/** A row of TodoListActivity (WidgetListAdapter mode 12): check box, text, edit and delete. */
public final class TodoViewHolder extends RecyclerView.ViewHolder {
    public final WidgetListAdapter adapter;
    public final TextView textView;
    public final CheckBox checkBox;
    /**
     * firstButton is the row's edit view and secondButton its delete view, per the ids looked up
     * in the constructor.
     */
    public final View firstButton;
    public final View secondButton;

    public TodoViewHolder(WidgetListAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // Each lookup gives null if the row layout lacks that id, so the layout must hold all
        // four.
        textView = itemView.findViewById(R.id.todo_text);
        checkBox = itemView.findViewById(R.id.todo_check);
        firstButton = itemView.findViewById(R.id.todo_edit);
        secondButton = itemView.findViewById(R.id.todo_delete);
    }
}
