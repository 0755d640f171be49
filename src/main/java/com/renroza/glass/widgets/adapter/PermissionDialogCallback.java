package com.renroza.glass.widgets.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The positive button of the picker's permission explanations: opens the settings page where the
 * access is given. Kind 0 usage access, 1 notification access, 2 this app's page (location all the
 * time).
 */
public final class PermissionDialogCallback implements DialogInterface.OnClickListener {
    public final WidgetPickerAdapter adapter;
    public final int kind;

    public PermissionDialogCallback(WidgetPickerAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        if (kind == 0) {
            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        } else if (kind == 1) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", adapter.context.getPackageName(), null));
        }
        adapter.context.startActivity(intent);
    }
}
