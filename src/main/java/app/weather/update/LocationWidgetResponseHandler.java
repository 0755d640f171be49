/*
 * Receives the result of a Volley weather request for one home-screen widget and redraws that
 * widget. Both callbacks read the same final fields, which are set at construction, and each
 * switches on providerType to pick one widget class. A successful reply goes to that class's
 * render method as a JSONObject. A failed request, or a render that throws, leads to that class's
 * error view, which is given the stored location and extras. No field changes after construction,
 * so one instance can act as both the listener and the error listener for a single request.
 */
package app.weather.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renroza.glass.widgets.componants.weather.LocationAndWeatherWidget;
import com.renroza.glass.widgets.componants.weather.WeatherWidgetProvider;
import com.renroza.glass.widgets.componants.weather_res.LocationAndWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.TodayWeatherWidgetR;
import com.renroza.glass.widgets.componants.weather_res.Weather3dayForecastProviderR;
import com.renroza.glass.widgets.componants.weather_res.WeatherSimpleProviderR;
import com.renroza.glass.widgets.componants.weather_res.WeatherWidgetProviderR;

import org.json.JSONObject;

/**
 * Implements the raw Volley callback interfaces, so onResponse receives a plain Object and must
 * cast it itself.
 */
public final class LocationWidgetResponseHandler implements Response.ErrorListener, Response.Listener {
   // Selects which widget provider handles the callback
   public final int providerType;
   /**
    * The one widget instance whose views are replaced; it is passed unchanged to every render and
    * error method.
    */
   public final int appWidgetId;
   public final Context context;
   public final AppWidgetManager appWidgetManager;
   /**
    * Never read here; it is forwarded to the chosen widget class alongside the data or the
    * location.
    */
   public final Bundle extras;
   /**
    * Used only on failure paths, where it is handed to the error view together with the extras.
    */
   public final String location;

   /**
    * The four constructors differ only in parameter order: id before or after context and manager,
    * and location before or after extras. Each stores the same six values and none of them checks
    * for null.
    */
   public LocationWidgetResponseHandler(int appWidgetId, Context context, AppWidgetManager appWidgetManager, Bundle extras, String location, int providerType) {
      this.providerType = providerType;
      this.appWidgetId = appWidgetId;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.extras = extras;
      this.location = location;
   }

   public LocationWidgetResponseHandler(int appWidgetId, Context context, AppWidgetManager appWidgetManager, String location, Bundle extras, int providerType) {
      this.providerType = providerType;
      this.appWidgetId = appWidgetId;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.location = location;
      this.extras = extras;
   }

   public LocationWidgetResponseHandler(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle extras, String location, int providerType) {
      this.providerType = providerType;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.extras = extras;
      this.location = location;
   }

   public LocationWidgetResponseHandler(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String location, Bundle extras, int providerType) {
      this.providerType = providerType;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.location = location;
      this.extras = extras;
   }

   @Override
   public void onErrorResponse(VolleyError error) {
      Bundle extras = this.extras;
      String location = this.location;
      int widgetId = this.appWidgetId;
      AppWidgetManager manager = this.appWidgetManager;
      Context context = this.context;
      // Every case logs the Volley error and then draws the chosen class's error state. Three of
      // the branches log under one shared tag and include the widget id in the message, while the
      // others omit it.
      switch (this.providerType) {
         case 1:
            Log.e("Weather3dayForecast", "Volley error for widget " + widgetId + ": " + error.toString());
            LocationAndWeatherWidget.showErrorState(context, manager, widgetId, location, extras);
            return;
         case 9:
            Log.e("WeatherWidgetProvider", "Volley error: " + error.toString());
            WeatherWidgetProvider.showError(context, manager, widgetId, location, extras);
            return;
         case 11:
            Log.e("Weather3dayForecast", "Volley error for widget " + widgetId + ": " + error.toString());
            LocationAndWeatherWidgetR.showErrorState(context, manager, widgetId, location, extras);
            return;
         case 13:
            Log.e("TodayWeatherWidgetR", "Volley error: " + error.toString());
            TodayWeatherWidgetR.showErrorState(context, manager, widgetId, location, extras);
            return;
         case 15:
            Log.e("Weather3dayForecast", "Volley error for widget " + widgetId + ": " + error.toString());
            Weather3dayForecastProviderR.showErrorState(context, manager, widgetId, location, extras);
            return;
         case 19:
            Log.e("WeatherSimpleProviderR", "Volley error: " + error.toString());
            WeatherSimpleProviderR.showErrorState(context, manager, widgetId, location, extras);
            return;
         // Any providerType not listed above, including values such as 0 or 8, reaches
         // WeatherWidgetProviderR's error state.
         default:
            Log.e("WeatherWidgetProvider", "Volley error: " + error.toString());
            WeatherWidgetProviderR.showErrorState(context, manager, widgetId, location, extras);
            return;
      }
   }

