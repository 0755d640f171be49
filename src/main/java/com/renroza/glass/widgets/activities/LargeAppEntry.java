package com.renroza.glass.widgets.activities;

/** An AppEntry under the name its selection screen uses. */
public class LargeAppEntry extends AppEntry {
}
