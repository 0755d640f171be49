/*
 * Holds one RecyclerView row's card, icon, indicator and title views as public fields; the
 * constructor sets none of them and only passes the row view to RecyclerView.ViewHolder.
 */
package app.musicwidget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

public final class AlbumViewHolder extends RecyclerView.ViewHolder {
    public MaterialCardView card;
    public ImageView icon, indicator;
    public TextView title;

    public AlbumViewHolder(View itemView) {
        super(itemView);
    }
}
