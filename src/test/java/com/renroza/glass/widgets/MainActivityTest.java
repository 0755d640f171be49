/*
 * Checks MainActivity's start-up, its bottom navigation, the permission flow launched through
 * createPermissionIntent, and WidgetUpdater's refresh of placed widgets. Native graphics mode runs
 * drawing on real graphics code rather than stubs. Tests that touch a widget first mark its
 * provider licensed and place an instance through Start, then read its current view back with
 * Start.widgetView. Permission tests keep a fixed order: open the dialog, press the positive
 * button, check the permission asked for, then deliver onRequestPermissionsResult by hand, since
 * no system dialog answers here.
 */
package com.renroza.glass.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.wallpapers.WallpapersFragment;
import app.wallpapers.WidgetPickerFragment;

import com.renroza.glass.widgets.componants.digital_clock.ShapeClockYou;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3;
import com.renroza.glass.widgets.helper.WidgetUpdater;
import com.renroza.glass.widgets.services.ScreenMonitorService;
import com.renroza.glass.widgets.services.StepCounterServiceOval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_first_time", false).commit();
    }

    private MainActivity start(String permission) {
        // A null permission gives a plain launch; otherwise the intent comes from
        // createPermissionIntent for StepCounterWidget2 and that permission name.
        Intent intent = permission == null ? new Intent(app, MainActivity.class) : MainActivity.createPermissionIntent(app, "StepCounterWidget2", permission);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drains the main looper so work posted during setup has run before the activity is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsCatalogueAndStartsMonitor() {
        MainActivity activity = start(null);
        assertTrue(activity.fragmentManager.findFragmentById(R.id.fragmentContainer) instanceof WidgetPickerFragment);
        assertEquals(R.id.nav_widgets, activity.bottomNavigation.getSelectedItemId());
        // ScreenMonitorService is the first service started on launch, which the step test below
        // relies on.
        assertEquals(ScreenMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsItemShowsSettingsTab() {
        MainActivity activity = start(null);
        activity.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.fragmentManager.findFragmentById(R.id.fragmentContainer) instanceof WallpapersFragment);
    }

    @Test
    public void stepPermissionGrantedRefreshesStepWidgetsAndStartsService() throws Exception {
        // 3500 steps stored under this file and key; after the grant the placed StepCounterWidget3
        // is expected to show 50 on its arc.
        app.getSharedPreferences("StepDataTestR", Context.MODE_PRIVATE).edit().putInt("stepstestR", 3500).commit();
        Start.license(StepCounterWidget3.class);
        int id = Start.addWidget(StepCounterWidget3.class);
        MainActivity activity = start("ACTIVITY_RECOGNITION");
        assertEquals("Step Counter Permission", ((TextView) activity.permissionDialog.findViewById(R.id.dialogTitle)).getText().toString());
        activity.permissionDialog.findViewById(R.id.btnPositive).performClick();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // The result is delivered by hand with request code 2002; the shadow grant just before it
        // makes permission checks agree with the GRANTED result.
        activity.onRequestPermissionsResult(2002, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, ((ProgressBar) Start.widgetView(id).findViewById(R.id.arc_progress)).getProgress());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly seven APPWIDGET_UPDATE broadcasts must be sent after the grant.
        assertEquals(7, sent.stream().filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).count());
        // The first recorded service is ScreenMonitorService from start-up and is skipped, so the
        // next one is the step service.
        shadowOf(app).getNextStartedService();
        assertEquals(StepCounterServiceOval.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionOnlyClosesTheLaunch() {
        MainActivity activity = start("BLUETOOTH");
        activity.permissionDialog.findViewById(R.id.btnPositive).performClick();
        // A BLUETOOTH launch requests BLUETOOTH_CONNECT; denying it must only finish the activity
        // and send no broadcast.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void usageAndMusicLaunchesOpenTheirSettings() {
        MainActivity activity = start("USAGE_STATS");
        activity.permissionDialog.findViewById(R.id.btnPositive).performClick();
        // USAGE_STATS opens a screen for result with request code 1001 instead of a runtime
        // permission request.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity = start("NOTIFICATION_LISTENER");
        // Cancelling the dialog for NOTIFICATION_LISTENER finishes the activity.
        activity.permissionDialog.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshRedrawsPlacedActiveWidgets() throws Exception {
        int id = Start.addWidget(ShapeClockYou.class);
        // Placed but not yet licensed, the widget's view has no clock layout.
        assertNull(Start.widgetView(id).findViewById(R.id.clock_widget));
        Start.license(ShapeClockYou.class);
        // A true value under the class name in this file marks the widget as active; together with
        // the licence, updateAllWidgets must then redraw it with the clock layout.
        app.getSharedPreferences("WidgetPrefssss", Context.MODE_PRIVATE).edit().putBoolean("ShapeClockYou", true).commit();
        WidgetUpdater.updateAllWidgets(app);
        assertNotNull(Start.widgetView(id).findViewById(R.id.clock_widget));
    }
}
