/*
 * Draws a home-screen widget showing the current hour and minute beside the name and battery level
 * of a connected Bluetooth watch. onUpdate and onAppWidgetOptionsChanged each call getBatteryInfo
 * and pass its WidgetEntry to updateWidget, which builds RemoteViews sized from the widget's
 * option bundle. getBatteryInfo picks a watch from the bonded devices with isWatchDevice, and
 * judges whether it is connected using a reflective isConnected call, or failing that the
 * addresses gathered from profile proxies. The static timeTickReceiver is registered on the
 * application context during the first update and unregistered in onDisabled, so one registration
 * serves every widget instance in the process.
 */
package com.renroza.glass.widgets.componants.earbuds;

import receivers.TimeTickReceiver;

import app.widget.battery.WidgetEntry;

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
import android.os.Build;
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
import com.renroza.glass.widgets.helper.TextBitmapCreatorC;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import app.widget.battery.BluetoothProfileListener;

import androidx.core.content.ContextCompat;
import text.TextFormatter;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import utils.WidgetUtils;

/**
 * Holds no instance state; updateWidget and getBatteryInfo are static and take everything they
 * need as parameters, so callers need no provider object.
 */
public class WatchBatteryR extends AppWidgetProvider {


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs on every update broadcast, before any widget is redrawn.
        ServiceHelper.startServiceIfNotStarted(context, WatchBatteryR.class, ThemeCheckerService.class);
        // With an empty id array nothing is redrawn, but the receiver registration below still
        // runs.
        int length = appWidgetIds.length;

        for (int index = 0; index < length; index++) {
            int appWidgetId = appWidgetIds[index];
            // The bundle carries the min width and height; updateWidget pushes nothing when it is
            // null.
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // getBatteryInfo runs once per widget id.
            WidgetEntry batteryInfo = getBatteryInfo(context);
            // Each id gets its own options bundle, so instances of different sizes are scaled
            // separately.
            updateWidget(context, appWidgetManager, appWidgetId, batteryInfo, appWidgetOptions);
        }

        // Register the time receiver once so the clock keeps updating
        TimeTickReceiver timeTickReceiver1 = timeTickReceiver;

