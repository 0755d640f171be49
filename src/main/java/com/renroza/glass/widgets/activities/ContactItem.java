package com.renroza.glass.widgets.activities;

/**
 * One phone number of a contact, as the contact-choosing screens list it (one row per number). Each
 * screen has its own subclass, which WidgetClickListener casts a pick to.
 */
public class ContactItem {
    public String displayName;
    public String phoneNumber;
    public String photoUri;
    public long contactId;
}
