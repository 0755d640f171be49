/*
 * Narrows the contact list of ContactSelectionActivity4 as each character is typed, by running a
 * fresh ContactFilter over that activity's adapter.
 */
package app.network;

import androidx.appcompat.widget.SearchView;

import app.filters.ContactFilter;

import com.renroza.glass.widgets.activities.ContactSelectionActivity4;

/** The search field's listener of ContactSelectionActivity4 (kind 23). */
public final class QueryTextListener implements SearchView.OnQueryTextListener {
    public final int kind;
    public final Object target;

    public QueryTextListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // target must be that activity, or the cast throws.
        new ContactFilter(((ContactSelectionActivity4) target).adapter, 5).filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle a submit as usual.
        return false;
    }
}
