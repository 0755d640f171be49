/*
 * Exercises the widget catalogue in MainActivity and the per-category WidgetListActivity: search
 * filtering, opening a category, preview images, and what a tap on a widget does under licence,
 * runtime-permission and network conditions. setUp stores is_first_time as false before each test,
 * so every test starts as a returning user. catalogue() and category() build the two screens, and
 * layOut forces a measure and layout so RecyclerView rows exist as children to read or click.
 * Results are checked through the intents and services recorded by the shadow application and the
 * ids held by the shadow AppWidgetManager.
 */
package app.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.WidgetListActivity;
import com.renroza.glass.widgets.componants.battery.Battery5;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetPickerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // commit() writes synchronously, so the flag is stored before any activity is built.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", false).commit();
    }

    private RecyclerView catalogue() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recyclerView);
    }

    private static RecyclerView layOut(RecyclerView list) {
        // A RecyclerView creates no row views until it is measured and laid out; the 20000 pixel
        // height leaves room for every row these tests read, so getChildAt(i) lines up with
        // adapter position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private WidgetListActivity category(String name) {
        // The category travels as the "category" extra, the same extra categoryTapOpensItsWidgets
        // sees on the intent the catalogue starts.
        return Robolectric.buildActivity(WidgetListActivity.class, new Intent(context, WidgetListActivity.class).putExtra("category", name)).setup().get();
    }

    @Test
    public void searchLeavesMatchingCategories() {
        RecyclerView list = catalogue();
        // Without a query the catalogue lists 25 categories; typing "bat" must leave Battery
        // alone.
        assertEquals(25, list.getAdapter().getItemCount());
        ((TextView) list.getRootView().findViewById(R.id.editTextSearch)).setText("bat");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Battery", ((TextView) layOut(list).getChildAt(0).findViewById(R.id.category_title)).getText().toString());
    }

    @Test
    public void categoryTapOpensItsWidgets() {
        RecyclerView list = layOut(catalogue());
        // Child 1 of the unfiltered catalogue is Battery, so its click must start
        // WidgetListActivity for that category.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Battery", started.getStringExtra("category"));
        // The category sizes pin the catalogue contents: 10 Battery widgets and 9 Analog Clock
        // widgets.
        assertEquals(10, category("Battery").adapter.getItemCount());
        assertEquals(9, category("Analog Clock").adapter.getItemCount());
    }

    @Test
    public void everyWidgetOfACategoryShowsItsPreview() {
        for (String name : new String[] {"Weather", "Games", "Personalization"}) {
            RecyclerView list = layOut(category(name).findViewById(R.id.recyclerView));
            for (int i = 0; i < list.getChildCount(); i++) {
                // Category name and index form the failure message, naming the widget whose
                // preview drawable is null.
                assertNotNull(name + " " + i, ((ImageView) list.getChildAt(i).findViewById(R.id.widget_preview)).getDrawable());
            }
        }
    }

    @Test
    public void widgetTapRunsLicenceStepAndPins() {
        // The shadow manager must report pin support for the tap to end with a placed widget.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        RecyclerView list = layOut(category("Battery").findViewById(R.id.recyclerView));
        // Child 1 of Battery is Battery5: the tap starts ThemeCheckerService with "Battery5" in
        // class_to and leaves one Battery5 instance bound.
        list.getChildAt(1).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ThemeCheckerService.class.getName(), service.getComponent().getClassName());
        assertEquals("Battery5", service.getStringExtra("class_to"));
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Battery5.class)).length);
    }

    @Test
    public void widgetWithRuntimePermissionAsksFirst() {
        WidgetListActivity activity = category("Contact");
        layOut(activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The first Contact widget asks for READ_CONTACTS when tapped.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void noNetworkShowsInternetRequired() {
        // A null active network makes the device look offline; the same tap must then show an
        // alert and start no service.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        layOut(category("Battery").findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
