package app.musicwidget;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import android.view.LayoutInflater;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.musicwidgetalt.MusicBarRAppEntry;
import app.musicwidgetalt.MusicBarRViewHolder;
import app.musicwidgetalt.MusicLargeRAppEntry;
import app.musicwidgetalt.MusicLargeRViewHolder;
import app.musicwidgetalt.MusicOvalAppEntry;
import app.musicwidgetalt.MusicOvalViewHolder;
import app.musicwidgetalt.MusicSimple2RAppEntry;
import app.musicwidgetalt.MusicSimple2RViewHolder;
import app.musicwidgetalt.MusicSimpleRAppEntry;
import app.musicwidgetalt.MusicSimpleRViewHolder;
import app.quotes.QuotesEntry;
import app.quotes.QuotesEntryR;
import app.view.ViewElevationHelper;
import app.view.ViewStateCache;
import app.wallpapers.ItemClickListener;

import com.renroza.glass.widgets.activities.CustomQuotesConfigActivity;
import com.renroza.glass.widgets.activities.CustomQuotesConfigActivityR;
import com.renroza.glass.widgets.activities.MusicDiskAppEntry;
import com.renroza.glass.widgets.activities.QuotesClickListener;
import com.renroza.glass.widgets.activities.QuotesClickListenerR;
import com.renroza.glass.widgets.activities.QuotesViewHolder;
import com.renroza.glass.widgets.activities.QuotesViewHolderR;
import com.renroza.glass.widgets.activities.TodoClickListener;
import com.renroza.glass.widgets.activities.TodoClickListenerR;
import com.renroza.glass.widgets.activities.TodoListActivity;
import com.renroza.glass.widgets.activities.TodoListActivityR;
import com.renroza.glass.widgets.activities.TodoViewHolder;
import com.renroza.glass.widgets.activities.TodoViewHolderR;
import com.renroza.glass.widgets.activities.WidgetConfigActivity;
import com.renroza.glass.widgets.activities.WidgetPickerViewHolder;
import com.renroza.glass.widgets.activities.WidgetViewHolder;
import com.renroza.glass.widgets.adapter.AdapterClickListener;
import com.renroza.glass.widgets.adapter.CategoryViewHolder;
import com.renroza.glass.widgets.adapter.WidgetPreviewViewHolder;
import com.renroza.glass.widgets.helper.TodoItem;
import com.renroza.glass.widgets.helper.WidgetCategory;
import com.renroza.glass.widgets.helper.WidgetItem;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * One adapter serves many unrelated lists. viewType fixes the list for the adapter's lifetime and
 * decides both how items is cast and which holder class is created and bound. The holder class
 * built in onCreateViewHolder must match the cast in onBindViewHolder for the same mode, or
 * binding throws ClassCastException.
 */
public final class WidgetListAdapter extends RecyclerView.Adapter {
    // Selects which list this adapter serves; each constructor sets its own mode.
    public final int viewType;
    /**
     * Only read in modes 9, 10 and 14, where it is cast to CustomQuotesConfigActivity,
     * CustomQuotesConfigActivityR and WidgetConfigActivity. Any other host type in those modes
     * fails on the first bind.
     */
    public Object host;
    /**
     * Its runtime type depends on the mode: an int array in mode 14, a List in modes 12 and 13,
     * and an ArrayList in every other mode.
     */
    public Object items;

    /**
     * Mode 15, with host and items left null. items must be given an ArrayList of WidgetCategory
     * and WidgetItem entries before the RecyclerView asks for the count, or getItemCount throws
     * NullPointerException.
     */
    public WidgetListAdapter() {
        this.viewType = 15;
    }

    /**
     * Starts with an empty list, so the count is zero until entries are added to items.
     */
    public WidgetListAdapter(TodoListActivity todoListActivity) {
        this.viewType = 12;
        this.host = todoListActivity;
        this.items = new ArrayList();
    }

    public WidgetListAdapter(TodoListActivityR todoListActivityR) {
        this.viewType = 13;
        this.host = todoListActivityR;
        this.items = new ArrayList();
    }

    /**
     * A fixed set of thirteen drawable resources shown as previews. Because positions never shift,
     * mode 14 can capture the position in its click listener.
     */
    public WidgetListAdapter(WidgetConfigActivity widgetConfigActivity) {
        this.viewType = 14;
        this.host = widgetConfigActivity;
        this.items = new int[]{2131231789, 2131231805, 2131231808, 2131231811, 2131231814, 2131231817, 2131231820, 2131231824, 2131231790, 2131231793, 2131231796, 2131231799, 2131231802};
    }

