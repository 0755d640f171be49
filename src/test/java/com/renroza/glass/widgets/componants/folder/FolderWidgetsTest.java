/*
 * Tests the folder widgets, which show the icons of saved apps and start an app when its slot is
 * tapped. addApp registers a fake launcher activity in the shadow package manager. place licenses
 * and adds a widget, stores a comma-separated package list for its id in the given preferences
 * file, and then calls onUpdate directly so the widget renders that list. tap clicks a view and
 * reports which package was started. addApp and tap are public and static so other tests can use
 * them.
 */
package com.renroza.glass.widgets.componants.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs an app with a launcher activity com.example.NAME/.Main labelled label. */
    public static String addApp(String name, String label) {
        // For name "mail" the component is com.example.mail/com.example.mail.Main.
        ComponentName main = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        // The MAIN action with the LAUNCHER category lets queries for launchable activities find
        // the fake app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        return main.getPackageName();
    }

    /** Taps a view of the widget and returns the package of the activity that tap started. */
    public static String tap(int widgetId, int viewId) {
        Start.widgetView(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when the tap started no activity.
        return started == null ? null : started.getComponent().getPackageName();
    }

    private int place(Class<? extends AppWidgetProvider> provider, String prefs, String apps) throws Exception {
        Start.license(provider);
        int id = Start.addWidget(provider);
        // The key is "selected_apps_" plus the widget id. commit() writes synchronously, so
        // onUpdate sees the list.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("selected_apps_" + id, apps).commit();
        // A fresh provider is built through its no-argument constructor and updated for this one
        // id.
        provider.getDeclaredConstructor().newInstance().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {id});
        return id;
    }

    @Test
    public void unlicensedShowsTheLockedLayout() throws Exception {
        // Without a license the widget shows the layout that has the outdated-position view.
        assertNotNull(Start.widgetView(Start.addWidget(FolderWidgetR.class)).findViewById(R.id.position_outdated));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachShowsItsSavedAppsAndATapStartsThatSlotsApp() throws Exception {
        // Gives "com.example.mail,com.example.maps".
        String apps = addApp("mail", "Mail") + "," + addApp("maps", "Maps");
        // Pairs each provider with the preferences file it reads. Only the rounded widget uses its
        // own file.
        Object[][] widgets = {{FolderWidgetR.class, "FolderWidgetPrefs"}, {FolderSquareR.class, "FolderWidgetPrefs"},
                {FolderWidgetLargeR.class, "FolderWidgetPrefs"}, {FolderWidgetRounded.class, "FolderWidgetRoundedPrefs"},
                {FolderWidgetVertical.class, "FolderWidgetPrefs"}};
        for (Object[] widget : widgets) {
            int id = place((Class<? extends AppWidgetProvider>) widget[0], (String) widget[1], apps);
            ImageView first = Start.widgetView(id).findViewById(R.id.app_icon_1);
            // The class name is the assertion message, so a failure names the widget.
            assertTrue(widget[0].toString(), first.getDrawable() instanceof BitmapDrawable);
            // Slot 2 holds the second saved app, maps.
            assertEquals(widget[0].toString(), "com.example.maps", tap(id, R.id.app_icon_2));
        }
    }

    @Test
    public void largeSlotsOfTwoWidgetsStartTheirOwnApps() throws Exception {
        StringBuilder eleven = new StringBuilder();
        for (int i = 1; i <= 11; i++) {
            // Leaves a trailing comma after the eleventh package, and the list is stored that way.
            eleven.append(addApp("app" + i, "App " + i)).append(',');
        }
        int first = place(FolderWidgetLargeR.class, "FolderWidgetPrefs", eleven.toString());
        int second = place(FolderWidgetLargeR.class, "FolderWidgetPrefs", addApp("other", "Other"));

        // The second widget takes the next id, so the two widgets sit side by side.
        assertEquals(first + 1, second);
        // Slot 11 of the first widget and slot 1 of the second must each start their own widget's
        // app.
        assertEquals("com.example.app11", tap(first, R.id.app_icon_11));
        assertEquals("com.example.other", tap(second, R.id.app_icon_1));
    }
}
