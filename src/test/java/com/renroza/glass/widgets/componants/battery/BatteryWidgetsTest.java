/*
 * Adds Battery5 and BatteryPercentageWithProgress widgets, sets the device battery through
 * Start.setBattery and checks the text, icon, progress bar and status-word image each widget
 * draws. setUp clears both static receiver fields, so each test's widgets start without a receiver
 * left by an earlier one.
 */
package com.renroza.glass.widgets.componants.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TextBitmapCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The phone-battery widgets read the level and the plug from the device's battery state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Battery5.batteryReceiver = null;
        BatteryPercentageWithProgress.batteryReceiver = null;
    }

    @Test
    public void unlicensedShowsLockedLayout() throws Exception {
        // Without Start.license the widget renders its locked layout, recognised here by the
        // glass_unlock view.
        View view = Start.widgetView(Start.addWidget(Battery5.class));
        assertNotNull(view.findViewById(R.id.glass_unlock));
    }

    @Test
    public void showsLevelAndChargingIconAndRedrawsOnChange() throws Exception {
        Start.license(Battery5.class);
        Start.license(BatteryPercentageWithProgress.class);
        Start.setBattery(37, BatteryManager.BATTERY_PLUGGED_AC);
        int five = Start.addWidget(Battery5.class);
        int id = Start.addWidget(BatteryPercentageWithProgress.class);
        assertTrue(Start.texts(Start.widgetView(five), new ArrayList<>()).contains("37%"));
        // Plugged into AC at 37%, the percentage widget shows ic_battery0; unplugged at 80%, it
        // shows ic_battery1.
        assertIcon(id, R.drawable.ic_battery0, 37);

        Start.setBattery(80, 0);
        // Idling the main looper delivers the new battery state, so both widgets redraw without
        // being added again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Start.texts(Start.widgetView(five), new ArrayList<>()).contains("80%"));
        assertIcon(id, R.drawable.ic_battery1, 80);
    }

    @Test
    public void statusWordFollowsTheLevel() throws Exception {
        Start.license(Battery5.class);
        int id = Start.addWidget(Battery5.class);
        String[] words = {"Charging Needed", "Low Battery", "Low Battery", "Battery Stable", "Standard Level", "Fully Charged"};
        // Words pair with levels by index: 20 gives Charging Needed, 21 and 40 Low Battery, 41
        // Battery Stable, 80 Standard Level and 81 Fully Charged, so the edges at 20/21, 40/41 and
        // 80/81 are each checked from both sides.
        int[] levels = {20, 21, 40, 41, 80, 81};
        for (int i = 0; i < levels.length; i++) {
            Start.setBattery(levels[i], 0);
            shadowOf(Looper.getMainLooper()).idle();
            ImageView message = Start.widgetView(id).findViewById(R.id.message);
            // The message is an image, so it is compared pixel by pixel with a bitmap
            // TextBitmapCreator draws from the arguments the widget is expected to use.
            assertTrue(words[i], ((BitmapDrawable) message.getDrawable()).getBitmap()
                    .sameAs(TextBitmapCreator.createTextBitmap(context, words[i], 110 * 0.079f, 15, 17, false)));
        }
    }

    private void assertIcon(int id, int icon, int level) {
        View view = Start.widgetView(id);
        assertTrue(((BitmapDrawable) ((ImageView) view.findViewById(R.id.battery_image)).getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) context.getDrawable(icon)).getBitmap()));
        assertEquals(level, ((ProgressBar) view.findViewById(R.id.progress_bar)).getProgress());
    }
}
