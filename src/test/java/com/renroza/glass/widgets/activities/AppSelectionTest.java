/*
 * Covers the app-picker screens that folder widgets open: searching and choosing installed apps,
 * the cap of eight picks, cancel versus confirm, and icons taken from an installed icon pack. Apps
 * are installed through FolderWidgetsTest.addApp, and the assertions expect each under a
 * com.example package. Results are read off the widget itself: icons from its ImageViews, and taps
 * through FolderWidgetsTest.tap, whose result is compared with a package name. Native graphics
 * mode lets the icon bitmaps be read pixel by pixel.
 */
package com.renroza.glass.widgets.activities;

import static com.renroza.glass.widgets.componants.folder.FolderWidgetsTest.addApp;
import static com.renroza.glass.widgets.componants.folder.FolderWidgetsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.folder.FolderWidgetR;
import com.renroza.glass.widgets.componants.folder.FolderWidgetVertical;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the screen the widget's view opens, as a tap on it does. */
    private <T extends Activity> T open(Class<T> screen, int widgetId, int viewId) {
        // The widget's click handler starts an activity; after the looper drains, that recorded
        // intent builds the real screen, so extras such as the widget id arrive exactly as the
        // widget set them.
        Start.widgetView(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static void pick(ListView list, String label) {
        // Clicks every row whose label matches; with unique labels that is one click.
        // performItemClick needs a row view, so one is made from the adapter for that position.
        for (int i = 0; i < list.getCount(); i++) {
            if (((AppEntry) list.getItemAtPosition(i)).label.equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    private static Bitmap icon(int widgetId, int slot) {
        Drawable icon = ((ImageView) Start.widgetView(widgetId).findViewById(slot)).getDrawable();
        // Null when the slot has no drawable or one that is not a bitmap, so an empty slot reads
        // as null.
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
    }

    @Test
    public void searchPickAndDoneFillTheWidget() throws Exception {
        addApp("calc", "Calculator");
        addApp("cal", "Calendar");
        addApp("rec", "Call recorder");
        addApp("cam", "Camera");
        Start.license(FolderWidgetR.class);
        int id = Start.addWidget(FolderWidgetR.class);
        // Tapping slot 9 of the empty widget opens AppSelectionActivityR for this widget id.
        AppSelectionActivityR screen = open(AppSelectionActivityR.class, id, R.id.app_icon_9);

        screen.searchField.setText("cal");
        // "cal" matches Calculator, Calendar and Call recorder by label but not Camera.
        assertEquals(3, screen.listView.getCount());
        for (String label : new String[] {"Calculator", "Calendar", "Call recorder"}) {
            pick(screen.listView, label);
        }
        // Three picks against a cap of eight.
        assertEquals("3/8 apps selected", screen.countLabel.getText().toString());
        screen.doneButton.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Slots fill in pick order: Calculator takes slot 1, so Calendar (com.example.cal) is in
        // slot 2, and with three picks slot 4 stays empty.
        assertTrue(icon(id, R.id.app_icon_3) != null && icon(id, R.id.app_icon_4) == null);
        assertEquals("com.example.cal", tap(id, R.id.app_icon_2));
    }

    @Test
    public void aNinthPickIsRefusedAtTheCap() {
        for (int i = 1; i <= 9; i++) {
            addApp("app" + i, "App " + i);
        }
        // Built directly with widget id 7; no widget is placed because only the picker's own state
        // is checked.
        AppSelectionActivityR screen = Robolectric.buildActivity(AppSelectionActivityR.class,
                new Intent(context, AppSelectionActivityR.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        for (int i = 1; i <= 9; i++) {
            pick(screen.listView, "App " + i);
        }
        // The ninth pick is refused: the set stays at eight and the label switches to the maximum
        // message.
        assertEquals(8, screen.selectedPackages.size());
        assertFalse(screen.selectedPackages.contains("com.example.app9"));
        assertEquals("Maximum reached: 8/8 apps selected", screen.countLabel.getText().toString());
    }

    @Test
    public void cancelKeepsNothingAndConfirmSaves() throws Exception {
        addApp("mail", "Mail");
        Start.license(FolderWidgetVertical.class);
        int id = Start.addWidget(FolderWidgetVertical.class);

        AppSelectionActivityVertical screen = open(AppSelectionActivityVertical.class, id, R.id.plus_button);
        pick(screen.appList, "Mail");
        // Cancel returns RESULT_CANCELED and writes nothing under selected_apps_ plus the widget
        // id.
        screen.cancelButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(context.getSharedPreferences("FolderWidgetPrefs", 0).contains("selected_apps_" + id));

        // Reopening from the same plus button and confirming stores Mail, which then fills slot 1.
        screen = open(AppSelectionActivityVertical.class, id, R.id.plus_button);
        pick(screen.appList, "Mail");
        screen.confirmButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("com.example.mail", tap(id, R.id.app_icon_1));
    }

    @Test
    public void aChosenIconPackGivesThePacksIcons() throws Exception {
        addApp("cal", "Calendar");
        addApp("cam", "Camera");
        addIconPack();
        Start.license(FolderWidgetR.class);
        int id = Start.addWidget(FolderWidgetR.class);
        AppSelectionActivityR screen = open(AppSelectionActivityR.class, id, R.id.app_icon_9);

        // The installed pack is listed at position 1 under its label.
        assertEquals("Red pack", screen.iconPackSpinner.getItemAtPosition(1).toString());
        screen.iconPackSpinner.setSelection(1);
        // Drains the work the spinner's selection posts before any app is picked.
        shadowOf(Looper.getMainLooper()).idle();
        pick(screen.listView, "Calendar");
        pick(screen.listView, "Camera");
        screen.doneButton.performClick();

        // Calendar through its appfilter entry, Camera through a drawable named after its component.
        for (int slot : new int[] {R.id.app_icon_1, R.id.app_icon_2}) {
            Bitmap icon = icon(id, slot);
            // Both centre pixels must be red, the colour every drawable of the fake pack has.
            assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }
    }

    /** An ADW icon pack whose appfilter maps Calendar to its one (red) drawable. */
    private void addIconPack() throws Exception {
        // A minimal installed package with a label, so the picker can list the pack by name.
        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.example.pack";
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pack.packageName;
        pack.applicationInfo.nonLocalizedLabel = "Red pack";
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(pack);
        ComponentName themes = new ComponentName(pack.packageName, "com.example.pack.Themes");
        packages.addActivityIfNotPresent(themes);
        // The pack is found through an activity answering this THEMES intent action.
        packages.addIntentFilterForActivity(themes, new IntentFilter("org.adw.launcher.THEMES"));
        XmlPullParser appfilter = XmlPullParserFactory.newInstance().newPullParser();
        // A one-entry appfilter: Calendar's component maps to the drawable named red; Camera has
        // no entry.
        appfilter.setInput(new StringReader("<resources><item component=\"ComponentInfo{com.example.cal/com.example.cal.Main}\" drawable=\"red\"/></resources>"));
        Resources own = context.getResources();
        // The fake pack's Resources reuse the app's assets, metrics and configuration; only the
        // three overridden lookups answer for the pack.
        ShadowPackageManager.resources.put(pack.packageName, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Identifier 1 stands for appfilter and 2 for a drawable: red, or the name built
                // from Camera's component by lower-casing and turning dots and the slash into
                // underscores. Any other name gives 0, the not-found value of getIdentifier.
                return name.equals("appfilter") ? 1 : name.equals("red") || name.equals("com_example_cam_com_example_cam_main") ? 2 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                // XmlResourceParser is an interface, so a dynamic proxy forwards each call by name
                // and parameter types to the pull parser; close has no pull-parser counterpart and
                // simply returns null.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                        (proxy, method, args) -> method.getName().equals("close") ? null
                                : XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(appfilter, args));
            }

            @Override
            public Drawable getDrawable(int id) {
                // Every id resolves to a solid red drawable, so the appfilter path and the
                // component-name path yield the same colour.
                return new ColorDrawable(Color.RED);
            }
        });
    }
}
