/*
 * Loads the device's phone contacts for one of four contact-selection activities, chosen by
 * taskId, and hands the list back to that activity. Each handled case queries the contacts
 * provider's phone rows for name, number, photo URI and contact id, sorted by name. It copies each
 * row into that activity's item type, then posts a WidgetTaskRunnable or ContactListUpdate
 * carrying the list through runOnUiThread. The target must be the activity type that matches the
 * id, and ids other than 18, 19, 20 and 25 do nothing.
 */
package app.tasks;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import app.widget.tasks.WidgetTaskRunnable;

import com.renroza.glass.widgets.activities.ContactItem3;
import com.renroza.glass.widgets.activities.ContactItem3R;
import com.renroza.glass.widgets.activities.ContactItem4;
import com.renroza.glass.widgets.activities.ContactListUpdate;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.activities.ThreeContactItemR;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivityR;

import java.util.ArrayList;

/** Runs one of several small tasks, selected by {@code taskId}, against {@code target}. */
public final class TaskRunner implements Runnable {
    /**
     * Selects the case in run(): 18, 19 and 20 load ContactItem3, ContactItem3R and ContactItem4
     * lists, and 25 loads a ThreeContactItemR list.
     */
    public final int taskId;
    /**
     * Must be the activity class that matches taskId; it is cast inside run(), not here.
     */
    public final Object target;

