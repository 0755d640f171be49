package com.renroza.glass.widgets.activities;

/** An IconPackEntry under the name its selection screen uses. */
public class LargeIconPackEntry extends IconPackEntry {
    public LargeIconPackEntry(String label, String packageName) {
        super(label, packageName);
    }
}
