package com.renroza.glass.widgets.activities;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renroza.glass.widgets.helper.TodoItem;

/**
 * A tap in a row of TodoListActivity: kind 0 the check box (stores its state), 1 the edit button
 * (a dialog with the text), 2 the delete button.
 */
public final class TodoClickListener implements View.OnClickListener {
    public final TodoViewHolder holder;
    public final TodoItem item;
    public final int kind;

    public TodoClickListener(TodoViewHolder holder, TodoItem item, int kind) {
        this.holder = holder;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        TodoListActivity activity = (TodoListActivity) holder.adapter.host;
        switch (kind) {
            case 0:
                // By the time the click listener runs, the check box has already toggled, so this
                // is the new state.
                item.setChecked(holder.checkBox.isChecked());
                activity.change(() -> activity.dao.update(item));
                return;
            case 1:
                EditText field = new EditText(activity);
                field.setText(item.getText());
                new AlertDialog.Builder(activity).setView(field).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // A new item carries the edited text but keeps the checked state and
                            // the widget id. The old id is copied so the update replaces the same
                            // row.
                            TodoItem edited = new TodoItem(field.getText().toString(), item.isChecked(), item.getWidgetId());
                            edited.setId(item.getId());
                            activity.change(() -> activity.dao.update(edited));
                        }).show();
                return;
            default:
                // Kind 2 and any other kind not handled above delete the item.
                activity.change(() -> activity.dao.delete(item));
        }
    }
}
