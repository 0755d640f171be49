package com.renroza.glass.widgets.activities;

/** A row of ContactSelectionActivity3R. */
public class ContactItem3R extends ContactItem {
}
