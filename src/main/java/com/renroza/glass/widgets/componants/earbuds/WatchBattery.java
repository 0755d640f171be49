/*
 * Shows the battery level of a paired Bluetooth watch on a home-screen widget, next to an hour and
 * minute readout. getWatchBattery checks the permission and adapter, asks several Bluetooth
 * profile proxies for connected addresses, then walks the bonded devices. It filters them with
 * isWatchDevice and reads a level through reflection, producing a WidgetEntry that holds a code
 * and a label. onUpdate and onAppWidgetOptionsChanged pass that entry to updateWidget, which picks
 * a layout, sizes it from the widget options and renders the text as bitmaps. One static time
 * receiver is registered on the application context while the field is null, and onDisabled
 * unregisters it.
 */
package com.renroza.glass.widgets.componants.earbuds;

import receivers.TimeTickReceiver;

import app.widget.battery.WidgetEntry;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import androidx.core.content.ContextCompat;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorC;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import utils.WidgetUtils;

import text.TextFormatter;

import app.widget.battery.BluetoothProfileListener;

public class WatchBattery extends AppWidgetProvider {
    /**
     * Static, so every provider instance shares it while the process lives. onUpdate sets it only
     * when it is null, and onDisabled unregisters it and sets it back to null.
     */
    public static TimeTickReceiver timeReceiver;

