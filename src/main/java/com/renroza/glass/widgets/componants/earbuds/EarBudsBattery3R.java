/*
 * Turns the battery level of a connected Bluetooth audio device into a home-screen widget. Both
 * update callbacks call getEarbudsBattery and pass its result, with the widget's size options, to
 * updateWidget. getEarbudsBattery checks permission and adapter state, gathers connected addresses
 * from an A2DP proxy and from audio outputs, then scans bonded devices that pass isEarbudsDevice
 * and reads a battery level by reflection. The result is a WidgetEntry of a code and a label,
 * where -1 means no percentage to show. updateWidget reads the default shared preferences for a
 * theme flag, colours and size thresholds, then builds the RemoteViews and pushes them.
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
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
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

import utils.WidgetUtils;

public class EarBudsBattery3R extends AppWidgetProvider {
    private static final String TAG = "EarBudsBattery3RWidget";
    /**
     * Used as the fallback for the "widget_icon_color" preference in updateWidget; alpha is forced
     * to 255 there anyway.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    /**
     * Fallback for "widget_bg_color" when the user has not picked a background colour.
     */
    public static final int defaultBackgroundColor = Color.parseColor("#f5ca00");
    /**
     * A resize gives new min width and height, so the battery is queried again and the widget is
     * redrawn at the new scale.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        WidgetEntry earbudsInfo = getEarbudsBattery(context);
        updateWidget(context, appWidgetManager, appWidgetId, earbudsInfo, newOptions);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Started once per update pass, before any widget is drawn, whatever the number of ids.
        ServiceHelper.startServiceIfNotStarted(context, EarBudsBattery3R.class, ThemeCheckerService.class);

        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The battery is queried again for each widget id, so every instance reflects the
            // state at its own redraw.
            WidgetEntry info = getEarbudsBattery(context);
            updateWidget(context, appWidgetManager, appWidgetId, info, options);
        }
    }

    /**
     * Checks run in a fixed order and the first failing one decides the label: permission,
     * adapter, bonded set, then the per-device scan. Every failure path returns code -1 and only a
     * connected device with a level in 0..100 yields a real percentage.
     */
    public static WidgetEntry getEarbudsBattery(Context context) {
        // Check permission first
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "⚠️ Missing Bluetooth permissions");
            // This label is shown on the widget, and updateWidget makes the same permission test
            // to send taps to the permission screen instead of Bluetooth settings.
            return new WidgetEntry(-1, "Tap to enable");
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Bluetooth Off");
        }

        // Every later step works only on bonded devices, so a connected but unpaired device is
        // never reported.
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            Log.d(TAG, "⚠️ No paired devices found");
            return new WidgetEntry(-1, "No Earbuds");
        }

        // Try to get connected devices through different methods
        Set<String> connectedDeviceAddresses = new HashSet<>();

        // Method 1: BluetoothProfile (A2DP)
        try {
            // Fails fast with an exception if the class is absent, which lands in the catch below
            // and skips this source.
            Class.forName("android.bluetooth.BluetoothA2dp");
            Class<?>[] paramTypes = {Context.class, BluetoothProfile.ServiceListener.class, int.class};
            Method getProfileProxy = BluetoothAdapter.class.getMethod("getProfileProxy", paramTypes);

            Set<String> profileConnectedDevices = new HashSet<>();
            Object lock = new Object();

            // The listener shares profileConnectedDevices and lock with this method; the 4 is
            // passed as given.
            BluetoothProfileListener listener = new BluetoothProfileListener(
                    context, profileConnectedDevices, bluetoothAdapter, lock, 4);

            Object[] params = {context, listener, BluetoothProfile.A2DP};
            // A false result means no proxy request was made, so the set stays empty and nothing
            // is waited on.
            boolean success = (Boolean) getProfileProxy.invoke(bluetoothAdapter, params);

            if (success) {
                synchronized (lock) {
                    try {
                        // On a background thread this blocks at most one second on lock, so a slow
                        // or absent reply costs at most that delay.
                        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000); // On the main looper the proxy answers only after this call.
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                // Whatever the listener has put in the set by now is kept; after a timeout it may
                // be empty.
                connectedDeviceAddresses.addAll(profileConnectedDevices);
            }
        } catch (Exception e) {
            Log.e(TAG, "⚠️ Error accessing A2DP profile", e);
        }

        // Method 2: AudioManager devices
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Only outputs are listed; devices of other types are ignored by the test below.
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : audioDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    try {
                        // Read by reflection, so a missing or failing getter just logs and moves
                        // to the next output.
                        Method getAddress = device.getClass().getMethod("getAddress");
                        String address = (String) getAddress.invoke(device);
                        // An output address counts only if it matches a bonded device that also
                        // passes isEarbudsDevice; the first match ends the inner loop.
                        if (address != null) {
                            // Verify this address belongs to a paired earbuds device
                            for (BluetoothDevice pairedDevice : devices) {
                                // Check permission before calling getAddress()
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                                        pairedDevice.getAddress().equals(address) && isEarbudsDevice(pairedDevice, context)) {
                                    connectedDeviceAddresses.add(address);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "⚠️ Cannot get audio device address", e);
                    }
                }
            }
        }

        // Check each paired device
        for (BluetoothDevice device : devices) {
            // Check permission before accessing device methods
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Re-checked per device; when the permission is missing no device is examined and
                // the method falls through to the paired-earbuds check.
                continue;
            }

            // Skip devices that don't look like earbuds
            if (!isEarbudsDevice(device, context)) {
                continue;
            }

            try {
                String deviceName = device.getName(); // Safe after permission check
                String deviceAddress = device.getAddress(); // Safe after permission check

                // Check if this device is connected
                boolean isConnected = false;

                // The set built above is consulted only when this reflective call throws; a false
                // result from isConnected stands as is.
                try {
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (Boolean) isConnectedMethod.invoke(device);
                } catch (Exception ex) {
                    // Fallback to profile info if available
                    isConnected = connectedDeviceAddresses.contains(deviceAddress);
                }

                // The first connected device in the bonded set's iteration order returns at once,
                // so with two connected devices only one is shown.
                if (isConnected) {
                    // Try multiple methods to get battery level
                    Integer battery = null;

                    // Method 1: getBatteryLevel
                    try {
                        // A null or negative result, or a thrown exception, leads on to the name
                        // list below.
                        Method getBatteryLevel = device.getClass().getMethod("getBatteryLevel");
                        battery = (Integer) getBatteryLevel.invoke(device);
                    } catch (Exception e) {
                        Log.d(TAG, "⚠️ getBatteryLevel failed, trying alternatives");
                    }

                    // Method 2: Try other possible battery methods
                    if (battery == null || battery < 0) {
                        try {
                            // The first name repeats Method 1; the list is walked in order and the
                            // first non-negative Integer wins.
                            String[] methodNames = {"getBatteryLevel", "getBattery", "getBatteryInfo",
                                    "getHeadsetBattery", "getAccessoryBattery"};
                            for (String methodName : methodNames) {
                                try {
                                    Object result = device.getClass().getMethod(methodName).invoke(device);
                                    // Only NoSuchMethodException is caught per name, so any other
                                    // reflective failure leaves the loop through the outer catch
                                    // and later names are not tried.
                                    if (result instanceof Integer && (Integer) result >= 0) {
                                        battery = (Integer) result;
                                        break;
                                    }
                                } catch (NoSuchMethodException ignored) {
                                    // Try next method
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "⚠️ Error trying alternative battery methods", e);
                        }
                    }

                    // Return results based on what we found
                    if (battery != null && battery >= 0 && battery <= 100) {
                        // Reached only for 0..100; a value such as 150 falls to the else branch
                        // and shows no percentage.
                        String label = deviceName != null ? deviceName : "Unknown Earbuds";
                        return new WidgetEntry(battery, label);
                    } else {
                        // Device is connected but battery unavailable
                        String label = deviceName != null ? deviceName : "Connected Earbuds";
                        // The device still counts as found, so the method returns here with -1
                        // rather than scanning further devices.
                        return new WidgetEntry(-1, label);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "⚠️ Error processing device", e);
                // A failing device is skipped and the scan continues with the rest.
                continue;
            }
        }

        // No connected earbuds found
        // Check if there are any paired earbuds at all
        boolean hasPairedEarbuds = false;
        // Runs only when no connected device returned above, to tell "No Earbuds" from "Not
        // Connected".
        for (BluetoothDevice device : devices) {
            if (isEarbudsDevice(device, context)) {
                hasPairedEarbuds = true;
                break;
            }
        }

        if (!hasPairedEarbuds) {
            Log.d(TAG, "⚠️ No earbuds found in paired devices");
            return new WidgetEntry(-1, "No Earbuds");
        } else {
            Log.d(TAG, "⚠️ No connected earbuds found");
            return new WidgetEntry(-1, "Not Connected");
        }
    }

    // Heuristic check whether a paired device is an audio device
    public static boolean isEarbudsDevice(BluetoothDevice device, Context context) {
        // Check permission before accessing device methods
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission every device is rejected, which also makes the callers above
            // report "No Earbuds".
            return false;
        }

        // Three tests in order, name keywords, device class, then service UUIDs, and the first
        // match returns true.
        try {
            String name = device.getName(); // Safe after permission check
            if (name != null) {
                // Lower-casing makes the keyword test case-insensitive; matching is by substring,
                // so "My Buds X" matches "buds" and any name containing a word such as "sound"
                // also matches.
                name = name.toLowerCase();
                // Name keywords that suggest an audio device
                String[] keywords = {
                        "airpods", "earbuds", "headphones", "headset", "buds", "pods",
                        "galaxy buds", "pixel buds", "jabra", "sony", "bose", "beats",
                        "sennheiser", "audio", "sound", "music",
                        "jbl", "skullcandy", "anker", "soundcore", "oneplus buds",
                        "realme buds", "mi earbuds", "redmi earbuds", "nothing ear",
                        "oppo enco", "vivo tws",
                        "boat", "noise", "ptron", "boult", "wings", "lifestyle",
                        "gaming headset"
                };

                for (String keyword : keywords) {
                    if (name.contains(keyword)) {
                        return true;
                    }
                }
            }

            // Check device class
            int deviceClass = 0x40000 | device.getBluetoothClass().getDeviceClass(); // Safe after permission check; the values below carry 0x4 above the class
            // The value is compared only against this fixed set; any other class falls through to
            // the UUID test.
            if (deviceClass == 0x40404 ||
                    deviceClass == 0x40408 ||
                    deviceClass == 0x40410 ||
                    deviceClass == 0x40414 ||
                    deviceClass == 0x40418 ||
                    deviceClass == 0x4041C ||
                    deviceClass == 0x40428) {
                return true;
            }

            // Additional check for UUID services (A2DP, Audio Sink)
            try {
                // Called by reflection, so a failure here only logs and the method goes on to
                // return false.
                Method getUuidsMethod = device.getClass().getMethod("getUuids");
                ParcelUuid[] uuids = (ParcelUuid[]) getUuidsMethod.invoke(device);
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        // Upper-casing lets the search match whatever letter case toString yields;
                        // a match anywhere in the string counts.
                        String uuidString = uuid.toString().toUpperCase();
                        // A2DP: 0000110D-0000-1000-8000-00805F9B34FB
                        // Audio Sink: 0000110B-0000-1000-8000-00805F9B34FB
                        if (uuidString.contains("0000110D") || uuidString.contains("0000110B")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore if we can't check UUIDs
                Log.d(TAG, "Could not check UUIDs for device: " + name);
            }

        } catch (Exception e) {
            // Any exception from the name or class tests ends the check with false.
            Log.e(TAG, "Error checking if device is earbuds", e);
        }

        // Reached when no test matched, including for a device with a null name and no matching
        // class or UUID.
        return false;
    }

    /**
     * The RemoteViews are built in full and pushed in one updateAppWidget call at the end.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, WidgetEntry earbudsInfo, Bundle options) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both thresholds come from shared preferences, falling back to 145 and 200 when unset.
        int widgetMinHeightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int widgetMaxWidthForScaling = sharedPreferences.getInt("widget_max_width_for_scaling", 200);

        // Check theme status
        boolean themeCheck = sharedPreferences.getBoolean("EarBudsBattery3R", false);

        // Create RemoteViews
        RemoteViews views;
        // The preference stored under the class name gates the real layout; until it is true the
        // theme-required layout is shown with a store link on tap.
        if (!themeCheck) {
            // Show theme required layout
            views = new RemoteViews(context.getPackageName(), R.layout.widget_not_syc);
            // The view action plus the market data set by WidgetUtils makes a tap open a store
            // page; request code 0 is shared by all widget ids.
            Intent themeIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), themeIntent);
            PendingIntent themePendingIntent = PendingIntent.getActivity(
                    context, 0, themeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.theme_required_widget, themePendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.ear_buds_widget_r);

            // Handle improve visibility for earbuds widgets
            boolean improveVisibility = sharedPreferences.getBoolean("improve_visibility", false);
            // layoutEb is shown or hidden each redraw, so turning the preference off takes effect
            // on the next update.
            if (improveVisibility) {
                views.setViewVisibility(R.id.layoutEb, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.layoutEb, View.GONE);
            }
        }

        // Set click action
        PendingIntent pendingIntent;
        // Each widget id is its own request code, so PendingIntents for different widgets stay
        // separate under FLAG_UPDATE_CURRENT.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            pendingIntent = WidgetUtils.getActivityPendingIntent(context, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, appWidgetId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Without the permission a tap opens the app's permission flow for this widget class
            // instead of Bluetooth settings.
            Intent intent = MainActivity.createPermissionIntent(context, EarBudsBattery3R.class.getName(), "BLUETOOTH");
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.earbuds_img_run, pendingIntent);

        int iconColor = sharedPreferences.getInt("widget_icon_color", defaultIconColor);
        int bgColor = sharedPreferences.getInt("widget_bg_color", defaultBackgroundColor);
        // Alpha is forced to 255, so a stored 0x80FF0000 becomes 0xFFFF0000 and the tint is always
        // opaque.
        int newIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));

        // Widget Background
        int curBGColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        views.setInt(R.id.bar_background, "setColorFilter", curBGColor);

        // Icon width/height
        float imageSize;
        // Every size, text and the final push depend on the min width and height from the options
        // bundle.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Short widgets scale by width, taller ones by their smaller side
            if (minHeight < widgetMinHeightThreshold) {
                // With the defaults, minWidth 250 and minHeight 110 take this branch because 110 <
                // 145, giving min(250, 200) = 200; minWidth 180 and minHeight 180 take the else
                // branch, giving 180.
                imageSize = Math.min(minWidth, widgetMaxWidthForScaling);
            } else {
                imageSize = Math.min(minWidth, minHeight);
            }

            // Background bar
            views.setViewLayoutWidth(R.id.bar_background, imageSize * 0.68F, TypedValue.COMPLEX_UNIT_DIP);
            // All sizes scale from imageSize; at 200 the bar is 136 by 60 dp with a 30 dp bottom
            // margin and the icon is 110 dp square with a 14 dp top margin.
            views.setViewLayoutHeight(R.id.bar_background, imageSize * 0.3F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.bar_background, RemoteViews.MARGIN_BOTTOM, imageSize * 0.15F, TypedValue.COMPLEX_UNIT_DIP);

            // Empty icon (for no connection)
            views.setViewLayoutWidth(R.id.earbuds_img_empty, imageSize * 0.68F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.earbuds_img_empty, imageSize * 0.3F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.earbuds_img_empty, RemoteViews.MARGIN_BOTTOM, imageSize * 0.15F, TypedValue.COMPLEX_UNIT_DIP);

            // Icon size
            views.setViewLayoutHeight(R.id.earbuds_icon, imageSize * 0.55F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.earbuds_icon, imageSize * 0.55F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.earbuds_icon, RemoteViews.MARGIN_TOP, imageSize * 0.07F, TypedValue.COMPLEX_UNIT_DIP);

            // Text
            String textToDraw;

            // Any code other than -1 is drawn as a percentage, so this branch relies on
            // getEarbudsBattery keeping real values within 0..100.
            if (earbudsInfo.code == -1) {
                // Show empty icon for no connection
                views.setViewVisibility(R.id.earbuds_img_empty, View.VISIBLE);
                views.setInt(R.id.earbuds_img_empty, "setColorFilter", newIconColor);
                textToDraw = "";
            } else {
                // Show percentage for connected devices
                textToDraw = earbudsInfo.code + "%";
                views.setViewVisibility(R.id.earbuds_img_empty, View.GONE);
                views.setInt(R.id.earbuds_img_empty, "setColorFilter", Color.TRANSPARENT);
            }

            // The percentage text size is 14% of imageSize, 28 at 200, and the label below uses
            // 8%, 16 at 200.
            views.setImageViewBitmap(R.id.earbuds_img, TextBitmapCreator.createTextBitmap(context, textToDraw, imageSize * 0.14f, 15, 30, false));
            views.setImageViewBitmap(R.id.earbuds_img_descr, TextBitmapCreatorB.createTextBitmap(context, earbudsInfo.label, imageSize * 0.08f, 15, 17, false));

            // This push sits inside the options block, so a call with null options builds views
            // but sends nothing.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
