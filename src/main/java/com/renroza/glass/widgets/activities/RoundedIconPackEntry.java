package com.renroza.glass.widgets.activities;

/** An IconPackEntry under the name its selection screen uses. */
public class RoundedIconPackEntry extends IconPackEntry {
    public RoundedIconPackEntry(String label, String packageName) {
        super(label, packageName);
    }
}
