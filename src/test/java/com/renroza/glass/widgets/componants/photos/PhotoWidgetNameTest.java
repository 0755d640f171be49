/*
 * Checks the photo widget that shows a name and the time. Unlicensed it shows the locked layout.
 * Licensed with the 24-hour setting, it shows the time drawn as a bitmap in "HH:mm". A time-tick
 * broadcast redraws the saved names, and a name longer than 13 characters is cut to 13 and given
 * two dots. Text is compared as bitmaps drawn with TextBitmapCreator at the sizes the widget uses.
 */
package com.renroza.glass.widgets.componants.photos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TextBitmapCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWidgetNameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The receiver field is static and outlives one test, so it is cleared before each test.
        PhotoWidgetName.timeTickReceiver = null;
    }

    @Test
    public void unlicensedShowsLockedLayout() throws Exception {
        View view = Start.widgetView(Start.addWidget(PhotoWidgetName.class));
        assertNotNull(view.findViewById(R.id.widget_main));
        // The locked layout has a widget_main view but no photo_png view.
        assertNull(view.findViewById(R.id.photo_png));
    }

    @Test
    public void showsTheTimeOnA24HourClock() throws Exception {
        Start.license(PhotoWidgetName.class);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_24_hour_clock", true).commit();
        // The time is drawn both before and after the widget is added, so a minute that changes in
        // between still matches one of them.
        Bitmap before = time(new Date());
        Bitmap shown = image(Start.addWidget(PhotoWidgetName.class), R.id.widget_text_time);
        assertTrue(shown.sameAs(before) || shown.sameAs(time(new Date())));
    }

    @Test
    public void namesOver13CharactersAreCutWithTwoDots() throws Exception {
        Start.license(PhotoWidgetName.class);
        int full = Start.addWidget(PhotoWidgetName.class);
        int cut = Start.addWidget(PhotoWidgetName.class);
        int thirteen = Start.addWidget(PhotoWidgetName.class);
        // "Alexandra Montgomery" is 20 characters and its first 13 are "Alexandra Mon", so it
        // should look like "Alexandra Mon.."; the 13-character name is kept as it is.
        context.getSharedPreferences("WidgetPrefsPD", 0).edit().putString("namePD_" + full, "Alexandra Montgomery")
                .putString("namePD_" + cut, "Alexandra Mon..").putString("namePD_" + thirteen, "Alexandra Mon").commit();
        // The time tick makes the widgets redraw and read the names just saved.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(image(full, R.id.widget_text_name).sameAs(image(cut, R.id.widget_text_name)));
        assertFalse(image(thirteen, R.id.widget_text_name).sameAs(image(cut, R.id.widget_text_name)));
    }

    /** The time as the widget draws it at the 180dp size it is added with. */
    private Bitmap time(Date now) {
        // 180 * 0.0838 gives a text size of about 15.08; the font, colour and bold arguments are
        // passed as they stand.
        return TextBitmapCreator.createTextBitmap(context, new SimpleDateFormat("HH:mm").format(now), 180 * 0.0838f, 15, 17, false);
    }

    private static Bitmap image(int id, int viewId) {
        return ((BitmapDrawable) ((ImageView) Start.widgetView(id).findViewById(viewId)).getDrawable()).getBitmap();
    }
}
