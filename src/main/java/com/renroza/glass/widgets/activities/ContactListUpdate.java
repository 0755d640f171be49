package com.renroza.glass.widgets.activities;

import androidx.appcompat.widget.SearchView;

import app.filters.ContactFilter;

import com.renroza.glass.widgets.R;

import java.util.ArrayList;

/**
 * Runs on the main thread with the contacts a loader read: shows them and filters them as the
 * search field changes. Kind 9 serves ThreeContactSelectionActivityR (TaskRunner 25) and kind 2
 * ContactSelectionActivity2R; the others serve screens not in this code.
 */
public final class ContactListUpdate implements Runnable, SearchView.OnQueryTextListener {
    public final int kind;
    public final ContactSelectionBase activity;
    public final ArrayList contacts;

    public ContactListUpdate(int kind, ContactSelectionBase activity, ArrayList contacts) {
        this.kind = kind;
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.adapter = new ContactListAdapter(activity, contacts);
            activity.recyclerView.setAdapter(activity.adapter);
            ((SearchView) activity.findViewById(R.id.search_view)).setOnQueryTextListener(this);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        new ContactFilter(activity.adapter, kind).filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
