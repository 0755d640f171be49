package com.renroza.glass.widgets.activities;

/** An IconPackEntry under the name its selection screen uses. */
public class IconPackSquareR extends IconPackEntry {
    public IconPackSquareR(String label, String packageName) {
        super(label, packageName);
    }
}
