package com.renroza.glass.widgets.activities;

/**
 * An icon pack in the selection screens' spinner: its label, shown, and its package name, saved
 * ("default" for the apps' own icons).
 */
public class IconPackEntry {
    public final String label;
    public final String packageName;

    public IconPackEntry(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return label;
    }
}
