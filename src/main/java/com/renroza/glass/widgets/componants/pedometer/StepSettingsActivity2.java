package com.renroza.glass.widgets.componants.pedometer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.services.StepCounterServiceOval;

/**
 * The step target of StepCounterWidget2 (its widget's tap opens it): whether the arc runs to a
 * target, and the target, saved as "target_enabled_2" and "target_steps_2".
 */
public class StepSettingsActivity2 extends Activity {
    /** The suffix of the preference keys this screen saves. */
    protected String suffix() {
        return "_2";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Switch enabled = findViewById(R.id.target_enabled);
        EditText steps = findViewById(R.id.target_steps);
        enabled.setChecked(prefs.getBoolean("target_enabled" + suffix(), false));
        steps.setText(String.valueOf(prefs.getInt("target_steps" + suffix(), 10000)));
        findViewById(R.id.save).setOnClickListener(v -> {
            int target = Integer.parseInt("0" + steps.getText());
            if (target > 0) {
                prefs.edit().putBoolean("target_enabled" + suffix(), enabled.isChecked())
                        .putInt("target_steps" + suffix(), target).apply();
                StepCounterServiceOval.updateWidgets(this);
                finish();
            }
        });
    }
}
