/*
 * Tests the earbuds battery widget and its static helpers against Robolectric's Bluetooth shadows.
 * setUp grants BLUETOOTH_CONNECT and turns the adapter on. Each test then overrides what it needs,
 * sets bonded devices built by device(), and adds the licensed widget. Assertions read the
 * progress bar and compare text images with what TextBitmapCreator and TextBitmapCreatorB draw.
 * device() and bitmap() are static so WatchBatteryTest can import them.
 */
package com.renroza.glass.widgets.componants.earbuds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EarBudsBattery2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The granted permission and the enabled adapter are the defaults. The off-adapter and
        // no-permission tests reverse them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A bonded device with the given name (or none) and full class of device (or none). */
    static BluetoothDevice device(String address, String name, int deviceClass, boolean connected, int battery) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // A class of 0 leaves the device with no class set. BluetoothClass has no public
        // constructor, so it is built by reflection.
        if (deviceClass != 0) {
            shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        }
        shadowOf(device).setConnected(connected);
        shadowOf(device).setBatteryLevel(battery);
        return device;
    }

    static Bitmap bitmap(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void connectedEarbudsAt80ShowTheirLevel() throws Exception {
        // The single bonded device has no class, so only its name can mark it as earbuds.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device("00:11:22:33:44:55", "Galaxy Buds", 0, true, 80)));
        Start.license(EarBudsBattery2.class);
        View widget = Start.widgetView(Start.addWidget(EarBudsBattery2.class));

        // The bar's progress equals the reported battery level, 80.
        assertEquals(80, ((ProgressBar) widget.findViewById(R.id.progress_bar_horizontal)).getProgress());
        // The level is drawn as the text "80%", and the device name is drawn with the other text
        // helper.
        assertTrue(bitmap(widget, R.id.battery_percentage).sameAs(TextBitmapCreator.createTextBitmap(app, "80%", 110 * 0.2f, 15, 17, false)));
        assertTrue(bitmap(widget, R.id.textViewSampleText).sameAs(TextBitmapCreatorB.createTextBitmap(app, "Galaxy Buds", 110 * 0.08f, 15, 17, false)));
    }

    @Test
    public void bluetoothOffShowsBluetoothOff() throws Exception {
        // Overrides setUp before the widget is added, so the widget's first draw sees the adapter
        // off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Start.license(EarBudsBattery2.class);
        View widget = Start.widgetView(Start.addWidget(EarBudsBattery2.class));

        assertTrue(bitmap(widget, R.id.textViewSampleText).sameAs(TextBitmapCreatorB.createTextBitmap(app, "Bluetooth Off", 110 * 0.08f, 15, 17, false)));
        // With the adapter off, the bar stays at 0.
        assertEquals(0, ((ProgressBar) widget.findViewById(R.id.progress_bar_horizontal)).getProgress());
    }

    @Test
    public void withoutPermissionTheTapOpensThePermissionLaunch() throws Exception {
        // Revokes the grant made in setUp, so the widget shows its enable prompt.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Start.license(EarBudsBattery2.class);
        View widget = Start.widgetView(Start.addWidget(EarBudsBattery2.class));
        assertTrue(bitmap(widget, R.id.textViewSampleText).sameAs(TextBitmapCreatorB.createTextBitmap(app, "Tap to enable", 110 * 0.08f, 15, 17, false)));

        // Tapping the icon must open MainActivity with "permission_type" set to "BLUETOOTH".
        widget.findViewById(R.id.iv_icon_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("BLUETOOTH", started.getStringExtra("permission_type"));
    }

    @Test
    public void earbudsAreTakenByNameClassOrAudioService() {
        // A headset with no telling name is known by its class of device.
        assertTrue(EarBudsBattery2.isEarbudsDevice(device("00:00:00:00:00:01", "WH-1000XM4", 0x240418, true, 50), app));
        // This device's name does not identify it as earbuds. Its UUID is set before the check, so
        // the device is judged with that service listed.
        BluetoothDevice sink = device("00:00:00:00:00:02", "XY-7", 0x1F00, true, 50);
        shadowOf(sink).setUuids(new ParcelUuid[] {ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        assertTrue(EarBudsBattery2.isEarbudsDevice(sink, app));
        // A connected device whose name and class do not match is rejected.
        assertFalse(EarBudsBattery2.isEarbudsDevice(device("00:00:00:00:00:03", "Keyboard K380", 0x0540, true, 50), app));
    }

    @Test
    public void pairedButDisconnectedEarbudsShowNotConnected() {
        // One set of earbuds is paired but not connected, and the connected device is not earbuds,
        // so neither supplies a level.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(
                device("00:00:00:00:00:04", "Pixel Buds", 0, false, 50),
                device("00:00:00:00:00:05", "Keyboard K380", 0x0540, true, 50)));
        assertEquals("Not Connected", EarBudsBattery2.getEarbudsBattery(app).label);
    }
}
