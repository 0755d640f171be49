package com.renroza.glass.widgets.activities;

import android.content.pm.ResolveInfo;

/**
 * One launcher activity in an app-selection list: its label, loaded once, and what it resolves to.
 */
public class AppEntry {
    public String label;
    public ResolveInfo info;
}
