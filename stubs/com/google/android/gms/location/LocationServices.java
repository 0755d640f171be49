package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' fused location, which can't be had here: the client reads the
 * platform's LocationManager instead (Robolectric's shadow serves it in runs and tests).
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
