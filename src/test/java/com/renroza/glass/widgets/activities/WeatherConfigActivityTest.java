/*
 * Tests that WeatherConfigActivity stores the chosen location for a weather widget and that the
 * widget then shows it. The tests run under WeatherHost's two shadows, with WeatherHost.setUp
 * before the licensed widget is added and WeatherHost.settle after each step that changes it. Each
 * test opens the screen through save, then reads the stored location back from the widget's
 * preferences.
 */
package com.renroza.glass.widgets.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.weather.WeatherHost;
import com.renroza.glass.widgets.componants.weather.WeatherWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WeatherHost.Plain.class, WeatherHost.Coloured.class})
public class WeatherConfigActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int id;

    @Before
    public void setUp() throws Exception {
        WeatherHost.setUp();
        Start.license(WeatherWidgetProvider.class);
        id = Start.addWidget(WeatherWidgetProvider.class);
        WeatherHost.settle();
    }

    /** Opens the screen as the widget's tap does, saves what the field holds, waits for the widget. */
    private Activity save(String typed) throws Exception {
        Activity screen = Robolectric.buildActivity(WeatherConfigActivity.class, new Intent(context, WeatherConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("provider_class", WeatherWidgetProvider.class.getName())).setup().get();
        ((EditText) screen.findViewById(R.id.searchInput)).setText(typed);
        screen.findViewById(R.id.saveButton).performClick();
        WeatherHost.settle();
        return screen;
    }

    private String saved() {
        // Locations are keyed by "location" plus the widget id; a typed city is stored as typed,
        // the device location as latitude and longitude joined by a comma.
        return context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).getString("location" + id, null);
    }

    @Test
    public void savesATypedCityAndTheWidgetShowsIt() throws Exception {
        Activity screen = save("Tokyo");
        assertEquals("Tokyo", saved());
        assertTrue(WeatherHost.texts(Start.widgetView(id), new ArrayList<>()).contains("Tokyo"));
        // Advancing the looper by one second lets delayed work, such as the screen finishing, run
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The update the screen sends as it closes names no provider: the widget keeps its weather.
        assertTrue(WeatherHost.texts(Start.widgetView(id), new ArrayList<>()).contains("Tokyo"));
    }

    @Test
    public void anEmptyFieldSavesTheDeviceLocation() throws Exception {
        // An empty field makes the screen use the device location, so the test grants fine
        // location and gives an enabled GPS provider a last-known fix at 59.91,10.75, timestamped
        // with the current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        save("");
        // The stored value is the two coordinates joined by a comma, and the widget then shows the
        // place name Oslo for them.
        assertEquals("59.91,10.75", saved());
        assertTrue(WeatherHost.texts(Start.widgetView(id), new ArrayList<>()).contains("Oslo"));
    }
}
