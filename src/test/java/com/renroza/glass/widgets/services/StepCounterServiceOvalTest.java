/*
 * Feeds step-counter events to StepCounterServiceOval and reads the day's count from the
 * preferences it writes. The first reading of a day is the baseline, and later readings are stored
 * as the difference from it. MidnightResetReceiver clears the count only when the stored day is a
 * past one.
 */
package com.renroza.glass.widgets.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepCounterServiceOvalTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = context.getSystemService(SensorManager.class);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    /**
     * The preferences file and keys the service writes under; -1 in the reads below marks a
     * missing key.
     */
    private final SharedPreferences steps = context.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE);

    @Test
    public void countsFromTheDaysBaselineAndStartsAgainAfterMidnight() {
        // The sensor is added before the service starts, so the service finds a step counter when
        // it registers.
        shadowOf(sensors).addSensor(counter);
        Robolectric.setupService(StepCounterServiceOval.class);
        walk(5000);
        walk(6234);
        // 5000 becomes the baseline, so 6234 stores 6234 - 5000 = 1234.
        assertEquals(1234, steps.getInt("stepstestR", -1));

        // Midnight: the stored count now belongs to a past day.
        steps.edit().putString("dayR", "20000101").commit();
        // With the stored day in the past, the receiver resets the count to 0.
        new MidnightResetReceiver().onReceive(context, new Intent());
        assertEquals(0, steps.getInt("stepstestR", -1));
        walk(6300);
        walk(6400);
        // After the reset, 6300 is the new baseline rather than the old 5000, so 6400 gives 100.
        assertEquals(100, steps.getInt("stepstestR", -1));
    }

    @Test
    public void lateMidnightAlarmKeepsTodaysCount() {
        shadowOf(sensors).addSensor(counter);
        Robolectric.setupService(StepCounterServiceOval.class);
        walk(10);
        walk(60);
        new MidnightResetReceiver().onReceive(context, new Intent());
        // The stored day is still today, so the receiver keeps 60 - 10 = 50.
        assertEquals(50, steps.getInt("stepstestR", -1));
    }

    /**
     * Each event carries the sensor's running total, not a step delta.
     */
    private void walk(float total) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(counter, new float[] {total}).build());
    }
}
