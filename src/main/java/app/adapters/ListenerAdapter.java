/*
 * Narrows the contact list of ContactSelectionActivity3R as each character is typed, by running a
 * fresh ContactFilter over that activity's adapter.
 */
package app.adapters;

import androidx.appcompat.widget.SearchView;

import app.filters.ContactFilter;

import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;

/** The search field's listener of ContactSelectionActivity3R (kind 24). */
public final class ListenerAdapter implements SearchView.OnQueryTextListener {
    public final int kind;
    public final Object target;

    public ListenerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // target must be that activity, or the cast throws.
        new ContactFilter(((ContactSelectionActivity3R) target).adapter, 4).filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle a submit as usual.
        return false;
    }
}
