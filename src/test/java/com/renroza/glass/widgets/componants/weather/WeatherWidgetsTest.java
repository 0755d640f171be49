/*
 * Drives three weather widget providers as a home screen would. For each one it sets the licence
 * flag, adds the widget once, and shows it for two places through WeatherHost. It then checks that
 * every text built from the JSON "current" block for that place is among the texts shown. Finally
 * the same widget id is shown for an unknown place, and some text must read as an error or retry.
 * WeatherHost.setUp runs before each test, and the class-level config installs WeatherHost's Plain
 * and Coloured shadows.
 */
package com.renroza.glass.widgets.componants.weather;

import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.renroza.glass.widgets.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WeatherHost.Plain.class, WeatherHost.Coloured.class})
public class WeatherWidgetsTest {
    @Before
    public void setUp() throws Exception {
        WeatherHost.setUp();
    }

    /** What a widget must show for a place, from the stand-in's answer. */
    private static String[] expected(Class<?> provider, JSONObject w, String place) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Math.round gives the nearest whole degree, with halves rounded up. For example 21.5
        // gives "22°" and -0.4 gives "0°".
        String deg = Math.round(w.getDouble("temp_c")) + "°";
        String condition = w.getJSONObject("condition").getString("text");
        if (provider == LocationAndWeatherWidget.class) {
            // The expected description comes from the widget's own mapping, so the test follows
            // that mapping rather than copying its wording.
            return new String[]{deg + " now", LocationAndWeatherWidget.getWeatherDescription(c, condition), "in " + place};
        }
        if (provider == WeatherWidgetProvider.class) {
            return new String[]{deg, WeatherWidgetProvider.getConditionLabel(c, condition), place,
                    "Precipitation: " + w.getDouble("precip_mm") + " mm"};
        }
        // Reached only by WindSpeedProvider in this test. It expects the rounded wind speed and
        // its direction, for example 13.7 kph gives "14 km/h".
        return new String[]{Math.round(w.getDouble("wind_kph")) + " km/h", "From " + w.getString("wind_dir")};
    }

    @Test
    public void eachShowsItsPlaceAndAnUnknownPlaceShowsTheError() throws Exception {
        for (Class<?> provider : new Class<?>[]{LocationAndWeatherWidget.class, WeatherWidgetProvider.class, WindSpeedProvider.class}) {
            Start.license(provider);
            // The id is kept and reused for both places and the unknown one, so each show redraws
            // the same widget.
            int id = Start.addWidget(provider.asSubclass(AppWidgetProvider.class));
            for (String place : new String[]{"Cairo", "Oslo"}) {
                List<String> shown = WeatherHost.show(provider, id, place);
                for (String text : expected(provider, WeatherHost.weather(place).getJSONObject("current"), place)) {
                    // Matching is against whole list entries, so each expected string must equal
                    // the full text of one shown view.
                    assertTrue(provider.getSimpleName() + " " + shown + " lacks " + text, shown.contains(text));
                }
            }
            List<String> unknown = WeatherHost.show(provider, id, "Atlantis");
            // Case-insensitive and anywhere in the text, so "Tap to retry" or "ERROR" would both
            // pass.
            assertTrue(provider.getSimpleName() + " " + unknown, unknown.stream().anyMatch(t -> t.matches("(?i).*(error|retry).*")));
        }
    }
}