    /**
     * Entry point for the ArrayList modes. Every element must be of the entry class that
     * onBindViewHolder casts to for the given mode. Modes 9 and 10 also need the matching quotes
     * config activity as host. Passing 14 here fails, since that mode casts items to int[].
     */
    public WidgetListAdapter(BaseActivity activity, ArrayList arrayList, int mode) {
        this.viewType = mode;
        this.host = activity;
        this.items = arrayList;
    }

    @Override
    public final int getItemCount() {
        // Every mode reports the whole backing collection. An empty list gives zero rows, and
        // nothing is filtered here.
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
        // Only mode 15 mixes two layouts. Modes 0 to 14 ignore the type in onCreateViewHolder. Any
        // other mode gets the super value 0 and so the category layout.
        switch (this.viewType) {
            case 15:
                // Category headers are type 0 and all other rows type 1. onCreateViewHolder relies
                // on exactly these two values to choose the layout.
                return !(((ArrayList) this.items).get(position) instanceof WidgetCategory) ? 1 : 0;
            default:
                return super.getItemViewType(position);
        }
    }

    /**
     * Binds the row at position for the current mode. position must be below getItemCount, and the
     * element's class must match the entry class expected by the mode.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch must write every field it uses, because RecyclerView hands back holders that
        // still show an earlier row.
        switch (this.viewType) {
            case 0:
                AppCardViewHolder appCardViewHolder = (AppCardViewHolder) holder;
                MusicSimple2AppEntry musicSimple2AppEntry = (MusicSimple2AppEntry) ((ArrayList) this.items).get(position);
                appCardViewHolder.title.setText(musicSimple2AppEntry.title);
                Drawable drawable = musicSimple2AppEntry.icon;
                // The fallback drawable is required. Without the else branch, a recycled holder
                // would keep the previous entry's icon when this entry has none.
                if (drawable != null) {
                    appCardViewHolder.icon.setImageDrawable(drawable);
                } else {
                    appCardViewHolder.icon.setImageResource(2131232487);
                }
                // Both visibility states are written every time for the same recycling reason. 0
                // is VISIBLE and 8 is GONE, so a hidden indicator takes no space.
                appCardViewHolder.indicator.setVisibility(musicSimple2AppEntry.showIndicator ? 0 : 8);
                // A new listener is created on each bind so it holds the entry now shown in this
                // holder, not one from an earlier bind.
                appCardViewHolder.card.setOnClickListener(new WidgetClickListener(0, this, musicSimple2AppEntry));
                return;
            case 1:
                CardViewHolder cardViewHolder = (CardViewHolder) holder;
                MusicSimpleAppEntry musicSimpleAppEntry = (MusicSimpleAppEntry) ((ArrayList) this.items).get(position);
                cardViewHolder.title.setText(musicSimpleAppEntry.title);
                Drawable drawable2 = musicSimpleAppEntry.icon;
                if (drawable2 != null) {
                    cardViewHolder.icon.setImageDrawable(drawable2);
                } else {
                    cardViewHolder.icon.setImageResource(2131232487);
                }
                cardViewHolder.indicator.setVisibility(musicSimpleAppEntry.showIndicator ? 0 : 8);
                cardViewHolder.card.setOnClickListener(new WidgetClickListener(1, this, musicSimpleAppEntry));
                return;
            case 2:
                SongViewHolder songViewHolder = (SongViewHolder) holder;
                MusicSmallRoundedAppEntry musicSmallRoundedAppEntry = (MusicSmallRoundedAppEntry) ((ArrayList) this.items).get(position);
                songViewHolder.title.setText(musicSmallRoundedAppEntry.title);
                Drawable drawable3 = musicSmallRoundedAppEntry.icon;
                if (drawable3 != null) {
                    songViewHolder.icon.setImageDrawable(drawable3);
                } else {
                    songViewHolder.icon.setImageResource(2131232487);
                }
                songViewHolder.indicator.setVisibility(musicSmallRoundedAppEntry.showIndicator ? 0 : 8);
                songViewHolder.card.setOnClickListener(new WidgetClickListener(2, this, musicSmallRoundedAppEntry));
                return;
            case 3:
                AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
                MusicWidgetAppEntry musicWidgetAppEntry = (MusicWidgetAppEntry) ((ArrayList) this.items).get(position);
                albumViewHolder.title.setText(musicWidgetAppEntry.title);
                Drawable drawable4 = musicWidgetAppEntry.icon;
                if (drawable4 != null) {
                    albumViewHolder.icon.setImageDrawable(drawable4);
                } else {
                    albumViewHolder.icon.setImageResource(2131232487);
                }
                albumViewHolder.indicator.setVisibility(musicWidgetAppEntry.showIndicator ? 0 : 8);
                albumViewHolder.card.setOnClickListener(new WidgetClickListener(3, this, musicWidgetAppEntry));
                return;
            case 4:
                MusicBarRViewHolder musicBarRViewHolder = (MusicBarRViewHolder) holder;
                MusicBarRAppEntry musicBarRAppEntry = (MusicBarRAppEntry) ((ArrayList) this.items).get(position);
                musicBarRViewHolder.title.setText(musicBarRAppEntry.title);
                Drawable drawable5 = musicBarRAppEntry.icon;
                if (drawable5 != null) {
                    musicBarRViewHolder.icon.setImageDrawable(drawable5);
                } else {
                    musicBarRViewHolder.icon.setImageResource(2131232487);
                }
                musicBarRViewHolder.indicator.setVisibility(musicBarRAppEntry.showIndicator ? 0 : 8);
                musicBarRViewHolder.card.setOnClickListener(new WidgetClickListener(4, this, musicBarRAppEntry));
                return;
            case 5:
                MusicLargeRViewHolder musicLargeRViewHolder = (MusicLargeRViewHolder) holder;
                MusicLargeRAppEntry musicLargeRAppEntry = (MusicLargeRAppEntry) ((ArrayList) this.items).get(position);
                musicLargeRViewHolder.title.setText(musicLargeRAppEntry.title);
                Drawable drawable6 = musicLargeRAppEntry.icon;
                if (drawable6 != null) {
                    musicLargeRViewHolder.icon.setImageDrawable(drawable6);
                } else {
                    musicLargeRViewHolder.icon.setImageResource(2131232487);
                }
                musicLargeRViewHolder.indicator.setVisibility(musicLargeRAppEntry.showIndicator ? 0 : 8);
                musicLargeRViewHolder.card.setOnClickListener(new WidgetClickListener(5, this, musicLargeRAppEntry));
                return;
            case 6:
                MusicOvalViewHolder musicOvalViewHolder = (MusicOvalViewHolder) holder;
                MusicOvalAppEntry musicOvalAppEntry = (MusicOvalAppEntry) ((ArrayList) this.items).get(position);
                musicOvalViewHolder.title.setText(musicOvalAppEntry.title);
                Drawable drawable7 = musicOvalAppEntry.icon;
                if (drawable7 != null) {
                    musicOvalViewHolder.icon.setImageDrawable(drawable7);
                } else {
                    musicOvalViewHolder.icon.setImageResource(2131232487);
                }
                musicOvalViewHolder.indicator.setVisibility(musicOvalAppEntry.showIndicator ? 0 : 8);
                musicOvalViewHolder.card.setOnClickListener(new WidgetClickListener(6, this, musicOvalAppEntry));
                return;
            case 7:
                MusicSimple2RViewHolder musicSimple2RViewHolder = (MusicSimple2RViewHolder) holder;
                MusicSimple2RAppEntry musicSimple2RAppEntry = (MusicSimple2RAppEntry) ((ArrayList) this.items).get(position);
                musicSimple2RViewHolder.title.setText(musicSimple2RAppEntry.title);
                Drawable drawable8 = musicSimple2RAppEntry.icon;
                if (drawable8 != null) {
                    musicSimple2RViewHolder.icon.setImageDrawable(drawable8);
                } else {
                    musicSimple2RViewHolder.icon.setImageResource(2131232487);
                }
                musicSimple2RViewHolder.indicator.setVisibility(musicSimple2RAppEntry.showIndicator ? 0 : 8);
                musicSimple2RViewHolder.card.setOnClickListener(new WidgetClickListener(7, this, musicSimple2RAppEntry));
                return;
            case 8:
                MusicSimpleRViewHolder musicSimpleRViewHolder = (MusicSimpleRViewHolder) holder;
                MusicSimpleRAppEntry musicSimpleRAppEntry = (MusicSimpleRAppEntry) ((ArrayList) this.items).get(position);
                musicSimpleRViewHolder.title.setText(musicSimpleRAppEntry.title);
                Drawable drawable9 = musicSimpleRAppEntry.icon;
                if (drawable9 != null) {
                    musicSimpleRViewHolder.icon.setImageDrawable(drawable9);
                } else {
                    musicSimpleRViewHolder.icon.setImageResource(2131232487);
                }
                musicSimpleRViewHolder.indicator.setVisibility(musicSimpleRAppEntry.showIndicator ? 0 : 8);
                musicSimpleRViewHolder.card.setOnClickListener(new WidgetClickListener(8, this, musicSimpleRAppEntry));
                return;
            case 9:
                QuotesViewHolder quotesViewHolder = (QuotesViewHolder) holder;
                QuotesEntry quotesEntry = (QuotesEntry) ((ArrayList) this.items).get(position);
                quotesViewHolder.title.setText(quotesEntry.text);
                // TextUtils.isEmpty treats null and empty authors alike, so an entry without an
                // author hides the line instead of formatting a blank name.
                if (TextUtils.isEmpty(quotesEntry.author)) {
                    quotesViewHolder.author.setVisibility(8);
                } else {
                    // The author goes in as a format argument of a string resource, so any
                    // surrounding text comes from the resource rather than from the entry.
                    quotesViewHolder.author.setText(((CustomQuotesConfigActivity) this.host).getString(2131952012, quotesEntry.author));
                    quotesViewHolder.author.setVisibility(0);
                }
                // These listeners receive the holder, not the position or the entry. The values 0
                // and 1 tell the two buttons apart.
                quotesViewHolder.firstButton.setOnClickListener(new QuotesClickListener(this, quotesViewHolder, 0));
                quotesViewHolder.secondButton.setOnClickListener(new QuotesClickListener(this, quotesViewHolder, 1));
                return;
            case 10:
                QuotesViewHolderR quotesViewHolderR = (QuotesViewHolderR) holder;
                QuotesEntryR quotesEntryR = (QuotesEntryR) ((ArrayList) this.items).get(position);
                quotesViewHolderR.title.setText(quotesEntryR.text);
                if (TextUtils.isEmpty(quotesEntryR.author)) {
                    quotesViewHolderR.author.setVisibility(8);
                } else {
                    quotesViewHolderR.author.setText(((CustomQuotesConfigActivityR) this.host).getString(2131952012, quotesEntryR.author));
                    quotesViewHolderR.author.setVisibility(0);
                }
                quotesViewHolderR.firstButton.setOnClickListener(new QuotesClickListenerR(this, quotesViewHolderR, 0));
                quotesViewHolderR.secondButton.setOnClickListener(new QuotesClickListenerR(this, quotesViewHolderR, 1));
                return;
            case 11:
                WidgetViewHolder widgetViewHolder = (WidgetViewHolder) holder;
                MusicDiskAppEntry musicDiskAppEntry = (MusicDiskAppEntry) ((ArrayList) this.items).get(position);
                widgetViewHolder.title.setText(musicDiskAppEntry.title);
                Drawable drawable10 = musicDiskAppEntry.icon;
                if (drawable10 != null) {
                    widgetViewHolder.icon.setImageDrawable(drawable10);
                } else {
                    widgetViewHolder.icon.setImageResource(2131232487);
                }
                widgetViewHolder.indicator.setVisibility(musicDiskAppEntry.showIndicator ? 0 : 8);
                // The listener gets 23 here, not the mode number 11 as in the other music
                // branches, so the listener code and the mode must not be assumed equal.
                widgetViewHolder.card.setOnClickListener(new WidgetClickListener(23, this, musicDiskAppEntry));
                return;
            case 12:
                TodoViewHolder todoViewHolder = (TodoViewHolder) holder;
                TodoItem todoItem = (TodoItem) ((List) this.items).get(position);
                todoViewHolder.textView.setText(todoItem.getText());
                // setChecked runs while the previous click listener is still attached. A click
                // listener does not fire on a programmatic state change, so this raises no
                // callback.
                todoViewHolder.checkBox.setChecked(todoItem.isChecked());
                // 16 is Paint's strike-through flag, and -17 is its complement, so only that bit
                // is set or cleared and other paint flags survive. The else branch removes a
                // strike left over from a recycled checked row.
                if (todoItem.isChecked()) {
                    TextView textView = todoViewHolder.textView;
                    textView.setPaintFlags(textView.getPaintFlags() | 16);
                } else {
                    TextView textView2 = todoViewHolder.textView;
                    textView2.setPaintFlags(textView2.getPaintFlags() & (-17));
                }
                // The values 0, 1 and 2 distinguish the checkbox and the two buttons. Each
                // listener captures the item bound now.
                todoViewHolder.checkBox.setOnClickListener(new TodoClickListener(todoViewHolder, todoItem, 0));
                todoViewHolder.firstButton.setOnClickListener(new TodoClickListener(todoViewHolder, todoItem, 1));
                todoViewHolder.secondButton.setOnClickListener(new TodoClickListener(todoViewHolder, todoItem, 2));
                return;
            case 13:
                TodoViewHolderR todoViewHolderR = (TodoViewHolderR) holder;
                TodoItem todoItem2 = (TodoItem) ((List) this.items).get(position);
                todoViewHolderR.textView.setText(todoItem2.getText());
                todoViewHolderR.checkBox.setChecked(todoItem2.isChecked());
                if (todoItem2.isChecked()) {
                    TextView textView3 = todoViewHolderR.textView;
                    textView3.setPaintFlags(textView3.getPaintFlags() | 16);
                } else {
                    TextView textView4 = todoViewHolderR.textView;
                    textView4.setPaintFlags(textView4.getPaintFlags() & (-17));
                }
                todoViewHolderR.checkBox.setOnClickListener(new TodoClickListenerR(todoViewHolderR, todoItem2, 0));
                todoViewHolderR.firstButton.setOnClickListener(new TodoClickListenerR(todoViewHolderR, todoItem2, 1));
                todoViewHolderR.secondButton.setOnClickListener(new TodoClickListenerR(todoViewHolderR, todoItem2, 2));
                return;
            case 14:
                WidgetPickerViewHolder widgetPickerViewHolder = (WidgetPickerViewHolder) holder;
                widgetPickerViewHolder.preview.setImageResource(((int[]) this.items)[position]);
                WidgetConfigActivity widgetConfigActivity = (WidgetConfigActivity) this.host;
                // Selection is read from the host only at bind time. After selectedPosition
                // changes, both the old and the new positions must be rebound for the highlight to
                // move.
                boolean selected = position == widgetConfigActivity.selectedPosition;
                widgetPickerViewHolder.selectionIndicator.setVisibility(selected ? 0 : 8);
                // The selected card is raised to 8 with a 4 px stroke, and an unselected one drops
                // back to 2 with no stroke. The stroke colour is set only when selected, because
                // at width 0 it has no visible effect.
                if (selected) {
                    WeakHashMap weakHashMap = ViewStateCache.cache;
                    ViewElevationHelper.setElevation(widgetPickerViewHolder.card, 8.0f);
                    widgetPickerViewHolder.card.setStrokeWidth(4);
                    widgetPickerViewHolder.card.setStrokeColor(widgetConfigActivity.getResources().getColor(2131099704, null));
                } else {
                    WeakHashMap weakHashMap2 = ViewStateCache.cache;
                    ViewElevationHelper.setElevation(widgetPickerViewHolder.card, 2.0f);
                    widgetPickerViewHolder.card.setStrokeWidth(0);
                }
                // The position is captured at bind time. This holds only because the preview array
                // never changes order or length.
                widgetPickerViewHolder.itemView.setOnClickListener(new ItemClickListener(this, widgetPickerViewHolder, position));
                return;
            default:
                // In mode 15 every element must be a WidgetCategory or a WidgetItem. The holder
                // type, chosen via getItemViewType, decides which cast is applied.
                Object entry = ((ArrayList) this.items).get(position);
                if (holder instanceof CategoryViewHolder) {
                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                    WidgetCategory widgetCategory = (WidgetCategory) entry;
                    categoryViewHolder.title.setText(widgetCategory.getName());
                    categoryViewHolder.icon.setImageResource(widgetCategory.getIconResource());
                    holder.itemView.setOnClickListener(new WidgetClickListener(28, this, widgetCategory));
                    return;
                } else {
                    if (holder instanceof WidgetPreviewViewHolder) {
                        WidgetPreviewViewHolder previewViewHolder = (WidgetPreviewViewHolder) holder;
                        WidgetItem widgetItem = (WidgetItem) entry;
                        previewViewHolder.preview.setImageResource(widgetItem.getPreviewLayout());
                        holder.itemView.setOnClickListener(new AdapterClickListener(1, this, widgetItem));
                        return;
                    }
                    // A holder of any other class is left unbound.
                    return;
                }
        }
    }

    /**
     * Creates the holder for the current mode. The type argument matters only in the default
     * branch.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Modes 0 to 8 and 11 use the same layout and view ids and differ only in holder class.
        // That class has to match the cast in onBindViewHolder for the mode.
        switch (this.viewType) {
            case 0:
                AppCardViewHolder appCardViewHolder = new AppCardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                appCardViewHolder.card = (MaterialCardView) appCardViewHolder.itemView.findViewById(2131362859);
                appCardViewHolder.icon = (ImageView) appCardViewHolder.itemView.findViewById(2131362860);
                appCardViewHolder.title = (TextView) appCardViewHolder.itemView.findViewById(2131362861);
                appCardViewHolder.indicator = (ImageView) appCardViewHolder.itemView.findViewById(2131362121);
                return appCardViewHolder;
            case 1:
                CardViewHolder cardViewHolder = new CardViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                cardViewHolder.card = (MaterialCardView) cardViewHolder.itemView.findViewById(2131362859);
                cardViewHolder.icon = (ImageView) cardViewHolder.itemView.findViewById(2131362860);
                cardViewHolder.title = (TextView) cardViewHolder.itemView.findViewById(2131362861);
                cardViewHolder.indicator = (ImageView) cardViewHolder.itemView.findViewById(2131362121);
                return cardViewHolder;
            case 2:
                SongViewHolder songViewHolder = new SongViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                songViewHolder.card = (MaterialCardView) songViewHolder.itemView.findViewById(2131362859);
                songViewHolder.icon = (ImageView) songViewHolder.itemView.findViewById(2131362860);
                songViewHolder.title = (TextView) songViewHolder.itemView.findViewById(2131362861);
                songViewHolder.indicator = (ImageView) songViewHolder.itemView.findViewById(2131362121);
                return songViewHolder;
            case 3:
                AlbumViewHolder albumViewHolder = new AlbumViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                albumViewHolder.card = (MaterialCardView) albumViewHolder.itemView.findViewById(2131362859);
                albumViewHolder.icon = (ImageView) albumViewHolder.itemView.findViewById(2131362860);
                albumViewHolder.title = (TextView) albumViewHolder.itemView.findViewById(2131362861);
                albumViewHolder.indicator = (ImageView) albumViewHolder.itemView.findViewById(2131362121);
                return albumViewHolder;
            case 4:
                MusicBarRViewHolder musicBarRViewHolder = new MusicBarRViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                musicBarRViewHolder.card = (MaterialCardView) musicBarRViewHolder.itemView.findViewById(2131362859);
                musicBarRViewHolder.icon = (ImageView) musicBarRViewHolder.itemView.findViewById(2131362860);
                musicBarRViewHolder.title = (TextView) musicBarRViewHolder.itemView.findViewById(2131362861);
                musicBarRViewHolder.indicator = (ImageView) musicBarRViewHolder.itemView.findViewById(2131362121);
                return musicBarRViewHolder;
            case 5:
                MusicLargeRViewHolder musicLargeRViewHolder = new MusicLargeRViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                musicLargeRViewHolder.card = (MaterialCardView) musicLargeRViewHolder.itemView.findViewById(2131362859);
                musicLargeRViewHolder.icon = (ImageView) musicLargeRViewHolder.itemView.findViewById(2131362860);
                musicLargeRViewHolder.title = (TextView) musicLargeRViewHolder.itemView.findViewById(2131362861);
                musicLargeRViewHolder.indicator = (ImageView) musicLargeRViewHolder.itemView.findViewById(2131362121);
                return musicLargeRViewHolder;
            case 6:
                MusicOvalViewHolder musicOvalViewHolder = new MusicOvalViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                musicOvalViewHolder.card = (MaterialCardView) musicOvalViewHolder.itemView.findViewById(2131362859);
                musicOvalViewHolder.icon = (ImageView) musicOvalViewHolder.itemView.findViewById(2131362860);
                musicOvalViewHolder.title = (TextView) musicOvalViewHolder.itemView.findViewById(2131362861);
                musicOvalViewHolder.indicator = (ImageView) musicOvalViewHolder.itemView.findViewById(2131362121);
                return musicOvalViewHolder;
            case 7:
                MusicSimple2RViewHolder musicSimple2RViewHolder = new MusicSimple2RViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                musicSimple2RViewHolder.card = (MaterialCardView) musicSimple2RViewHolder.itemView.findViewById(2131362859);
                musicSimple2RViewHolder.icon = (ImageView) musicSimple2RViewHolder.itemView.findViewById(2131362860);
                musicSimple2RViewHolder.title = (TextView) musicSimple2RViewHolder.itemView.findViewById(2131362861);
                musicSimple2RViewHolder.indicator = (ImageView) musicSimple2RViewHolder.itemView.findViewById(2131362121);
                return musicSimple2RViewHolder;
            case 8:
                MusicSimpleRViewHolder musicSimpleRViewHolder = new MusicSimpleRViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                musicSimpleRViewHolder.card = (MaterialCardView) musicSimpleRViewHolder.itemView.findViewById(2131362859);
                musicSimpleRViewHolder.icon = (ImageView) musicSimpleRViewHolder.itemView.findViewById(2131362860);
                musicSimpleRViewHolder.title = (TextView) musicSimpleRViewHolder.itemView.findViewById(2131362861);
                musicSimpleRViewHolder.indicator = (ImageView) musicSimpleRViewHolder.itemView.findViewById(2131362121);
                return musicSimpleRViewHolder;
            case 9:
                // Modes 9 and 10 share the quotes layout. The author view is looked up here even
                // though bind may hide it.
                QuotesViewHolder quotesViewHolder = new QuotesViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558839, viewGroup, false));
                quotesViewHolder.title = (TextView) quotesViewHolder.itemView.findViewById(2131363029);
                quotesViewHolder.author = (TextView) quotesViewHolder.itemView.findViewById(2131361954);
                quotesViewHolder.firstButton = (ImageButton) quotesViewHolder.itemView.findViewById(2131362414);
                quotesViewHolder.secondButton = (ImageButton) quotesViewHolder.itemView.findViewById(2131362255);
                return quotesViewHolder;
            case 10:
                QuotesViewHolderR quotesViewHolderR = new QuotesViewHolderR(LayoutInflater.from(viewGroup.getContext()).inflate(2131558839, viewGroup, false));
                quotesViewHolderR.title = (TextView) quotesViewHolderR.itemView.findViewById(2131363029);
                quotesViewHolderR.author = (TextView) quotesViewHolderR.itemView.findViewById(2131361954);
                quotesViewHolderR.firstButton = (ImageButton) quotesViewHolderR.itemView.findViewById(2131362414);
                quotesViewHolderR.secondButton = (ImageButton) quotesViewHolderR.itemView.findViewById(2131362255);
                return quotesViewHolderR;
            case 11:
                WidgetViewHolder widgetViewHolder = new WidgetViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558838, viewGroup, false));
                widgetViewHolder.card = (MaterialCardView) widgetViewHolder.itemView.findViewById(2131362859);
                widgetViewHolder.icon = (ImageView) widgetViewHolder.itemView.findViewById(2131362860);
                widgetViewHolder.title = (TextView) widgetViewHolder.itemView.findViewById(2131362861);
                widgetViewHolder.indicator = (ImageView) widgetViewHolder.itemView.findViewById(2131362121);
                return widgetViewHolder;
            case 12:
                return new TodoViewHolder(this, LayoutInflater.from(viewGroup.getContext()).inflate(2131559307, viewGroup, false));
            case 13:
                return new TodoViewHolderR(this, LayoutInflater.from(viewGroup.getContext()).inflate(2131559307, viewGroup, false));
            case 14:
                WidgetPickerViewHolder widgetPickerViewHolder = new WidgetPickerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131558829, viewGroup, false));
                widgetPickerViewHolder.preview = (ImageView) widgetPickerViewHolder.itemView.findViewById(2131361980);
                widgetPickerViewHolder.card = (MaterialCardView) widgetPickerViewHolder.itemView.findViewById(2131361973);
                // selectionIndicator is a card too, but bind only toggles its visibility.
                widgetPickerViewHolder.selectionIndicator = (MaterialCardView) widgetPickerViewHolder.itemView.findViewById(2131363134);
                return widgetPickerViewHolder;
            default:
                // Type 0 comes from a WidgetCategory row in mode 15, or from the super value in
                // modes not listed above. Anything else gets the preview layout.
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
