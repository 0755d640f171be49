/*
 * Tests the large compass widgets: a tap starts CompassService, rotation-vector events sent
 * through Robolectric's sensor shadow turn the dial and tint the needle, and a second tap stops
 * the service unless another kind of compass widget still uses it. directionBands checks that the
 * four widget classes' direction functions agree on the same band edges.
 */
package com.renroza.glass.widgets.componants.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.services.CompassService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassWidgetLargeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapStartsServiceThatTurnsTheDialAndTapAgainStopsIt() throws Exception {
        Start.license(CompassWidgetLarge.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Adding the sensor to the shadow SensorManager gives the service a rotation-vector sensor
        // to listen to.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        int id = Start.addWidget(CompassWidgetLarge.class);
        // Clearing started services discards any the add itself started, so the next one read is
        // the tap's.
        shadowOf(app).clearStartedServices();

        Start.widgetView(id).findViewById(R.id.compass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CompassService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds this one
        // from the recorded intent and delivers a start command.
        Robolectric.buildService(CompassService.class, started).create().startCommand(0, 1);

        // A turn of -90 degrees about the vertical axis faces the phone east: azimuth 90.
        heading(sensor, -0.70710677f, 0.70710677f);
        // The dial turns by the negative azimuth, so facing east at 90 rotates it to -90.
        assertEquals(-90f, Start.widgetView(id).findViewById(R.id.compass).getRotation(), 0.01f);
        assertEquals("East", CompassWidgetLarge.lastDirection);
        // Facing east the needle takes the accent colour; z 0 and w 1 is no turn at all, facing
        // north, where it takes the system error colour.
        assertEquals(app.getColor(R.color.accent_color_light), needle(id));
        heading(sensor, 0f, 1f);
        assertEquals(app.getColor(android.R.color.system_error_400), needle(id));

        Start.widgetView(id).findViewById(R.id.compass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void oneKindTurnedOffKeepsTheServiceForAnotherKind() throws Exception {
        Start.license(CompassWidgetLarge.class);
        Start.license(CompassWidgetLargeR.class);
        int large = Start.addWidget(CompassWidgetLarge.class);
        int other = Start.addWidget(CompassWidgetLargeR.class);
        // The R widget's tap target is addressed by a raw id; tapping it and then the large widget
        // leaves two kinds of compass running.
        Start.widgetView(other).findViewById(2131363070).performClick();
        Start.widgetView(large).findViewById(R.id.compass).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Start.widgetView(large).findViewById(R.id.compass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the large one off must leave the service running for the R widget, so no stop is
        // recorded.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void directionBands() {
        // Expected values pair with angles by index: North up to 11 and from 349 to 360, East 78
        // to 102, South at 168 and 192, West at 258 and 282. Values just past the tested edges,
        // such as 11.5, 77.9, 103 and 283, and angles outside 0 to 360 give null.
        float[] angles = {0, 11, 11.5f, 45, 77.9f, 78, 102, 103, 168, 192, 258, 282, 283, 349, 360, -1, 361};
        String[] expected = {"North", "North", null, null, null, "East", "East", null, "South", "South",
                "West", "West", null, "North", "North", null, null};
        for (int i = 0; i < angles.length; i++) {
            assertEquals(String.valueOf(angles[i]), expected[i], CompassWidgetLarge.compassDirection(angles[i]));
            assertEquals(String.valueOf(angles[i]), expected[i], CompassWidgetLarge2.compassDirection(angles[i]));
            assertEquals(String.valueOf(angles[i]), expected[i], CompassWidgetLargeR.cardinalFromDegrees(angles[i]));
            assertEquals(String.valueOf(angles[i]), expected[i], CompassWidgetLarge2R.cardinalFromDegrees(angles[i]));
        }
    }

    /** A rotation-vector event for a turn about the vertical axis (z = sin, w = cos of half the angle). */
    private void heading(Sensor sensor, float z, float w) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0f, 0f, z, w}).build());
        // Idling runs the main-looper work the event caused before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int needle(int id) {
        // The needle's tint is a PorterDuffColorFilter, whose colour is read back.
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) Start.widgetView(id).findViewById(R.id.needle_middle)).getColorFilter();
        return filter.getColor();
    }
}
