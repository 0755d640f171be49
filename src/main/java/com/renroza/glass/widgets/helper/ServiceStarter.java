/*
 * Uses a plain startService call, which Android 8 and later reject while the app is in the
 * background.
 */
package com.renroza.glass.widgets.helper;

import android.content.Context;
import android.content.Intent;

import com.renroza.glass.widgets.services.ScreenMonitorService;

/** Starts the app's background services. */
public class ServiceStarter {
    public static void startMonitorService(Context context) {
        context.startService(new Intent(context, ScreenMonitorService.class));
    }
}
