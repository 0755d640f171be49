/*
 * Drives a home-screen app widget that shows the battery level and name of a connected Bluetooth
 * watch, along with the current hour and minute. getWatchBattery finds the first paired device
 * that isWatchDevice accepts and that counts as connected. It reads that device's level through
 * reflection and returns a WidgetEntry whose code is the level or -1. updateWidget turns that
 * entry, the widget's size options and shared preferences into RemoteViews. onUpdate and
 * onAppWidgetOptionsChanged run that pair of calls for each widget, and onUpdate also registers
 * one static clock receiver that onDisabled removes.
 */
package com.renroza.glass.widgets.componants.earbuds;

import receivers.TimeTickReceiver;

import app.widget.battery.WidgetEntry;
import app.widget.battery.BluetoothProfileListener;

import text.TextFormatter;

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
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import androidx.core.content.ContextCompat;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import utils.WidgetUtils;

/**
 * The platform creates a new provider instance for each broadcast, so state kept between
 * broadcasts lives only in the static fields below, which last as long as the process.
 */
public class WatchBattery2 extends AppWidgetProvider {

    /**
     * Single clock receiver for all widgets of this provider; non-null means it is registered on
     * the application context. onUpdate sets it and onDisabled clears it.
     */
    public static TimeTickReceiver clockReceiver = null;
    /**
     * Maximum label length before truncation, shared by every widget instance. updateWidget
     * rewrites it to 15 or 9 depending on whether a level is shown. It leaves it untouched when
     * the permission is missing, so that case reuses the value from the previous call.
     */
    public static int labelLimit = 9;

    /**
     * Return paths: no permission gives -1 with "Tap to enable"; a missing or disabled adapter, no
     * bonded devices, or no connected watch give -1 with "Not Connected". A connected watch gives
     * its level, or -1 with its name when no usable level is found.
     */
    public static WidgetEntry getWatchBattery(Context context) {
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        if (!hasBluetoothPermission) {
            Log.d("WatchBattery2Widget", "⚠️ Missing Bluetooth permissions");
            return new WidgetEntry(-1, "Tap to enable");
        }

        // Null when the device has no Bluetooth hardware, which is handled the same as a disabled
        // adapter.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null || !bt.isEnabled()) {
            Log.d("WatchBattery2Widget", "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Not Connected");
        }

        // Get all paired devices first
        Set<BluetoothDevice> paired = bt.getBondedDevices();
        if (paired == null || paired.isEmpty()) {
            Log.d("WatchBattery2Widget", "⚠️ No paired devices found");
            return new WidgetEntry(-1, "Not Connected");
        }

        // Addresses of devices reported as connected through profile proxies
        Set<String> connectedDeviceAddresses = new HashSet<>();

