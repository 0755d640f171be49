/*
 * Holds a catalogue row's icon and title views.
 */
package com.renroza.glass.widgets.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A row of the catalogue (WidgetListAdapter mode 15). */
public class CategoryViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    /**
     * The constructor leaves both fields null; they are set by the code that binds the row.
     */
    public TextView title;

    public CategoryViewHolder(View itemView) {
        super(itemView);
    }
}
