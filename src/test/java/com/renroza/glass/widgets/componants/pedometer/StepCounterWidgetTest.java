/*
 * Checks the step-counter widgets. Step counts either come from sensor events delivered to
 * StepCounterServiceOval or are written straight into the preferences the widgets read. The tests
 * check the arc progress, the step count drawn as a text bitmap, the permission prompt, and an arc
 * that follows a target saved on the settings screen. Every widget's arc is the step count times
 * 100 divided by the target, in integer arithmetic, with 7000 as the target until one is saved.
 */
package com.renroza.glass.widgets.componants.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.services.StepCounterServiceOval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepCounterWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static int arc(View widget, int id) {
        // Reads the progress of the arc view with the given id in the widget's views.
        return ((ProgressBar) widget.findViewById(id)).getProgress();
    }

    private void steps(int count) {
        // commit writes at once, so a widget update right after it reads the new count.
        app.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE).edit().putInt("stepstestR", count).commit();
    }

    @Test
    public void stepsCountedByTheServiceShowWithTheirArc() throws Exception {
        // ACTIVITY_RECOGNITION is granted so that the widget shows counts instead of the
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Start.license(StepCounterWidget3.class);
        int id = Start.addWidget(StepCounterWidget3.class);

        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The step-counter sensor must be added before the service starts, or the service has no
        // sensor to listen to.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        Robolectric.setupService(StepCounterServiceOval.class);
        // Two cumulative readings, 20000 and then 21234; the widget is expected to show the 1234
        // steps between them.
        for (float total : new float[] {20000, 21234}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {total}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();

        View widget = Start.widgetView(id);
        // Integer division: 123400 / 7000 = 17.
        assertEquals(1234 * 100 / 7000, arc(widget, R.id.arc_progress));
        ImageView count = widget.findViewById(R.id.step_count_text);
        // The count is drawn as a bitmap, grouped as "1,234" at 110 * 0.213 size, so it is
        // compared pixel for pixel with a freshly drawn one.
        assertTrue(((BitmapDrawable) count.getDrawable()).getBitmap()
                .sameAs(TextBitmapCreator.createTextBitmap(app, "1,234", 110 * 0.213f, 15, 18, false)));
    }

    @Test
    public void tapRefreshesTheCount() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // 1234 steps are saved before the widget is added, and 3500 after it, so only a redraw
        // shows the new count.
        steps(1234);
        Start.license(StepCounterWidget3R.class);
        int id = Start.addWidget(StepCounterWidget3R.class);
        steps(3500);
        Start.widgetView(id).findViewById(R.id.widget_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap: 3500 * 100 / 7000 = 50.
        assertEquals(50, arc(Start.widgetView(id), R.id.arc_progress));
    }

    @Test
    public void withoutPermissionTheTapOpensThePermissionLaunch() throws Exception {
        // No permission is granted here.
        Start.license(StepCounterWidget3.class);
        View widget = Start.widgetView(Start.addWidget(StepCounterWidget3.class));
        assertTrue(Start.texts(widget, new ArrayList<>()).contains("Tap to grant permission"));

        widget.findViewById(R.id.widget_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The activity is told which permission to ask for through the "permission_type" extra.
        assertEquals("ACTIVITY_RECOGNITION", started.getStringExtra("permission_type"));
    }

    @Test
    public void theArcFollowsTheTargetSavedInSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        steps(1234);
        Start.license(StepCounterWidget2.class);
        int id = Start.addWidget(StepCounterWidget2.class);
        // Before any target is saved: 123400 / 7000 = 17.
        assertEquals(1234 * 100 / 7000, arc(Start.widgetView(id), R.id.oval_arc));

        // A tap on the oval opens the step settings screen; the test then builds that screen from
        // the same intent.
        Start.widgetView(id).findViewById(R.id.oval_clickable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(StepSettingsActivity2.class.getName(), settings.getComponent().getClassName());
        StepSettingsActivity2 screen = Robolectric.buildActivity(StepSettingsActivity2.class, settings).setup().get();
        ((Switch) screen.findViewById(R.id.target_enabled)).setChecked(true);
        ((EditText) screen.findViewById(R.id.target_steps)).setText("5000");
        screen.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the saved target of 5000: 123400 / 5000 = 24 after integer division.
        assertEquals(1234 * 100 / 5000, arc(Start.widgetView(id), R.id.oval_arc));
    }
}
