/*
 * Runs one foreground service that listens to orientation sensors and, on each reading, turns the
 * rotation into an azimuth, then redraws the switched-on widgets of all four large compass
 * providers. onCreate does all the setup, so repeated starts add nothing, and onDestroy removes
 * the listener. active picks which ids of each provider are redrawn.
 */
package com.renroza.glass.widgets.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge2;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLarge2R;
import com.renroza.glass.widgets.componants.compass.CompassWidgetLargeR;

import java.util.Arrays;

import utils.WidgetUtils;

/**
 * The compass service of the four large compass widgets. While it runs in the foreground it turns
 * the dial of every switched-on compass widget with the heading, taken from the rotation-vector
 * sensor, or from the accelerometer and magnetometer where there is none.
 */
public class CompassService extends Service implements SensorEventListener {
    private static final String CHANNEL_ID = "compass_channel";

    private SensorManager sensorManager;
    /**
     * gravity and geomagnetic keep the last reading of each sensor, so each fallback event pairs
     * its new values with the other sensor's previous ones; rotation and orientation are reused
     * for every event.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Compass", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Compass")
                .setContentText("Reading the heading for the compass widget")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
        // Runs the service in the foreground under this ongoing notification before any sensor is
        // registered.
        startForeground(1, notification);

        sensorManager = getSystemService(SensorManager.class);
        // The rotation vector is preferred because one sensor gives the full rotation, while the
        // fallback must combine two sensors.
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to do per start, because setup happened once in onCreate; START_STICKY asks the
        // system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes this listener from every sensor it was registered for, in either branch of
        // onCreate.
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Fills the 3x3 matrix directly from the event values.
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            // Copies the three axis values into whichever buffer matches the sensor type.
            System.arraycopy(event.values, 0, event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : geomagnetic, 0, 3);
            // getRotationMatrix returns false when gravity is too weak to use, as in free fall;
            // the event is then skipped and no widget is redrawn.
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
        }
        // orientation[0] is the azimuth in radians between -π and π; the next line maps -π/2,
        // which is -90°, to (-90 + 360) % 360 = 270, and 45° to 405 % 360 = 45.
        SensorManager.getOrientation(rotation, orientation);
        // Azimuth in degrees from 0 to 360, 0 facing north and 90 east.
        float azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each kind's static direction field is set before its loop, so it changes even when no
        // widget of that kind is switched on; the same value is passed to each redraw.
        CompassWidgetLarge.lastDirection = CompassWidgetLarge.compassDirection(azimuth);
        for (int id : active(manager, prefs, CompassWidgetLarge.class)) {
            // Each widget's current options are fetched and passed along with the azimuth.
            CompassWidgetLarge.updateWidgetViews(this, manager, id, azimuth, manager.getAppWidgetOptions(id), CompassWidgetLarge.lastDirection);
        }
        CompassWidgetLarge2.lastDirection = CompassWidgetLarge2.compassDirection(azimuth);
        for (int id : active(manager, prefs, CompassWidgetLarge2.class)) {
            CompassWidgetLarge2.updateWidgetViews(this, manager, id, azimuth, manager.getAppWidgetOptions(id), CompassWidgetLarge2.lastDirection);
        }
        // The R variants name their direction helper and field differently but follow the same
        // steps.
        CompassWidgetLargeR.cardinalDirection = CompassWidgetLargeR.cardinalFromDegrees(azimuth);
        for (int id : active(manager, prefs, CompassWidgetLargeR.class)) {
            CompassWidgetLargeR.updateWidgetViews(this, manager, id, azimuth, manager.getAppWidgetOptions(id), CompassWidgetLargeR.cardinalDirection);
        }
        CompassWidgetLarge2R.cardinalDirection = CompassWidgetLarge2R.cardinalFromDegrees(azimuth);
        for (int id : active(manager, prefs, CompassWidgetLarge2R.class)) {
            CompassWidgetLarge2R.updateWidgetViews(this, manager, id, azimuth, manager.getAppWidgetOptions(id), CompassWidgetLarge2R.cardinalDirection);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Whether a widget of any of the four kinds is on: this one service turns them all. */
    public static boolean anyActive(Context context) {
        return CompassWidgetLarge.isAnyWidgetActive(context) || CompassWidgetLarge2.isAnyWidgetActive(context)
                || CompassWidgetLargeR.hasActiveWidgets(context) || CompassWidgetLarge2R.hasActiveWidgets(context);
    }

    /** The provider's widgets that a tap has switched on ("active_" plus the id). */
    private int[] active(AppWidgetManager manager, SharedPreferences prefs, Class<?> provider) {
        // Reads the default prefs passed in: ids {5, 9} with only active_9 true give {9}, and an
        // id never tapped has no key, so it counts as off.
        return Arrays.stream(WidgetUtils.getWidgetIds(manager, this, provider))
                .filter(id -> prefs.getBoolean("active_" + id, false)).toArray();
    }
}