    /**
     * Stores both values without checking that they match, so a wrong pairing only fails when
     * run() is called.
     */
    public TaskRunner(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Whatever thread calls this, the finished list reaches the activity through runOnUiThread, so
     * the activity's callback runs on its UI thread.
     */
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 18:
                // Throws ClassCastException if target is not a ContactSelectionActivity3, for
                // example when a TaskRunner(18, ...) is given another activity.
                ContactSelectionActivity3 contactSelectionActivity3 = (ContactSelectionActivity3) this.target;
                // Its only effect is a NullPointerException if target is null, which surfaces
                // before any query is made.
                contactSelectionActivity3.getClass();
                ArrayList arrayList4 = new ArrayList();
                // The projection order fixes the column indexes read below: 0 is the name, 1 is
                // data1 (the phone number column for phone rows), 2 is the photo URI and 3 is the
                // contact id.
                String[] strArr = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    // Phone.CONTENT_URI returns one row per phone number, so a contact with two
                    // numbers becomes two items with the same contactId. The sort makes the list
                    // arrive in ascending name order. The query may return null.
                    Cursor cursorQuery = contactSelectionActivity3.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr, null, null, "display_name ASC");
                    if (cursorQuery != null) {
                        try {
                            // An empty result leaves the list empty, and the list is still posted
                            // below.
                            while (cursorQuery.moveToNext()) {
                                String string = cursorQuery.getString(0);
                                String string2 = cursorQuery.getString(1);
                                String string3 = cursorQuery.getString(2);
                                // contact_id is read as a long. Items from different numbers of
                                // one contact share it, so it cannot serve as a unique key for the
                                // list.
                                long j3 = cursorQuery.getLong(3);
                                ContactItem3 contactItem3 = new ContactItem3();
                                contactItem3.displayName = string;
                                contactItem3.phoneNumber = string2;
                                contactItem3.photoUri = string3;
                                contactItem3.contactId = j3;
                                arrayList4.add(contactItem3);
                            }
                        } catch (Throwable th) {
                            // Closes the cursor before rethrowing and keeps any failure from
                            // close() as a suppressed exception, so the row-reading error is the
                            // one reported.
                            try {
                                cursorQuery.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            // An Exception thrown here is caught by the outer handler and logged.
                            // An Error passes out of run() and nothing is posted.
                            throw th;
                        }
                    }
                    // This close runs only on normal completion, because the failure path has
                    // already closed the cursor and rethrown.
                    if (cursorQuery != null) {
                        cursorQuery.close();
                    }
                } catch (Exception e) {
                    // After a failure, the rows read so far stay in the list. Execution continues
                    // to the post below, so the activity still receives a possibly partial or
                    // empty list.
                    Log.e("ContactSelectionActivity3", "Error loading contacts", e);
                }
                // Id 24 tells WidgetTaskRunnable which action to run with this activity and the
                // loaded list.
                contactSelectionActivity3.runOnUiThread(new WidgetTaskRunnable(24, contactSelectionActivity3, arrayList4));
                break;
            case 19:
                // Same steps as case 18, but builds ContactItem3R items for
                // ContactSelectionActivity3R and posts with id 25.
                ContactSelectionActivity3R contactSelectionActivity3R = (ContactSelectionActivity3R) this.target;
                contactSelectionActivity3R.getClass();
                ArrayList arrayList5 = new ArrayList();
                String[] strArr2 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery2 = contactSelectionActivity3R.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr2, null, null, "display_name ASC");
                    if (cursorQuery2 != null) {
                        try {
                            while (cursorQuery2.moveToNext()) {
                                String string4 = cursorQuery2.getString(0);
                                String string5 = cursorQuery2.getString(1);
                                String string6 = cursorQuery2.getString(2);
                                long j4 = cursorQuery2.getLong(3);
                                // A fresh item is made for each row, so every phone row gets its
                                // own ContactItem3R.
                                ContactItem3R contactItem3R = new ContactItem3R();
                                contactItem3R.displayName = string4;
                                contactItem3R.phoneNumber = string5;
                                contactItem3R.photoUri = string6;
                                contactItem3R.contactId = j4;
                                arrayList5.add(contactItem3R);
                            }
                        } catch (Throwable th3) {
                            try {
                                cursorQuery2.close();
                            } catch (Throwable th4) {
                                th3.addSuppressed(th4);
                            }
                            throw th3;
                        }
                    }
                    if (cursorQuery2 != null) {
                        cursorQuery2.close();
                    }
                } catch (Exception e2) {
                    // Logs under this activity's own tag, so load failures can be told apart per
                    // screen.
                    Log.e("ContactSelectionActivity3R", "Error loading contacts", e2);
                }
                // Id 25 here is the id passed to WidgetTaskRunnable; it is separate from this
                // class's own taskId 25.
                contactSelectionActivity3R.runOnUiThread(new WidgetTaskRunnable(25, contactSelectionActivity3R, arrayList5));
                break;
            case 20:
                // Same steps as case 18, but builds ContactItem4 items for
                // ContactSelectionActivity4 and posts with id 26.
                ContactSelectionActivity4 contactSelectionActivity4 = (ContactSelectionActivity4) this.target;
                contactSelectionActivity4.getClass();
                ArrayList arrayList6 = new ArrayList();
                String[] strArr3 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery3 = contactSelectionActivity4.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr3, null, null, "display_name ASC");
                    if (cursorQuery3 != null) {
                        try {
                            while (cursorQuery3.moveToNext()) {
                                String string7 = cursorQuery3.getString(0);
                                String string8 = cursorQuery3.getString(1);
                                String string9 = cursorQuery3.getString(2);
                                long j5 = cursorQuery3.getLong(3);
                                ContactItem4 contactItem4 = new ContactItem4();
                                contactItem4.displayName = string7;
                                contactItem4.phoneNumber = string8;
                                contactItem4.photoUri = string9;
                                contactItem4.contactId = j5;
                                arrayList6.add(contactItem4);
                            }
                        } catch (Throwable th5) {
                            try {
                                cursorQuery3.close();
                            } catch (Throwable th6) {
                                th5.addSuppressed(th6);
                            }
                            throw th5;
                        }
                    }
                    if (cursorQuery3 != null) {
                        cursorQuery3.close();
                    }
                } catch (Exception e3) {
                    // The list filled so far is still posted below after this log, as in the other
                    // cases.
                    Log.e("ContactSelectionActivity4", "Error loading contacts", e3);
                }
                // Id 26 tells WidgetTaskRunnable which action to run for this activity.
                contactSelectionActivity4.runOnUiThread(new WidgetTaskRunnable(26, contactSelectionActivity4, arrayList6));
                break;
            case 25:
                // Same loading steps as the other cases, but this case alone posts a
                // ContactListUpdate, not a WidgetTaskRunnable.
                ThreeContactSelectionActivityR threeContactSelectionActivityR = (ThreeContactSelectionActivityR) this.target;
                threeContactSelectionActivityR.getClass();
                ArrayList arrayList10 = new ArrayList();
                String[] strArr7 = {"display_name", "data1", "photo_uri", "contact_id"};
                try {
                    Cursor cursorQuery7 = threeContactSelectionActivityR.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, strArr7, null, null, "display_name ASC");
                    if (cursorQuery7 != null) {
                        try {
                            while (cursorQuery7.moveToNext()) {
                                String string19 = cursorQuery7.getString(0);
                                String string20 = cursorQuery7.getString(1);
                                String string21 = cursorQuery7.getString(2);
                                long j9 = cursorQuery7.getLong(3);
                                // Fields are set one by one, so ThreeContactItemR needs an
                                // accessible no-argument constructor and writable fields.
                                ThreeContactItemR threeContactItemR = new ThreeContactItemR();
                                threeContactItemR.displayName = string19;
                                threeContactItemR.phoneNumber = string20;
                                threeContactItemR.photoUri = string21;
                                threeContactItemR.contactId = j9;
                                arrayList10.add(threeContactItemR);
                            }
                        } catch (Throwable th13) {
                            try {
                                cursorQuery7.close();
                            } catch (Throwable th14) {
                                th13.addSuppressed(th14);
                            }
                            throw th13;
                        }
                    }
                    if (cursorQuery7 != null) {
                        cursorQuery7.close();
                    }
                } catch (Exception e7) {
                    // After this log the partial list is still posted, as in every case.
                    Log.e("ThreeContactSelectionActivityR", "Error loading contacts", e7);
                }
                // ContactListUpdate gets id 9 along with the activity and the list.
                threeContactSelectionActivityR.runOnUiThread(new ContactListUpdate(9, threeContactSelectionActivityR, arrayList10));
                // Any taskId without a case falls through the switch, so run() returns without
                // querying or posting anything.
                break;
        }
    }
}
