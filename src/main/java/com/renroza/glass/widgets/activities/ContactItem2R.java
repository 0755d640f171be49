package com.renroza.glass.widgets.activities;

/** A row of ContactSelectionActivity2R. */
public class ContactItem2R extends ContactItem {
}