   @Override
   public void onResponse(Object response) {
      String location = this.location;
      Bundle extras = this.extras;
      int widgetId = this.appWidgetId;
      AppWidgetManager manager = this.appWidgetManager;
      Context context = this.context;
      int type = this.providerType;
      // The cast runs before any try block, so only exceptions thrown by the render calls fall
      // back to an error view. A response that is not a JSONObject throws ClassCastException out
      // of this method.
      JSONObject data = (JSONObject) response;
      switch (type) {
         case 0:
            // Any exception from rendering, such as a missing or mistyped JSON field, is caught
            // here. The same widget class then draws its error state instead, so the exception
            // does not leave onResponse.
            try {
               Log.d("Weather3dayForecast", "Weather data received successfully for widget " + widgetId);
               LocationAndWeatherWidget.renderWeatherData(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("Weather3dayForecast", "Error processing weather data for widget " + widgetId, e);
               LocationAndWeatherWidget.showErrorState(context, manager, widgetId, location, extras);
            }
            return;
         // The case values step by two (8, 10, 12, 14, 18), and each pairs a render call with that
         // same class's error view in its catch.
         case 8:
            try {
               WeatherWidgetProvider.renderWeather(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("WeatherWidgetProvider", "Error processing weather data", e);
               WeatherWidgetProvider.showError(context, manager, widgetId, location, extras);
            }
            return;
         case 10:
            try {
               Log.d("Weather3dayForecast", "Weather data received successfully for widget " + widgetId);
               LocationAndWeatherWidgetR.applyWeatherData(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("Weather3dayForecast", "Error processing weather data for widget " + widgetId, e);
               LocationAndWeatherWidgetR.showErrorState(context, manager, widgetId, location, extras);
            }
            return;
         case 12:
            try {
               TodayWeatherWidgetR.updateWidgetFromJson(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("TodayWeatherWidgetR", "Error processing weather data", e);
               TodayWeatherWidgetR.showErrorState(context, manager, widgetId, location, extras);
            }
            return;
         case 14:
            try {
               Log.d("Weather3dayForecast", "Weather data received successfully for widget " + widgetId);
               Weather3dayForecastProviderR.applyWeatherJson(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("Weather3dayForecast", "Error processing weather data for widget " + widgetId, e);
               Weather3dayForecastProviderR.showErrorState(context, manager, widgetId, location, extras);
            }
            return;
         case 18:
            try {
               WeatherSimpleProviderR.renderWeather(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("WeatherSimpleProviderR", "Error processing weather data", e);
               WeatherSimpleProviderR.showErrorState(context, manager, widgetId, location, extras);
            }
            return;
         // Every providerType without a case above, for example 1 or 20, renders through
         // WeatherWidgetProviderR.
         default:
            try {
               WeatherWidgetProviderR.renderWeather(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("WeatherWidgetProvider", "Error processing weather data", e);
               WeatherWidgetProviderR.showErrorState(context, manager, widgetId, location, extras);
            }
            return;
      }
   }
}
