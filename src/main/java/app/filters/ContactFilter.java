package app.filters;

import com.renroza.glass.widgets.activities.ContactItem;
import com.renroza.glass.widgets.activities.ContactListAdapter;

import java.util.ArrayList;

/**
 * The search of the contact-choosing screens: shows the contacts whose name (any case) or number
 * holds the query; a blank query shows them all. kind names the screen; the rule is the same.
 */
public final class ContactFilter {
    public final ContactListAdapter adapter;
    public final int kind;

    public ContactFilter(ContactListAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    public void filter(String query) {
        String q = query == null ? "" : query.trim().toLowerCase();
        ArrayList<ContactItem> shown = new ArrayList<>();
        for (Object o : adapter.contacts) {
            ContactItem item = (ContactItem) o;
            if (q.isEmpty() || (item.displayName != null && item.displayName.toLowerCase().contains(q))
                    || (item.phoneNumber != null && item.phoneNumber.contains(q))) {
                shown.add(item);
            }
        }
        adapter.shown = shown;
        adapter.notifyDataSetChanged();
    }
}
