/*
 * Implements BluetoothProfile.ServiceListener for battery widgets. When the profile proxy
 * connects, onServiceConnected picks one scan by mode and asks the proxy for its connected devices
 * through reflection. It keeps the address of each device that the chosen widget class accepts
 * while BLUETOOTH_CONNECT is granted, closes the proxy through the adapter and notifies lock. The
 * set, adapter and lock come from the creator and stay shared with it. onServiceDisconnected
 * dispatches on mode to handlers whose bodies are empty.
 */
package app.widget.battery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery2R;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery3;
import com.renroza.glass.widgets.componants.earbuds.EarBudsBattery3R;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery2;
import com.renroza.glass.widgets.componants.earbuds.WatchBattery2R;
import com.renroza.glass.widgets.componants.earbuds.WatchBatteryR;

import androidx.core.content.ContextCompat;

import java.util.Set;
import java.util.Iterator;
import java.util.List;

// Collects the addresses of connected devices accepted by the widget that "mode" selects,
// then wakes the thread waiting on "lock".
public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

    /**
     * Selects the accepting test: 1 EarBudsBattery2, 2 EarBudsBattery2R, 3
     * EarBudsBattery3, 4 EarBudsBattery3R, 6 WatchBattery, 7 WatchBattery2, 8
     * WatchBattery2R, and any other value WatchBatteryR.
     */
    public final int mode;

    /**
     * Passed to each widget test and used for the per-device permission check.
     */
    public final Context context;
    /**
     * Raw Set owned by the creator and filled in place with address strings; a device reported
     * twice adds one entry.
     */
    public final Set addresses;
    /**
     * Closes the profile proxy at the end of each scan, whether it succeeded or failed.
     */
    public final BluetoothAdapter adapter;
    /**
     * Monitor that each scan notifies once it has finished, whether or not it found devices.
     */
    public final Object lock;

    /**
     * Keeps the arguments as given, so the creator still shares the set and lock with this
     * listener.
     */
    public BluetoothProfileListener(Context context, Set addresses, BluetoothAdapter adapter, Object lock, int mode) {
        this.mode = mode;
        this.context = context;
        this.addresses = addresses;
        this.adapter = adapter;
        this.lock = lock;
    }


    /**
     * Disconnect handlers chosen by onServiceDisconnected. Each body is empty, so a disconnect
     * changes neither addresses nor lock.
     */
    private final void onEarBudsDisconnected(int profile) {
    }

    private final void onEarBuds2Disconnected(int profile) {
    }
    private final void onEarBuds2RDisconnected(int profile) {
    }
    private final void onEarBuds3Disconnected(int profile) {
    }

    private final void onEarBuds3RDisconnected(int profile) {
    }

    private final void onEarBudsRDisconnected(int profile) {
    }
    private final void onWatchDisconnected(int profile) {
    }
    private final void onWatch2Disconnected(int profile) {
    }


    private final void onWatch2RDisconnected(int profile) {
    }
    private final void onWatchRDisconnected(int profile) {
    }

    /**
     * Mode 6 scan, accepting devices that WatchBattery.isWatchDevice approves and logging each one
     * found. The other helper scans and the inline ones follow the same steps and differ only in
     * the test and the log tag.
     */
    private final void addWatchDevices(int profile, BluetoothProfile proxy) {
        try {
            // getMethod finds the public getConnectedDevices on the proxy's runtime class. A
            // missing method, a failure inside it or a failed cast lands in the catch.
            Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
            // A null result skips the loop and leaves addresses as it was.
            if (devices != null) {
                Iterator iterator = ((List) devices).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    BluetoothDevice device = (BluetoothDevice) next;
                    // Checked again for each device; 0 is PackageManager.PERMISSION_GRANTED.
                    // Without the grant, every device is skipped silently.
                    if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (WatchBattery.isWatchDevice(device, this.context)) {
                            addresses.add(device.getAddress());
                            // getName is reached only after the permission check above has passed.
                            Log.d("WatchBatteryWidget", "✅ Active watch found: " + device.getName());
                        }
                    }
                }
            }

            // Closed as soon as the list has been read.
            this.adapter.closeProfileProxy(profile, proxy);
        } catch (Exception e) {
            Log.e("WatchBatteryWidget", "⚠️ Error getting connected devices", e);
            // Closed on the failure path too, so the proxy is released whichever way the scan
            // ends.
            this.adapter.closeProfileProxy(profile, proxy);
        }

        // Outside the try, so the waiter is woken even after an error. notify needs the lock's
        // monitor, hence the synchronized block, and it wakes just one waiting thread.
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /**
     * Mode 7 scan, with WatchBattery2.isWatchDevice as the test and its own log tag.
     */
    private final void addWatch2Devices(int profile, BluetoothProfile proxy) {
        try {
            Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
            if (devices != null) {
                Iterator iterator = ((List) devices).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    BluetoothDevice device = (BluetoothDevice) next;
                    if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (WatchBattery2.isWatchDevice(device, this.context)) {
                            addresses.add(device.getAddress());
                            Log.d("WatchBattery2Widget", "✅ Active watch found: " + device.getName());
                        }
                    }
                }
            }

            this.adapter.closeProfileProxy(profile, proxy);
        } catch (Exception e) {
            Log.e("WatchBattery2Widget", "⚠️ Error getting connected devices", e);
            this.adapter.closeProfileProxy(profile, proxy);
        }

        synchronized (this.lock) {
            this.lock.notify();
        }
    }


    /**
     * Mode 8 scan, with WatchBattery2R.isWatchDevice as the test and its own log tag.
     */
    private final void addWatch2RDevices(int profile, BluetoothProfile proxy) {
        try {
            Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
            if (devices != null) {
                Iterator iterator = ((List) devices).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    BluetoothDevice device = (BluetoothDevice) next;
                    if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (WatchBattery2R.isWatchDevice(device, this.context)) {
                            addresses.add(device.getAddress());
                            Log.d("WatchBattery2RWidget", "✅ Active watch found: " + device.getName());
                        }
                    }
                }
            }

            this.adapter.closeProfileProxy(profile, proxy);
        } catch (Exception e) {
            Log.e("WatchBattery2RWidget", "⚠️ Error getting connected devices", e);
            this.adapter.closeProfileProxy(profile, proxy);
        }

        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /**
     * Mode 3 scan using EarBudsBattery3.isEarbuds. Unlike the watch scans, it logs only errors,
     * not the devices it accepts.
     */
    private final void addEarBuds3Devices(int profile, BluetoothProfile proxy) {
        try {
            Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
            if (devices != null) {
                Iterator iterator = ((List) devices).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    BluetoothDevice device = (BluetoothDevice) next;
                    if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (EarBudsBattery3.isEarbuds(device, this.context)) {
                            addresses.add(device.getAddress());
                        }
                    }
                }
            }

            this.adapter.closeProfileProxy(profile, proxy);
        } catch (Exception e) {
            Log.e("EarBudsBattery3Widget", "⚠️ Error getting A2DP devices", e);
            this.adapter.closeProfileProxy(profile, proxy);
        }

        synchronized (this.lock) {
            this.lock.notify();
        }
    }
    /**
     * Mode 4 scan using EarBudsBattery3R.isEarbudsDevice; it also logs only errors.
     */
    private final void addEarBuds3RDevices(int profile, BluetoothProfile proxy) {
        try {
            Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
            if (devices != null) {
                Iterator iterator = ((List) devices).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    BluetoothDevice device = (BluetoothDevice) next;
                    if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (EarBudsBattery3R.isEarbudsDevice(device, this.context)) {
                            addresses.add(device.getAddress());
                        }
                    }
                }
            }

            this.adapter.closeProfileProxy(profile, proxy);
        } catch (Exception e) {
            Log.e("EarBudsBattery3RWidget", "⚠️ Error getting A2DP devices", e);
            this.adapter.closeProfileProxy(profile, proxy);
        }

        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /**
     * Runs one scan chosen by mode. Modes 0 and 5 have no case here and get the WatchBatteryR
     * scan, even though onServiceDisconnected treats them separately.
     */
    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Modes 1 and 2 are handled inline. Every case returns after its own notify, so no second
        // scan or notify runs.
        switch (this.mode) {
            // Mode 1: the shared scan steps, with EarBudsBattery2.isEarbudsDevice as the test.
            case 1:
                try {
                    Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
                    if (devices != null) {
                        Iterator iterator = ((List) devices).iterator();

                        while (iterator.hasNext()) {
                            Object next = iterator.next();
                            BluetoothDevice device = (BluetoothDevice) next;
                            if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                                if (EarBudsBattery2.isEarbudsDevice(device, this.context)) {
                                    this.addresses.add(device.getAddress());
                                }
                            }
                        }
                    }

                    this.adapter.closeProfileProxy(profile, proxy);
                } catch (Exception e) {
                    Log.e("EarBudsBattery2Widget", "⚠️ Error getting A2DP devices", e);
                    this.adapter.closeProfileProxy(profile, proxy);
                }

                synchronized (this.lock) {
                    this.lock.notify();
                }

                return;
            // Mode 2: the same steps, with EarBudsBattery2R.isEarbudsDevice as the test.
            case 2:
                try {
                    Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
                    if (devices != null) {
                        Iterator iterator = ((List) devices).iterator();

                        while (iterator.hasNext()) {
                            Object next = iterator.next();
                            BluetoothDevice device = (BluetoothDevice) next;
                            if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                                if (EarBudsBattery2R.isEarbudsDevice(device, this.context)) {
                                    this.addresses.add(device.getAddress());
                                }
                            }
                        }
                    }

                    this.adapter.closeProfileProxy(profile, proxy);
                } catch (Exception e) {
                    Log.e("EarBudsBattery2RWidget", "⚠️ Error getting A2DP devices", e);
                    this.adapter.closeProfileProxy(profile, proxy);
                }

                synchronized (this.lock) {
                    this.lock.notify();
                }

                return;
            // Modes 3, 4, 6, 7 and 8 go to the helpers above, each of which closes the proxy and
            // notifies on its own.
            case 3:
                addEarBuds3Devices(profile, proxy);
                return;
            case 4:
                addEarBuds3RDevices(profile, proxy);
                return;
            case 6:
                addWatchDevices(profile, proxy);
                return;
            case 7:
                addWatch2Devices(profile, proxy);
                return;
            case 8:
                addWatch2RDevices(profile, proxy);
                return;
            // Any other mode leaves the switch and falls into the WatchBatteryR scan
            // below.
            default:
        }
        // Scan for every mode without a case. It tests with WatchBatteryR.isWatchDevice and logs
        // each accepted device by name.
        try {
            Object devices = proxy.getClass().getMethod("getConnectedDevices").invoke(proxy);
            if (devices != null) {
                Iterator iterator = ((List) devices).iterator();

                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    BluetoothDevice device = (BluetoothDevice) next;
                    if (ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT") == 0) {
                        if (WatchBatteryR.isWatchDevice(device, this.context)) {
                            addresses.add(device.getAddress());
                            Log.d("WatchBatteryRWidget", "✅ Active watch found: " + device.getName());
                        }
                    }
                }
            }

            this.adapter.closeProfileProxy(profile, proxy);
        } catch (Exception e) {
            Log.e("WatchBatteryRWidget", "⚠️ Error getting connected devices", e);
            this.adapter.closeProfileProxy(profile, proxy);
        }

        synchronized (this.lock) {
            this.lock.notify();
        }
    }


    /**
     * Maps each mode from 0 to 8 to its own handler and any other value to onWatchRDisconnected.
     * Nothing is closed or notified here.
     */
    @Override
    public final void onServiceDisconnected(int profile) {
        switch (this.mode) {
            case 0:
                onEarBudsDisconnected(profile);
                break;
            case 1:
                onEarBuds2Disconnected(profile);
                break;
            case 2:
                onEarBuds2RDisconnected(profile);
                break;
            case 3:
                onEarBuds3Disconnected(profile);
                break;

            case 4:
                onEarBuds3RDisconnected(profile);
                break;

            case 5:
                onEarBudsRDisconnected(profile);
                break;

            case 6:
                onWatchDisconnected(profile);
                break;

            case 7:
                onWatch2Disconnected(profile);
                break;

            case 8:
                onWatch2RDisconnected(profile);
                break;

            default:
                onWatchRDisconnected(profile);

        }
    }

}
