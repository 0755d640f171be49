/*
 * Holds a catalogue row's preview image view.
 */
package com.renroza.glass.widgets.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/** A row of the catalogue (WidgetListAdapter mode 15). */
public class WidgetPreviewViewHolder extends RecyclerView.ViewHolder {
    /**
     * Left null by the constructor; it is set by the code that binds the row.
     */
    public ImageView preview;

    public WidgetPreviewViewHolder(View itemView) {
        super(itemView);
    }
}
