/*
 * Builds a home-screen widget that shows the battery percentage and name of one connected
 * Bluetooth earbud device, or a status label when no level can be read. Each update path calls
 * getBatteryStatus, which checks the connect permission and adapter state, collects connected
 * addresses from an A2DP profile proxy and from Bluetooth audio outputs, then walks the bonded
 * devices that pass isEarbuds, reading connection state and battery level through reflection. The
 * resulting WidgetEntry goes to updateWidget, which reads thresholds, colours and a licence flag
 * from default shared preferences, sizes each view from the widget's reported dimensions and
 * pushes the RemoteViews. A code of -1 in the entry means no percentage, and its label then
 * carries the reason.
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

import utils.WidgetUtils;

/**
 * Widget provider whose callbacks rebuild the whole view on every update or resize; it holds no
 * state beyond the two colour constants, so settings live in shared preferences and device data
 * comes fresh from the Bluetooth stack each time.
 */
public class EarBudsBattery3 extends AppWidgetProvider {
    
    /**
     * Fallback colours used when the preferences hold no "widget_icon_color" or "widget_bg_color"
     * entry.
     */
    public static final int DEFAULT_ICON_COLOR = Color.parseColor("#000000");
    public static final int DEFAULT_BG_COLOR = Color.parseColor("#f5ca00");
    
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs once per onUpdate call, before any widget id is processed, not once per widget.
        ServiceHelper.startServiceIfNotStarted(context, EarBudsBattery3.class, ThemeCheckerService.class);
        
