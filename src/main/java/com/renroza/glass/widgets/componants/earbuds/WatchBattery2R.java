/*
 * Builds an app widget that shows a clock and the name and battery level of a connected Bluetooth
 * watch. getWatchBattery scans bonded devices and filters them through isWatchDevice. It then
 * probes connection and battery by reflection and returns a WidgetEntry whose code is a
 * percentage, or -1 next to a status label. updateWidget combines that entry with stored
 * preferences and the widget's size options into RemoteViews, drawing the clock digits and the
 * name/percent line as bitmaps. The lifecycle callbacks call getWatchBattery and then
 * updateWidget, and onUpdate/onDisabled manage one static time receiver shared by every instance
 * of this provider.
 */
package com.renroza.glass.widgets.componants.earbuds;

import receivers.TimeTickReceiver;

import text.TextFormatter;

import androidx.core.content.ContextCompat;

import app.widget.battery.WidgetEntry;

import app.widget.battery.BluetoothProfileListener;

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
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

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
 * Lifecycle callbacks arrive on fresh provider instances, so state that must last between them is
 * kept in static fields.
 */
public class WatchBattery2R extends AppWidgetProvider {

    /**
     * One receiver per process for all widget instances; null means none is registered, and
     * onUpdate and onDisabled key on that.
     */
    public static TimeTickReceiver timeTickReceiver;

    /**
     * Maximum label length before truncation, rewritten by updateWidget on each call that has
     * Bluetooth permission and options. When a call lacks the permission, the value left by the
     * previous call is used.
     */
    public static int textLimit=9;

    // Finds the first connected paired watch and reads its battery level and name.
    public static WidgetEntry getWatchBattery(Context context) {
        // Result convention: code is 0..100 when a level was read, otherwise -1, with the label
        // carrying either the device name or a status text for the widget line.
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasBluetoothPermission) {
            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f Missing Bluetooth permissions");
            // Without BLUETOOTH_CONNECT the name and bond calls below would fail, so this returns
            // early with a hint text instead.
            return new WidgetEntry(-1, "Tap to enable");
        }

