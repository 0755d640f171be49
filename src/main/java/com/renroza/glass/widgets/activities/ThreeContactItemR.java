package com.renroza.glass.widgets.activities;

/** A row of ThreeContactSelectionActivityR. */
public class ThreeContactItemR extends ContactItem {
}
