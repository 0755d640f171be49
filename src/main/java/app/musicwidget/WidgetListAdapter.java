package app.musicwidget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.view.LayoutInflater;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import musicres.MusicOvalAppEntry;
import app.musicwidgetalt.MusicOvalViewHolder;

import com.renroza.glass.widgets.activities.TodoClickListener;
import com.renroza.glass.widgets.activities.TodoListActivity;
import com.renroza.glass.widgets.activities.TodoViewHolder;
import com.renroza.glass.widgets.adapter.CategoryViewHolder;
import com.renroza.glass.widgets.adapter.WidgetPreviewViewHolder;
import com.renroza.glass.widgets.helper.TodoItem;
import com.renroza.glass.widgets.helper.WidgetCategory;
import com.renroza.glass.widgets.helper.WidgetItem;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public final class WidgetListAdapter extends RecyclerView.Adapter {
    // Selects which list this adapter serves; each constructor sets its own mode.
    public final int viewType;
    public Object host;
    /**
     * Backing data whose type follows viewType: an int[] in mode 14, a List in modes 12 and 13,
     * and an ArrayList otherwise. A mismatch fails with ClassCastException at the first cast.
     */
    public Object items;

    /**
     * Mode 15 is the mixed category and preview list; items stays null here, so an ArrayList must
     * be assigned before the RecyclerView asks for a count.
     */
    public WidgetListAdapter() {
        this.viewType = 15;
    }

    public WidgetListAdapter(TodoListActivity todoListActivity) {
        this.viewType = 12;
        this.host = todoListActivity;
        this.items = new ArrayList();
    }

    /**
     * The list is stored by reference, so later changes to arrayList appear once the adapter is
     * notified.
     */
    public WidgetListAdapter(BaseActivity activity, ArrayList arrayList, int mode) {
        this.viewType = mode;
        this.host = activity;
        this.items = arrayList;
    }

    @Override
    public final int getItemCount() {
        // Only mode 14 counts array slots; every other mode reports the list's size.
        switch (this.viewType) {
            case 0:
                return ((ArrayList) this.items).size();
            case 1:
                return ((ArrayList) this.items).size();
            case 2:
                return ((ArrayList) this.items).size();
            case 3:
                return ((ArrayList) this.items).size();
            case 4:
                return ((ArrayList) this.items).size();
            case 5:
                return ((ArrayList) this.items).size();
            case 6:
                return ((ArrayList) this.items).size();
            case 7:
                return ((ArrayList) this.items).size();
            case 8:
                return ((ArrayList) this.items).size();
            case 9:
                return ((ArrayList) this.items).size();
            case 10:
                return ((ArrayList) this.items).size();
            case 11:
                return ((ArrayList) this.items).size();
            case 12:
                return ((List) this.items).size();
            case 13:
                return ((List) this.items).size();
            case 14:
                return ((int[]) this.items).length;
            default:
                return ((ArrayList) this.items).size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (this.viewType) {
            case 15:
                // Category entries become type 0 and anything else type 1; for [WidgetCategory,
                // WidgetItem] this gives 0 then 1, which onCreateViewHolder uses to pick the
                // layout.
                return !(((ArrayList) this.items).get(position) instanceof WidgetCategory) ? 1 : 0;
            default:
                // Modes other than 15 get RecyclerView's default of 0 for every position.
                return super.getItemViewType(position);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.viewType) {
            case 6:
                MusicOvalViewHolder musicOvalViewHolder = (MusicOvalViewHolder) holder;
                MusicOvalAppEntry musicOvalAppEntry = (MusicOvalAppEntry) ((ArrayList) this.items).get(position);
                musicOvalViewHolder.title.setText(musicOvalAppEntry.title);
                Drawable drawable7 = musicOvalAppEntry.icon;
                if (drawable7 != null) {
                    musicOvalViewHolder.icon.setImageDrawable(drawable7);
                } else {
                    // Falls back to a fixed resource when the entry carries no drawable.
                    musicOvalViewHolder.icon.setImageResource(2131232487);
                }
                // 0 is View.VISIBLE and 8 is View.GONE, so a hidden indicator takes no space in
                // the row.
                musicOvalViewHolder.indicator.setVisibility(musicOvalAppEntry.showIndicator ? 0 : 8);
                musicOvalViewHolder.card.setOnClickListener(new WidgetClickListener(6, this, musicOvalAppEntry));
                return;
            case 12:
                TodoViewHolder todoViewHolder = (TodoViewHolder) holder;
                TodoItem todoItem = (TodoItem) ((List) this.items).get(position);
                todoViewHolder.textView.setText(todoItem.getText());
                todoViewHolder.checkBox.setChecked(todoItem.isChecked());
                if (todoItem.isChecked()) {
                    TextView textView = todoViewHolder.textView;
                    // Flag 16 is Paint.STRIKE_THRU_TEXT_FLAG; ORing it adds a strike-through and
                    // keeps the other paint flags.
                    textView.setPaintFlags(textView.getPaintFlags() | 16);
                } else {
                    TextView textView2 = todoViewHolder.textView;
                    // Masking with -17 clears only the strike-through bit. The clear is needed
                    // because a recycled holder keeps the flag from its previous item.
                    textView2.setPaintFlags(textView2.getPaintFlags() & (-17));
                }
                // Listeners are set again on each bind so a recycled row acts on its current item;
                // codes 0, 1 and 2 tell the checkbox and the two buttons apart.
                todoViewHolder.checkBox.setOnClickListener(new TodoClickListener(todoViewHolder, todoItem, 0));
                todoViewHolder.firstButton.setOnClickListener(new TodoClickListener(todoViewHolder, todoItem, 1));
                todoViewHolder.secondButton.setOnClickListener(new TodoClickListener(todoViewHolder, todoItem, 2));
                return;
            default:
                Object entry = ((ArrayList) this.items).get(position);
                // The holder's class, chosen earlier by getItemViewType, decides how the entry is
                // cast.
                if (holder instanceof CategoryViewHolder) {
                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                    WidgetCategory widgetCategory = (WidgetCategory) entry;
                    categoryViewHolder.title.setText(widgetCategory.getName());
                    categoryViewHolder.icon.setImageResource(widgetCategory.getIconResource());
                    // Code 28 marks a category tap; the listener receives this adapter and the
                    // tapped category.
                    holder.itemView.setOnClickListener(new WidgetClickListener(28, this, widgetCategory));
                    return;
                } else {
                    if (holder instanceof WidgetPreviewViewHolder) {
                        WidgetPreviewViewHolder previewViewHolder = (WidgetPreviewViewHolder) holder;
                        WidgetItem widgetItem = (WidgetItem) entry;
                        previewViewHolder.preview.setImageResource(widgetItem.getPreviewLayout());
                        return;
                    }
                    // Holders of any other class are left unbound.
                    return;
                }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (this.viewType) {
            case 6:
                // attachToRoot is false because RecyclerView attaches the row itself; the lookups
                // below fill the holder's public fields before any bind.
                MusicOvalViewHolder musicOvalViewHolder = new MusicOvalViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                musicOvalViewHolder.card = (MaterialCardView) musicOvalViewHolder.itemView.findViewById(2131362859);
                musicOvalViewHolder.icon = (ImageView) musicOvalViewHolder.itemView.findViewById(2131362860);
                musicOvalViewHolder.title = (TextView) musicOvalViewHolder.itemView.findViewById(2131362861);
                musicOvalViewHolder.indicator = (ImageView) musicOvalViewHolder.itemView.findViewById(2131362121);
                return musicOvalViewHolder;
            case 12:
                return new TodoViewHolder(this, LayoutInflater.from(viewGroup.getContext()).inflate(2131559307, viewGroup, false));
            default:
                // Type 0 means a category row. Outside mode 15, getItemViewType always returns 0,
                // so every row built on this path is a category row.
                if (type == 0) {
                    View categoryView = LayoutInflater.from(viewGroup.getContext()).inflate(2131558843, viewGroup, false);
                    CategoryViewHolder categoryViewHolder = new CategoryViewHolder(categoryView);
                    categoryViewHolder.icon = (ImageView) categoryView.findViewById(2131363503);
                    categoryViewHolder.title = (TextView) categoryView.findViewById(2131363515);
                    return categoryViewHolder;
                }
                View previewView = LayoutInflater.from(viewGroup.getContext()).inflate(2131558844, viewGroup, false);
                WidgetPreviewViewHolder previewViewHolder = new WidgetPreviewViewHolder(previewView);
                previewViewHolder.preview = (ImageView) previewView.findViewById(2131363509);
                return previewViewHolder;
        }
    }
}
