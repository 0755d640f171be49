/*
 * Keeps the given context only to build a Material dialog with a fixed title and four
 * question-and-answer pairs. The context must be one a dialog window can attach to, such as an
 * activity.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Help and FAQ: a dialog of the questions users ask about the widgets.
 */
public class HelpFaqHandler {
    private final Context context;

    public HelpFaqHandler(Context context) {
        this.context = context;
    }

    public void showHelpFaq() {
        // OK has no listener, so tapping it only dismisses the dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle("Help & FAQ")
                .setMessage("How do I add a widget?\nPick one in the Widgets tab, or long-press your home screen and choose Widgets.\n\n"
                        + "Why does a widget show a lock?\nThe widget unlocks once your licence is confirmed.\n\n"
                        + "A widget stopped updating.\nTurn on \"Ignore battery optimisation\" in Settings so the system lets it refresh.\n\n"
                        + "A widget looks cut off.\nChange the widget padding in Settings.")
                .setPositiveButton("OK", null)
                .show();
    }
}