        try {
            // getProfileProxy is looked up by reflection with its (Context, ServiceListener, int)
            // signature. If the lookup itself fails, the outer catch skips the whole profile scan
            // and connectedDeviceAddresses stays empty.
            Method method = BluetoothAdapter.class.getMethod("getProfileProxy", Context.class, BluetoothProfile.ServiceListener.class, Integer.TYPE);

            // Filled by the listener for the profile currently queried
            HashSet<String> profileConnectedDevices = new HashSet<>();
            // bpl receives this lock and the same set as the loop below, so anything the listener
            // collects reaches this method through profileConnectedDevices.
            final Object lock = new Object();

            BluetoothProfileListener bpl = new BluetoothProfileListener(context, profileConnectedDevices, bt, lock, 7);

            // Headset, A2DP and the two GATT values are queried in this order; a profile whose
            // proxy cannot be obtained only logs, and the loop moves on.
            int[] profiles = {
                BluetoothProfile.HEADSET,
                BluetoothProfile.A2DP,
                BluetoothProfile.GATT,
                BluetoothProfile.GATT_SERVER
            };

            for (int i : profiles) {
                try {
                    // Use the 3-parameter getProfileProxy
                    boolean result = (Boolean) method.invoke(bt, context, bpl, i);
                    if (result) {
                        // Small delay to allow async callback
                        synchronized (lock) {
                            try {
                                if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000); // On the main looper the proxy answers only after this call.
                            } catch (InterruptedException ie) {
                                // Continue execution
                            }
                        }
                        // Merging and then clearing keeps every profile's results in one
                        // accumulated set while the shared set starts empty for the next profile.
                        // On the main looper no wait happens, so only what the listener has
                        // already added gets merged.
                        connectedDeviceAddresses.addAll(profileConnectedDevices);
                        profileConnectedDevices.clear();
                    }
                } catch (Exception e) {
                    // Some profiles might not be available
                    Log.d("WatchBattery2Widget", "Profile " + i + " not available");
                }
            }
        } catch (Exception ex) {
            Log.e("WatchBattery2Widget", "⚠️ Error accessing Bluetooth profiles", ex);
        }

        // Check each paired device
        for (BluetoothDevice device : paired) {
            // Only watches/wearables are considered
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || !isWatchDevice(device, context)) {
                continue;
            }
            try {
                String name = device.getName();
                String address = device.getAddress();

                // First try to check if device is connected through multiple methods
                boolean isConnected = false;

                // Method 1: Try using isConnected() if available
                try {
                    // When this reflective call succeeds its answer is final, even false; the
                    // profile address set is consulted only when the call throws.
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (Boolean) isConnectedMethod.invoke(device);
                } catch (Exception ex) {
                    // Method 2: Check using connected devices from profiles
                    isConnected = connectedDeviceAddresses.contains(address);
                }

                // A paired watch that is not connected is passed over here and is only counted by
                // the second loop below.
                if (isConnected) {
                    // Try multiple ways to get battery level
                    Integer level = null;

                    // Method 1: Direct getBatteryLevel
                    try {
                        // The boxed result may be null or negative; either case triggers the
                        // fallback list.
                        Method getBatteryLevel = device.getClass().getMethod("getBatteryLevel");
                        level = (Integer) getBatteryLevel.invoke(device);
                    } catch (Exception ex) {
                        Log.d("WatchBattery2Widget", "⚠️ getBatteryLevel failed for " + name + ", trying alternatives");
                    }

                    // Method 2: Try alternative battery level methods if first failed
                    if (level == null || level < 0) {
                        // Example: if getBatteryLevel returned -1, the list retries it and then
                        // tries getBattery and the rest in order. It stops at the first existing
                        // method that returns an Integer of 0 or more.
                        try {
                            // Try getting battery through different methods
                            String[] batteryMethods = {
                                    "getBatteryLevel",
                                    "getBattery",
                                    "getBatteryInfo",
                                    "getHeadsetBattery",
                                    "getAccessoryBattery",
                                    "getWearableBattery"
                            };

                            for (String methodName : batteryMethods) {
                                // Only NoSuchMethodException moves on to the next name. Any other
                                // failure leaves the whole list through the outer catch. A result
                                // that is not a non-negative Integer is skipped.
                                try {
                                    Method batteryMethod = device.getClass().getMethod(methodName);
                                    Object result = batteryMethod.invoke(device);
                                    if (result instanceof Integer && (Integer) result >= 0) {
                                        level = (Integer) result;
                                        Log.d("WatchBattery2Widget", "✅ Battery level found using " + methodName + ": " + level);
                                        break;
                                    }
                                } catch (NoSuchMethodException ignored) {
                                    // Try next method
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("WatchBattery2Widget", "⚠️ Error trying alternative battery methods", ex);
                        }
                    }

                    // Only 0 to 100 counts as a level; a value such as 101 from a fallback method
                    // leads to the -1 entry with the device name instead.
                    if (level != null && level >= 0 && level <= 100) {
                        Log.d("WatchBattery2Widget", "✅ Watch battery found: " + name + " = " + level + "%");
                        return new WidgetEntry(level, name != null ? name : "Unknown Watch");
                    } else {
                        Log.d("WatchBattery2Widget", "⚠️ Connected watch found but no battery info: " + name);
                        return new WidgetEntry(-1, name != null ? name : "Connected Watch");
                    }
                }
            } catch (Exception ex) {
                // A failure on one device is logged and the loop continues with the next paired
                // device.
                Log.e("WatchBattery2Widget", "⚠️ Error processing watch device", ex);
            }
        }

        // No connected watch found with battery info
        // Check if we have any watches paired but not connected
        boolean hasPairedWatch = false;
        // This second pass only decides which message is logged; both outcomes return the same Not
        // Connected entry.
        for (BluetoothDevice device : paired) {
            if (isWatchDevice(device, context)) {
                hasPairedWatch = true;
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WatchBattery2Widget", "📱 Paired watch found: " + device.getName());
                }
                break;
            }
        }

        if (!hasPairedWatch) {
            Log.d("WatchBattery2Widget", "⚠️ No watches found in paired devices");
        } else {
            Log.d("WatchBattery2Widget", "⚠️ No connected watches found");
        }

        return new WidgetEntry(-1, "Not Connected");
    }

    /**
     * Determines if a Bluetooth device is a watch/wearable device
     * Checks name keywords, device class and service UUIDs.
     * Devices whose names look like phones, cars, audio or input devices are excluded.
     */
    public static boolean isWatchDevice(BluetoothDevice device, Context context) {
        // Without BLUETOOTH_CONNECT nothing is read and every device is rejected.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The first decisive check returns, in this order: name keywords that include, name
        // keywords that exclude, Bluetooth class, then UUIDs. Any exception from the class or UUID
        // steps falls to the outer catch and yields false.
        try {
            String deviceName = device.getName();

            // Method 1: Check device name - MOST SPECIFIC FIRST
            if (deviceName != null) {
                // Lowercasing lets the lowercase keyword lists match any casing; every later use
                // of deviceName sees this lowercased form.
                deviceName = deviceName.toLowerCase();

                // Watch-related keywords
                String[] watchKeywords = {
                        // Generic
                        "watch", "smartwatch", "wrist", "gear", "galaxy watch",

                        // Manufacturers
                        "apple watch", "pixel watch", "huawei watch", "samsung watch",
                        "xiaomi watch", "honor watch", "oppo watch", "realme watch",
                        "oneplus watch", "vivo watch", "nothing watch",

                        // Fitness trackers/brands
                        "fitbit", "garmin", "suunto", "polar", "coros",
                        "amazfit", "zepp", "mi watch", "redmi watch",

                        // Fashion/luxury brands
                        "fossil", "misfit", "withings", "skagen", "diesel",
                        "kate spade", "michael kors", "emporio armani", "marc jacobs",

                        // Traditional watches with smart features
                        "casio", "citizen", "seiko", "timex", "nixon", "mvmt",

                        // Others
                        "ticwatch", "moto 360", "lg watch", "sony smartwatch", "asus zenwatch",
                        "wear os", "tizen"
                };

                // Check for watch-related terms
                for (String keyword : watchKeywords) {
                    // Matching is by substring and inclusion is tested before exclusion, so a name
                    // like "watch phone" is accepted through "watch" before "phone" can reject it.
                    if (deviceName.contains(keyword)) {
                        Log.d("WatchBattery2Widget", "✅ Watch detected by name: " + deviceName);
                        return true;
                    }
                }

                // Explicitly exclude phones, cars, and other non-wearable devices
                String[] excludeKeywords = {
                        "headphones", "earbuds", "buds", "pods", "headset", "speaker",
                        "keyboard", "mouse", "phone", "tablet", "laptop", "car",
                        "auto", "tv", "soundbar", "controller", "gamepad", "joystick", "remote"
                };

                // Example: "sport buds" matches no include keyword, and "buds" then rejects it
                // here. A name that matches neither list goes on to the class check.
                for (String excludeKeyword : excludeKeywords) {
                    if (deviceName.contains(excludeKeyword)) {
                        Log.d("WatchBattery2Widget", "❌ Non-watch device excluded: " + deviceName);
                        return false;
                    }
                }
            }

            // Method 2: Check device class using BluetoothClass
            int deviceClass = device.getBluetoothClass().getDeviceClass();
            int majorClass = device.getBluetoothClass().getMajorDeviceClass();

            // Watch device classes
            if (deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH ||
                    majorClass == BluetoothClass.Device.Major.WEARABLE ||
                    majorClass == BluetoothClass.Device.Major.HEALTH) {

                Log.d("WatchBattery2Widget", "✅ Watch detected by device class: 0x"
                        + String.format("%06X", deviceClass));
                return true;
            }

            // Uncategorized major class, accepted when the name looks like a watch or fitness device
            if (majorClass == 0x1F00 && deviceName != null) {
                // Any name containing "watch" already returned true in the keyword step, so in
                // practice "fit" decides here: "fitness band" passes while "band 7" does not.
                String lowerName = deviceName.toLowerCase();
                if (lowerName.contains("watch") || lowerName.contains("fit")) {
                    Log.d("WatchBattery2Widget", "✅ Watch detected as misc device: " + deviceName);
                    return true;
                }
            }

            // Method 3: Check UUIDs for wearable/health services
            try {
                // Try to get UUIDs using reflection
                Method getUuidsMethod = device.getClass().getMethod("getUuids");
                // The array may be null, in which case this whole step is skipped.
                android.os.ParcelUuid[] uuids = (android.os.ParcelUuid[]) getUuidsMethod.invoke(device);

                if (uuids != null) {
                    // A device with a null name never passes this step, because the name test
                    // inside requires a non-null name.
                    for (android.os.ParcelUuid uuid : uuids) {
                        // Uppercasing lets the uppercase hex fragments match, since UUID text from
                        // toString is lowercase hex.
                        String uuidStr = uuid.toString().toUpperCase();

                        // Health services - but need to make sure it's not a phone/car
                        if (uuidStr.contains("0000180F") || // Battery Service
                                uuidStr.contains("0000180A") || // Device Information
                                uuidStr.contains("00001812") || // HID
                                uuidStr.contains("00001108") || // Headset
                                uuidStr.contains("00001101") || // Serial Port
                                uuidStr.contains("0000180D") || // Heart Rate
                                uuidStr.contains("00001816") || // Cycling Speed and Cadence
                                uuidStr.contains("00001818") || // Cycling Power
                                uuidStr.contains("0000181C") || // User Data
                                uuidStr.contains("0000181E")) { // Bond Management

                            // Double-check it's not a phone, car or speaker
                            if (deviceName != null &&
                                    !deviceName.toLowerCase().contains("phone") &&
                                    !deviceName.toLowerCase().contains("car") &&
                                    !deviceName.toLowerCase().contains("speaker") &&
                                    majorClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {

                                Log.d("WatchBattery2Widget", "✅ Watch detected by UUID: " + uuidStr
                                        + " for device: " + deviceName);
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // UUID check failed, not critical
                Log.d("WatchBattery2Widget", "Could not check UUIDs for device: " + deviceName);
            }

        } catch (Exception e) {
            Log.e("WatchBattery2Widget", "Error checking if device is a watch", e);
        }

        // Reached when no step matched, for example a null name with an unmatched class and no
        // usable UUIDs.
        return false;
    }

    /**
     * Builds the RemoteViews for one widget and pushes them only when options is non-null; with
     * null options nothing is sent to appWidgetManager. batteryLevel must be non-null, since its
     * code and label are read.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetEntry batteryLevel, Bundle options) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
        // False by default, so until this preference is set the premium card layout is used
        // instead of the watch layout. The sizing and bitmap calls below run against whichever
        // layout was chosen.
        boolean isPremium = preferenceManager.getBoolean("WatchBattery2", false);
        RemoteViews views;

        // Get threshold values from SharedPreferences
        int heightThreshold = preferenceManager.getInt("widget_min_height_threshold", 145);
        // Both thresholds are compared with the dp sizes from the options bundle; defaults of 145
        // and 200 apply when the preferences are unset.
        int widthThreshold = preferenceManager.getInt("widget_max_width_for_scaling", 200);

        if (!isPremium) {
            views = new RemoteViews(context.getPackageName(), R.layout.premium_card_widget);
            Intent intent = new Intent("android.intent.action.VIEW");
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            // Request code 0 is shared by all widget instances, so FLAG_UPDATE_CURRENT makes them
            // all use one updated PendingIntent for the store link.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.premium_btn_bg, pendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.watch_battery2_widget);
            // Show coil effect if improve visibility is enabled
            boolean improveVisibility = preferenceManager.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.earbuds_coil_effect, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.earbuds_coil_effect, View.GONE);
            }
        }

        // Check for BLUETOOTH_CONNECT permission
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;

        // Warning icon is shown only while the permission is missing
        if (hasBluetoothPermission) {
            views.setViewVisibility(R.id.missing_service_warning_icon, View.GONE);
        } else {
            views.setViewVisibility(R.id.missing_service_warning_icon, View.VISIBLE);
        }

        // Without the permission open the app, otherwise the Bluetooth settings
        PendingIntent widgetApp;
        Intent toOpen;
        if (!hasBluetoothPermission) {
            toOpen = MainActivity.createPermissionIntent(context, WatchBattery2.class.getName(), "BLUETOOTH");
            // Using appWidgetId as the request code keeps a separate PendingIntent per widget
            // instead of one shared one.
            widgetApp = PendingIntent.getActivity(context, appWidgetId, toOpen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            widgetApp = WidgetUtils.getActivityPendingIntent(context, android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, appWidgetId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The same PendingIntent is set on the root layout, the label image and the warning icon,
        // so a tap on any of them has one target.
        views.setOnClickPendingIntent(R.id.main_layout, widgetApp);
        views.setOnClickPendingIntent(R.id.img_battery_percent, widgetApp);
        views.setOnClickPendingIntent(R.id.missing_service_warning_icon, widgetApp);

        String hour;
        String minute;
        // HH gives 00 to 23 and hh gives 01 to 12; minutes use mm in both modes. The hour text
        // comes from WidgetUtils.formatTime with the chosen pattern.
        if (preferenceManager.getBoolean("enable_24_hour_clock", false)) {
            SimpleDateFormat hr = new SimpleDateFormat("HH", Locale.getDefault());
            hour = WidgetUtils.formatTime(hr);
            SimpleDateFormat min = new SimpleDateFormat("mm", Locale.getDefault());
            minute = min.format(new Date());
            Log.d("Taiyabajhokajfjba", "aa 24 valu thayu");
        } else {
            SimpleDateFormat hr = new SimpleDateFormat("hh", Locale.getDefault());
            hour = WidgetUtils.formatTime(hr);
            SimpleDateFormat min = new SimpleDateFormat("mm", Locale.getDefault());
            minute = min.format(new Date());
            Log.d("Taiyabajhokajfjba", "aa 12 valu thayu");
        }

        int widgetSizeDp;

        // All sizing, bitmap drawing and the final update live inside this branch, so a null
        // bundle leaves the widget as it was.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Use configurable threshold for scaling decision
            if (minHeight < heightThreshold) {
                // Short widgets are sized by width capped at widthThreshold. Example with the
                // defaults: minWidth 180 and minHeight 110 give 110 < 145, so the size is min(180,
                // 200) = 180 dp.
                widgetSizeDp = Math.min(minWidth, widthThreshold);
            } else {
                // Tall enough widgets use the smaller side; for example minWidth 180 and minHeight
                // 160 give 160 dp, which keeps the square background inside both bounds.
                widgetSizeDp = Math.min(minWidth, minHeight);
            }

            // Every dimension below is a fraction of this one size. At 180 dp the mockup is 111.6
            // by 90 dp, the hour is lifted by 48.6 dp, and the label and mockup bottom margins are
            // 5.4 and 21.6 dp.
            float width = widgetSizeDp * 1F;
            views.setViewLayoutHeight(R.id.layout_back, width, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.layout_back, width, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.earbud_mockup, width * 0.62F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.earbud_mockup, width * 0.5F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_battery_percent, RemoteViews.MARGIN_BOTTOM, width * 0.03F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.earbud_mockup, RemoteViews.MARGIN_BOTTOM, width * 0.12F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_hour, RemoteViews.MARGIN_BOTTOM, width * 0.27F, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_minute, RemoteViews.MARGIN_TOP, width * 0.03F, TypedValue.COMPLEX_UNIT_DIP);


            // About 11 percent of the size, so 20.16 for a 180 dp widget; the hour and minute
            // bitmaps share it.
            float fontSize = width * 0.112F;

            views.setImageViewBitmap(R.id.img_hour,
                    TextBitmapCreator.createTextBitmap(context, hour, fontSize, 46, 31, false));

            views.setImageViewBitmap(R.id.img_minute,
                    TextBitmapCreator.createTextBitmap(context, minute, fontSize, 46, 31, false));

            // Stays empty when no level is known, so only the label is drawn.
            String batteryText = "";

            // A missing permission overrides any level carried by batteryLevel.
            if (!hasBluetoothPermission) {
                batteryText = "Tap to enable";
            } else if (batteryLevel.code == -1) {
                labelLimit = 15; // Increase character limit when badge is not shown
            } else {
                batteryText = TextFormatter.withSuffix(batteryLevel.code, "%");
                labelLimit = 9; // Reset to default limit when badge is shown
            }

            // Example: code -1 with "Not Connected" (13 characters) fits the limit of 15 and is
            // kept whole. A level with "Running Watch 5" (15 characters) exceeds 9 and is passed
            // to WidgetUtils.truncate with ".." as the marker.
            String watchLabel = batteryLevel.label;
            if (watchLabel.length() > labelLimit) {
                watchLabel = WidgetUtils.truncate(watchLabel, 0, labelLimit, new StringBuilder(), "..");
            }
            // The percentage text is appended to the possibly shortened name, then drawn at 8
            // percent of the size, which is 14.4 for 180 dp.
            watchLabel = WidgetUtils.concat(watchLabel, batteryText);
            Bitmap bitmap = TextBitmapCreator.createTextBitmap(context, watchLabel, width * 0.08F, 15, 17, false);
            views.setImageViewBitmap(R.id.img_battery_percent, bitmap);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize re-reads the Bluetooth state and redraws with the new size bundle, since every
        // layout dimension depends on it.
        WidgetEntry batteryLevel = getWatchBattery(context);
        updateWidget(context, appWidgetManager, appWidgetId, batteryLevel, newOptions);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // First, ensure theme checker service is running
        ServiceHelper.startServiceIfNotStarted(context, WatchBattery2.class, ThemeCheckerService.class);

        // Each widget id gets its own getWatchBattery call, so the profile scan and its waits
        // repeat once per widget.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

            WidgetEntry batteryLevel = getWatchBattery(context);
            updateWidget(context, appWidgetManager, appWidgetId, batteryLevel, options);
        }
        // The static guard makes registration happen once per process until onDisabled clears it.
        if (clockReceiver == null) {
            clockReceiver = new TimeTickReceiver(23);
            // register receiver that handles time tick
            IntentFilter filter = WidgetUtils.buildIntentFilter(Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED);
            // From Android 13 on, the receiver is registered as not exported, which still lets
            // system broadcasts such as ACTION_TIME_TICK arrive; older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The application context is used because the context handed to a broadcast
                // receiver may not register receivers, and this registration must outlive the
                // provider call.
                context.getApplicationContext().registerReceiver(clockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(clockReceiver, filter);
            }
        }
    }

    /**
     * Runs when the last widget of this provider is removed; unregistering and clearing the field
     * lets a later onUpdate register a fresh receiver.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (clockReceiver != null) {
            // Unregistration uses the application context, matching the one used for registration.
            context.getApplicationContext().unregisterReceiver(clockReceiver);
            clockReceiver = null;
        }
    }


}
