/*
 * Checks the truth-or-dare widget's spin through a Robolectric widget host. A tap on the widget's
 * container starts the spin sound service, shows the bottle arrow and turns the bottle to the
 * rotation the widget class keeps in a static field. After the landed widget is redrawn, a second
 * tap must give a different rotation and exactly one more service start. The shadow declared in
 * ContactWidgetsTest is installed for the whole class.
 */
package com.renroza.glass.widgets.componants.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.creative.ContactWidgetsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ContactWidgetsTest.PartialUpdates.class)
public class TruthAndDareWidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void spinsLandsAndSpinsAgain() throws Exception {
        // The licence is granted before the widget is added, as the other widget tests here do.
        Start.license(TruthAndDareWidget.class);
        int id = Start.addWidget(TruthAndDareWidget.class);
        // A launcher that inflates the widget anew on each update keeps only the last views.
        shadowOf(AppWidgetManager.getInstance(context)).setAlwaysRecreateViewsDuringUpdate(true);

        spin(id);
        List<Intent> started = shadowOf(context).getAllStartedServices();
        // The newest started service is the one this spin started, whatever the earlier updates
        // started.
        Intent sound = started.get(started.size() - 1);
        assertEquals("ACTION_PLAY_SPIN_SOUND", sound.getAction());
        assertEquals(SoundService.class.getName(), sound.getComponent().getClassName());
        View view = Start.widgetView(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottle_arrow).getVisibility());
        // The widget's static rotation is the angle the bottle view must show once it has landed,
        // within 0.01 degrees.
        assertEquals(TruthAndDareWidget.rotation, view.findViewById(R.id.bottle).getRotation(), 0.01f);

        // 3 s after it lands the widget is redrawn; its tap spins it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        float first = TruthAndDareWidget.rotation;
        spin(id);
        assertNotEquals(first, TruthAndDareWidget.rotation, 0.01f);
        // One spin adds one service start, so the count is one more than the one taken after the
        // first spin.
        assertEquals(started.size() + 1, shadowOf(context).getAllStartedServices().size());
    }

    /**
     * Taps the container of the widget's current views and runs five seconds of main-looper time,
     * so that the posted steps of the spin have run and the bottle has landed.
     */
    private void spin(int id) {
        Start.widgetView(id).findViewById(R.id.widgetContainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
