package com.renroza.glass.widgets.componants.pedometer;

/**
 * The step target of StepCounterWidget2R, saved as "target_enabled_2r" and "target_steps_2r".
 */
public class StepSettingsActivityR extends StepSettingsActivity2 {
    @Override
    protected String suffix() {
        return "_2r";
    }
}
