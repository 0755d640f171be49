/*
 * Tests the clock widgets by comparing the bitmaps in their image views with what
 * TextBitmapCreator draws for the expected text. setClock fakes the wall clock by moving the
 * default time zone, and tearDown puts the original back. setUp clears the time receiver the
 * widget holds statically, so no state from an earlier test carries over. After a time change, a
 * test sends ACTION_TIME_TICK and idles the main looper so the widget redraws.
 */
package com.renroza.glass.widgets.componants.digital_clock;

import static org.junit.Assert.assertNotNull;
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
import com.renroza.glass.widgets.componants.analog_clock.Analog12Widget;
import com.renroza.glass.widgets.helper.TextBitmapCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The clocks: the time they show, the minute strip, the 24-hour setting and the analog weekday. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayTimeDigiClockTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DayTimeDigiClock.timeReceiver = null;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void unlicensedShowsLockedLayout() throws Exception {
        // Without Start.license the widget shows the layout that has the buy button.
        View view = Start.widgetView(Start.addWidget(DayTimeDigiClock.class));
        assertNotNull(view.findViewById(R.id.buy_btn));
    }

    @Test
    public void minuteStripWrapsAroundTheHourAndFollowsTheTick() throws Exception {
        Start.license(DayTimeDigiClock.class);
        setClock(3, 0);
        int id = Start.addWidget(DayTimeDigiClock.class);
        // At 03:00 the strip wraps backwards: 0 minus two gives 58, and 0 minus one gives 59. The
        // current minute is drawn with 17 where its neighbours use 19.
        assertTrue(shows(id, R.id.minusTwo, "58", 19));
        assertTrue(shows(id, R.id.minusOne, "59", 19));
        assertTrue(shows(id, R.id.min_now, "00", 17));
        assertTrue(shows(id, R.id.PlusTwo, "02", 19));

        // At 03:59 the minute after wraps forward to 00.
        setClock(3, 59);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(id, R.id.min_now, "59", 17));
        assertTrue(shows(id, R.id.PlusOne, "00", 19));
    }

    @Test
    public void hourFollowsThe24HourSetting() throws Exception {
        Start.license(DayTimeDigiClock.class);
        setClock(15, 30);
        int id = Start.addWidget(DayTimeDigiClock.class);
        // At 15:30 the hour is shown as "03:" in 12-hour form. After the 24-hour preference is set
        // and a tick arrives, it becomes "15:".
        assertTrue(shows(id, R.id.date, "03:", 17));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_24_hour_clock", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(id, R.id.date, "15:", 17));
    }

    @Test
    public void analogClockDrawsTheWeekday() throws Exception {
        Start.license(Analog12Widget.class);
        int id = Start.addWidget(Analog12Widget.class);
        // Short weekday name in the default locale, upper-cased to match what the widget draws.
        String day = new SimpleDateFormat("E", Locale.getDefault()).format(new Date()).toUpperCase();
        assertTrue(bitmap(id, R.id.day_of_week).sameAs(TextBitmapCreator.createTextBitmap(context, day, 110 * .08f, 15, 3, false)));
    }

    /** Sets the wall clock the widgets read to hh:mm today, by the time zone. */
    static void setClock(int hour, int minute) throws InterruptedException {
        // Waits while more than 55 s of the current minute have passed. This keeps the minute from
        // rolling over between setting the zone and the widget reading the time.
        while (System.currentTimeMillis() % 60000 > 55000) {
            Thread.sleep(200);
        }
        // millis / 60000 % 1440 is the UTC minute of the day. For a target of 03:00 (180) with UTC
        // at 22:00 (1320), floorMod(-1140, 1440) gives 300, so GMT+05:00, and 22:00 plus 5 h is
        // 03:00.
        long offset = Math.floorMod(hour * 60 + minute - System.currentTimeMillis() / 60000 % 1440, 1440);
        // Offsets above 720 are moved back a day, which keeps the zone within -11:59 to +12:00.
        // For example, 900 becomes -540, or GMT-09:00.
        offset = offset > 720 ? offset - 1440 : offset;
        // Locale.ROOT keeps the digits ASCII, so the zone id parses.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    private boolean shows(int id, int view, String text, int colour) {
        return bitmap(id, view).sameAs(TextBitmapCreator.createTextBitmap(context, text, 110 * 0.192f, 46, colour, false));
    }

    private static Bitmap bitmap(int id, int view) {
        return ((BitmapDrawable) ((ImageView) Start.widgetView(id).findViewById(view)).getDrawable()).getBitmap();
    }
}
