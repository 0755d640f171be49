/*
 * App widget that shows the battery level and name of connected Bluetooth earbuds. Both onUpdate
 * and onAppWidgetOptionsChanged call getEarbudsBattery. It checks the permission and adapter
 * state, collects connected addresses from the A2DP profile proxy and the audio outputs, then
 * walks the paired devices that isEarbudsDevice accepts and reads a level through reflection. The
 * resulting WidgetEntry, either code -1 with a status label or a 0 to 100 level with the device
 * name, goes to updateAppWidgetViews. That method reads theme and size settings from the default
 * SharedPreferences, builds RemoteViews sized from the widget options and pushes them. No state is
 * kept between calls, so each refresh repeats the whole Bluetooth lookup.
 */
package com.renroza.glass.widgets.componants.earbuds;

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
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.widget.battery.BluetoothProfileListener;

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

public class EarBudsBattery2 extends AppWidgetProvider {
    private static final String TAG = "EarBudsBattery2Widget";
    public static final int BLACK_COLOR = Color.parseColor("#000000");
    public static final int ACCENT_COLOR = Color.parseColor("#f5ca00");


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs on every update broadcast before any drawing, handing ServiceHelper this provider
        // class and ThemeCheckerService.
        ServiceHelper.startServiceIfNotStarted(
                context,
                EarBudsBattery2.class,
                ThemeCheckerService.class
        );

        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The lookup runs once per widget id, so each instance repeats the Bluetooth queries.
            WidgetEntry batteryEntry = getEarbudsBattery(context);
            updateAppWidgetViews(context, appWidgetManager, appWidgetId, batteryEntry, options);
        }
    }

    /**
     * A resize delivers the new size bundle here, so only this widget id is queried again and
     * redrawn with newOptions; that recomputes every dp size in updateAppWidgetViews.
     */
    @Override
    public final void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        WidgetEntry batteryEntry = getEarbudsBattery(context);
        updateAppWidgetViews(context, appWidgetManager, appWidgetId, batteryEntry, newOptions);
    }

    /**
     * Returns the first connected paired device that passes isEarbudsDevice, or a status entry.
     * Every result except a readable 0 to 100 level carries code -1, which updateAppWidgetViews
     * draws as "00%" with an empty bar and the label as the caption.
     */
    public static WidgetEntry getEarbudsBattery(Context context) {
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        
        // Without BLUETOOTH_CONNECT the label asks for a tap; updateAppWidgetViews makes that same
        // missing permission send the tap to the app's permission screen.
        if (!hasBluetoothPermission) {
            Log.d(TAG, "⚠️ Missing Bluetooth permissions");
            return new WidgetEntry(-1, "Tap to enable");
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Bluetooth Off");
        }

        // Get paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Both null and an empty bonded set count as no earbuds, so nothing later has to handle a
        // missing set.
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            Log.d(TAG, "⚠️ No paired devices found");
            return new WidgetEntry(-1, "No Earbuds");
        }

        // Get connected headsets using A2DP profile
        Set<String> connectedAddresses = new HashSet<>();
        // The A2DP lookup is best effort. A missing class or method, a false result, or any
        // exception leaves connectedAddresses without these entries, and the method carries on
        // with the audio-route check.
        try {
            Class.forName("android.bluetooth.BluetoothA2dp");
            Method getProfileProxy = BluetoothAdapter.class.getMethod("getProfileProxy",
                    Context.class, BluetoothProfile.ServiceListener.class, int.class);

            Set<String> finalConnectedAddresses = new HashSet<>();
            Object lock = new Object();

            // The set and the lock are handed to the listener. After the wait below, whatever the
            // set holds is copied into connectedAddresses.
            BluetoothProfile.ServiceListener listener = new BluetoothProfileListener(context, finalConnectedAddresses, bluetoothAdapter, lock, 1);


            // Invoked reflectively, so its Boolean result is unboxed here. A false return skips
            // both the wait and the copy.
            boolean result = (Boolean) getProfileProxy.invoke(bluetoothAdapter,
                    context, listener, BluetoothProfile.A2DP);

            if (result) {
                // Wait a bit for the profile proxy to be ready
                synchronized (lock) {
                    try {
                        // wait must run while holding the lock's monitor, hence the synchronized
                        // block. It returns after at most 1000 ms, or earlier if the lock is
                        // notified, and an interrupt just ends the wait.
                        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000); // On the main looper the proxy answers only after this call.
                    } catch (InterruptedException ignored) {
                    }
                }
                connectedAddresses.addAll(finalConnectedAddresses);
            }
        } catch (Exception e) {
            Log.e(TAG, "⚠️ Error accessing A2DP profile", e);
        }

        // Also check audio routes
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Only Bluetooth A2DP and SCO outputs are considered. An address is kept only when it
            // equals a paired device's address and that device passes isEarbudsDevice; the break
            // stops scanning paired devices after the first match.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    try {
                        Method getAddressMethod = device.getClass().getMethod("getAddress");
                        String address = (String) getAddressMethod.invoke(device);
                        if (address != null) {
                            for (BluetoothDevice pairedDevice : pairedDevices) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    continue;
                                }
                                if (pairedDevice.getAddress().equals(address) &&
                                        isEarbudsDevice(pairedDevice, context)) {
                                    connectedAddresses.add(address);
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

        // Filter for paired devices that are earbuds and connected
        for (BluetoothDevice device : pairedDevices) {
            // Check permission for getting device info
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            // Check if the device is an earbuds device
            if (!isEarbudsDevice(device, context)) {
                continue;
            }

            // The first paired earbuds device found to be connected ends the method, so with two
            // connected earbuds, whichever the bonded set yields first is reported.
            try {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();

                // Check if device is connected using reflection
                boolean isConnected = false;
                // The device's own isConnected result is preferred. connectedAddresses, built from
                // A2DP and audio routes, decides only when that reflective call is missing or
                // throws.
                try {
                    // Try to use isConnected method
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (Boolean) isConnectedMethod.invoke(device);
                } catch (Exception e) {
                    isConnected = connectedAddresses.contains(deviceAddress);
                }

                if (!isConnected) {
                    continue;
                }

                // Try to get battery level
                Integer batteryLevel = null;
                // A null or negative result counts as no level and triggers the search through
                // other method names below.
                try {
                    Method getBatteryLevelMethod = device.getClass().getMethod("getBatteryLevel");
                    batteryLevel = (Integer) getBatteryLevelMethod.invoke(device);
                } catch (Exception e) {
                    Log.d(TAG, "⚠️ getBatteryLevel failed, trying alternatives");
                }

                if (batteryLevel == null || batteryLevel < 0) {
                    try {
                        String[] methodNames = {"getBatteryLevel", "getBattery", "getBatteryInfo",
                                "getHeadsetBattery", "getAccessoryBattery"};

                        for (String methodName : methodNames) {
                            try {
                                Method method = device.getClass().getMethod(methodName);
                                Object result = method.invoke(device);
                                // Only non-negative Integer results are accepted; others move on to
                                // the next name. A method that throws on invoke ends the whole
                                // search through the outer catch, because only
                                // NoSuchMethodException is caught per name.
                                if (result instanceof Integer && (Integer) result >= 0) {
                                    batteryLevel = (Integer) result;
                                    break;
                                }
                            } catch (NoSuchMethodException ignored) {
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "⚠️ Error trying alternative battery methods", e);
                    }
                }

                // Even if we can't get battery level, return the connected earbuds
                if (batteryLevel != null && batteryLevel >= 0 && batteryLevel <= 100) {
                    // Only levels from 0 to 100 become the entry's code. For example, a result of
                    // 150 falls to the next branch and is shown as -1 with the device name.
                    return new WidgetEntry(batteryLevel, deviceName != null ? deviceName : "Unknown Earbuds");
                } else if (isConnected) {
                    // A connected device with no usable level still ends the search, returning its
                    // name, or a generic label when the name is null.
                    return new WidgetEntry(-1, deviceName != null ? deviceName : "Connected Earbuds");
                }
            } catch (Exception e) {
                Log.e(TAG, "⚠️ Error processing device", e);
            }
        }

        // Reached only when no earbuds device was reported connected. This second scan separates
        // "No Earbuds", where no paired device matches, from "Not Connected".
        boolean hasEarbudsDevices = false;
        for (BluetoothDevice device : pairedDevices) {
            if (isEarbudsDevice(device, context)) {
                hasEarbudsDevices = true;
                break;
            }
        }

        if (!hasEarbudsDevices) {
            Log.d(TAG, "⚠️ No earbuds found in paired devices");
            return new WidgetEntry(-1, "No Earbuds");
        } else {
            Log.d(TAG, "⚠️ No connected earbuds found");
            return new WidgetEntry(-1, "Not Connected");
        }
    }

    /**
     * Three tests run in order and the first match wins: a keyword in the lowercased name, a fixed
     * set of device class values, then service UUID prefixes. Without the permission, or on any
     * exception, the answer is false.
     */
    public static boolean isEarbudsDevice(BluetoothDevice device, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        try {
            // Check device name
            String name = device.getName();
            if (name != null) {
                name = name.toLowerCase();

                // Check for common earbuds brand names and keywords
                String[] earbudsKeywords = {
                        "airpods", "earbuds", "headphones", "headset", "buds", "pods",
                        "galaxy buds", "pixel buds", "jabra", "sony", "bose", "beats",
                        "sennheiser", "audio", "sound", "music", "jbl", "skullcandy",
                        "anker", "soundcore", "oneplus buds", "realme buds", "mi earbuds",
                        "redmi earbuds", "nothing ear", "oppo enco", "vivo tws", "boat",
                        "noise", "ptron", "boult", "wings", "lifestyle", "gaming headset"
                };

                for (String keyword : earbudsKeywords) {
                    // This is a substring test, so a name like "My Buds Pro" matches through
                    // "buds", and any name containing one of these words passes without the later
                    // checks.
                    if (name.contains(keyword)) {
                        return true;
                    }
                }
            }

            // If getBluetoothClass returns null, the resulting NullPointerException lands in the
            // outer catch. The method then returns false without reaching the UUID check.
            int deviceClass = 0x40000 | device.getBluetoothClass().getDeviceClass(); // the values below carry 0x4 above the class
            if (deviceClass == 0x040404 ||
                    deviceClass == 0x040408 ||
                    deviceClass == 0x040410 ||
                    deviceClass == 0x040414 ||
                    deviceClass == 0x040418 ||
                    deviceClass == 0x04041C ||
                    deviceClass == 0x040428) {
                return true;
            }

            try {
                Method getUuids = device.getClass().getMethod("getUuids");
                ParcelUuid[] uuids = (ParcelUuid[]) getUuids.invoke(device);
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        String uuidString = uuid.toString().toUpperCase();
                        // The UUID string is uppercased first, so the two prefixes match whatever
                        // case toString produces.
                        if (uuidString.contains("0000110D") || uuidString.contains("0000110B")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Could not check UUIDs for device: " + name);
            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "Error checking if device is earbuds", e);
            return false;
        }
    }



    /**
     * Builds the whole RemoteViews for one widget id from the entry and the size options, then
     * replaces that widget's views. Theme colors and size limits come from the default
     * SharedPreferences on every call.
     */
    public static void updateAppWidgetViews(Context context, AppWidgetManager
            appWidgetManager, int appWidgetId, WidgetEntry batteryEntry, Bundle options) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int blackWhiteModeColor = sharedPref.getInt("black_white_mode_color", -16777216);
        // Read current theme colors
        int iconColor = sharedPref.getInt("widget_icon_color", BLACK_COLOR);
        int bgColor = sharedPref.getInt("widget_bg_color", ACCENT_COLOR);
        // These two values drive the size rule below, with 145 and 200 as defaults when the keys
        // are absent.
        int minHeightThreshold = sharedPref.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = sharedPref.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        // When this preference is false, the iap_widget layout is used, and tapping it opens a
        // Play Store details intent. Otherwise the battery layout is used, with the shadow view
        // shown or hidden by improve_visibility.
        boolean adjust = sharedPref.getBoolean("EarBudsBattery2", false);

        if (!adjust) {
            views = new RemoteViews(context.getPackageName(), R.layout.iap_widget);
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), playIntent);
            // Request code 0 is shared by every widget id, so all of them use one PendingIntent,
            // which FLAG_UPDATE_CURRENT refreshes in place.
            PendingIntent playStorePendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.iap_widget, playStorePendingIntent);

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_battery_earbuds1);
            boolean improve_visibility = sharedPref.getBoolean("improve_visibility", false);

            if (improve_visibility) {
                views.setViewVisibility(R.id.shadow_setting, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.shadow_setting, View.GONE);
            }
        }

        // Alpha is forced to 255 and only the RGB channels are kept. For example, a stored
        // 0x80FF0000 becomes 0xFFFF0000, so a saved translucent color is drawn opaque.
        int iconColorWithAlpha = Color.argb(255,
                Color.red(iconColor),
                Color.green(iconColor),
                Color.blue(iconColor)
        );

        int bgColorWithAlpha = Color.argb(255,
                Color.red(bgColor),
                Color.green(bgColor),
                Color.blue(bgColor)
        );

        int blackWhiteModeColorOpacity = Color.argb(255,
                Color.red(blackWhiteModeColor),
                Color.green(blackWhiteModeColor),
                Color.blue(blackWhiteModeColor)
        );

        // Update theme elements
        views.setInt(R.id.iv_icon_2, "setColorFilter", iconColorWithAlpha);
        views.setInt(R.id.bg_setting, "setColorFilter", bgColorWithAlpha);

        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        PendingIntent settingsPendingIntent;

        // Both click targets share one PendingIntent. In the permission case, the request code is
        // the widget id, so each widget keeps its own intent instead of overwriting another's.
        if (hasBluetoothPermission) {
            // Permissions already granted, open Bluetooth settings
            settingsPendingIntent = WidgetUtils.getActivityPendingIntent(
                    context,
                    Settings.ACTION_BLUETOOTH_SETTINGS,
                    appWidgetId,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            // Permissions not granted, open app to request permissions
            settingsPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    MainActivity.createPermissionIntent(context, EarBudsBattery2.class.getName(), "BLUETOOTH"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // Set click listener on battery percentage to open settings
        views.setOnClickPendingIntent(R.id.battery_percentage, settingsPendingIntent);

        // Set click listener on center icon to open settings
        views.setOnClickPendingIntent(R.id.iv_icon_2, settingsPendingIntent);

        // Without options there is nothing to size from, so the method ends here and
        // updateAppWidget is not called for this widget.
        if (options == null) {
            return;
        }

        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Short widgets size from width, capped at the preference. For example, minHeight 120 is
        // below 145, so minWidth 250 gives min(250, 200) = 200 dp. Taller ones use the smaller
        // side: minHeight 180 with minWidth 160 gives 160 dp.
        float calculatedSize = minHeight < minHeightThreshold
                ? Math.min(minWidth, maxWidthForScaling)
                : Math.min(minWidth, minHeight);

        views.setViewLayoutHeight(R.id.progressBar, calculatedSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.progressBar, calculatedSize, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutHeight(R.id.iv_icon_2, calculatedSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.iv_icon_2, calculatedSize, TypedValue.COMPLEX_UNIT_DIP);

        views.setViewLayoutHeight(R.id.bg_setting, calculatedSize, TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutWidth(R.id.bg_setting, calculatedSize, TypedValue.COMPLEX_UNIT_DIP);


        // Margins scale with the computed size. At 200 dp, the caption starts 20 dp in and the
        // percentage 8 dp in.
        float marginSize = calculatedSize * 0.1f;
        views.setViewLayoutMargin(R.id.textViewSampleText, RemoteViews.MARGIN_START, marginSize, TypedValue.COMPLEX_UNIT_DIP);
        float marginSize2 = calculatedSize * 0.04f;
        views.setViewLayoutMargin(R.id.battery_percentage, RemoteViews.MARGIN_START, marginSize2, TypedValue.COMPLEX_UNIT_DIP);


        String batteryPercentage;
        int progressValue;

        // Code -1 becomes an empty bar and "00%". Any other code is drawn as it stands; for
        // example, 73 gives progress 73 out of 100 and "73%".
        if (batteryEntry.code == -1) {
            progressValue = 0;
            batteryPercentage = "00%";
        } else {
            progressValue = batteryEntry.code;
            batteryPercentage = batteryEntry.code + "%";
        }

        views.setProgressBar(R.id.progress_bar_horizontal, 100, progressValue, false);
        // The text is drawn into bitmaps whose size scales with the widget. At 200 dp, the
        // percentage uses 40 and the label 16 as the size argument.
        views.setImageViewBitmap(
                R.id.battery_percentage,
                TextBitmapCreator.createTextBitmap(context, batteryPercentage, calculatedSize * 0.2f, 15, 17, false)
        );

        views.setImageViewBitmap(
                R.id.textViewSampleText,
                TextBitmapCreatorB.createTextBitmap(context, batteryEntry.label, calculatedSize * 0.08f, 15, 17, false)
        );

        // This replaces the widget's full view set, so every setting above must be applied on each
        // call rather than relying on earlier updates.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
