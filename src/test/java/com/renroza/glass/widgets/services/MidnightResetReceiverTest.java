/*
 * Schedules the daily midnight reset alarm and checks it in the shadow AlarmManager. It must fire
 * next at a midnight within the coming day, repeat every day, and be gone once cancelled.
 */
package com.renroza.glass.widgets.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MidnightResetReceiverTest {
    @Test
    public void alarmRunsDailyFromTheComingMidnightUntilCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        MidnightResetReceiver.scheduleMidnightAlarm(context);

        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(at);
        // None of hour, minute or second is negative, so a sum of 0 means all three are 0, which
        // is midnight in the default time zone.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE) + midnight.get(Calendar.SECOND));
        // Strictly in the future and no more than one day ahead, so it is the coming midnight, not
        // a past one.
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        MidnightResetReceiver.cancelMidnightAlarm(context);
        // After cancelling, no alarm is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
