package com.renroza.glass.widgets.activities;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Chooses the contact of a ContactWidgetProvider2R, which shows a name and a number only. TaskRunner
 * has no case for it, so it reads them itself, in TaskRunner's order.
 */
public class ContactSelectionActivity2R extends ContactSelectionBase {
    @Override
    protected Runnable loader() {
        return () -> {
            ArrayList<ContactItem2R> contacts = new ArrayList<>();
            try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"display_name", "data1"}, null, null, "display_name ASC")) {
                while (cursor != null && cursor.moveToNext()) {
                    ContactItem2R item = new ContactItem2R();
                    item.displayName = cursor.getString(0);
                    item.phoneNumber = cursor.getString(1);
                    contacts.add(item);
                }
            }
            runOnUiThread(new ContactListUpdate(2, this, contacts));
        };
    }
}
