/*
 * Holds a card row's views as public fields that the constructor leaves null, so whoever builds
 * the holder must look them up and assign them.
 */
package app.musicwidget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

public final class CardViewHolder extends RecyclerView.ViewHolder {
    public MaterialCardView card;
    public ImageView icon;
    public TextView title;
    public ImageView indicator;

    public CardViewHolder(View view) {
        super(view);
    }
}
