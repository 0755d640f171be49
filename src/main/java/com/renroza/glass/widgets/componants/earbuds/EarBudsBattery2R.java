/*
 * Backs a home-screen widget that shows the battery level and name of one connected Bluetooth
 * earbuds device. onUpdate and onAppWidgetOptionsChanged both call getEarbudsBattery, which turns
 * permission, adapter, pairing and connection state into a WidgetEntry holding a percentage or -1
 * plus a label, then pass that entry and the widget's size options to updateWidgetViews.
 * getEarbudsBattery builds a set of connected addresses from an A2DP profile proxy and from audio
 * output devices, then walks the bonded devices that pass isEarbudsDevice and reads a level
 * through reflection. updateWidgetViews reads colours and sizing from default SharedPreferences
 * and draws the percentage and label as bitmaps scaled to the widget's size.
 */
package com.renroza.glass.widgets.componants.earbuds;

import app.widget.battery.BluetoothProfileListener;
import app.widget.battery.WidgetEntry;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorB;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class EarBudsBattery2R extends AppWidgetProvider {
    /**
     * Defaults used by updateWidgetViews when the colour preferences are unset: yellow for
     * widget_bg_color and black for widget_icon_color.
     */
    public static final int YELLOW_COLOR = Color.parseColor("#f5ca00");
    public static final int BLACK_COLOR = Color.parseColor("#000000");
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Called before the loop, so the service start is requested once per onUpdate call rather
        // than once per widget.
        ServiceHelper.startServiceIfNotStarted(context, EarBudsBattery2R.class, ThemeCheckerService.class);
        // Battery state is queried again for each id, so every widget in the pass gets its own
        // fresh WidgetEntry.
        for (int widgetId : appWidgetIds) {
            // The options carry this widget's current minimum width and height, and
            // updateWidgetViews derives every size from them.
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            // Always get battery info, even without permission
            WidgetEntry earbuds = getEarbudsBattery(context);
            updateWidgetViews(context, appWidgetManager, widgetId, earbuds, options);
        }
    }
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Runs when the widget is resized; the new options are passed straight through so the
        // scale factor in updateWidgetViews uses the new bounds.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Always get battery info, even without permission
        WidgetEntry earbuds = getEarbudsBattery(context);
        updateWidgetViews(context, appWidgetManager, appWidgetId, earbuds, newOptions);
    }
    /**
     * Returns the result of the first check that applies, in order. Missing BLUETOOTH_CONNECT
     * gives "Tap to enable", an absent or disabled adapter gives "Bluetooth Off", and no bonds
     * gives "No Earbuds". The first connected earbuds device gives its level, or -1 when the level
     * can't be read, together with its name. Otherwise the result is "No Earbuds" or "Not
     * Connected", depending on whether any bonded device passes isEarbudsDevice. Every -1 return
     * carries only a label.
     */
    public static WidgetEntry getEarbudsBattery(Context context) {
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        // If permissions are missing, show clickable "Tap to enable"
        if (!hasBluetoothPermission) {
            Log.d("EarBudsBattery2RWidget", "⚠️ Missing Bluetooth permissions");
            return new WidgetEntry(-1, "Tap to enable");
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d("EarBudsBattery2RWidget", "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Bluetooth Off");
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            Log.d("EarBudsBattery2RWidget", "⚠️ No paired devices found");
            return new WidgetEntry(-1, "No Earbuds");
        }
        // Addresses gathered from the two sources below are consulted only when the reflective
        // isConnected call fails.
        Set<String> connectedDeviceAddresses = new HashSet<>();
        try {
            // This throws ClassNotFoundException when the class is absent, and the outer catch
            // turns that into a log entry, so the A2DP source adds nothing.
            Class.forName("android.bluetooth.BluetoothA2dp");
            Method getProfileProxy = BluetoothAdapter.class.getMethod(
                    "getProfileProxy", Context.class, BluetoothProfile.ServiceListener.class, int.class);
            Set<String> a2dpConnectedDevices = new HashSet<>();
            Object lock = new Object();
            // The listener is handed the shared set and lock, and the profile id passed here is
            // the one the error log names as A2DP. A false return skips the wait and adds nothing.
            boolean success = (boolean) getProfileProxy.invoke(
                    bluetoothAdapter, context, new BluetoothProfileListener(
                            context,
                            a2dpConnectedDevices, bluetoothAdapter, lock, 2
                    ), 2
            );
            if (success) {
                // Off the main looper this waits up to 1000 ms and returns earlier only if
                // something notifies on lock. An interrupt is swallowed, and whatever the set
                // holds by then is used.
                synchronized (lock) {
                    try {
                        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000); // On the main looper the proxy answers only after this call.
                    } catch (InterruptedException e) {
                        // Interrupted
                    }
                }
                connectedDeviceAddresses.addAll(a2dpConnectedDevices);
            }
        } catch (Exception e) {
            Log.e("EarBudsBattery2RWidget", "⚠️ Error accessing A2DP profile", e);
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Only output devices of the two Bluetooth audio types are checked. An address is
            // accepted only if a bonded device with the same address also passes isEarbudsDevice,
            // and the inner loop stops at the first such match.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    try {
                        // getAddress is invoked reflectively; any failure is logged and that audio
                        // device is skipped.
                        String address = (String) device.getClass().getMethod("getAddress").invoke(device);
                        if (address != null) {
                            for (BluetoothDevice pairedDevice : pairedDevices) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                    if (pairedDevice.getAddress().equals(address) && isEarbudsDevice(pairedDevice, context)) {
                                        connectedDeviceAddresses.add(address);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("EarBudsBattery2RWidget", "⚠️ Cannot get audio device address", e);
                    }
                }
            }
        }
        // When several earbuds are connected, the iteration order of the bonded set decides which
        // one is shown, because the first connected device returns at once.
        for (BluetoothDevice device : pairedDevices) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (!isEarbudsDevice(device, context)) continue;
            try {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                boolean isConnected = false;
                // The reflective isConnected result takes priority; the collected address set is
                // used only when that call throws.
                try {
                    java.lang.reflect.Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (boolean) isConnectedMethod.invoke(device);
                } catch (Exception e) {
                    isConnected = connectedDeviceAddresses.contains(deviceAddress);
                }
                if (isConnected) {
                    // The level stays null when getBatteryLevel is missing or fails, which sends
                    // control into the alternative method names below.
                    Integer batteryLevel = null;
                    try {
                        java.lang.reflect.Method method = device.getClass().getMethod("getBatteryLevel");
                        batteryLevel = (Integer) method.invoke(device);
                    } catch (Exception e) {
                        Log.d("EarBudsBattery2RWidget", "⚠️ getBatteryLevel failed, trying alternatives");
                    }
                    // Tries the names in order, and the first method returning a non-negative
                    // Integer wins. Only NoSuchMethodException moves on to the next name;
                    // any other exception ends the whole list through the outer catch.
                    if (batteryLevel == null || batteryLevel < 0) {
                        try {
                            Class<?> deviceClass = device.getClass();
                            String[] methods = {"getBatteryLevel", "getBattery", "getBatteryInfo",
                                              "getHeadsetBattery", "getAccessoryBattery"};
                            for (String methodName : methods) {
                                try {
                                    java.lang.reflect.Method method = deviceClass.getMethod(methodName);
                                    Object result = method.invoke(device);
                                    if (result instanceof Integer && (Integer) result >= 0) {
                                        batteryLevel = (Integer) result;
                                        break;
                                    }
                                } catch (NoSuchMethodException e) {
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("EarBudsBattery2RWidget", "⚠️ Error trying alternative battery methods", e);
                        }
                    }
                    // Out-of-range values are reported as -1 with the device name. A level of 85
                    // yields (85, name), while -1 or 255 yields (-1, name), with "Connected
                    // Earbuds" used when the name is null.
                    if (batteryLevel == null || batteryLevel < 0 || batteryLevel > 100) {
                        String displayName = deviceName != null ? deviceName : "Connected Earbuds";
                        return new WidgetEntry(-1, displayName);
                    } else {
                        String displayName = deviceName != null ? deviceName : "Unknown Earbuds";
                        return new WidgetEntry(batteryLevel, displayName);
                    }
                }
            } catch (Exception e) {
                // An exception for one device is logged and the loop moves on to the next bonded
                // device.
                Log.e("EarBudsBattery2RWidget", "⚠️ Error processing device", e);
            }
        }
        // This is reached only when no earbuds device returned above, and this second scan decides
        // between the two final labels.
        boolean hasEarbudsPaired = false;
        for (BluetoothDevice device : pairedDevices) {
            if (isEarbudsDevice(device, context)) {
                hasEarbudsPaired = true;
                break;
            }
        }
        if (!hasEarbudsPaired) {
            Log.d("EarBudsBattery2RWidget", "⚠️ No earbuds found in paired devices");
            return new WidgetEntry(-1, "No Earbuds");
        }
        Log.d("EarBudsBattery2RWidget", "⚠️ No connected earbuds found");
        return new WidgetEntry(-1, "Not Connected");
    }
    /**
     * Returns true at the first of three tests that matches, in order: a name keyword, a device
     * class, then a service UUID. Without BLUETOOTH_CONNECT it returns false before touching the
     * device.
     */
    public static boolean isEarbudsDevice(BluetoothDevice device, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            String name = device.getName();
            if (name != null) {
                // Lowercasing makes the keyword test case-insensitive, and contains makes it a
                // substring test. "Galaxy Buds2" matches at "buds" before "galaxy buds" is
                // reached, and broad words such as "audio" or "sound" also match a name like "Car
                // Audio".
                name = name.toLowerCase();
                String[] earbudsIdentifiers = {"airpods", "earbuds", "headphones", "headset", "buds", "pods",
                        "galaxy buds", "pixel buds", "jabra", "sony", "bose", "beats", "sennheiser", "audio",
                        "sound", "music", "jbl", "skullcandy", "anker", "soundcore", "oneplus buds",
                        "realme buds", "mi earbuds", "redmi earbuds", "nothing ear", "oppo enco",
                        "vivo tws", "boat", "noise", "ptron", "boult", "wings", "lifestyle",
                        "gaming headset"};
                for (String identifier : earbudsIdentifiers) {
                    if (name.contains(identifier)) {
                        return true;
                    }
                }
            }
            // A null name skips straight to this test. Any exception while reading the class lands
            // in the outer catch, which returns false without trying the UUID test.
            int deviceClass = 0x40000 | device.getBluetoothClass().getDeviceClass(); // the values below carry 0x4 above the class
            if (deviceClass == 0x40404 ||
                deviceClass == 0x40408 ||
                deviceClass == 0x40410 ||
                deviceClass == 0x40414 ||
                deviceClass == 0x40418 ||
                deviceClass == 0x4041C ||
                deviceClass == 0x40428) {
                return true;
            }
            try {
                // getUuids is invoked reflectively; a null array or a failed call leaves the
                // result false. Each string is uppercased so the two hex prefixes match whatever
                // the case.
                java.lang.reflect.Method getUuidsMethod = device.getClass().getMethod("getUuids");
                ParcelUuid[] uuids = (ParcelUuid[]) getUuidsMethod.invoke(device);
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        String uuidString = uuid.toString().toUpperCase();
                        if (uuidString.contains("0000110D") ||
                            uuidString.contains("0000110B")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("EarBudsBattery2RWidget", "Could not check UUIDs for device: " + name);
            }
        } catch (Exception e) {
            Log.e("EarBudsBattery2RWidget", "Error checking if device is earbuds", e);
        }
        return false;
    }
    /**
     * Builds the widget's RemoteViews from preferences and the entry, then pushes them through
     * appWidgetManager. The "EarBudsBattery2R" preference chooses between the preview layout and
     * the battery layout, and colours, click targets and sizes are applied on top of either.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetEntry entry, Bundle options) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int blackWhiteColor = preferences.getInt("black_white_mode_color", Color.BLACK);
        int WidgetIconColor = preferences.getInt("widget_icon_color", BLACK_COLOR);
        int WidgetBackgroundColor = preferences.getInt("widget_bg_color", YELLOW_COLOR);
        int MinHeightTreshold = preferences.getInt("widget_min_height_threshold", 145);
        int MaxWidthScaling = preferences.getInt("widget_max_width_for_scaling", 200);
        RemoteViews remoteViews;
        // When this is false, the preview layout is shown and tapping it opens the app's store
        // page. When it is true, the battery layout is used and improve_visibility toggles its
        // overlay.
        boolean instance = preferences.getBoolean("EarBudsBattery2R", false);
        if (!instance) {
           remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_preview);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.img_gif_preview, pendingIntent);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_earbudsbattery);
            boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
            if (improveVisibility){
                remoteViews.setViewVisibility(R.id.visibilityOverlay, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.visibilityOverlay, View.GONE);
            }
        }
        // Alpha is forced to 255, so a stored colour with transparency still renders opaque; only
        // its RGB channels are kept.
        int widgetIconColor = Color.argb(255, Color.red(WidgetIconColor), Color.green(WidgetIconColor), Color.blue(WidgetIconColor));
        int widgetBackgroundColor = Color.argb(255, Color.red(WidgetBackgroundColor), Color.green(WidgetBackgroundColor), Color.blue(WidgetBackgroundColor));
        int BWWidgetColor = Color.argb(255, Color.red(blackWhiteColor), Color.green(blackWhiteColor), Color.blue(blackWhiteColor));

        // widget_icon_color tints imgBackground, and widget_bg_color tints imgImportanceCircle.
        remoteViews.setInt(R.id.imgBackground, "setColorFilter", widgetIconColor);
        remoteViews.setInt(R.id.imgImportanceCircle, "setColorFilter", widgetBackgroundColor);
        PendingIntent permissionIntent = null;
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasBluetoothPermission) {
            // Using appWidgetId as the request code keeps a separate PendingIntent for each
            // widget, so FLAG_UPDATE_CURRENT on one widget doesn't replace another's intent.
            // Without permission, a tap opens MainActivity's permission intent for BLUETOOTH; with
            // it, a tap opens the system Bluetooth settings.
            permissionIntent = PendingIntent.getActivity(context, appWidgetId,
                    MainActivity.createPermissionIntent(context, EarBudsBattery2R.class.getName(), "BLUETOOTH"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            permissionIntent = PendingIntent.getActivity(context, appWidgetId, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.immagine_batteria, permissionIntent);
        remoteViews.setOnClickPendingIntent(R.id.imgBackground, permissionIntent);
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // Widgets shorter than widget_min_height_threshold use their width capped at
            // widget_max_width_for_scaling, and others use their smaller side. With the defaults
            // 145 and 200, 250x110 gives 200, 180x160 gives 160 and 300x300 gives 300.
            float optionscaleFactor = minHeight < MinHeightTreshold ? Math.min(minWidth, MaxWidthScaling) : Math.min(minWidth, minHeight);
            remoteViews.setViewLayoutHeight(R.id.imgBackground, optionscaleFactor, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.imgBackground, optionscaleFactor, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutHeight(R.id.imgImportanceCircle, optionscaleFactor, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutWidth(R.id.imgImportanceCircle, optionscaleFactor, TypedValue.COMPLEX_UNIT_DIP);
            // Margins and text sizes are fixed fractions of the factor. At 200, the label margin
            // is 20 dp and the percentage margin 8 dp, and the text creators receive 40 for the
            // percentage and 16 for the label.
            remoteViews.setViewLayoutMargin(R.id.batteryLabel, RemoteViews.MARGIN_START, optionscaleFactor * 0.1f, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.immagine_batteria, RemoteViews.MARGIN_START, optionscaleFactor * 0.04f, TypedValue.COMPLEX_UNIT_DIP);
            String batteryText;
            // A code of -1 means there is no reading, so the bar is emptied and "00%" is drawn in
            // place of a number. Any other code is drawn as given, so 85 becomes "85%" on a bar
            // filled 85 of 100.
            if (entry.code == -1) {
                remoteViews.setProgressBar(R.id.batteryProgressBar, 100, 0, false);
                batteryText = "00%";
            } else {
                remoteViews.setProgressBar(R.id.batteryProgressBar, 100, entry.code, false);
                batteryText = entry.code + "%";
            }
            // The percentage and the label are rendered to bitmaps by two separate helpers and set
            // as images.
            Bitmap bitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    batteryText,
                    optionscaleFactor * 0.2f,
                    15,
                    17,
                    false
            );
            remoteViews.setImageViewBitmap(R.id.immagine_batteria, bitmap);
            Bitmap textBitmap = TextBitmapCreatorB.createTextBitmap(
                    context,
                    entry.label,
                    optionscaleFactor * 0.08f,
                    15,
                    17,
                    false
            );
            remoteViews.setImageViewBitmap(R.id.batteryLabel, textBitmap);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
