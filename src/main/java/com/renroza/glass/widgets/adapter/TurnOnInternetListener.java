/*
 * Opens the wireless settings from the picker's dialog.
 */
package com.renroza.glass.widgets.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** "Turn On" in the picker's "Internet Required" dialog: opens the network settings. */
public final class TurnOnInternetListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final WidgetPickerAdapter adapter;

    public TurnOnInternetListener(int kind, WidgetPickerAdapter adapter) {
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Starts the settings screen through the adapter's context. It does not use the dialog or
        // the button that was pressed.
        adapter.context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
