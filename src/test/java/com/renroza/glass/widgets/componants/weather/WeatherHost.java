package com.renroza.glass.widgets.componants.weather;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.TextBitmapCreatorColor;

import network.RequestQueueHolder;
import weatherapi.WeatherServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * For the weather tests: the API stand-in on a free loopback port with the settings pointed at it,
 * the texts a widget shows (its text bitmaps, matched to the texts they were drawn from), and a
 * main looper run until every weather request has been answered.
 */
public final class WeatherHost {
    private static final List<Object[]> drawn = new ArrayList<>();
    private static final AtomicInteger pending = new AtomicInteger();
    private static RequestQueue watched;
    private static String url;

    /** Starts the stand-in once, points the settings at it and forgets earlier drawings. */
    public static void setUp() throws Exception {
        if (url == null) {
            url = "http://127.0.0.1:" + WeatherServer.start(0).getAddress().getPort() + "/v1/";
        }
        System.setProperty("weather.api.url", url);
        System.setProperty("weather.api.key", "test-key");
        drawn.clear();
        RequestQueue queue = RequestQueueHolder.getRequestQueue(context());
        if (queue != watched) {
            watched = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    pending.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    pending.decrementAndGet();
                }
            });
        }
    }

    /** The stand-in's current weather for a place, as the widgets are answered. */
    public static JSONObject weather(String place) throws Exception {
        try (InputStream in = new URL(url + "current.json?key=k&q=" + place.replace(" ", "%20")).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Once earlier requests are answered, saves a widget's place as its settings screen does, tells
     * the widget, and waits for the answer.
     */
    public static List<String> show(Class<?> provider, int id, String place) throws Exception {
        settle();
        context().getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).edit().putString("location" + id, place).commit();
        context().sendBroadcast(new Intent("com.example.weatherwidget.LOCATION_UPDATED")
                .setComponent(new ComponentName(context(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        settle();
        return texts(Start.widgetView(id), new ArrayList<>());
    }

    /** Runs the main looper until every weather request has been answered. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (pending.get() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What shows, in layout order: the texts of text bitmaps, and "@name" for drawable resources. */
    public static List<String> texts(View view, List<String> out) {
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (view.getVisibility() == View.VISIBLE && drawable != null) {
            int res = shadowOf(drawable).getCreatedFromResId();
            if (res != 0) {
                out.add("@" + view.getResources().getResourceEntryName(res));
            }
            for (Object[] d : drawn) {
                if (res == 0 && drawable instanceof BitmapDrawable && ((Bitmap) d[1]).sameAs(((BitmapDrawable) drawable).getBitmap())) {
                    out.add((String) d[0]);
                    break;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static Bitmap record(String text, Bitmap bitmap) {
        drawn.add(new Object[]{text, bitmap});
        return bitmap;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Records what TextBitmapCreator draws and draws it as before. */
    @Implements(TextBitmapCreator.class)
    public static class Plain {
        @Implementation
        protected static Bitmap createTextBitmap(Context c, String text, float size, int font, int colour, boolean bold) {
            return record(text, reflector(PlainDirect.class).createTextBitmap(c, text, size, font, colour, bold));
        }
    }

    /** Records what TextBitmapCreatorColor draws and draws it as before. */
    @Implements(TextBitmapCreatorColor.class)
    public static class Coloured {
        @Implementation
        protected static Bitmap createTextBitmap(Context c, String text, float size, int font, int[] colours, boolean bold) {
            return record(text, reflector(ColouredDirect.class).createTextBitmap(c, text, size, font, colours, bold));
        }
    }

    @ForType(TextBitmapCreator.class)
    interface PlainDirect {
        @Static
        @Direct
        Bitmap createTextBitmap(Context c, String text, float size, int font, int colour, boolean bold);
    }

    @ForType(TextBitmapCreatorColor.class)
    interface ColouredDirect {
        @Static
        @Direct
        Bitmap createTextBitmap(Context c, String text, float size, int font, int[] colours, boolean bold);
    }
}
