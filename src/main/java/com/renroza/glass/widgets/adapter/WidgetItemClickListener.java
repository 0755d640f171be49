package com.renroza.glass.widgets.adapter;

import android.view.View;

import com.renroza.glass.widgets.helper.WidgetItem;

/**
 * A widget card's tap: its permission check, the licence step and the pin request. Kind 0 is a
 * full-width 2x2 card, kind 1 any other; both pin the same way. App-shortcut entries carry no
 * provider and pin nothing.
 */
public final class WidgetItemClickListener implements View.OnClickListener {
    public final WidgetPickerAdapter adapter;
    public final WidgetItem item;
    public final int kind;

    public WidgetItemClickListener(WidgetPickerAdapter adapter, WidgetItem item, int kind) {
        this.adapter = adapter;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (item.getWidgetClass() != null) {
            adapter.requestPermissionAndPin(item.getPermission(), item.getWidgetClass());
        }
    }
}
