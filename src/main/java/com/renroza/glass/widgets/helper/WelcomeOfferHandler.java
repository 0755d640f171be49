/*
 * Builds a two-button Material dialog about the full version: See offer starts an ACTION_VIEW
 * intent for the offer page, while Not now and back only dismiss it.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The welcome offer: a dialog that tells of the full version and opens its offer page.
 */
public class WelcomeOfferHandler {
    /**
     * Used both to build the dialog and later, inside the button lambda, to start the view intent,
     * so it must be able to start activities.
     */
    private final Context context;

    public WelcomeOfferHandler(Context context) {
        this.context = context;
    }

    public void showWelcomeOffer() {
        new MaterialAlertDialogBuilder(context)
                .setTitle("Welcome offer")
                .setMessage("Unlock every widget with the full version.")
                .setPositiveButton("See offer", (dialog, which) ->
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://upgrade.example/offer"))))
                .setNegativeButton("Not now", null)
                .show();
    }
}
