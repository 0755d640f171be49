/*
 * Checks two rules the weather widgets rely on. The first maps a condition text and an is-day flag
 * (1 or 0) to a drawable. The second computes a feels-like temperature from the air temperature,
 * the humidity and the wind.
 */
package com.renroza.glass.widgets.componants.weather;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.weather_res.LocationAndWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.Weather3dayForecastProviderR;

import network.RequestQueueHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    @Test
    public void theConditionTextPicksTheDayOrNightIconWhateverItsCase() {
        Context c = RuntimeEnvironment.getApplication();
        // "Light rain" with flag 1 and "LIGHT RAIN" with flag 0 give the day and night drawables
        // of one pair. So the text match ignores case, and only the flag picks the variant.
        assertEquals(R.drawable.heavy_rain, LocationAndWeatherWidget.getWeatherIconRes(c, "Light rain", 1));
        assertEquals(R.drawable.heavy_rain_night, LocationAndWeatherWidget.getWeatherIconRes(c, "LIGHT RAIN", 0));
        assertEquals(R.drawable.light_snow_shower, LocationAndWeatherWidget.getWeatherIconRes(c, "Light snow showers", 1));
        assertEquals(R.drawable.night, LocationAndWeatherWidget.getWeatherIconRes(c, "Overcast", 0));
        // The call is made with a null Context and must still return a drawable.
        assertEquals(R.drawable.sunny, LocationAndWeatherWidget.getWeatherIconRes(null, "Mist", 0));
        // Each class is called with its own lookup, and the same text may give a different
        // drawable family in each.
        assertEquals(R.drawable.rain_stooms_moon_png, LocationAndWeatherWidgetR.getWeatherIconRes(c, "Thundery outbreaks possible", 0));
        assertEquals(R.drawable.mist_day_svg, Weather3dayForecastProviderR.getConditionIconResource(c, "Cloudy", 1));
        assertEquals(R.drawable.fog_night_svg, Weather3dayForecastProviderR.getConditionIconResource(c, "Mist", 0));
    }

    @Test
    public void feelsLikeIsTheWindChillWhenColdAndWindyAndTheHeatIndexWhenHotAndHumid() {
        // The arguments are read here as temperature, humidity and wind speed. Cold air with a 20
        // km/h wind must come out well below the air temperature. The 0.05 delta allows for
        // floating-point rounding of the expected figure.
        assertEquals(-5.2, RequestQueueHolder.calculateFeelsLike(0, 80, 20), 0.05);
        assertEquals(40.4, RequestQueueHolder.calculateFeelsLike(32, 70, 10), 0.05);
        // The last three cases use a delta of 0, so the air temperature must come back exactly.
        // They are a near-calm cold day, dry heat, and mild but humid and windy air: none is
        // cold-and-windy or hot-and-humid enough to adjust.
        assertEquals(5, RequestQueueHolder.calculateFeelsLike(5, 80, 4), 0);
        assertEquals(30, RequestQueueHolder.calculateFeelsLike(30, 20, 10), 0);
        assertEquals(18, RequestQueueHolder.calculateFeelsLike(18, 90, 30), 0);
    }
}