        // A null adapter means the device has no Bluetooth hardware; both that and a switched-off
        // radio give the same "Not Connected" entry.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Not Connected");
        }

        // Only bonded devices are considered; a watch that is connected but not paired is never
        // seen.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f No paired devices found");
            return new WidgetEntry(-1, "Not Connected");
        }

        // Addresses collected from the profile proxies. They are consulted only when the
        // isConnected reflection below fails.
        Set<String> connectedDevices = new HashSet<>();

        // Method 1: Try to get connected devices using reflection for different profiles
        try {
            // Looked up reflectively, so if lookup throws, the outer catch logs the error and the
            // code continues with Method 2 and an empty address set.
            Method getProfileProxy = BluetoothAdapter.class.getMethod("getProfileProxy",
                    Context.class, BluetoothProfile.ServiceListener.class, int.class);

            // Filled by the listener with the devices of the current profile
            Set<String> profileDevices = new HashSet<>();
            final Object lock = new Object();
            // One listener and one shared set are reused for all four profile requests. Whatever
            // the listener adds to profileDevices is merged per profile below.
            BluetoothProfileListener listener = new BluetoothProfileListener(context, profileDevices, bluetoothAdapter, lock, 8);

            // Try different profile constants
            int[] profiles = {
                    1,  // HEADSET
                    2,  // A2DP
                    7,  // GATT
                    8    // GATT_SERVER
            };

            // A profile whose request throws is logged and skipped, so one unsupported profile
            // does not stop the others.
            for (int profile : profiles) {
                try {
                    // A false result means the proxy request was not accepted, so nothing is
                    // waited for or merged for that profile.
                    Boolean result = (Boolean) getProfileProxy.invoke(bluetoothAdapter, context, listener, profile);
                    if (result) {
                        // Wait a bit for the service to connect
                        synchronized (lock) {
                            try {
                                if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000); // On the main looper the proxy answers only after this call.
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }
                        // On a background thread this runs after wait returns, by notify or after
                        // the one-second timeout. On the main looper it runs at once with whatever
                        // the set holds at that moment.
                        connectedDevices.addAll(profileDevices);
                        // Cleared so the next profile starts empty while the listener keeps
                        // writing into the same set object.
                        profileDevices.clear();
                    }
                } catch (Exception e) {
                    // Also reached when the Boolean cast or unboxing of the proxy result fails.
                    Log.d("WatchBattery2RWidget", "Profile " + profile + " not available");
                }
            }

        } catch (Exception e) {
            Log.e("WatchBattery2RWidget", "\u26a0\ufe0f Error accessing Bluetooth profiles", e);
        }

        // Method 2: Check each paired watch to see if it's connected
        for (BluetoothDevice device : pairedDevices) {

            // Checked again for each device because the permission can change between the early
            // check and this loop; without it the device is skipped.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            // Check if it's a watch device
            if (isWatchDevice(device, context)) {
                try {
                    // The name may be null; every later use of it either guards for null or only
                    // logs it.
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();

                    boolean isConnected = false;

                    // Method 1: Try the isConnected() method
                    try {
                        // When this reflective call succeeds its answer is final and
                        // connectedDevices is not consulted at all. Only a failure here falls back
                        // to the address set.
                        Method isConnectedMethod = device.getClass().getMethod("isConnected");
                        isConnected = (Boolean) isConnectedMethod.invoke(device);
                    } catch (Exception e) {
                        // Method 2: Check if device was found in connected devices list
                        isConnected = connectedDevices.contains(deviceAddress);
                    }

                    // The first connected watch ends the search whether or not a battery level is
                    // found; later paired watches are not checked.
                    if (isConnected) {
                        // Try to get battery level
                        Integer batteryLevel = null;

                        // Method 1: Standard battery level method
                        try {
                            // A null or negative result here leads into the fallback list below; a
                            // level above 100 skips the fallbacks and is rejected by the range
                            // check.
                            Method getBatteryLevel = device.getClass().getMethod("getBatteryLevel");
                            batteryLevel = (Integer) getBatteryLevel.invoke(device);
                        } catch (Exception e) {
                            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f getBatteryLevel failed for " + deviceName + ", trying alternatives");
                        }

                        // Method 2: Try other battery-related methods
                        if (batteryLevel == null || batteryLevel < 0) {
                            // Only NoSuchMethodException is caught per name. Any other failure
                            // leaves the loop and lands in the outer catch, so the remaining names
                            // are not tried.
                            try {
                                Class<?> deviceClass = device.getClass();

                                // Try different possible battery method names
                                String[] batteryMethods = {
                                        "getBatteryLevel",
                                        "getBattery",
                                        "getBatteryInfo",
                                        "getHeadsetBattery",
                                        "getAccessoryBattery",
                                        "getWearableBattery"
                                };

                                for (String methodName : batteryMethods) {
                                    try {
                                        // getBatteryLevel is tried again first; the names are
                                        // probed in array order and the first one that answers
                                        // wins.
                                        Method method = deviceClass.getMethod(methodName);
                                        Object result = method.invoke(device);
                                        // Only a non-negative Integer is taken; other return
                                        // types, such as an info object, are passed over.
                                        if (result instanceof Integer && (Integer) result >= 0) {
                                            batteryLevel = (Integer) result;
                                            Log.d("WatchBattery2RWidget", "\u2705 Battery level found using " + methodName + ": " + batteryLevel);
                                            break;
                                        }
                                    } catch (NoSuchMethodException ignored) {
                                        // Try next method
                                    }
                                }
                            } catch (Exception e) {
                                // batteryLevel keeps whatever value it had, so the range check
                                // below still decides the entry.
                                Log.e("WatchBattery2RWidget", "\u26a0\ufe0f Error trying alternative battery methods", e);
                            }
                        }

                        // Validate battery level
                        if (batteryLevel != null && batteryLevel >= 0 && batteryLevel <= 100) {
                            // Reached only for 0..100; for example 85 yields code 85, while 120 or
                            // -1 fall to the -1 entry that still shows the name.
                            Log.d("WatchBattery2RWidget", "\u2705 Watch battery found: " + deviceName + " = " + batteryLevel + "%");
                            // A null name is replaced by a fixed label so the widget line is never
                            // empty.
                            return new WidgetEntry(batteryLevel, deviceName != null ? deviceName : "Unknown Watch");
                        } else {
                            // Device is connected but we couldn't get battery info
                            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f Connected watch found but no battery info: " + deviceName);
                            // Code -1 with the name lets updateWidget show the name alone with the
                            // wider text limit.
                            return new WidgetEntry(-1, deviceName != null ? deviceName : "Connected Watch");
                        }
                    }

                } catch (Exception e) {
                    // An exception for one watch is logged and the loop moves on to the next
                    // paired device.
                    Log.e("WatchBattery2RWidget", "\u26a0\ufe0f Error processing watch device", e);
                }
            }
        }

        // Check if we have any watch devices at all
        boolean hasWatchDevices = false;
        // This scan only chooses which log line is written; both branches return the same entry.
        for (BluetoothDevice device : pairedDevices) {
            if (isWatchDevice(device, context)) {
                hasWatchDevices = true;
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("WatchBattery2RWidget", "\ud83d\udcf1 Paired watch found: " + device.getName());
                }
                break; // Just need to know if any exist
            }
        }

        // Both outcomes give -1 with "Not Connected", so updateWidget shows the same text whether
        // no watch is paired or none is connected.
        if (!hasWatchDevices) {
            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f No watches found in paired devices");
            return new WidgetEntry(-1, "Not Connected");
        } else {
            Log.d("WatchBattery2RWidget", "\u26a0\ufe0f No connected watches found");
            return new WidgetEntry(-1, "Not Connected");
        }
    }

    // Decides from name, device class and service UUIDs whether a device is a watch
    public static boolean isWatchDevice(BluetoothDevice device, Context context) {
        // Returns false without permission, so every caller treats all devices as non-watches in
        // that case.
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasBluetoothPermission) {
            return false;
        }

        // Any unexpected exception in the checks, for example from a null Bluetooth class, is
        // caught at the end and the device counts as not a watch.
        try {
            // Method 1: Check device name for common watch keywords
            String deviceName = device.getName();
            // A null name skips both keyword lists and goes straight to the class checks.
            if (deviceName != null) {
                // Lowercased once here, so every keyword match below is case-insensitive; the
                // later toLowerCase calls run on this lowercased value.
                deviceName = deviceName.toLowerCase();

                // Comprehensive list of watch-related keywords
                String[] watchKeywords = {
                        // General terms
                        "watch", "smartwatch", "wrist", "gear",

                        // Major brands
                        "galaxy watch", "apple watch", "pixel watch", "huawei watch",
                        "samsung watch", "xiaomi watch", "honor watch", "oppo watch",
                        "realme watch", "oneplus watch", "vivo watch", "nothing watch",

                        // Fitness brands
                        "fitbit", "garmin", "suunto", "polar", "coros", "amazfit",
                        "zepp", "mi watch", "redmi watch", "fossil", "misfit", "withings",

                        // Fashion brands
                        "skagen", "diesel", "kate spade", "michael kors", "emporio armani", "marc jacobs",

                        // Traditional watch brands
                        "casio", "citizen", "seiko", "timex", "nixon", "mvmt",

                        // Other smartwatch brands
                        "ticwatch", "moto 360", "lg watch", "sony smartwatch", "asus zenwatch",

                        // Generic smartwatch terms
                        "wear os", "tizen"
                };

                // Matching is by substring and runs before the exclusions. For example "trail
                // watch speaker" is accepted by "watch" before "speaker" could exclude it.
                for (String keyword : watchKeywords) {
                    if (deviceName.contains(keyword)) {
                        Log.d("WatchBattery2RWidget", "\u2705 Watch detected by name: " + deviceName);
                        return true;
                    }
                }

                // Exclude common non-watch devices explicitly
                String[] excludeKeywords = {
                        "headphones", "earbuds", "buds", "pods", "headset",
                        "speaker", "keyboard", "mouse", "phone", "tablet", "laptop",
                        "car", "auto", "tv", "soundbar", "controller", "gamepad",
                        "joystick", "remote"
                };

                // A match here returns false at once and skips the class and UUID checks.
                // Substring matching means a name such as "smart card" is excluded by "car".
                for (String exclude : excludeKeywords) {
                    if (deviceName.contains(exclude)) {
                        Log.d("WatchBattery2RWidget", "\u274c Non-watch device excluded: " + deviceName);
                        return false;
                    }
                }
            }

            // Method 2: Check by Bluetooth device class
            int deviceClass = device.getBluetoothClass().getDeviceClass();
            // A name that matched neither list reaches this point, as does any device without a
            // name.
            int majorClass = device.getBluetoothClass().getMajorDeviceClass();

            // Any one of the three conditions is enough; each is compared against the values as
            // written.
            if (deviceClass == 0x704 || // Wearable - Wrist Watch
                    majorClass == BluetoothClass.Device.Major.WEARABLE ||
                    majorClass == 0x900) { // Health
                Log.d("WatchBattery2RWidget", "\u2705 Watch detected by device class: " + String.format("0x%06X", deviceClass));
                return true;
            }

            // Uncategorized devices whose name hints at a watch or fitness tracker
            if (majorClass == 0x1F00 && deviceName != null &&
                    (deviceName.toLowerCase().contains("watch") ||
                            deviceName.toLowerCase().contains("fit"))) {
                // Needs both the 0x1F00 major class and a name containing "watch" or "fit". A name
                // with "watch" would already have returned earlier, so this case adds only names
                // with "fit".
                Log.d("WatchBattery2RWidget", "\u2705 Watch detected as misc device: " + deviceName);
                return true;
            }

            // Method 3: Check by service UUIDs (if available)
            try {
                // Called through reflection, so a failure here is logged and ends only the UUID
                // step, not the whole check.
                Method getUuids = device.getClass().getMethod("getUuids");
                Object uuidsResult = getUuids.invoke(device);

                // A device with no cached UUIDs gives null here and falls through to return false.
                if (uuidsResult != null) {
                    // Each UUID string is uppercased and tested with contains, so a listed 8-digit
                    // prefix may match at any position, not only at the start.
                    ParcelUuid[] uuids = (ParcelUuid[]) uuidsResult;

                    // Common smartwatch service UUIDs
                    String[] watchServiceUuids = {
                            "0000180F", // Battery Service
                            "0000180A", // Device Information Service
                            "00001812", // Human Interface Device (for HID devices)
                            "00001108", // Headset Profile
                            "00001101", // Serial Port Profile
                            "0000180D", // Heart Rate Service (fitness watches)
                            "00001816", // Cycling Speed and Cadence
                            "00001818", // Cycling Power Service
                            "0000181C", // User Data Service
                            "0000181E"  // Bond Management Service
                    };

                    // A UUID match alone is not enough: the name must be non-null, must contain
                    // none of phone, car or speaker, and the major class must not be audio/video.
                    for (ParcelUuid uuid : uuids) {
                        String uuidStr = uuid.toString().toUpperCase();
                        for (String watchUuid : watchServiceUuids) {
                            if (uuidStr.contains(watchUuid)) {
                                // Found a watch-like service
                                if (deviceName != null && !deviceName.toLowerCase().contains("phone") &&
                                        !deviceName.toLowerCase().contains("car") &&
                                        !deviceName.toLowerCase().contains("speaker") &&
                                        majorClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                                    Log.d("WatchBattery2RWidget", "\u2705 Watch detected by UUID: " + uuidStr + " for device: " + deviceName);
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Logs the name, which may be null when the device has none.
                Log.d("WatchBattery2RWidget", "Could not check UUIDs for device: " + deviceName);
            }

        } catch (Exception e) {
            // Reached for any exception escaping the steps above; control then drops to return
            // false.
            Log.e("WatchBattery2RWidget", "Error checking if device is a watch", e);
        }

        // Default when no name, class or UUID test accepted the device.
        return false;
    }

    /**
     * All drawing and the push to appWidgetManager happen inside the options != null block, so a
     * call with null options builds views but never applies them.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, WidgetEntry widgetEntry, Bundle options) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This preference flag picks the layout: false shows the enable-permission layout, true
        // the clock-and-battery layout.
        boolean hasOverlayPermission = sharedPreferences.getBoolean("WatchBattery2R",false);

        // Both thresholds are read from preferences with defaults of 145 and 200 dp and drive the
        // IMAGE_SIZE choice below.
        int MIN_HEIGHT_THRESHOLD = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int MAX_WIDTH_FOR_SCALING = sharedPreferences.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        // Whichever layout is chosen, the steps below still set clicks, visibility and bitmaps on
        // it by the same view ids.
        if (!hasOverlayPermission) {
            // Show permission enable widget
            views = new RemoteViews(context.getPackageName(), R.layout.layout_enable_permission);

            // Set click listener to redirect to Play Store
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            // The helper receives the intent and a builder holding the market URI prefix to
            // complete.
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), playStoreIntent);

            // Request code 0 means every widget instance shares this one PendingIntent;
            // FLAG_UPDATE_CURRENT replaces its extras on each update.
            PendingIntent playStorePendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(2131363415, playStorePendingIntent);
        } else {
            // Create main widget layout
            views = new RemoteViews(context.getPackageName(), R.layout.layout_for_text_widget);
            // Check improve_visibility setting
            if (sharedPreferences.getBoolean("improve_visibility", false)) {
                // The improve_visibility preference only toggles the parentImage layer; the
                // default is hidden.
                views.setViewVisibility(R.id.parentImage, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.parentImage, View.GONE);
            }
        }

        // Checked here independently of getWatchBattery, so the error row and click target follow
        // the current permission even if the entry was computed earlier.
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;

        // Handle permission UI visibility
        if (hasBluetoothPermission) {
            // Hide permission requirement message when permission is granted
            views.setViewVisibility(R.id.rrError, View.GONE);
        } else {
            // Show permission requirement message when permission is missing
            views.setViewVisibility(R.id.rrError, View.VISIBLE);
        }

        // Handle click based on permission status
        PendingIntent pendingIntent;
        // Without permission a tap opens the app's permission flow; with it a tap opens the system
        // Bluetooth settings.
        if (!hasBluetoothPermission) {
            // Passes this provider's class name and a "BLUETOOTH" marker to
            // MainActivity.createPermissionIntent.
            Intent permissionIntent = MainActivity.createPermissionIntent(context, WatchBattery2R.class.getName(), "BLUETOOTH");
            // appWidgetId is the request code, so each widget gets its own PendingIntent instead
            // of one overwriting another.
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, permissionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Also keyed by appWidgetId, with the same flags as the permission intent.
            pendingIntent = WidgetUtils.getActivityPendingIntent(context, Settings.ACTION_BLUETOOTH_SETTINGS, appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Apply to all clickable elements
        views.setOnClickPendingIntent(R.id.widgetContainer, pendingIntent);
        // The same intent is set on the container, the battery image and the error text, so a tap
        // anywhere on them acts the same.
        views.setOnClickPendingIntent(R.id.icon_watch, pendingIntent);
        views.setOnClickPendingIntent(R.id.rrError, pendingIntent); // Enable clicking on error message

        // Defaults to the 12-hour clock when the preference has never been set.
        boolean is24HourFormat = sharedPreferences.getBoolean("enable_24_hour_clock", false);

        String formattedHour;
        String formattedMinute;

        // Only the hour pattern differs, HH (00-23) against hh (01-12); minutes are formatted from
        // the current time in both branches.
        if (is24HourFormat) {
            formattedHour = WidgetUtils.formatTime(new SimpleDateFormat("HH", Locale.getDefault()));
            // SimpleDateFormat uses the device's default time zone and locale.
            formattedMinute = new SimpleDateFormat("mm", Locale.getDefault()).format(new Date());
            Log.d("WidgetClockDebug","aa 24 valu thayu");
        } else {
            formattedHour = WidgetUtils.formatTime(new SimpleDateFormat("hh", Locale.getDefault()));
            formattedMinute = new SimpleDateFormat("mm", Locale.getDefault()).format(new Date());
            Log.d("WidgetClockDebug","aa 12 valu thayu");
        }

        // Options come from AppWidgetManager and hold the current size in dp; an absent key reads
        // as 0.
        if (options != null) {
            // With a 0 width, every size derived below is 0.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            float IMAGE_SIZE;
            // Use the smaller dimension to ensure content fits
            if (minHeight < MIN_HEIGHT_THRESHOLD) {
                // Short widgets scale by width, capped at the stored maximum. Example: minWidth
                // 180, minHeight 110 with threshold 145 gives IMAGE_SIZE = min(180, 200) = 180.
                IMAGE_SIZE = Math.min(minWidth, MAX_WIDTH_FOR_SCALING);
            } else {
                // Taller widgets use the smaller side. Example: minWidth 250, minHeight 160 gives
                // IMAGE_SIZE 160.
                IMAGE_SIZE = Math.min(minWidth, minHeight);
            }

            // Calculate flap dimensions
            float flapHeight = IMAGE_SIZE * 0.62f;
            // With IMAGE_SIZE 180 the flap is 111.6 dp tall and 90 dp wide; every size below is a
            // fixed fraction of IMAGE_SIZE in dp.
            float flapWidth = IMAGE_SIZE * 0.5f;

            // Set flap dimensions
            views.setViewLayoutHeight(R.id.lr_clock, flapHeight, TypedValue.COMPLEX_UNIT_DIP);
            // setViewLayoutWidth/Height/Margin on RemoteViews require API 31, and this code calls
            // them without a version check.
            views.setViewLayoutWidth(R.id.lr_clock, flapWidth, TypedValue.COMPLEX_UNIT_DIP);

            // Update margins
            float margin = IMAGE_SIZE * 0.03f;
            // The shared margin is 3% of IMAGE_SIZE, 5.4 dp at 180; it is reused for the minute
            // flap's top margin below.
            views.setViewLayoutMargin(R.id.icon_watch, RemoteViews.MARGIN_BOTTOM, margin, TypedValue.COMPLEX_UNIT_DIP);

            // Calculate text size based on IMAGE_SIZE for digits
            float textSize = IMAGE_SIZE * 0.112f;

            // Create flap bitmaps with time text
            Bitmap hourflapTop = TextBitmapCreator.createTextBitmap(context, formattedHour, textSize,46, 31, false);
            // Hour and minute use the same size and the same four trailing arguments, so both
            // digit pairs render alike; at IMAGE_SIZE 180 the text size is 20.16.
            Bitmap minuteflapTop = TextBitmapCreator.createTextBitmap(context, formattedMinute, textSize, 46, 31, false);

            // The hour bitmap goes to the left flap and the minute bitmap to the right one.
            views.setImageViewBitmap(R.id.lr_clock_top, hourflapTop);
            views.setImageViewBitmap(R.id.rr_clock_top, minuteflapTop);

            // Calculate and update margins based on the clock height
            float clockMargin = IMAGE_SIZE * 0.12f;
            // At IMAGE_SIZE 180 this bottom margin is 21.6 dp.
            views.setViewLayoutMargin(R.id.lr_clock, RemoteViews.MARGIN_BOTTOM, clockMargin, TypedValue.COMPLEX_UNIT_DIP);

            // At IMAGE_SIZE 180 the hour image sits 48.6 dp above its bottom edge.
            views.setViewLayoutMargin(R.id.lr_clock_top, RemoteViews.MARGIN_BOTTOM, IMAGE_SIZE * 0.27f, TypedValue.COMPLEX_UNIT_DIP);

            // The minute image uses a top margin where the hour image uses a bottom one; both
            // follow IMAGE_SIZE.
            views.setViewLayoutMargin(R.id.rr_clock_top, RemoteViews.MARGIN_TOP, margin, TypedValue.COMPLEX_UNIT_DIP);

            // Set battery status text
            String batteryStatus;
            // Without permission the status text is set while textLimit keeps its last value, and
            // the label from getWatchBattery, normally "Tap to enable", is shown next to it.
            if(!hasBluetoothPermission){
                // No battery level when no permission
                batteryStatus = "Tap to enable";
            } else{
                // Code -1 means no percentage, so the name may use up to 15 characters.
                if (widgetEntry.code == -1) {
                    // No battery info - the name may use more characters
                    textLimit = 15;
                    // The empty status leaves only the name on the line.
                    batteryStatus = "";
                } else {
                    // Connected with battery info - shorter name leaves room for the percentage
                    batteryStatus = TextFormatter.withSuffix(widgetEntry.code, "%");
                    // With a percentage shown, the name is limited to 9 characters to leave room
                    // for it.
                    textLimit = 9;
                }
            }

            // The label is either the device name or a status text such as "Not Connected"; it is
            // used as is when it fits the limit.
            String batteryText = widgetEntry.label;
            // Example: a 13-character name with code 80 exceeds the limit of 9 and is passed to
            // truncate with that limit and a ".." marker.
            if (batteryText.length() > textLimit) {
                batteryText = WidgetUtils.truncate(batteryText, 0, textLimit, new StringBuilder(), "..");
            }

            // Name and status are joined by WidgetUtils.concat into one string, which is drawn as
            // a single bitmap.
            String combinedText =WidgetUtils.concat(batteryText, batteryStatus);

            // Apply combined text styling
            Bitmap batteryBitmap = TextBitmapCreator.createTextBitmap(
                    context,
                    combinedText,
                    IMAGE_SIZE * 0.08f,  // Base text size
                    15,
                    17,
                    false
            );
            // The text is set as a bitmap on icon_watch, which also carries the click intent set
            // above.
            views.setImageViewBitmap(R.id.icon_watch, batteryBitmap);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Called when the user resizes a widget; the new size arrives in newOptions.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The superclass call comes first, then Bluetooth is queried fresh, so a resize also
        // refreshes the battery value.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Queries Bluetooth again, then redraws at the new size.
        WidgetEntry batteryInfo = getWatchBattery(context);
        // Only this one widget id is redrawn.
        updateWidget(context, appWidgetManager, appWidgetId, batteryInfo, newOptions);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // The helper is given this provider class and the service class to start.
        ServiceHelper.startServiceIfNotStarted(context, WatchBattery2R.class, ThemeCheckerService.class);

        // Each id is drawn with its own stored size options.
        for (int appWidgetId : appWidgetIds) {
            // getWatchBattery runs once per widget id.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Called inside the loop, so with several widgets Bluetooth is queried once per
            // widget, including the proxy waits.
            WidgetEntry batteryInfo = getWatchBattery(context);
            updateWidget(context, appWidgetManager, appWidgetId, batteryInfo, options);
        }

        // The static field makes registration happen once per process; a new process starts with
        // null and registers again on the next update.
        if (timeTickReceiver == null) {
            // Register receiver if it hasn't been already
            if (timeTickReceiver == null) {
                // The constructor argument is passed as written.
                timeTickReceiver = new TimeTickReceiver(24);
                // Time, date and time-zone changes are received besides the minute tick, so the
                // clock can be redrawn after manual changes too.
                IntentFilter ifl = WidgetUtils.buildIntentFilter(Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED);
                // The registerReceiver overload with an export flag exists from API 33; earlier
                // versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Registered on the application context because the context handed to a
                    // BroadcastReceiver callback cannot register receivers, and the registration
                    // must outlive this call.
                    context.getApplicationContext().registerReceiver(timeTickReceiver, ifl, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(timeTickReceiver, ifl);
                }
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance of this widget is removed.
        super.onDisabled(context);
        // A null check, since the receiver may never have been registered in this process.
        if (timeTickReceiver != null) {
            // Unregistered from the same application context it was registered on, as that pairing
            // requires.
            context.getApplicationContext().unregisterReceiver(timeTickReceiver);
            // Reset so a later onUpdate, after a widget is added again, registers a new receiver.
            timeTickReceiver = null;
        }
    }

}