    /**
     * The code is a percentage from 0 to 100, or -1 when no level is known. The label is a device
     * name or a status text. Checks run in order: permission, adapter, bonded devices, a profile
     * scan, then a pass over the watches.
     */
    public static WidgetEntry getWatchBattery(Context context) {
        boolean bluetoothPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        
        if (!bluetoothPermissionGranted) {
            Log.d("WatchBatteryWidget", "⚠️ Missing Bluetooth permissions");
            // Returns -1 with a prompt. updateWidget also shows the permission button and sends
            // taps to the permission screen in this case.
            return new WidgetEntry(-1, "Tap to enable");
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d("WatchBatteryWidget", "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Not Connected");
        } else {
            // A null set and an empty set both count as having no paired devices.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices == null || pairedDevices.isEmpty()) {
                Log.d("WatchBatteryWidget", "⚠️ No paired devices found");
                return new WidgetEntry(-1, "Not Connected");
            } else {
                // Collects addresses from all profile types. It is read only when a device's own
                // isConnected call cannot be made through reflection.
                Set<String> connectedDevices = new HashSet<>();

                try {
                    // If this lookup fails, the outer catch logs the error and connectedDevices
                    // stays empty. The device pass below still runs.
                    Method getProfileProxyMethod = BluetoothAdapter.class.getMethod(
                        "getProfileProxy", Context.class, BluetoothProfile.ServiceListener.class, int.class);
                    // This set is handed to the listener together with lock. After each profile it
                    // is copied into connectedDevices and cleared, so the next profile starts from
                    // an empty set.
                    HashSet<String> finalConnectedDevices = new HashSet<>();
                    Object lock = new Object();
                    BluetoothProfileListener profileListener = new BluetoothProfileListener(context, finalConnectedDevices, bluetoothAdapter, lock, 6);
                    // The same listener object is reused for all four profile types, tried one
                    // after another.
                    int[] profileTypes = {BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER};

                    for (int profileType : profileTypes) {
                        try {
                            // A null result fails when unboxed. The catch below then treats it
                            // like a profile that is not available and moves on to the next type.
                            Boolean result = (Boolean) getProfileProxyMethod.invoke(bluetoothAdapter, context, profileListener, profileType);
                            if (result) {
                                // Give the profile listener up to a second to report connected devices
                                synchronized (lock) {
                                    try {
                                        // wait gives up the lock so the listener can get it. It
                                        // returns early on a notify or after 1000 ms. An interrupt
                                        // is swallowed and the loop goes on.
                                        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000L); // On the main looper the proxy answers only after this call.
                                    } catch (InterruptedException e) {
                                    }
                                }
                                connectedDevices.addAll(finalConnectedDevices);
                                finalConnectedDevices.clear();
                            }
                        } catch (Exception e) {
                            Log.d("WatchBatteryWidget", "Profile " + profileType + " not available");
                        }
                    }
                } catch (Exception e) {
                    Log.e("WatchBatteryWidget", "⚠️ Error accessing Bluetooth profiles", e);
                }

                // Reassigned for each connected watch. The first connected watch returns from the
                // method, whether or not a level was found.
                Integer batteryLevel = null;

                Iterator<BluetoothDevice> devicesIterator = pairedDevices.iterator();

                // First pass: only watches that are connected. A watch that is not connected is
                // skipped, so a later connected one can still be found.
                while (devicesIterator.hasNext()) {
                    BluetoothDevice device = devicesIterator.next();
                    // The permission is checked again for each device before any device call is
                    // made.
                    boolean bluetoothConnectGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                    if (bluetoothConnectGranted && isWatchDevice(device, context)) {
                        try {
                            String deviceName = device.getName();
                            String deviceAddress = device.getAddress();
                            boolean isConnected;

                            try {
                                // The hidden isConnected method is called by reflection. Any
                                // failure here falls back to checking whether the address is in
                                // the set the profiles reported.
                                Method isConnectedMethod = device.getClass().getMethod("isConnected");
                                isConnected = (Boolean) isConnectedMethod.invoke(device);
                            } catch (Exception e) {
                                isConnected = connectedDevices.contains(deviceAddress);
                            }

                            if (isConnected) {
                                try {
                                    // Any exception from the reflective getBatteryLevel call
                                    // clears the level, so the alternatives below get a chance.
                                    Method getBatteryLevelMethod = device.getClass().getMethod("getBatteryLevel");
                                    batteryLevel = (Integer) getBatteryLevelMethod.invoke(device);
                                } catch (Exception e) {
                                    Log.d("WatchBatteryWidget", "⚠️ getBatteryLevel failed for " + deviceName + ", trying alternatives");
                                    batteryLevel = null;
                                }

                                // Runs only when there is no level or it is negative. The first
                                // name repeats getBatteryLevel. Inside the loop only
                                // NoSuchMethodException is skipped; any other exception leaves the
                                // loop through the outer catch.
                                if (batteryLevel == null || batteryLevel < 0) {
                                    try {
                                        String[] methodNames = {"getBatteryLevel", "getBattery", "getBatteryInfo", "getHeadsetBattery", "getAccessoryBattery", "getWearableBattery"};

                                        for (String methodName : methodNames) {
                                            try {
                                                Method method = device.getClass().getMethod(methodName);
                                                Object result = method.invoke(device);
                                                // The instanceof test rejects null and non-Integer
                                                // results. A negative value is skipped, so a later
                                                // name can still supply a level.
                                                if (result instanceof Integer && (Integer) result >= 0) {
                                                    batteryLevel = (Integer) result;
                                                    Log.d("WatchBatteryWidget", "✅ Battery level found using " + methodName + ": " + batteryLevel);
                                                    break;
                                                }
                                            } catch (NoSuchMethodException e) {
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("WatchBatteryWidget", "⚠️ Error trying alternative battery methods", e);
                                    }
                                }

                                // A level of 85 returns WidgetEntry(85, name). A getBatteryLevel
                                // value of 150 passes the check above, fails here, and falls to
                                // the -1 entry below.
                                if (batteryLevel != null && batteryLevel >= 0 && batteryLevel <= 100) {
                                    Log.d("WatchBatteryWidget", "✅ Watch battery found: " + deviceName + " = " + batteryLevel + "%");
                                    if (deviceName == null) {
                                        deviceName = "Unknown Watch";
                                    }
                                    return new WidgetEntry(batteryLevel, deviceName);
                                }

                                Log.d("WatchBatteryWidget", "⚠️ Connected watch found but no battery info: " + deviceName);
                                // A connected watch without a usable level still ends the search,
                                // with -1 and its name or a fallback label.
                                return new WidgetEntry(-1, deviceName != null ? deviceName : "Connected Watch");
                            }
                        } catch (Exception e) {
                            // An error on one device is logged and the loop moves on to the next
                            // bonded device.
                            Log.e("WatchBatteryWidget", "⚠️ Error processing watch device", e);
                        }
                    }
                }

                // Second pass over all bonded watches. Both outcomes below return the same entry,
                // so this pass only changes which line is logged.
                boolean watchFound = false;
                Iterator<BluetoothDevice> pairedDevicesIterator = pairedDevices.iterator();

                while (pairedDevicesIterator.hasNext()) {
                    BluetoothDevice device = pairedDevicesIterator.next();
                    if (isWatchDevice(device, context)) {
                        watchFound = true;
                        boolean bluetoothConnectGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                        if (bluetoothConnectGranted) {
                            String deviceName = device.getName();
                            Log.d("WatchBatteryWidget", "📱 Paired watch found: " + deviceName);
                        }
                        break;
                    }
                }

                if (!watchFound) {
                    Log.d("WatchBatteryWidget", "⚠️ No watches found in paired devices");
                    return new WidgetEntry(-1, "Not Connected");
                } else {
                    Log.d("WatchBatteryWidget", "⚠️ No connected watches found");
                    return new WidgetEntry(-1, "Not Connected");
                }
            }
        }
    }

