package com.renroza.glass.widgets.activities;

/** An IconPackEntry under the name its selection screen uses. */
public class IconPackVertical extends IconPackEntry {
    public IconPackVertical(String label, String packageName) {
        super(label, packageName);
    }
}
