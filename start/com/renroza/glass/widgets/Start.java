package com.renroza.glass.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on Robolectric, its host here. With no widget it starts MainActivity; with a
 * provider's class name it adds that widget to a home screen as a launcher does (the licence flag
 * is set first when -Dlicensed=true). Either way it writes a PNG of what shows and prints the
 * texts that show. Run as: mvn -q test -Dtest=Start [-Dwidget=CLASS] [-Dlicensed=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        String widget = System.getProperty("widget", "");
        deliverAsDevice();
        View view;
        int width = 1080;
        int height = 2340;
        if (widget.isEmpty()) {
            Class<? extends Activity> main = Class.forName(Start.class.getPackage().getName() + ".MainActivity").asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            view = activity.getWindow().getDecorView();
            settled(view);
        } else {
            Class<? extends AppWidgetProvider> provider = Class.forName(widget).asSubclass(AppWidgetProvider.class);
            if (Boolean.getBoolean("licensed")) {
                license(provider);
            }
            // Robolectric's device has no battery; the start gives it one (full and unplugged unless set).
            setBattery(Integer.getInteger("battery", 100), Boolean.getBoolean("plugged") ? BatteryManager.BATTERY_PLUGGED_AC : 0);
            if (System.getProperty("place") != null) {
                // The place a weather widget shows until its own is chosen.
                PreferenceManager.getDefaultSharedPreferences(context()).edit()
                        .putString("default_weather_location", System.getProperty("place")).commit();
            }
            int id = addWidget(provider);
            settle(2000);
            view = widgetView(id);
            // The launcher's cell: the size options it handed the widget.
            Bundle cell = AppWidgetManager.getInstance(context()).getAppWidgetOptions(id);
            float density = context().getResources().getDisplayMetrics().density;
            width = Math.round(cell.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density);
            height = Math.round(cell.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density);
        }
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw(view, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
        for (String text : texts(view, new ArrayList<>())) {
            System.out.println("TEXT: " + text);
        }
    }

    /** Sets the level and the plug as the battery service does: its property and its sticky broadcast. */
    public static void setBattery(int level, int plugged) {
        shadowOf(context().getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Sets the default-prefs flag that only a granted licence sets, as a run behind the gate may. */
    public static void license(Class<?> provider) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(provider.getSimpleName(), true).commit();
    }

    /**
     * Makes the host deliver to widget providers as a device does. Robolectric hands a broadcast to
     * every receiver whose filter has its action, whatever component it names, so each provider
     * would redraw an updated id with its own layout. Registered again with an empty filter, a
     * provider still receives what names it, and an update that names no provider reaches none.
     */
    public static void deliverAsDevice() {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider) {
                receiver.context.unregisterReceiver(receiver.broadcastReceiver);
                receiver.context.registerReceiver(receiver.broadcastReceiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    /**
     * Adds the widget as a launcher does, on a host that delivers as a device does: binds an id
     * (onUpdate runs), then hands it the size options from its provider info, and lets the main
     * looper run what that posted.
     */
    public static int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        deliverAsDevice();
        Context context = context();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, provider);
        ActivityInfo info = context.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        int xml = info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        int layout = 0;
        int width = 0;
        int height = 0;
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            while (parser.next() != XmlPullParser.START_TAG) {
                // skip to the appwidget-provider element
            }
            layout = parser.getAttributeResourceValue(ANDROID, "initialLayout", 0);
            width = dp(context, parser.getAttributeValue(ANDROID, "minWidth"));
            height = dp(context, parser.getAttributeValue(ANDROID, "minHeight"));
        }
        // The first update is applied in a host view, as a launcher's is, which remote adapters need.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(provider, layout);
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(false);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        manager.updateAppWidgetOptions(id, options);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * Runs the main looper for a while, as a home screen keeps doing, so that work finished on other
     * threads (a network reply) reaches the widget.
     */
    public static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view the launcher shows for the widget now. */
    public static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(id);
    }

    /** Ends the fade-ins that start on a screen's first drawing (their clock does not run here). */
    private static void settled(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setLayoutAnimation(null);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                settled(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The texts that show, in layout order. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }

    private static Bitmap draw(View view, int maxWidth, int maxHeight) {
        if (view.getParent() == null) {
            // Laid out as its host lays it out: by its layout params within the screen or the cell.
            ViewGroup.LayoutParams params = view.getLayoutParams() != null ? view.getLayoutParams()
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY), 0, params.width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY), 0, params.height));
            view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A dimension in dp as the resource parser gives it ("110.0dip"). */
    private static int dp(Context context, String value) {
        return value == null ? 0 : Math.round(Float.parseFloat(value.replaceAll("[a-z]", "")));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
