package app.musicwidgetalt;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

/** A row of MusicOval's player choice (WidgetListAdapter mode 6); the adapter fills the fields. */
public final class MusicOvalViewHolder extends RecyclerView.ViewHolder {
    public MaterialCardView card;
    public ImageView icon, indicator;
    public TextView title;

    public MusicOvalViewHolder(View itemView) {
        super(itemView);
    }
}
