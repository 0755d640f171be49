package com.renroza.glass.widgets.activities;

/** A row of ContactSelectionActivity4. */
public class ContactItem4 extends ContactItem {
}
