/*
 * Holds one widget card's views for a RecyclerView list; the constructor binds none of them, so
 * the three public fields stay null until the creator assigns them.
 */
package com.renroza.glass.widgets.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A widget card in a category's list. */
public class WidgetViewHolder extends RecyclerView.ViewHolder {
    public ImageView previewImage;
    public TextView nameText;
    public TextView sizeText;

    public WidgetViewHolder(View itemView) {
        super(itemView);
    }
}
