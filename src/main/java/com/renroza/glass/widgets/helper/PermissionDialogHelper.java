/*
 * The three public methods differ only in title and message and share one builder path. The
 * context must be an activity whose theme androidx AlertDialog accepts, which means one based on
 * AppCompat.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The catalogue's explanations before it sends the user to a settings page; the positive button
 * runs the given callback.
 */
public class PermissionDialogHelper {
    public static void showAppUsageSettingDialog(Context context, DialogInterface.OnClickListener onGrant) {
        show(context, "Usage Access Required", "This widget needs usage access to show your screen time. Please enable it in the settings.", onGrant);
    }

    public static void showBackgroundLocationDialog(Context context, DialogInterface.OnClickListener onGrant) {
        show(context, "Location Access Required", "This widget needs location access all the time to show the weather where you are. Please allow it in the settings.", onGrant);
    }

    public static void showMusicPermissionDialog(Context context, DialogInterface.OnClickListener onGrant) {
        show(context, "Notification Access Required", "This widget needs notification access to control music playback. Please enable it in the settings.", onGrant);
    }

    /**
     * Open Settings passes the dialog and the positive button id to onGrant, and then the dialog
     * closes. Cancel has no listener and only dismisses, so declining needs no callback.
     */
    private static void show(Context context, String title, String message, DialogInterface.OnClickListener onGrant) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Open Settings", onGrant).setNegativeButton("Cancel", null).show();
    }
}
