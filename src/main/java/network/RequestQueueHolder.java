package network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley queue, and the feels-like temperature the weather widgets show.
 */
public class RequestQueueHolder {
    public static RequestQueue queue;

    public static RequestQueue getRequestQueue(Context context) {
        if (queue == null) {
            // As Volley.newRequestQueue builds it, without naming Volley's legacy Apache stack.
            queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    /**
     * Wind chill at 10 °C or below with wind over 4.8 km/h, heat index at 27 °C or above with
     * humidity of 40% or more (both as the weather services define them), else the air temperature.
     */
    public static double calculateFeelsLike(double tempC, int humidity, double windKph) {
        if (tempC <= 10 && windKph > 4.8) {
            double v = Math.pow(windKph, 0.16);
            return 13.12 + 0.6215 * tempC - 11.37 * v + 0.3965 * tempC * v;
        }
        if (tempC >= 27 && humidity >= 40) {
            double t = tempC * 9 / 5 + 32;
            double hi = -42.379 + 2.04901523 * t + 10.14333127 * humidity - 0.22475541 * t * humidity
                    - 0.00683783 * t * t - 0.05481717 * humidity * humidity + 0.00122874 * t * t * humidity
                    + 0.00085282 * t * humidity * humidity - 0.00000199 * t * t * humidity * humidity;
            return (hi - 32) * 5 / 9;
        }
        return tempC;
    }
}
