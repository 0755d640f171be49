package com.renroza.glass.widgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts today's steps for the step widgets. The step-counter sensor reports a running total since
 * boot; today's count ("stepstestR" in "StepDataTestR") is that total minus the total stored when
 * the day began. A new day (or MidnightResetReceiver clearing the day) takes a new baseline.
 */
public class StepCounterServiceOval extends Service implements SensorEventListener {
    /** The step providers this service refreshes. */
    private static final String[] STEP_WIDGETS = {
            "com.renroza.glass.widgets.componants.pedometer.StepCounterWidget2",
            "com.renroza.glass.widgets.componants.pedometer.StepCounterWidget2R",
            "com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3",
            "com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3R"};

    private SharedPreferences prefs;
    private int total = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("StepDataTestR", MODE_PRIVATE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("steps", "Step counter", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "steps")
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle("Counting steps")
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        SensorManager sensorManager = getSystemService(SensorManager.class);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        total = (int) event.values[0];
        updateStepCount();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Stores today's count from the latest sensor total and refreshes the step widgets. */
    public void updateStepCount() {
        if (total < 0) {
            return;
        }
        String today = today();
        int baseline = prefs.getInt("baselineR", total);
        if (!today.equals(prefs.getString("dayR", null))) {
            baseline = total;
        } else if (total < baseline) {
            // The sensor starts again from 0 after a reboot: keep the steps counted so far.
            baseline = total - prefs.getInt("stepstestR", 0);
        }
        prefs.edit().putString("dayR", today).putInt("baselineR", baseline).putInt("stepstestR", total - baseline).apply();
        updateWidgets(this);
    }

    /** The day a stored count belongs to. */
    public static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Sends the update broadcast to every step provider, which redraws all its instances. */
    public static void updateWidgets(Context context) {
        for (String widget : STEP_WIDGETS) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(context.getPackageName(), widget)));
        }
    }

    @Override
    public void onDestroy() {
        getSystemService(SensorManager.class).unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
