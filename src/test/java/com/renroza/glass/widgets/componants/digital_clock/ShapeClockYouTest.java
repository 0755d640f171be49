/*
 * Checks that ShapeClockYou shows a layout with an apply button and no clock view when it is
 * unlicensed. When licensed, it draws the clock as a bitmap and redraws it after the wall clock
 * moves by an hour. The hour is moved by switching the default time zone and sending a time tick.
 * setUp clears the widget's static tick receiver and tearDown restores the zone.
 */
package com.renroza.glass.widgets.componants.digital_clock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeClockYouTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        ShapeClockYou.timeTickReceiver = null;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void unlicensedShowsLockedLayout() throws Exception {
        View view = Start.widgetView(Start.addWidget(ShapeClockYou.class));
        assertNotNull(view.findViewById(R.id.btn_apply_for_app));
        // The locked layout has no clock view, so findViewById returns null.
        assertNull(view.findViewById(R.id.clock_widget));
    }

    @Test
    public void licensedShowsTimeAndRedrawsOnTick() throws Exception {
        Start.license(ShapeClockYou.class);
        int id = Start.addWidget(ShapeClockYou.class);
        Bitmap before = clock(id);

        // An hour later on the wall clock always changes the hour digits.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (zone.getRawOffset() >= 0 ? "-" : "+") + "01:00"));
        // The tick broadcast is what makes the widget redraw. Idling the main looper runs it
        // before the comparison.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(before.sameAs(clock(id)));
    }

    private static Bitmap clock(int id) {
        // Fetched from the current widget view on each call, so it reflects the latest update.
        ImageView clock = Start.widgetView(id).findViewById(R.id.clock_widget);
        return ((BitmapDrawable) clock.getDrawable()).getBitmap();
    }
}
