/*
 * Puts one contact into each contact widget the way its choosing screen saves it, then checks what
 * the widget shows. check() licenses and adds the widget and snapshots the name view's bitmap. It
 * writes a solid-colour PNG to the cache directory and stores the name, phone and photo URI under
 * keys built from the widget id and slot. It then calls the provider's static update and waits for
 * the photo. Finally it asserts that the name image changed, that the photo pixel matches, and
 * that tapping the call view starts a dial intent for the stored number.
 */
package com.renroza.glass.widgets.componants.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ContactWidgetsTest.PartialUpdates.class)
public class ContactWidgetsTest {
    /**
     * Every pixel of the saved photo has this colour. PNG is lossless, so the photo view's
     * top-left pixel equals it exactly once the saved image has reached the view.
     */
    private static final int PHOTO = Color.rgb(0x33, 0x66, 0xcc);

    /** A launcher applies a partial update onto the views it shows; Robolectric's host drops it. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Routes partial updates through a full update of the same id, so what a provider
            // sends partially ends up in the views the test reads.
            updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Has the same shape as the providers' static updateWidget methods, so each test passes one as
     * a method reference.
     */
    interface Update {
        void run(Context context, AppWidgetManager manager, int id, Bundle options);
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void contact2R() throws Exception {
        // A photo id of 0 makes check() skip both the wait for the photo and its assertion. The
        // empty slot means the keys carry no suffix.
        check(ContactWidgetProvider2R.class, ContactWidgetProvider2R::updateWidget, "", R.id.textOverlay, 0, R.id.btn_contact_dialer);
    }

    @Test
    public void contact3() throws Exception {
        check(ContactWidgetProvider3.class, ContactWidgetProvider3::updateWidget, "", R.id.textOverlay, R.id.contact_pic, R.id.btn_contact_dialer);
    }

    @Test
    public void contact3R() throws Exception {
        check(ContactWidgetProvider3R.class, ContactWidgetProvider3R::updateWidget, "", R.id.name_contact, R.id.contact_pic, R.id.call_contact);
    }

    @Test
    public void contact4() throws Exception {
        check(ContactWidgetProvider4.class, ContactWidgetProvider4::updateWidget, "", R.id.name_contact, R.id.contact_pic, R.id.call_contact);
    }

    @Test
    public void threeContactsSlot2() throws Exception {
        // The second contact of this widget is kept under keys ending in "_2". Its photo view is
        // also what is tapped to call.
        check(ThreeContactWidgetR.class, ThreeContactWidgetR::updateWidget, "_2", R.id.name2, R.id.pic2, R.id.pic2);
    }

    /** Saves a contact as its choosing screen does, then checks its name, photo and call button. */
    private void check(Class<? extends AppWidgetProvider> provider, Update update, String slot, int name, int photo, int call) throws Exception {
        Start.license(provider);
        int id = Start.addWidget(provider);
        // Taken before the contact exists, so the later comparison shows the name image was
        // redrawn.
        Bitmap before = bitmap(id, name);
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2x2 ARGB_8888 bitmap of PHOTO, compressed as PNG at quality 100.
            Bitmap.createBitmap(new int[] {PHOTO, PHOTO, PHOTO, PHOTO}, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For id 1 and slot "_2" the name key is "contact_name_1_2". commit() writes
        // synchronously, so the update below reads the new values.
        context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit()
                .putString("contact_name_" + id + slot, "Ada Lovelace")
                .putString("contact_phone_" + id + slot, "+1 555 0100")
                .putString("contact_photo_" + id + slot, Uri.fromFile(file).toString()).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        update.run(context, manager, id, manager.getAppWidgetOptions(id));
        // Up to 100 rounds of a 20 ms sleep followed by main-looper idling, about two seconds in
        // all. The condition is checked before each round, so a photo already in place ends the
        // loop at once.
        for (int i = 0; i < 100 && photo != 0 && bitmap(id, photo).getPixel(0, 0) != PHOTO; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(before.sameAs(bitmap(id, name)));
        if (photo != 0) {
            assertEquals(PHOTO, bitmap(id, photo).getPixel(0, 0));
        }
        // The click's work runs when the main looper is idled. The next started activity must then
        // dial the phone string exactly as stored, spaces included.
        Start.widgetView(id).findViewById(call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+1 555 0100", started.getDataString());
    }

    private static Bitmap bitmap(int id, int view) {
        // Casts to ImageView and BitmapDrawable, so the view must hold a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) Start.widgetView(id).findViewById(view)).getDrawable()).getBitmap();
    }
}
