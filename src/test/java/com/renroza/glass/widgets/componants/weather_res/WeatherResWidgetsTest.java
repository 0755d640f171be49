/*
 * Runs the same place and unknown-place checks as the plain weather widget test, over nine
 * providers. The expected texts are chosen by the provider's simple name. Most labels come from
 * each provider's own condition mapping, and some widgets are checked only for degrees or degrees
 * and place. The rounded-condition widget is checked for one text naming a drawable, derived from
 * the condition and is_day.
 */
package com.renroza.glass.widgets.componants.weather_res;

import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.renroza.glass.widgets.Start;
import com.renroza.glass.widgets.componants.weather.WeatherHost;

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
public class WeatherResWidgetsTest {
    @Before
    public void setUp() throws Exception {
        WeatherHost.setUp();
    }

    /** What a widget must show for a place, from the stand-in's answer. */
    private static String[] expected(Class<?> provider, JSONObject w, String place) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String deg = Math.round(w.getDouble("temp_c")) + "°";
        String condition = w.getJSONObject("condition").getString("text");
        // is_day is 1 by day. Any other value gives the night suffix.
        String time = w.getInt("is_day") == 1 ? "_day" : "_night";
        switch (provider.getSimpleName()) {
            // Humidity is an int with "%"; dew point keeps its double form, for example 12.0 gives
            // "12.0 Dew Point".
            case "HumidityWidgetR": return new String[]{w.getInt("humidity") + "%", w.getDouble("dewpoint_c") + " Dew Point"};
            case "LocationAndWeatherWidgetR": return new String[]{deg + " now", LocationAndWeatherWidgetR.getConditionLabel(c, condition), "in " + place};
            // This widget shows the label and the place joined in one text, so they are checked as
            // one string.
            case "TodayWeatherWidgetR": return new String[]{deg, TodayWeatherWidgetR.getWeatherLabel(c, condition) + " | " + place};
            case "WeatherSimpleProviderR": return new String[]{deg, WeatherSimpleProviderR.getConditionLabel(c, condition), place};
            case "WeatherWidgetProviderR": return new String[]{deg, WeatherWidgetProviderR.getConditionLabel(c, condition), place,
                    "Precipitation: " + w.getDouble("precip_mm") + " mm"};
            case "SimpleWeatherShapeR": case "Weather3dayForecastProviderR": return new String[]{deg, place};
            // The checks run in order: thunder, then snow, then rain, then a whole-text match of
            // Sunny or Clear, and each contains test is case-sensitive. "Patchy light rain with
            // thunder" by day gives "@thunder_rain_day". "Sunny" gives "@weather_icon_generic",
            // because the day suffix is dropped. "Clear" at night gives
            // "@weather_icon_generic_night". "Partly cloudy" at night falls through to
            // "@partly_cloudy_night".
            case "WeatherConditionRoundedR": return new String[]{"@" + (condition.contains("thunder") ? "thunder_rain" + time
                    : condition.contains("snow") ? "snow" + time : condition.contains("rain") ? "rain" + time
                    : condition.matches("Sunny|Clear") ? "weather_icon_generic" + time.replace("_day", "")
                    : condition.toLowerCase().replace(' ', '_') + time)};
            // Only WeatherOvalR reaches this in the list below, so only its degree text is
            // checked.
            default: return new String[]{deg};
        }
    }

    @Test
    public void eachShowsItsPlaceAndAnUnknownPlaceShowsTheError() throws Exception {
        for (Class<?> provider : new Class<?>[]{HumidityWidgetR.class, LocationAndWeatherWidgetR.class, SimpleWeatherShapeR.class,
                TodayWeatherWidgetR.class, Weather3dayForecastProviderR.class, WeatherConditionRoundedR.class, WeatherOvalR.class,
                WeatherSimpleProviderR.class, WeatherWidgetProviderR.class}) {
            Start.license(provider);
            // One widget id per provider serves both places and the unknown one.
            int id = Start.addWidget(provider.asSubclass(AppWidgetProvider.class));
            for (String place : new String[]{"Cairo", "Oslo"}) {
                List<String> shown = WeatherHost.show(provider, id, place);
                for (String text : expected(provider, WeatherHost.weather(place).getJSONObject("current"), place)) {
                    assertTrue(provider.getSimpleName() + " " + shown + " lacks " + text, shown.contains(text));
                }
            }
            List<String> unknown = WeatherHost.show(provider, id, "Atlantis");
            // Besides error or retry, a "--" placeholder counts as showing the failure.
            assertTrue(provider.getSimpleName() + " " + unknown, unknown.stream().anyMatch(t -> t.matches("(?i).*(error|retry|--).*")));
        }
    }
}