        // A null field means no receiver is registered in this process yet; a non-null one is
        // reused as is.
        if (timeTickReceiver1 == null) {
            if (timeTickReceiver1 == null) {
                // Stored in the static field before registering, so onDisabled later unregisters
                // this same instance.
                timeTickReceiver = new TimeTickReceiver(25);

                // TIME_TICK is delivered only to receivers registered at runtime, which is why the
                // filter is registered here and not declared statically; the other three actions
                // add manual clock, date and time-zone changes.
                IntentFilter createTimeFilter = WidgetUtils.buildIntentFilter("android.intent.action.TIME_TICK", "android.intent.action.TIME_SET", "android.intent.action.DATE_CHANGED", "android.intent.action.TIMEZONE_CHANGED");

                if (Build.VERSION.SDK_INT >= 33) {
                    // The application context is used because the context handed to a broadcast
                    // receiver may not register receivers, and because the registration has to
                    // outlive this callback. From API 33 the overload that takes a flags value is
                    // called.
                    context.getApplicationContext().registerReceiver(timeTickReceiver, createTimeFilter, 4);
                } else {
                    context.getApplicationContext().registerReceiver(timeTickReceiver, createTimeFilter);
                }
            }
        }
    }

    @Override
    public final void onDisabled(Context context) {
        // Called when the last instance of this widget is removed.
        super.onDisabled(context);
        if (timeTickReceiver != null) {
            // Unregisters through the application context, the same context the receiver was
            // registered on.
            context.getApplicationContext().unregisterReceiver(timeTickReceiver);
            // Clearing the field lets a later onUpdate register a fresh receiver.
            timeTickReceiver = null;
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int i, Bundle bundle) {
        // Fires after a resize; the new bundle holds the new min sizes that drive the scaling in
        // updateWidget.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, i, bundle);
        // This re-reads battery info, as a full update does.
        updateWidget(context, appWidgetManager, i, getBatteryInfo(context), bundle);
    }

    /**
     * Builds and pushes one widget's views. The layout is chosen by the WatchBatteryR preference,
     * taps are wired according to the Bluetooth permission, the time is formatted, and every size
     * is scaled from one dimension taken from the bundle. A null bundle means no update is sent.
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId, WidgetEntry entry, Bundle bundle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the disabled layout with its store link appears until the
        // preference is set to true.
        boolean isWidgetEnabled = prefs.getBoolean("WatchBatteryR", false);
        // Both thresholds are in dp and come from preferences, with defaults of 145 and 200.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews remoteViews;
        if (!isWidgetEnabled) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.disabled_widget_glassmorphim);
            Intent marketIntent = new Intent("android.intent.action.VIEW");
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), marketIntent);
            // Request code 0 is shared by all instances. FLAG_UPDATE_CURRENT replaces the extras
            // of an existing matching intent, and a mutability flag is required on newer Android
            // releases.
            remoteViews.setOnClickPendingIntent(R.id.disabledContainer, 
                    PendingIntent.getActivity(context, 0, marketIntent, 
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.watch_model_battery_r);
            boolean improveVisibility = prefs.getBoolean("improve_visibility", false);
            // GONE takes the background out of the layout rather than only hiding it.
            remoteViews.setViewVisibility(R.id.appWidgetVisibilityBackground, improveVisibility ? View.VISIBLE : View.GONE);
        }

        // Check permissions
        boolean hasPermissions = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        // The warning view follows the live permission state on every redraw.
        if (hasPermissions) {
            remoteViews.setViewVisibility(R.id.permission_warning, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.permission_warning, View.VISIBLE);
        }

        // Set click listeners
        PendingIntent pendingIntent = hasPermissions ? WidgetUtils.getActivityPendingIntent(context, "android.settings.BLUETOOTH_SETTINGS", widgetId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(context, widgetId, MainActivity.createPermissionIntent(context, WatchBatteryR.class.getName(), "BLUETOOTH"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // All three views share one pending intent: with permission it opens Bluetooth settings,
        // and without it it opens the app's permission screen for this provider. In the
        // getActivity branch widgetId is the request code, so instances keep separate entries.
        remoteViews.setOnClickPendingIntent(R.id.battery_level, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.permission_warning, pendingIntent);

        // Set time
        SimpleDateFormat hourFormat, minuteFormat;
        String hour, minute;
        // Defaults to false, which means 12-hour display.
        boolean is24HourFormat = prefs.getBoolean("enable_24_hour_clock", false);
        
        if (is24HourFormat){
            // "HH" yields 00 to 23; at 14:05 the widget shows 14 and 05.
            hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
            hour = WidgetUtils.formatTime(hourFormat);
            minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
            minute = minuteFormat.format(new Date());
            Log.d("ClockFormatDebug","aa 24 valu thayu");
        } else {
            // "hh" yields 01 to 12 with no AM/PM marker; at 14:05 the widget shows 02 and 05, and
            // at 00:30 it shows 12 and 30.
            hourFormat = new SimpleDateFormat("hh", Locale.getDefault());
            hour = WidgetUtils.formatTime(hourFormat);
            minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
            minute = minuteFormat.format(new Date());
            Log.d("ClockFormatDebug","aa 12 valu thayu");
        }

        // The widget is only laid out and updated when size options are available
        if (bundle != null) {
            // getInt returns 0 for a missing key, so dim can become 0 and every derived size
            // collapses to zero.
            int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            float dim;
            // Short widgets scale from width capped at the threshold, others from the smaller
            // side. Example: height 120 and width 300 give min(300, 200) = 200; height 180 and
            // width 250 give min(250, 180) = 180.
            if (minHeight < minHeightThreshold) {
                dim = Math.min(minWidth, maxWidthForScaling);
            } else {
                dim = Math.min(minWidth, minHeight);
            }
            
            // Adjust layout elements based on dimensions
            remoteViews.setViewLayoutHeight(R.id.vertical_outer_container, dim * 0.82f, TypedValue.COMPLEX_UNIT_DIP);
            // Every size here is a fraction of dim in dp; at dim 200 the container is 164 tall and
            // 100 wide. These RemoteViews layout setters exist from API level 31.
            remoteViews.setViewLayoutWidth(R.id.vertical_outer_container, dim * 0.5f, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.battery_level, RemoteViews.MARGIN_START, dim * 0.05f, TypedValue.COMPLEX_UNIT_DIP);
            // A small negative margin, -1 dp at dim 200.
            remoteViews.setViewLayoutMargin(R.id.battery_level, RemoteViews.MARGIN_BOTTOM, -0.005f * dim, TypedValue.COMPLEX_UNIT_DIP);
            // At dim 200 the label image sits 18 dp in from the start and 14 dp down from the top.
            remoteViews.setViewLayoutMargin(R.id.widget_image, RemoteViews.MARGIN_START, dim * 0.09f, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.widget_image, RemoteViews.MARGIN_TOP, dim * 0.07f, TypedValue.COMPLEX_UNIT_DIP);

            // Update time labels with dynamic text size
            remoteViews.setImageViewBitmap(R.id.prefix_first, TextBitmapCreator.createTextBitmap(context, hour, dim * 0.105f, 46, 17, false));
            // Hour and minute use the same size, 0.105 × dim, which is 21 at dim 200; the
            // remaining integer arguments pass to TextBitmapCreator unchanged.
            remoteViews.setImageViewBitmap(R.id.prefix_second, TextBitmapCreator.createTextBitmap(context, minute, dim * 0.105f, 46, 17, false));

            // Position the time elements
            remoteViews.setViewLayoutMargin(R.id.hour_frame_layout, RemoteViews.MARGIN_END, dim * 0.2f, TypedValue.COMPLEX_UNIT_DIP);
            // Both time frames get the same end margin, 40 dp at dim 200, so their digits stay
            // aligned.
            remoteViews.setViewLayoutMargin(R.id.minute_frame_layout, RemoteViews.MARGIN_END, dim * 0.2f, TypedValue.COMPLEX_UNIT_DIP);

            // The hour frame is lifted by 30 dp and the minute frame pushed down by 28 dp at dim
            // 200, splitting the two rows around the middle.
            remoteViews.setViewLayoutMargin(R.id.hour_frame_layout, RemoteViews.MARGIN_BOTTOM, dim * 0.15f, TypedValue.COMPLEX_UNIT_DIP);
            remoteViews.setViewLayoutMargin(R.id.minute_frame_layout, RemoteViews.MARGIN_TOP, dim * 0.14f, TypedValue.COMPLEX_UNIT_DIP);
            // The container's end margin is 16 dp at dim 200.
            remoteViews.setViewLayoutMargin(R.id.vertical_outer_container, RemoteViews.MARGIN_END, dim * 0.08f, TypedValue.COMPLEX_UNIT_DIP);
            
            // Text size for the device label
            float baseTextSize = dim * 0.07f;
            
            // Update the device label using TextBitmapCreatorC
            remoteViews.setImageViewBitmap(R.id.widget_image, 
                TextBitmapCreatorC.createTextBitmap(context, entry.label, baseTextSize, 15, 9, false));
                
            // Update battery level with dynamic text size
            remoteViews.setImageViewBitmap(R.id.battery_level,
                TextBitmapCreator.createTextBitmap(context, 
                    hasPermissions ? (entry.code == -1 ? "" : TextFormatter.withSuffix(entry.code, "%")) : "Tap to enable",
                    dim * 0.16f, // Larger text size for battery level
                    15, 17, false));

            // The label bitmap (0.07 × dim) and battery text (0.16 × dim) built above go out in
            // this single call. The battery text reads Tap to enable without permission, is empty
            // for code -1, and otherwise is the level with a percent suffix from
            // TextFormatter.withSuffix, such as 87 giving 87%.
            manager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Returns the level and name of the first connected watch found, taken in the bonded set's
     * iteration order. Otherwise it returns code -1 with a status label. The checks run in order:
     * permission, adapter, bonded devices, profile proxies, then per-device reflection.
     */
    public static WidgetEntry getBatteryInfo(Context context) {
        boolean hasBluetoothPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

        if (!hasBluetoothPermission) {
            Log.d("WatchBatteryRWidget", "⚠️ Missing Bluetooth permissions");
            // updateWidget shows Tap to enable by itself in this state; the label here fills the
            // device-name slot.
            return new WidgetEntry(-1, "Tap to enable");
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on hardware without Bluetooth; a switched-off adapter gets
        // the same Not Connected result.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d("WatchBatteryRWidget", "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Not Connected");
        }

        // Get paired devices first
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Both null and empty sets end the search early, before any reflection is tried.
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            Log.d("WatchBatteryRWidget", "⚠️ No paired devices found");
            return new WidgetEntry(-1, "Not Connected");
        }

        // Method 1: Use getProfileProxy to collect the addresses of connected devices
        Set<String> connectedDevices = new HashSet<>();
        
        try {
            Class<?> profileClass = BluetoothAdapter.class;
            // If this lookup throws, the outer catch skips the whole proxy step and
            // connectedDevices stays empty, so only the isConnected reflection can mark a device
            // as connected.
            Method getProfileProxy = profileClass.getMethod("getProfileProxy", 
                Context.class, 
                BluetoothProfile.ServiceListener.class, 
                int.class);
            
            final Set<String> tempConnectedDevices = new HashSet<>();
            final Object lock = new Object();
            // The temporary set and the lock are shared with the listener; the code below waits on
            // the lock and then copies whatever the set holds.
            BluetoothProfileListener profileListener = new BluetoothProfileListener(
                context, tempConnectedDevices, bluetoothAdapter, lock, 9);

            // Profiles to query
            int[] profiles = {
                BluetoothProfile.HEADSET,
                BluetoothProfile.A2DP,
                BluetoothProfile.GATT,
                BluetoothProfile.GATT_SERVER
            };
            
            // One listener is reused for all four profiles, and the temporary set is emptied after
            // each one.
            for (int profile : profiles) {
                try {
                    // A false result skips the wait. Any exception, including one from unboxing a
                    // null result, lands in the inner catch and skips only that profile.
                    Boolean success = (Boolean) getProfileProxy.invoke(
                        bluetoothAdapter, context, profileListener, profile);
                    
                    if (success) {
                        // Wait a bit for the profile to connect
                        synchronized (lock) {
                            try {
                                // On a worker thread this can block up to 1000 ms per profile,
                                // about 4 s across the four. A notify on the lock ends the wait
                                // sooner.
                                if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) lock.wait(1000); // On the main looper the proxy answers only after this call.
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }
                        
                        // Copy then clear, so addresses from one profile are not counted again for
                        // the next.
                        connectedDevices.addAll(tempConnectedDevices);
                        tempConnectedDevices.clear();
                    }
                } catch (Exception e) {
                    Log.d("WatchBatteryRWidget", "Profile " + profile + " not available");
                }
            }
        } catch (Exception e) {
            Log.e("WatchBatteryRWidget", "⚠️ Error accessing Bluetooth profiles", e);
        }

        // Method 2: Check paired devices for watches that are connected
        for (BluetoothDevice device : pairedDevices) {
            // Rechecked for each device; without the permission every device is skipped and
            // control reaches the Not Connected result.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            // Only consider devices that look like watches
            if (!isWatchDevice(device, context)) {
                continue;
            }

            try {
                String name = device.getName();
                String address = device.getAddress();
                
                // Check if this device is connected via reflection
                boolean isConnected;
                try {
                    // If the method cannot be found, or its call throws, including on a null
                    // result, the catch falls back to the proxy address set.
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (Boolean) isConnectedMethod.invoke(device);
                } catch (Exception e) {
                    // Fall back to the addresses reported by the profile proxies
                    isConnected = connectedDevices.contains(address);
                }
                
                // The first connected watch decides the result; later devices are never examined.
                if (isConnected) {
                    // Get battery level from this connected watch
                    Integer batteryLevel;
                    
                    // Use reflection to get battery level
                    try {
                        // A failed lookup or call leaves batteryLevel null, which sends control to
                        // the alternatives below.
                        Method getBatteryLevel = device.getClass().getMethod("getBatteryLevel");
                        batteryLevel = (Integer) getBatteryLevel.invoke(device);
                    } catch (Exception e) {
                        Log.d("WatchBatteryRWidget", "⚠️ getBatteryLevel failed for " + name + ", trying alternatives");
                        batteryLevel = null;
                    }

                    // Try alternative methods if no valid level was returned
                    if (batteryLevel == null || batteryLevel < 0) {
                        try {
                            Class<?> deviceClass = device.getClass();
                            String[] methodNames = {"getBatteryLevel", "getBattery", "getBatteryInfo", "getHeadsetBattery", 
                                                   "getAccessoryBattery", "getWearableBattery"};
                            
                            for (String methodName : methodNames) {
                                try {
                                    // Only NoSuchMethodException is skipped per name. Any other
                                    // failure from invoke ends the whole list through the outer
                                    // catch. Results that are not a non-negative Integer are
                                    // ignored and the search moves on.
                                    Method method = deviceClass.getMethod(methodName);
                                    Object result = method.invoke(device);
                                    // The instanceof test also rejects null; the first
                                    // non-negative Integer wins.
                                    if (result instanceof Integer && (Integer) result >= 0) {
                                        batteryLevel = (Integer) result;
                                        Log.d("WatchBatteryRWidget", "✅ Battery level found using " + methodName + ": " + batteryLevel);
                                        break;
                                    }
                                } catch (NoSuchMethodException ignored) {
                                    // Continue to next method
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("WatchBatteryRWidget", "⚠️ Error trying alternative battery methods", ex);
                        }
                    }
                    
                    // Only 0 to 100 counts. A reading of 150 falls through to the -1 entry that
                    // keeps the watch name.
                    if (batteryLevel != null && batteryLevel >= 0 && batteryLevel <= 100) {
                        Log.d("WatchBatteryRWidget", "✅ Watch battery found: " + name + " = " + batteryLevel + "%");
                        return new WidgetEntry(batteryLevel, name != null ? name : "Unknown Watch");
                    }
                    // Watch is connected but no battery info available
                    Log.d("WatchBatteryRWidget", "⚠️ Connected watch found but no battery info: " + name);
                    // updateWidget then shows an empty battery text under the watch name.
                    return new WidgetEntry(-1, name != null ? name : "Connected Watch");
                }
                
            } catch (Exception e) {
                // A failure on one device is logged and the loop moves on to the next.
                Log.e("WatchBatteryRWidget", "⚠️ Error processing watch device", e);
            }
        }

        // Check for paired watches (for logging when none are connected)
        boolean hasPairedWatch = false;
        // This pass returns nothing new: both branches below return the same entry, and the flag
        // only selects the log message.
        for (BluetoothDevice device : pairedDevices) {
            // isWatchDevice repeats its name and class tests here, including its logging.
            if (isWatchDevice(device, context)) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    String deviceName = device.getName();
                    Log.d("WatchBatteryRWidget", "📱 Paired watch found: " + deviceName);
                }
                hasPairedWatch = true;
                break;
            }
        }

        if (hasPairedWatch) {
            Log.d("WatchBatteryRWidget", "⚠️ No connected watches found");
            return new WidgetEntry(-1, "Not Connected");
        } else {
            Log.d("WatchBatteryRWidget", "⚠️ No watches found in paired devices");
            return new WidgetEntry(-1, "Not Connected");
        }
    }

    /**
     * The tests run in order and the first decisive one wins: permission, name keywords that
     * include, name keywords that exclude, device class, uncategorized devices by name, then
     * service UUIDs. The include list is checked first, so a name containing both watch and phone
     * counts as a watch, while galaxy buds matches only buds and is excluded.
     */
    public static boolean isWatchDevice(BluetoothDevice device, Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        try {
            // Method 1: Check device name for watch-related keywords
            String deviceName = device.getName();
            if (deviceName != null) {
                // Matching is by substring on the lower-cased name, so fitbit charge matches
                // fitbit.
                deviceName = deviceName.toLowerCase();
                
                // Watch keywords
                String[] watchKeywords = {
                    "watch", "smartwatch", "wrist", "gear", "galaxy watch", "apple watch",
                    "pixel watch", "huawei watch", "samsung watch", "xiaomi watch",
                    "honor watch", "oppo watch", "realme watch", "oneplus watch",
                    "vivo watch", "nothing watch", "fitbit", "garmin", "suunto",
                    "polar", "coros", "amazfit", "zepp", "mi watch", "redmi watch",
                    "fossil", "misfit", "withings", "skagen", "diesel", "kate spade",
                    "michael kors", "emporio armani", "marc jacobs", "casio",
                    "citizen", "seiko", "timex", "nixon", "mvmt",
                    "ticwatch", "moto 360", "lg watch", "sony smartwatch",
                    "asus zenwatch", "wear os", "tizen"
                };

                // A name matching no keyword in either list goes on to the class tests.
                for (String watchKeyword : watchKeywords) {
                    if (deviceName.contains(watchKeyword)) {
                        Log.d("WatchBatteryRWidget", "✅ Watch detected by name: " + deviceName);
                        return true;
                    }
                }
                
                // Exclude obvious non-watch devices
                String[] excludeKeywords = {
                    "headphones", "earbuds", "buds", "pods", "headset", "speaker",
                    "keyboard", "mouse", "phone", "tablet", "laptop", "car", "auto",
                    "tv", "soundbar", "controller", "gamepad", "joystick", "remote"
                };
                
                for (String excludeKeyword : excludeKeywords) {
                    if (deviceName.contains(excludeKeyword)) {
                        Log.d("WatchBatteryRWidget", "❌ Non-watch device excluded: " + deviceName);
                        return false;
                    }
                }
            }

            // Method 2: Check device class
            int deviceClass = device.getBluetoothClass().getDeviceClass();
            // A null Bluetooth class throws here; the outer catch logs it and the method returns
            // false.
            int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
            
            if (deviceClass == 0x704 || // WEARABLE_WRISTWATCH specifically
                majorDeviceClass == BluetoothClass.Device.Major.WEARABLE ||
                majorDeviceClass == 0x900) { // Health devices
                
                Log.d("WatchBatteryRWidget", "✅ Watch detected by device class: " + String.format("0x%06X", deviceClass));
                return true;
            }
            
            // Method 3: For uncategorized devices, rely on the name
            if (majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
                // The test for fit is also a substring, so any uncategorized name containing it
                // passes.
                if (deviceName != null && (deviceName.toLowerCase().contains("watch") || deviceName.toLowerCase().contains("fit"))) {
                    Log.d("WatchBatteryRWidget", "✅ Watch detected as misc device: " + deviceName);
                    return true;
                }
            }
            
            // Method 4: Check UUID services
            try {
                // Any failure in the lookup or call is caught below, logged, and leads to the
                // final false.
                Method getUuids = device.getClass().getMethod("getUuids");
                ParcelUuid[] uuids = (ParcelUuid[]) getUuids.invoke(device);
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        // ParcelUuid prints the full 128-bit form, such as
                        // 0000180f-0000-1000-8000-00805f9b34fb, which becomes 0000180F-... here;
                        // contains matches the code anywhere in the string.
                        String uuidString = uuid.toString().toUpperCase();
                        
                        if (uuidString.contains("0000180F") || // Battery Service
                            uuidString.contains("0000180A") || // Device Information  
                            uuidString.contains("00001812") || // Human Interface Device
                            uuidString.contains("00001108") || // Headset
                            uuidString.contains("00001101") || // Serial Port Profile
                            uuidString.contains("0000180D") || // Heart Rate Service
                            uuidString.contains("00001816") || // Cycling Speed and Cadence
                            uuidString.contains("00001818") || // Cycling Power
                            uuidString.contains("0000181C") || // User Data Service
                            uuidString.contains("0000181E")) { // Bond Management Service
                            
                            // Skip names that point to other device types
                            if (deviceName != null && 
                                !deviceName.toLowerCase().contains("phone") && 
                                !deviceName.toLowerCase().contains("car") && 
                                !deviceName.toLowerCase().contains("speaker") &&
                                majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                                
                                // A device without a name never passes this test, whatever its
                                // UUIDs.
                                Log.d("WatchBatteryRWidget", "✅ Watch detected by UUID: " + uuidString + " for device: " + deviceName);
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("WatchBatteryRWidget", "Could not check UUIDs for device: " + deviceName);
            }
            
        } catch (Exception e) {
            // Exceptions anywhere in the name or class tests end here, giving false.
            Log.e("WatchBatteryRWidget", "Error checking if device is a watch", e);
        }
        
        // Reached when no test matched or an exception was caught.
        return false;
    }
    
    /**
     * Shared by all instances in the process: set on the first onUpdate, cleared in onDisabled,
     * and non-null exactly while this provider has a receiver registered.
     */
    public static TimeTickReceiver timeTickReceiver;
}
