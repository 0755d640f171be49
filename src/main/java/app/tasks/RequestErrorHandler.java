package app.tasks;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A Volley error listener chosen by a code. The built code uses code 17 alone (HumidityWidgetR),
 * which only logs, as the humidity branches of WidgetResponseHandler do.
 */
public final class RequestErrorHandler implements Response.ErrorListener {
    public RequestErrorHandler(int code) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("HumidityWidget", "Volley error: " + error.toString());
    }
}
