/*
 * Tests the contact picker screens behind contact widgets: choosing a contact from several widget
 * variants, and filtering by name or number. A fake provider registered under the
 * com.android.contacts authority serves two rows, and READ_CONTACTS is granted in setUp so the
 * screens can read them. open polls until the screen's adapter appears, names lays out the list to
 * read its rows, and choose chains the steps: place a licensed widget, pick Ann, then tap the
 * widget's call view and expect a dial intent for her number.
 */
package com.renroza.glass.widgets.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider2R;
import com.renroza.glass.widgets.componants.creative.ContactWidgetProvider3;
import com.renroza.glass.widgets.componants.creative.ThreeContactWidgetR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactSelectionTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The phone's contacts as the contacts provider hands out phone rows, sorted by name. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds name, number, photo URI and contact id, in the order of the columns list
         * in query.
         */
        private static final List<String[]> ROWS = Arrays.asList(new String[] {"Ann", "555-0101", null, "1"}, new String[] {"Bob", "555-0202", null, "2"});

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> columns = Arrays.asList("display_name", "data1", "photo_uri", "contact_id");
            // The cursor takes the caller's projection, so columns come back in the order asked;
            // each value is looked up by its column name's position in the fixed list. Selection,
            // arguments and sort order are ignored: rows come in stored order, Ann before Bob.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                cursor.addRow(Arrays.stream(projection).map(c -> row[columns.indexOf(c)]).toArray());
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the fake under the authority the contacts content URIs use.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void choosingAnnMakesTheWidgetDialHer() throws Exception {
        choose(ContactWidgetProvider3.class, ContactSelectionActivity3.class, "", R.id.btn_contact_dialer);
        choose(ContactWidgetProvider2R.class, ContactSelectionActivity2R.class, "", R.id.btn_contact_dialer);
        // For the three-contact widget the slot suffix "_2" opens slot 2, the saved key gains
        // "_2", and pic2 is the call view checked.
        choose(ThreeContactWidgetR.class, ThreeContactSelectionActivityR.class, "_2", R.id.pic2);
    }

    @Test
    public void searchMatchesNameOrNumber() throws Exception {
        // Widget id 7 is never placed; only the list is checked.
        ContactSelectionBase screen = open(ContactSelectionActivity4.class, 7, "");
        SearchView search = screen.findViewById(R.id.search_view);
        // "bO" matching Bob shows that name matching ignores case; "0101" matches Ann by number; a
        // blank query lists both.
        search.setQuery("bO", false);
        assertEquals(Arrays.asList("Bob"), names(screen));
        search.setQuery("0101", false);
        assertEquals(Arrays.asList("Ann"), names(screen));
        search.setQuery(" ", false);
        assertEquals(Arrays.asList("Ann", "Bob"), names(screen));
    }

    private void choose(Class<? extends AppWidgetProvider> provider, Class<? extends ContactSelectionBase> screenClass, String slot, int call) throws Exception {
        Start.license(provider);
        int id = Start.addWidget(provider);
        ContactSelectionBase screen = open(screenClass, id, slot);
        assertEquals(Arrays.asList("Ann", "Bob"), names(screen));
        // Position 0 is Ann; tapping her row must save her and finish the screen.
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        // The key is contact_name_ plus widget id plus the slot suffix, e.g. contact_name_5_2 for
        // slot 2 of widget 5.
        assertEquals("Ann", context.getSharedPreferences("widget_prefs", 0).getString("contact_name_" + id + slot, null));
        Start.widgetView(id).findViewById(call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());
    }

    /** Opens the screen as the widget's tap does and waits for its contacts. */
    private ContactSelectionBase open(Class<? extends ContactSelectionBase> screenClass, int id, String slot) throws Exception {
        Intent intent = new Intent(context, screenClass).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        if (!slot.isEmpty()) {
            // The slot number is parsed after the underscore: "_2" sends slot 2, and an empty
            // suffix sends no slot extra.
            intent.putExtra("slot", Integer.parseInt(slot.substring(1)));
        }
        ContactSelectionBase screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // Polls up to 100 times at 20 ms, about two seconds, for the adapter the screen sets once
        // contacts load; sleeping lets the loading thread run and idling delivers what it posts.
        // If the adapter never appears the screen is returned anyway.
        for (int i = 0; i < 100 && screen.adapter == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static List<String> names(ContactSelectionBase screen) {
        RecyclerView list = screen.recyclerView;
        // measure(0, 0) passes unspecified specs; the layout that follows creates a child per
        // visible row, enough here for both contacts.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString();
        }
        return Arrays.asList(names);
    }
}
