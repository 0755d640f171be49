/*
 * Reacts to search-box text changes by choosing its behavior from an integer tag and an untyped
 * value.
 */
package app.network;

import app.filters.ContactFilter;

import androidx.appcompat.widget.SearchView;

import com.renroza.glass.widgets.activities.ContactSelectionActivity3;

// The tag selects which of its roles an instance plays.
public class TaggedHandler implements SearchView.OnQueryTextListener {
    public final int tag;
    public Object value;

    public TaggedHandler(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    @Override
    public boolean onQueryTextChange(String str) {
        switch (tag) {
            // Tag 27 expects value to be a ContactSelectionActivity3 and refilters its adapter on
            // every text change; other tags do nothing.
            case 27 -> {
                var adapter = ((ContactSelectionActivity3) value).adapter;
                new ContactFilter(adapter, 3).filter(str);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String str) {
        // Returning false leaves submit handling to the SearchView's default behavior.
        return false;
    }
}
