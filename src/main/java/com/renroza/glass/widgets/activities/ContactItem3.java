package com.renroza.glass.widgets.activities;

/** A row of ContactSelectionActivity3. */
public class ContactItem3 extends ContactItem {
}
