/*
 * Receives the result of a Volley weather request for a widget that needs no location, and redraws
 * it through one of five widget classes chosen by providerType. onResponse casts the reply to
 * JSONObject and passes it to that class's render method. In most branches it falls back to a
 * placeholder, retry or error view if rendering throws. onErrorResponse logs the Volley error and
 * shows the same kind of fallback view. All state is fixed at construction.
 */
package app.weather.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renroza.glass.widgets.componants.weather.WindSpeedProvider;
import com.renroza.glass.widgets.componants.weather_res.HumidityWidgetR;
import com.renroza.glass.widgets.componants.weather_res.SimpleWeatherShapeR;
import com.renroza.glass.widgets.componants.weather_res.WeatherConditionRoundedR;
import com.renroza.glass.widgets.componants.weather_res.WeatherOvalR;

import org.json.JSONObject;

/**
 * Raw Volley interfaces: the success callback gets an Object and casts it itself.
 */
public final class WidgetResponseHandler implements Response.ErrorListener, Response.Listener {
   // Selects which widget provider handles the callback
   public final int providerType;
   public final Context context;
   public final AppWidgetManager appWidgetManager;
   public final int appWidgetId;
   public final Bundle extras;

   /**
    * The location argument is ignored, since no widget dispatched here takes one. The three
    * constructors store the same four values and differ only in whether that string appears and
    * where.
    */
   public WidgetResponseHandler(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle extras, String unusedLocation, int providerType) {
      this.providerType = providerType;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.extras = extras;
   }

   public WidgetResponseHandler(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle extras, int providerType) {
      this.providerType = providerType;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.extras = extras;
   }

   public WidgetResponseHandler(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String unusedLocation, Bundle extras, int providerType) {
      this.providerType = providerType;
      this.context = context;
      this.appWidgetManager = appWidgetManager;
      this.appWidgetId = appWidgetId;
      this.extras = extras;
   }

   @Override
   public void onErrorResponse(VolleyError error) {
      AppWidgetManager manager = this.appWidgetManager;
      Context context = this.context;
      Bundle extras = this.extras;
      int widgetId = this.appWidgetId;
      // Each branch logs the error and then replaces the widget's views with a fallback that needs
      // only the id and extras.
      switch (this.providerType) {
         case 8:
            Log.e("WindSpeedProvider", "Volley error: " + error.toString());
            WindSpeedProvider.showPlaceholder(context, manager, widgetId, extras);
            return;
         case 11:
            Log.e("SimpleWeatherShapeR", "Volley error: " + error.toString());
            SimpleWeatherShapeR.showRetryState(context, manager, widgetId, extras);
            return;
         case 15:
            Log.e("WeatherConditionRoundedR", "Volley error: " + error.toString());
            WeatherConditionRoundedR.showPlaceholderWeather(context, manager, widgetId, extras);
            return;
         // Any unlisted providerType, such as 7 or 9, reaches WeatherOvalR's error state.
         default:
            Log.e("FlowerWeatherProvider", "Volley error: " + error.toString());
            WeatherOvalR.showErrorState(context, manager, widgetId, extras);
            return;
      }
   }

   @Override
   public void onResponse(Object response) {
      Bundle extras = this.extras;
      int widgetId = this.appWidgetId;
      AppWidgetManager manager = this.appWidgetManager;
      Context context = this.context;
      int type = this.providerType;
      // This cast runs outside the try blocks, so a response that is not a JSONObject throws
      // ClassCastException from this method instead of reaching a fallback.
      JSONObject data = (JSONObject) response;
      switch (type) {
         case 7:
            try {
               WindSpeedProvider.applyWeatherData(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("WindSpeedProvider", "Error processing weather data", e);
               WindSpeedProvider.showPlaceholder(context, manager, widgetId, extras);
            }
            return;
         // Unlike the other branches, a failure here only logs, and no fallback view is drawn from
         // this handler.
         case 9:
            try {
               Log.d("HumidityWidget", "Weather data received successfully");
               HumidityWidgetR.updateWidgetFromJson(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("HumidityWidget", "Error processing weather data", e);
            }
            return;
         // A render failure shows the same retry state that onErrorResponse uses for a Volley
         // error with type 11.
         case 10:
            try {
               SimpleWeatherShapeR.applyWeatherJson(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("SimpleWeatherShapeR", "Error processing weather data", e);
               SimpleWeatherShapeR.showRetryState(context, manager, widgetId, extras);
            }
            return;
         case 14:
            try {
               WeatherConditionRoundedR.renderWeatherData(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("WeatherConditionRoundedR", "Error processing weather data", e);
               WeatherConditionRoundedR.showPlaceholderWeather(context, manager, widgetId, extras);
            }
            return;
         // Every providerType without a case above, for example 8 or 15, renders through
         // WeatherOvalR, and its error view is shown if rendering throws.
         default:
            try {
               WeatherOvalR.renderWeather(context, manager, widgetId, data, extras);
            } catch (Exception e) {
               Log.e("FlowerWeatherProvider", "Error processing weather data", e);
               WeatherOvalR.showErrorState(context, manager, widgetId, extras);
            }
            return;
      }
   }
}
