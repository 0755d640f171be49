/*
 * Lists contact rows for whichever contact-choosing screen created it, and hands a tapped row to
 * WidgetClickListener with a case number picked from that screen's class. The constructor fixes
 * the case once. Each bind reads the row from shown, so taps always reach the row that is on
 * screen, filtered or not.
 */
package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.musicwidget.WidgetClickListener;

import com.renroza.glass.widgets.R;

import java.util.ArrayList;

/**
 * The rows of a contact-choosing screen: name and number of each ContactItem. A tap stores the row
 * for the screen's widget through the WidgetClickListener case of that screen. ContactFilter
 * narrows shown; contacts keeps them all.
 */
public final class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Activity activity;
    public final ArrayList contacts;
    /**
     * Starts as the same list object as contacts. It is not final, so a filter can put a narrower
     * list in its place.
     */
    public ArrayList shown;
    private final int pickCase;

    public ContactListAdapter(Activity activity, ArrayList contacts) {
        this.activity = activity;
        this.contacts = contacts;
        this.shown = contacts;
        // Checked with instanceof, so a subclass gets its parent's case. ContactSelectionActivity3
        // gives 16; any other screen, such as ThreeContactSelectionActivityR, falls through to 25.
        pickCase = activity instanceof ContactSelectionActivity2R ? 15 : activity instanceof ContactSelectionActivity3 ? 16
                : activity instanceof ContactSelectionActivity3R ? 17 : activity instanceof ContactSelectionActivity4 ? 18 : 25;
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made to hold the
        // inflated row.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactItem item = (ContactItem) shown.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.contact_name)).setText(item.displayName);
        ((TextView) row.findViewById(R.id.contact_phone)).setText(item.phoneNumber);
        // Holders are recycled, so each bind sets a new listener for this row's item in place of
        // the old one.
        row.setOnClickListener(new WidgetClickListener(pickCase, this, item));
    }
}
