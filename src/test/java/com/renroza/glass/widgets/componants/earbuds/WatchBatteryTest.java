/*
 * Tests the watch battery widgets, reusing device() and bitmap() from EarBudsBattery2Test. A
 * connected watch makes the widget show its battery as "65%" and the current hour in 12-hour form.
 * Moving the default time zone by an hour and sending a time tick redraws the hour. It also checks
 * the isWatchDevice helpers of WatchBattery and WatchBattery2, and the fallback label of
 * WatchBatteryR.
 */
package com.renroza.glass.widgets.componants.earbuds;

import static com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2Test.bitmap;
import static com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2Test.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TextBitmapCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchBatteryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Clears the static time receiver, then grants the permission and enables the adapter, so
        // the widget can read bonded devices.
        WatchBattery.timeReceiver = null;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void connectedWatchShowsItsBatteryAndTheTime() throws Exception {
        // The watch has no class set, so only its name identifies it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device("00:11:22:33:44:66", "Galaxy Watch6", 0, true, 65)));
        Start.license(WatchBattery.class);
        int id = Start.addWidget(WatchBattery.class);
        View widget = Start.widgetView(id);

        assertTrue(bitmap(widget, R.id.glass_layout_cellhvam_medium_MaterialForegroundImage_1003)
                .sameAs(TextBitmapCreator.createTextBitmap(app, "65%", 110 * 0.16f, 15, 17, false)));
        // Formatted with "hh" in the default zone, the same 12-hour form the widget draws.
        String hour = new SimpleDateFormat("hh", Locale.getDefault()).format(new Date());
        Bitmap before = bitmap(widget, R.id.glass_widgets_text_hour);
        assertTrue(before.sameAs(TextBitmapCreator.createTextBitmap(app, hour, 110 * 0.105f, 46, 17, false)));

        // An hour later on the wall clock, the time tick redraws the hour.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (zone.getRawOffset() >= 0 ? "-" : "+") + "01:00"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the view again after the tick, then compares it with the bitmap taken before.
        assertFalse(before.sameAs(bitmap(Start.widgetView(id), R.id.glass_widgets_text_hour)));
    }

    @Test
    public void watchesAreTakenByNameOrWearableClass() {
        // A watch name alone is enough, even with no class set.
        assertTrue(WatchBattery.isWatchDevice(device("00:00:00:00:00:01", "Pixel Watch 2", 0, true, 50), app));
        // With a name that identifies nothing, the class alone makes this device count as a watch.
        assertTrue(WatchBattery2.isWatchDevice(device("00:00:00:00:00:02", "XY-7", 0x000704, true, 50), app));
        // Carries the same class as the device above but an earbuds name, and is rejected.
        assertFalse(WatchBattery.isWatchDevice(device("00:00:00:00:00:03", "Galaxy Buds", 0x000704, true, 50), app));
        // This test sets no bonded devices, so the label falls back to "Not Connected".
        assertEquals("Not Connected", WatchBatteryR.getBatteryInfo(app).label);
    }
}