    /**
     * Tests run in order, and the first match decides. Name keywords for watches return true, then
     * name keywords for other devices return false. Next come the device class, uncategorized
     * devices with a watch-like name, and service UUIDs. Without permission, or on an exception,
     * the result is false.
     */
    public static boolean isWatchDevice(BluetoothDevice device, Context context) {
        boolean bluetoothConnectGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        
        if (!bluetoothConnectGranted) {
            return false;
        } else {
            try {
                String deviceName = device.getName();
                if (deviceName != null) {
                    // The name is lowercased once so keyword matching ignores case. Matching is by
                    // substring, so short words such as car or tv also match inside longer words.
                    // Example: "Galaxy Buds Pro" matches no watch keyword, contains "buds", and
                    // returns false.
                    deviceName = deviceName.toLowerCase();
                    String[] watchKeywords = {
                        "watch", "smartwatch", "wrist", "gear", "galaxy watch", "apple watch", "pixel watch", "huawei watch", "samsung watch",
                        "xiaomi watch", "honor watch", "oppo watch", "realme watch", "oneplus watch", "vivo watch", "nothing watch", "fitbit",
                        "garmin", "suunto", "polar", "coros", "amazfit", "zepp", "mi watch", "redmi watch", "fossil", "misfit", "withings",
                        "skagen", "diesel", "kate spade", "michael kors", "emporio armani", "marc jacobs", "casio", "citizen", "seiko",
                        "timex", "nixon", "mvmt", "ticwatch", "moto 360", "lg watch", "sony smartwatch", "asus zenwatch", "wear os", "tizen"
                    };

                    for (String keyword : watchKeywords) {
                        if (deviceName.contains(keyword)) {
                            Log.d("WatchBatteryWidget", "✅ Watch detected by name: " + deviceName);
                            return true;
                        }
                    }

                    // Checked only after the watch list, so a name containing both "watch" and
                    // "buds" counts as a watch.
                    String[] nonWatchKeywords = {
                        "headphones", "earbuds", "buds", "pods", "headset", "speaker", "keyboard", "mouse", "phone", "tablet",
                        "laptop", "car", "auto", "tv", "soundbar", "controller", "gamepad", "joystick", "remote"
                    };

                    for (String keyword : nonWatchKeywords) {
                        if (deviceName.contains(keyword)) {
                            Log.d("WatchBatteryWidget", "❌ Non-watch device excluded: " + deviceName);
                            return false;
                        }
                    }
                }

                // If getBluetoothClass returned null, the exception would reach the outer catch
                // and the method would return false.
                int deviceClass = device.getBluetoothClass().getDeviceClass();
                int majorClass = device.getBluetoothClass().getMajorDeviceClass();
                
                // Wrist watch device class, or wearable / health major class
                if (deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH || majorClass == BluetoothClass.Device.Major.WEARABLE
                        || majorClass == BluetoothClass.Device.Major.HEALTH) {
                    // The class is logged as six uppercase hex digits, padded with zeros.
                    Log.d("WatchBatteryWidget", "✅ Watch detected by device class: " + String.format("0x%06X", deviceClass));
                    return true;
                }

                // Check for miscellaneous device class that might be a watch
                if (majorClass == BluetoothClass.Device.Major.UNCATEGORIZED && deviceName != null) {
                    String nameLower = deviceName.toLowerCase();
                    if (nameLower.contains("watch") || nameLower.contains("fit")) {
                        Log.d("WatchBatteryWidget", "✅ Watch detected as misc device: " + deviceName);
                        return true;
                    }
                }

                // Check for watch-specific service UUIDs
                try {
                    // Any failure while getting or reading the UUIDs is logged at debug level and
                    // leads to the final false.
                    Method getUuidsMethod = device.getClass().getMethod("getUuids");
                    ParcelUuid[] uuids = (ParcelUuid[]) getUuidsMethod.invoke(device);
                    if (uuids != null) {
                        for (ParcelUuid uuid : uuids) {
                            // Uppercasing the UUID lets the uppercase hex fragments match. Each
                            // fragment is tested as a substring of the full UUID text.
                            String uuidString = uuid.toString().toUpperCase();
                            if (uuidString.contains("0000180F") || // Battery Service
                                uuidString.contains("0000180A") || // Device Information
                                uuidString.contains("00001812") || // HID over GATT
                                uuidString.contains("00001108") || // Headset
                                uuidString.contains("00001101") || // Serial Port
                                uuidString.contains("0000180D") || // Heart Rate
                                uuidString.contains("00001816") || // Cycling Speed and Cadence
                                uuidString.contains("00001818") || // Cycling Power
                                uuidString.contains("0000181C") || // User Data
                                uuidString.contains("0000181E"))   // Bond Management
                            {
                                // A matching UUID counts only for a named device that is not
                                // audio/video and whose name avoids phone, car and speaker. A
                                // device without a name never passes here.
                                if (deviceName != null && 
                                    !deviceName.toLowerCase().contains("phone") && 
                                    !deviceName.toLowerCase().contains("car") && 
                                    !deviceName.toLowerCase().contains("speaker") &&
                                    majorClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                                    
                                    Log.d("WatchBatteryWidget", "✅ Watch detected by UUID: " + uuidString + " for device: " + deviceName);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("WatchBatteryWidget", "Could not check UUIDs for device: " + deviceName);
                }

            } catch (Exception e) {
                Log.e("WatchBatteryWidget", "Error checking if device is a watch", e);
            }

            // Reached when no test matched or when a check threw an exception.
            return false;
        }
    }

    /**
     * Called when the widget is resized. It re-reads the battery and renders again with the new
     * options, so the sizes are worked out afresh.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        WidgetEntry widgetEntry = getWatchBattery(context);
        updateWidget(context, appWidgetManager, appWidgetId, widgetEntry, newOptions);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Starts ThemeCheckerService through ServiceHelper, passing this provider class.
        ServiceHelper.startServiceIfNotStarted(context, WatchBattery.class, ThemeCheckerService.class);

        // Each widget id gets its own getWatchBattery call, so the whole Bluetooth query runs once
        // per widget.
        for (int appWidgetId : appWidgetIds) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            WidgetEntry widgetEntry = getWatchBattery(context);
            updateWidget(context, appWidgetManager, appWidgetId, widgetEntry, appWidgetOptions);
        }

        // Registers only while the static field is null, so repeated updates do not stack
        // registrations.
        if (timeReceiver == null && timeReceiver == null) {
            timeReceiver = new TimeTickReceiver(22);
            IntentFilter timeFilter = WidgetUtils.buildIntentFilter(
                Intent.ACTION_TIME_TICK,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED
            );

            // On API 33 and up, the three-argument registerReceiver takes a flags value. The
            // application context is used because the context given to a broadcast receiver cannot
            // register receivers.
            if (Build.VERSION.SDK_INT >= 33) {
                context.getApplicationContext().registerReceiver(timeReceiver, timeFilter, 4);
            } else {
                context.getApplicationContext().registerReceiver(timeReceiver, timeFilter);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Unregisters from the same application context used to register. Clearing the field lets
        // a later onUpdate register again.
        if (timeReceiver != null) {
            context.getApplicationContext().unregisterReceiver(timeReceiver);
            timeReceiver = null;
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetEntry widgetEntry, Bundle newOptions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When this preference is false, the premium layout is shown and a tap opens the store
        // link. The battery layout is used only when it is true.
        boolean isPremium = prefs.getBoolean("WatchBattery", false);
        // Defaults of 145 and 200 are used when unset. Both only affect how baseSize is chosen
        // below.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews remoteViews;
        if (!isPremium) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_premium);
            Intent intent = new Intent("android.intent.action.VIEW");
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            // Request code 0 is used here, so every widget shares this store PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.widgetULayout, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_batteryconnector);

            boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                // 0 is View.VISIBLE and 8 is View.GONE. The extra shadow layer is shown only when
                // improve_visibility is on.
                remoteViews.setViewVisibility(R.id.layout_cellhvam_full_box_background_top_shadow_shadow1, 0);
            } else {
                remoteViews.setViewVisibility(R.id.layout_cellhvam_full_box_background_top_shadow_shadow1, 8);
            }
        }

        boolean bluetoothPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        if (bluetoothPermissionGranted) {
            // The permission button is hidden once the permission is granted and shown otherwise.
            remoteViews.setViewVisibility(R.id.layout_cellhvam_full_uidensity_medium_Packagebutton_0090, 8);
        } else {
            remoteViews.setViewVisibility(R.id.layout_cellhvam_full_uidensity_medium_Packagebutton_0090, 0);
        }

        PendingIntent clickIntent;
        if (!bluetoothPermissionGranted) {
            Intent permissionIntent = MainActivity.createPermissionIntent(
                context,
                WatchBattery.class.getName(),
                "BLUETOOTH"
            );
            // Using appWidgetId as the request code gives each widget its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
            clickIntent = PendingIntent.getActivity(context, appWidgetId, permissionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            clickIntent = WidgetUtils.getActivityPendingIntent(context, "android.settings.BLUETOOTH_SETTINGS", appWidgetId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // All three views share one tap action: the permission screen without the permission,
        // Bluetooth settings with it.
        remoteViews.setOnClickPendingIntent(R.id.glass_layout_cellhvam_medium_MaterialForegroundImage_1003, clickIntent);
        remoteViews.setOnClickPendingIntent(R.id.layout_cellhvam_full_uidensity_medium_PackageTextView76, clickIntent);
        remoteViews.setOnClickPendingIntent(R.id.layout_cellhvam_full_uidensity_medium_Packagebutton_0090, clickIntent);

        SimpleDateFormat hourFormat;
        String hour;
        String minute;

        // "HH" gives a 0–23 hour pattern and "hh" a 1–12 one. The hour string still goes through
        // WidgetUtils.formatTime. The minute always uses "mm", so 14:05 gives "05".
        boolean is24Hour = prefs.getBoolean("enable_24_hour_clock", false);
        if (is24Hour) {
            hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
            hour = WidgetUtils.formatTime(hourFormat);
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
            minute = minuteFormat.format(new Date());
            Log.d("ClockDebugTag", "aa 24 valu thayu");
        } else {
            hourFormat = new SimpleDateFormat("hh", Locale.getDefault());
            hour = WidgetUtils.formatTime(hourFormat);
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
            minute = minuteFormat.format(new Date());
            Log.d("ClockDebugTag", "aa 12 valu thayu");
        }

        // Nothing is rendered or pushed when options is null, so the widget keeps its previous
        // views.
        if (newOptions != null) {
            // getInt returns 0 for a missing key, which makes baseSize 0.
            int minWidth = newOptions.getInt("appWidgetMinWidth");
            int minHeight = newOptions.getInt("appWidgetMinHeight");
            float baseSize;
            // Short widgets scale by width, capped at maxWidthForScaling. With width 250 and
            // height 110, baseSize is min(250, 200) = 200. With 180 by 180, it is 180.
            if (minHeight < minHeightThreshold) {
                baseSize = Math.min(minWidth, maxWidthForScaling);
            } else {
                baseSize = Math.min(minWidth, minHeight);
            }

            // Every size and margin below is a fraction of baseSize, so the layout scales together
            // when the widget is resized.
            remoteViews.setViewLayoutHeight(R.id.layout_cellhvam_full_box, baseSize, 1);
            remoteViews.setViewLayoutWidth(R.id.layout_cellhvam_full_box, baseSize, 1);
            // With baseSize 200, these margins are 10 and -1. The label margins below are 18 and
            // 14.
            remoteViews.setViewLayoutMargin(R.id.glass_layout_cellhvam_medium_MaterialForegroundImage_1003, 4, baseSize * 0.05f, 1);
            remoteViews.setViewLayoutMargin(R.id.glass_layout_cellhvam_medium_MaterialForegroundImage_1003, 3, baseSize * -0.005f, 1);
            remoteViews.setViewLayoutMargin(R.id.layout_cellhvam_full_uidensity_medium_PackageTextView76, 4, baseSize * 0.09f, 1);
            remoteViews.setViewLayoutMargin(R.id.layout_cellhvam_full_uidensity_medium_PackageTextView76, 1, baseSize * 0.07f, 1);

            // A baseSize of 200 gives 21 for the hour and minute text.
            float textSize = baseSize * 0.105f;
            remoteViews.setImageViewBitmap(R.id.glass_widgets_text_hour, TextBitmapCreator.createTextBitmap(context, hour, textSize, 46, 17, false));
            remoteViews.setImageViewBitmap(R.id.glass_widgets_text_minute, TextBitmapCreator.createTextBitmap(context, minute, textSize, 46, 17, false));

            remoteViews.setViewLayoutMargin(R.id.layout_cellhvam_full_uidensity_medium_Dateware, 3, baseSize * 0.15f, 1);
            remoteViews.setViewLayoutMargin(R.id.widgetDpadRingV2TextViewDate, 1, baseSize * 0.14f, 1);
            remoteViews.setViewLayoutMargin(R.id.glass_widgets_text_hour, 4, baseSize * 0.345f, 1);
            remoteViews.setViewLayoutMargin(R.id.glass_widgets_text_minute, 4, baseSize * 0.335f, 1);

            // The label is the device name or status text from the entry, drawn at 0.07 of
            // baseSize: 14 for 200.
            Bitmap widgetEntryBitmap = TextBitmapCreatorC.createTextBitmap(context, widgetEntry.label, baseSize * 0.07f, 15, 9, false);
            remoteViews.setImageViewBitmap(R.id.layout_cellhvam_full_uidensity_medium_PackageTextView76, widgetEntryBitmap);

            String batteryText;
            // Without permission the text is "Tap to enable". A code of -1 gives empty text. Any
            // other code is passed with "%" to TextFormatter.withSuffix.
            if (!bluetoothPermissionGranted) {
                batteryText = "Tap to enable";
            } else {
                if (widgetEntry.code != -1) {
                    batteryText = TextFormatter.withSuffix(widgetEntry.code, "%");
                } else {
                    batteryText = "";
                }
            }

            // The percentage is the largest text, at 0.16 of baseSize: 32 for 200.
            Bitmap batteryBitmap = TextBitmapCreator.createTextBitmap(context, batteryText, baseSize * 0.16f, 15, 17, false);
            remoteViews.setImageViewBitmap(R.id.glass_layout_cellhvam_medium_MaterialForegroundImage_1003, batteryBitmap);

            // This is the only call that pushes the views, and it runs only inside the options
            // branch.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
