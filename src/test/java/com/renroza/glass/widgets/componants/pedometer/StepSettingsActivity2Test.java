/*
 * Checks that the step settings screen, after the target is switched on, set to 5000 and saved,
 * writes both values into default preferences under keys ending in "_2r" and then finishes.
 */
package com.renroza.glass.widgets.componants.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;

import com.renroza.glass.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepSettingsActivity2Test {
    @Test
    public void savesTheTarget() {
        // setupActivity runs the activity through create, start and resume, so its views are ready
        // to use.
        StepSettingsActivityR activity = Robolectric.setupActivity(StepSettingsActivityR.class);
        ((Switch) activity.findViewById(R.id.target_enabled)).setChecked(true);
        ((EditText) activity.findViewById(R.id.target_steps)).setText("5000");
        activity.findViewById(R.id.save).performClick();

        // The target is read back from default shared preferences, not from a named file.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("target_enabled_2r", false));
        assertEquals(5000, prefs.getInt("target_steps_2r", 0));
        assertTrue(activity.isFinishing());
    }
}
