/*
 * Maps a row tap to the package behind it and flips that package in the host screen's pick list
 * through toggle. It then refreshes the list's ticks and the count label. The host is held as
 * Object and cast by kind, so the kind must name the screen that owns the listener, or the cast
 * fails.
 */
package com.renroza.glass.widgets.activities;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * A tap on an app row of a selection screen ticks or unticks the app's package; a new tick is
 * refused once the screen's cap is reached. The kind names the screen: 1 LargeR (17 apps), 2 R (8),
 * 3 Rounded (6), 5 SquareR (4), 6 Vertical (6).
 */
public final class AppItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Cast to the screen type that kind names; kind 4, or any kind the switch lacks, changes
     * nothing.
     */
    public final Object host;
    public final int kind;

    public AppItemClickListener(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry is read through the AdapterView, so the package comes from whatever list the
        // adapter holds at that moment.
        String pkg = ((AppEntry) parent.getItemAtPosition(position)).info.activityInfo.packageName;
        switch (kind) {
            case 1:
                AppSelectionActivityLargeR large = (AppSelectionActivityLargeR) host;
                toggle(large.selectedPackages, pkg, 17);
                large.adapter.notifyDataSetChanged();
                large.updateCountLabel();
                break;
            case 2:
                AppSelectionActivityR r = (AppSelectionActivityR) host;
                toggle(r.selectedPackages, pkg, 8);
                r.adapter.notifyDataSetChanged();
                r.updateCountLabel();
                break;
            case 3:
                AppSelectionActivityRounded rounded = (AppSelectionActivityRounded) host;
                toggle(rounded.selectedPackages, pkg, 6);
                rounded.adapter.notifyDataSetChanged();
                rounded.updateCountLabel();
                break;
            case 5:
                AppSelectionActivitySquareR square = (AppSelectionActivitySquareR) host;
                toggle(square.selectedApps, pkg, 4);
                square.adapter.notifyDataSetChanged();
                square.updateCountLabel();
                break;
            case 6:
                AppSelectionActivityVertical vertical = (AppSelectionActivityVertical) host;
                toggle(vertical.selectedApps, pkg, 6);
                vertical.adapter.notifyDataSetChanged();
                vertical.updateCountLabel();
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static void toggle(List picks, String pkg, int cap) {
        // remove returns true for an existing pick, which ends the toggle; the cap is checked only
        // when the package was absent. With a cap of 4 and picks [a,b,c,d], tapping b leaves
        // [a,c,d], while tapping e leaves the list unchanged because size 4 is not below 4.
        if (!picks.remove(pkg) && picks.size() < cap) {
            picks.add(pkg);
        }
    }
}