        for (int appWidgetId : appWidgetIds) {
            // The options carry the widget's current minimum width and height in dp, which
            // updateWidget needs for sizing; without them nothing is pushed.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The status is read separately for each widget id, so each iteration repeats the
            // Bluetooth queries.
            WidgetEntry entry = getBatteryStatus(context);
            updateWidget(context, appWidgetManager, appWidgetId, entry, options);
        }
    }
    
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize only delivers new options, so the battery status is queried again and the full
        // view rebuilt for this single id.
        WidgetEntry entry = getBatteryStatus(context);
        updateWidget(context, appWidgetManager, appWidgetId, entry, newOptions);
    }
    
    /**
     * Builds the RemoteViews for one widget id and hands them to the manager. The layout depends
     * on the "EarBudsBattery3" preference flag, the tap target on the BLUETOOTH_CONNECT permission
     * and all sizes on options. When options is null the views are built but never pushed, so the
     * widget keeps what it showed before.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetEntry entry, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values are in dp and come from preferences; with the defaults of 145 and 200 they
        // drive the size choice further down.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        
        RemoteViews views;
        
        // Pick the layout; the fallback layout opens the app's store page
        if (!prefs.getBoolean("EarBudsBattery3", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_not_licensed_1x1);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            views.setOnClickPendingIntent(R.id.not_licensed_widget_root, 
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.earbuds_battery_3_widget_layout);
            
            // The backdrop is shown only when "improve_visibility" is true; GONE rather than
            // INVISIBLE means it takes no space otherwise.
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.visibility_background, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.visibility_background, View.GONE);
            }
        }
        
        // Set click handler
        PendingIntent clickIntent = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ?
            WidgetUtils.getActivityPendingIntent(context, Settings.ACTION_BLUETOOTH_SETTINGS, appWidgetId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
            PendingIntent.getActivity(context, appWidgetId, MainActivity.createPermissionIntent(context, EarBudsBattery3.class.getName(), "BLUETOOTH"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The tap target follows the same permission check getBatteryStatus uses: with
        // BLUETOOTH_CONNECT granted it opens the system Bluetooth settings, otherwise MainActivity
        // with a permission request naming this class. The second branch uses the widget id as its
        // request code, so each widget gets a separate PendingIntent.
        views.setOnClickPendingIntent(R.id.ear_buds_battery_3_widget_root, clickIntent);
        
        // Apply colors
        int iconColor = prefs.getInt("widget_icon_color", DEFAULT_ICON_COLOR);
        int bgColor = prefs.getInt("widget_bg_color", DEFAULT_BG_COLOR);
        
        // Alpha is forced to 255 so a stored translucent colour draws opaque; for example
        // 0x80FF0000 becomes 0xFFFF0000 while the red, green and blue bytes are kept.
        int finalIconColor = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        int finalBgColor = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        
        views.setInt(R.id.background_shape, "setColorFilter", finalBgColor);
        
        // Every size-dependent step, including the final updateAppWidget call, sits inside this
        // check.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            
            // A short widget, with minHeight below the threshold, is sized by its width capped at
            // maxWidthScaling; a taller one by its smaller side, and the root is kept square
            // either way. Example: minWidth 250 and minHeight 100 give min(250, 200) = 200 dp,
            // while minWidth 180 and minHeight 160 give 160 dp.
            float widgetSize = minHeight < minHeightThreshold ? 
                Math.min(minWidth, maxWidthScaling) : 
                Math.min(minWidth, minHeight);
            
            views.setViewLayoutWidth(R.id.ear_buds_battery_3_widget_root, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.ear_buds_battery_3_widget_root, widgetSize, TypedValue.COMPLEX_UNIT_DIP);
            
            // Background shape layouts
            float backgroundShapeWidth = widgetSize * 0.68f;
            float backgroundShapeHeight = widgetSize * 0.3f;
            
            // Every child size is a fraction of widgetSize so the design scales as one; at 200 dp
            // the shape is 136 by 60 dp with a 30 dp bottom margin.
            views.setViewLayoutWidth(R.id.background_shape, backgroundShapeWidth, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.background_shape, backgroundShapeHeight, TypedValue.COMPLEX_UNIT_DIP);
            
            float backgroundShapeStartMargin = widgetSize * 0.15f;
            views.setViewLayoutMargin(R.id.background_shape, RemoteViews.MARGIN_BOTTOM, backgroundShapeStartMargin, TypedValue.COMPLEX_UNIT_DIP);
            
            // Not connected icon layouts
            float NotConnectedIconWidth = widgetSize * 0.68f;
            float NotConnectedIconHeight = widgetSize * 0.3f;
            
            // The not-connected icon uses exactly the same box and margin as the background shape,
            // so the two line up.
            views.setViewLayoutWidth(R.id.not_connected_icon, NotConnectedIconWidth, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.not_connected_icon, NotConnectedIconHeight, TypedValue.COMPLEX_UNIT_DIP);
            
            float NotConnectedIconStartMargin = widgetSize * 0.15f;
            views.setViewLayoutMargin(R.id.not_connected_icon, RemoteViews.MARGIN_BOTTOM, NotConnectedIconStartMargin, TypedValue.COMPLEX_UNIT_DIP);
            
            // Progress bar layouts
            float progressBarSize = widgetSize * 0.55f;
            // At 200 dp the progress bar is a 110 dp square pushed 14 dp down from the top.
            views.setViewLayoutHeight(R.id.progress_bar, progressBarSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.progress_bar, progressBarSize, TypedValue.COMPLEX_UNIT_DIP);
            
            float progressBarStartMargin = widgetSize * 0.07f;
            views.setViewLayoutMargin(R.id.progress_bar, RemoteViews.MARGIN_TOP, progressBarStartMargin, TypedValue.COMPLEX_UNIT_DIP);
            
            String batteryText;
            // A code of -1 is the no-percentage marker from getBatteryStatus: the icon is shown
            // tinted and the text bitmap is drawn from an empty string. Any other value, such as
            // 85, becomes the text "85%".
            if (entry.code == -1) {
                views.setViewVisibility(R.id.not_connected_icon, View.VISIBLE);
                views.setInt(R.id.not_connected_icon, "setColorFilter", finalIconColor);
                batteryText = "";
            } else {
                batteryText = entry.code + "%";
                views.setViewVisibility(R.id.not_connected_icon, View.GONE);
                views.setInt(R.id.not_connected_icon, "setColorFilter", 0);
            }
            // Battery level text
            views.setImageViewBitmap(R.id.battery_level_text_view, 
                TextBitmapCreator.createTextBitmap(context, batteryText, widgetSize * 0.14f, 15, 30, false));
            
            // The title always comes from the entry's label, so status messages such as "Bluetooth
            // Off" appear in this slot. Its size argument is 0.08 of widgetSize, 16 at 200 dp,
            // against 0.14, or 28, for the percentage.
            views.setImageViewBitmap(R.id.ear_buds_battery_3_widget_title,
                TextBitmapCreatorB.createTextBitmap(context, entry.label, widgetSize * 0.08f, 15, 17, false));
            
            // Pushes the complete view set, replacing whatever the widget showed.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    
    /**
     * Returns the first bonded, earbud-like device found connected, in the order getBondedDevices
     * yields them, together with its level. Checks run in this order: permission, adapter, bonded
     * list, the two connected-address sources, then per-device reads. Each early exit returns -1
     * with a short label explaining why no level is shown.
     */
    public static WidgetEntry getBatteryStatus(Context context) {
        boolean bluetoothConnectGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        
        // Without BLUETOOTH_CONNECT none of the adapter or device calls are made; the label
        // invites a tap, which matches the permission intent updateWidget attaches in this case.
        if (!bluetoothConnectGranted) {
            Log.d("EarBudsBattery3Widget", "⚠️ Missing Bluetooth permissions");
            return new WidgetEntry(-1, "Tap to enable");
        }
        
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth support; a disabled one gives the same
        // label.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d("EarBudsBattery3Widget", "⚠️ Bluetooth not available or disabled");
            return new WidgetEntry(-1, "Bluetooth Off");
        }
        
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        // An empty bond list gives the same "No Earbuds" label as the final case where no bonded
        // device passes isEarbuds.
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            Log.d("EarBudsBattery3Widget", "⚠️ No paired devices found");
            return new WidgetEntry(-1, "No Earbuds");
        }
        
        // Addresses of devices known to be connected
        Set<String> connectedAddresses = new HashSet<>();
        
        // Check A2DP connections
        try {
            // The profile class and getProfileProxy are looked up by reflection; if either lookup
            // or the invoke throws, the error is logged and only the audio-output source below
            // remains.
            Class.forName("android.bluetooth.BluetoothA2dp");
            Method getProfileProxy = BluetoothAdapter.class.getMethod(
                "getProfileProxy", Context.class, BluetoothProfile.ServiceListener.class, int.class);
                
            Set<String> a2dpAddresses = new HashSet<>();
            final Object a2dpLock = new Object();
            
            // The listener receives the address set to fill, the adapter and the lock to signal;
            // its last argument is passed on as given.
            BluetoothProfile.ServiceListener serviceListener = new BluetoothProfileListener(context, a2dpAddresses, bluetoothAdapter, a2dpLock, 3);
            // The return value only says whether the request was accepted; the proxy arrives later
            // through the listener callback, so the address set may still be empty at this point.
            boolean requested = (Boolean) getProfileProxy.invoke(bluetoothAdapter, context, serviceListener, BluetoothProfile.A2DP);
            
            // Off the main looper the thread waits up to one second on the lock for the listener.
            // Whatever addresses have been added by then are merged, and an interrupt just ends
            // the wait early.
            if (requested) {
                synchronized (a2dpLock) {
                    try {
                        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) a2dpLock.wait(1000); // On the main looper the proxy answers only after this call.
                    } catch (InterruptedException ignored) {}
                }
                connectedAddresses.addAll(a2dpAddresses);
            }
        } catch (Exception e) {
            Log.e("EarBudsBattery3Widget", "⚠️ Error accessing A2DP profile", e);
        }
        
        // Check audio devices for connected addresses
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A second source of connected addresses: current output routes whose type is 8 or 7.
        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == 8 || device.getType() == 7) {
                    try {
                        // getAddress is reached by reflection; a null address or a thrown
                        // exception skips only this output, and the loop goes on.
                        Method getAddressMethod = device.getClass().getMethod("getAddress");
                        String address = (String) getAddressMethod.invoke(device);
                        if (address != null) {
                            // An output address counts only when it equals a bonded device's
                            // address and that device passes isEarbuds; the inner loop stops at
                            // the first match.
                            for (BluetoothDevice bondedDevice : bondedDevices) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                                    && bondedDevice.getAddress().equals(address) && isEarbuds(bondedDevice, context)) {
                                    connectedAddresses.add(address);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("EarBudsBattery3Widget", "⚠️ Cannot get audio device address", e);
                    }
                }
            }
        }
        
        // Now check each device for battery level
        for (BluetoothDevice device : bondedDevices) {
            // A device is skipped when the permission has since been revoked or isEarbuds rejects
            // it. The first connected survivor returns from the method, so later devices are never
            // examined.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || !isEarbuds(device, context)) {
                continue;
            }
            
            try {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                
                // Check if device is connected
                boolean isConnected = false;
                // isConnected is called by reflection, and only when the lookup or the call
                // throws, including a null result failing to unbox, does the code fall back to the
                // collected addresses. A false result is taken as is, without consulting that set.
                try {
                    Method isConnectedMethod = device.getClass().getMethod("isConnected");
                    isConnected = (Boolean) isConnectedMethod.invoke(device);
                } catch (Exception e) {
                    // Method not available, use address-based check
                    isConnected = connectedAddresses.contains(deviceAddress);
                }
                
                if (isConnected) {
                    // Try to get battery level
                    Integer batteryLevel = null;
                    
                    // Method 1: Standard getBatteryLevel
                    try {
                        Method getBatteryLevelMethod = device.getClass().getMethod("getBatteryLevel");
                        // A missing method, a thrown exception or a null result leaves
                        // batteryLevel null; a negative value is kept and handled by the next
                        // check.
                        batteryLevel = (Integer) getBatteryLevelMethod.invoke(device);
                    } catch (Exception e) {
                        Log.d("EarBudsBattery3Widget", "⚠️ getBatteryLevel failed, trying alternatives");
                    }
                    
                    // Method 2: Try alternative battery methods if first failed
                    if (batteryLevel == null || batteryLevel < 0) {
                        try {
                            Class<?> deviceClass = device.getClass();
                            // Names are tried in order, and the first to return a non-negative
                            // Integer wins; other result types are ignored. A missing method just
                            // moves on to the next name, while any other exception, such as one
                            // thrown by invoke, ends the whole search through the outer catch.
                            String[] methodNames = {"getBatteryLevel", "getBattery", "getBatteryInfo", 
                                                  "getHeadsetBattery", "getAccessoryBattery"};
                            
                            for (String methodName : methodNames) {
                                try {
                                    Method method = deviceClass.getMethod(methodName);
                                    Object result = method.invoke(device);
                                    if (result instanceof Integer && (Integer) result >= 0) {
                                        batteryLevel = (Integer) result;
                                        break;
                                    }
                                } catch (NoSuchMethodException ignored) {}
                            }
                        } catch (Exception e) {
                            Log.e("EarBudsBattery3Widget", "⚠️ Error trying alternative battery methods", e);
                        }
                    }
                    
                    // Return device with valid battery level
                    if (batteryLevel != null && batteryLevel >= 0 && batteryLevel <= 100) {
                        // Only 0 to 100 counts as a percentage. A connected device with no usable
                        // level, say 120 or -1, still returns at once with -1 and its name, so the
                        // widget shows the name without a percentage. The null-name fallback
                        // differs between the two cases.
                        return new WidgetEntry(batteryLevel, deviceName != null ? deviceName : "Unknown Earbuds");
                    } else {
                        // Device is connected but battery status unavailable
                        return new WidgetEntry(-1, deviceName != null ? deviceName : "Connected Earbuds");
                    }
                }
            } catch (Exception e) {
                // An exception here skips only this device; the loop continues with the rest.
                Log.e("EarBudsBattery3Widget", "⚠️ Error processing device", e);
            }
        }
        
        // No connected devices found
        boolean hasPairedEarbuds = false;
        // Reached only when no earbud-like device was found connected; this pass decides between
        // "Not Connected" and "No Earbuds".
        for (BluetoothDevice device : bondedDevices) {
            if (isEarbuds(device, context)) {
                hasPairedEarbuds = true;
                break;
            }
        }
        
        if (hasPairedEarbuds) {
            Log.d("EarBudsBattery3Widget", "⚠️ No connected earbuds found");
            return new WidgetEntry(-1, "Not Connected");
        } else {
            Log.d("EarBudsBattery3Widget", "⚠️ No earbuds found in paired devices");
            return new WidgetEntry(-1, "No Earbuds");
        }
    }
    
    /**
     * Decides whether a bonded device looks like an audio earbud or headset by three checks in
     * order: name keywords, Bluetooth device class, then service UUIDs. It returns false without
     * the permission, when no check matches, or when an unexpected exception occurs.
     */
    public static boolean isEarbuds(BluetoothDevice device, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        
        try {
            String deviceName = device.getName();
            // A null name skips the keyword check but not the class and UUID checks. Lowercasing
            // makes the substring test case-insensitive; for example, "My BUDS X" becomes "my buds
            // x" and matches "buds".
            if (deviceName != null) {
                deviceName = deviceName.toLowerCase();
                
                // Check for earbud-related keywords
                String[] earbudKeywords = {
                    "airpods", "earbuds", "headphones", "headset", "buds", "pods",
                    "galaxy buds", "pixel buds", "jabra", "sony", "bose", "beats",
                    "sennheiser", "audio", "sound", "music", "jbl", "skullcandy",
                    "anker", "soundcore", "oneplus buds", "realme buds", "mi earbuds",
                    "redmi earbuds", "nothing ear", "oppo enco", "vivo tws",
                    "boat", "noise", "ptron", "boult", "wings", "lifestyle",
                    "gaming headset"
                };
                
                // Matching is by substring, so a keyword found anywhere in the name is enough, and
                // the first hit returns.
                for (String keyword : earbudKeywords) {
                    if (deviceName.contains(keyword)) {
                        return true;
                    }
                }
            }
            
            // Check Bluetooth device class
            int deviceClass = 0x40000 | device.getBluetoothClass().getDeviceClass(); // the values below carry 0x4 above the class
            // If getBluetoothClass returns null, the resulting exception reaches the outer catch,
            // so the UUID check is never reached and the method returns false.
            if (deviceClass == 263172 ||
                deviceClass == 263176 ||
                deviceClass == 263184 ||
                deviceClass == 263188 ||
                deviceClass == 263192 ||
                deviceClass == 263196 ||
                deviceClass == 263208) {
                return true;
            }
            
            // Check device UUIDs using reflection
            try {
                // UUIDs are read by reflection; a null array or a failed call skips this check,
                // and the method ends with false.
                Method getUuidsMethod = device.getClass().getMethod("getUuids");
                ParcelUuid[] uuids = (ParcelUuid[]) getUuidsMethod.invoke(device);
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        String uuidStr = uuid.toString().toUpperCase();
                        // Each UUID string is uppercased first, so the two fixed fragments match
                        // whatever case toString produced.
                        if (uuidStr.contains("0000110D") || uuidStr.contains("0000110B")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("EarBudsBattery3Widget", "Could not check UUIDs for device: " + deviceName);
            }
        } catch (Exception e) {
            Log.e("EarBudsBattery3Widget", "Error checking if device is earbuds", e);
        }
        
        return false;
    }
}
