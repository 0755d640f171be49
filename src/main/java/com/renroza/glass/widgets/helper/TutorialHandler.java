/*
 * Shows a fixed four-step instruction dialog built with the Material alert builder; the Got it
 * button has no listener, so tapping it only dismisses the dialog.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The tutorial: a dialog of the steps that put a widget on the home screen.
 */
public class TutorialHandler {
    /**
     * Must be a context that can host a dialog, such as an activity; an application context has no
     * window to show one in.
     */
    private final Context context;

    public TutorialHandler(Context context) {
        this.context = context;
    }

    public void showTutorial() {
        new MaterialAlertDialogBuilder(context)
                .setTitle("Tutorial")
                .setMessage("1. Open the Widgets tab and choose a category.\n"
                        + "2. Tap a widget and confirm to place it on your home screen.\n"
                        + "3. Long-press a placed widget to resize or remove it.\n"
                        + "4. Use Settings to change colours, units and padding for all widgets.")
                .setPositiveButton("Got it", null)
                .show();
    }
}
