/*
 * Hosts the app's main screen: it applies the theme and window insets, starts the screen monitor
 * service if it is not already running, swaps fragments into one container driven by a bottom
 * navigation bar, and checks for Play Store updates in onCreate and again in each onResume.
 * Widgets can open it through createPermissionIntent. onCreate then reads the request_permission
 * and permission_type extras and shows a permission dialog instead of scheduling its usual session
 * task. That dialog is kept in permissionDialog, which onRequestPermissionsResult and onDestroy
 * both dismiss. Results for request codes 2001 and 2002 refresh widgets, and the activity closes
 * when it was opened only to ask for a permission.
 */
package com.renroza.glass.widgets;

import app.wallpapers.AboutUsFragment;
import app.wallpapers.WidgetPickerFragment;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;

import android.app.ActivityManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.activity.result.contract.ActivityResultContracts;

import com.renroza.glass.widgets.componants.pedometer.StepCounterRounded;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget2;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget2R;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidget3R;
import com.renroza.glass.widgets.componants.pedometer.StepCounterWidgetR;
import com.renroza.glass.widgets.helper.HelpFaqHandler;
import com.renroza.glass.widgets.helper.ServiceStarter;
import com.renroza.glass.widgets.helper.TutorialHandler;
import com.renroza.glass.widgets.helper.WelcomeOfferHandler;
import com.renroza.glass.widgets.helper.WidgetUpdater;
import com.renroza.glass.widgets.services.ScreenMonitorService;
import com.renroza.glass.widgets.services.StepCounterServiceOval;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import androidx.activity.EdgeToEdge;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import utils.WidgetUtils;

import callbacks.ActivityListener;
import callbacks.DialogButtonListener;
import callbacks.PermissionButtonListener;
import callbacks.SessionUpdateTask;
import callbacks.UpdateListener;

import tasks.DelayedAction;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;

public class MainActivity extends AppCompatActivity {
    public BottomNavigationView bottomNavigation;
    /**
     * Set in onCreate from the request_permission extra. onRequestPermissionsResult reads it to
     * decide whether to finish the activity once a result arrives.
     */
    public boolean requestPermission = false;
    /**
     * Holds the single permission dialog built in onCreate, so that a later permission result or
     * onDestroy can dismiss it. It stays null when no dialog was requested.
     */
    public Dialog permissionDialog;
    /**
     * Assigned in onCreate before the first showFragment call. showFragment depends on it being
     * set.
     */
    public FragmentManager fragmentManager;
    public HelpFaqHandler helpFaqHandler;
    public TutorialHandler tutorialHandler;
    public WelcomeOfferHandler welcomeOfferHandler;

    /**
     * Created in onCreate. The same instance is used for the update listener, for both update-info
     * checks and for startImmediateUpdate, so the listener registered here is the one onDestroy
     * removes.
     */
    public AppUpdateManager updateManager;
    public static final int DEFAULT_VALUE = 0;
    public UpdateListener updateListener;

    public MainActivity() {
        // The platform only accepts registerForActivityResult before the activity is created, and
        // calling it in the constructor meets that rule.
        this.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        });
    }

    /**
     * Builds the intent a widget uses to ask for a permission. It passes the widget_class key and
     * className to WidgetUtils.createIntentFor, then adds the two extras that onCreate reads.
     */
    public static Intent createPermissionIntent(Context context, String className, String requiredPermission) {
        Intent intent = WidgetUtils.createIntentFor(context, MainActivity.class, "widget_class", className);
        intent.putExtra("request_permission", true);
        intent.putExtra("permission_type", requiredPermission);
        // NEW_TASK lets a non-activity context, such as a widget provider, start the activity.
        // CLEAR_TASK removes any existing task, so onCreate runs again and sees the new extras
        // rather than an older instance handling them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Replaces whatever fragment is in the container without adding a back-stack entry, so Back
     * does not return to the previous tab. openAboutUs differs here by adding an entry. Reordering
     * is allowed so the fade animations can run as one optimised transition.
     */
    public final void showFragment(Fragment fragment) {
        fragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    /**
     * Starts the blocking Play update flow with request code 123. Any exception from the update
     * manager is logged and swallowed, so a failed start leaves the user in the app.
     */
    public final void startImmediateUpdate(final AppUpdateInfo info) {
        try {
            updateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, 123);
        } catch (Exception e) {
            Log.e("Update", "Failed to start immediate update", e);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1001 and 1002 get extra handling. Each schedules a SessionUpdateTask
        // with argument 1 or 2 one second later. Any other code, including 123 from the update
        // flow, goes only to the superclass.
        if (requestCode == 1001) {
            // A Handler built without a looper binds to the calling thread's looper, which is the
            // main thread here, so the task runs on the UI thread.
            new Handler().postDelayed(new SessionUpdateTask(MainActivity.this, 1), 1000);
            return;
        }
        if (requestCode == 1002) {
            new Handler().postDelayed(new SessionUpdateTask(MainActivity.this, 2), 1000);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is turned on before the layout is set, so the window draws behind the
        // system bars. The insets listener below then pads the content back into view.
        EdgeToEdge.enable(MainActivity.this);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The Material You colour overlay is applied only when the material_you preference is
        // true, and it must come before setContentView so the inflated views pick up the dynamic
        // colours.
        if (preferences.getBoolean("material_you", false)) {
            DynamicColorsOptions.Builder builder = new DynamicColorsOptions.Builder();
            DynamicColors.applyToActivityIfAvailable(MainActivity.this, builder.build());
        }
        // Keeps the display awake for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        View mainLayout = findViewById(R.id.main);
        // Pads the root layout by the system-bar insets so content is not hidden under the status
        // and navigation bars. The insets are returned unconsumed, so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        helpFaqHandler = new HelpFaqHandler(this);
        tutorialHandler = new TutorialHandler(this);
        welcomeOfferHandler = new WelcomeOfferHandler(this);
        Intent intent = getIntent();
        requestPermission = intent.getBooleanExtra("request_permission", false);

        updateManager = AppUpdateManagerFactory.create(this);
        updateListener = new UpdateListener(MainActivity.this);
        updateManager.registerListener(updateListener);
        
        updateManager.getAppUpdateInfo().addOnSuccessListener(new ActivityListener(MainActivity.this, 0));

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // Read from the separate AppPrefs file, not the default preferences read above. When the
        // key is missing, it defaults to true.
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunch", true);
        // Start the screen monitor service unless it is already running
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean isRunning = false;
        // For an ordinary app, getRunningServices lists only the caller's own services, which is
        // enough here because the monitor service belongs to this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScreenMonitorService.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
                Log.d("MainActivity", "ScreenMonitorService is already running");
                break;
            }
        }
        if (!isRunning) {
            Log.d("MainActivity", "Starting ScreenMonitorService");
            ServiceStarter.startMonitorService(this);
            // The flag is cleared only on a launch that also had to start the service. On a first
            // launch where the service is already running, the flag stays true. The local value is
            // not changed by the write, so on the launch that clears it, the welcome DelayedAction
            // further down still fires once.
            if (isFirstLaunch) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFirstLaunch", false);
                editor.apply();
            }
        }

        fragmentManager = getSupportFragmentManager();
        bottomNavigation = findViewById(R.id.bottomNavigation);
        // The ActivityListener built with 2 handles tab taps. The update checks use the same class
        // with 0 and 1.
        bottomNavigation.setOnNavigationItemSelectedListener(new ActivityListener(MainActivity.this, 2));

        // On recreation, such as a rotation, the fragment manager restores the fragment that was
        // shown, so the default picker fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(new WidgetPickerFragment());
            bottomNavigation.setSelectedItemId(R.id.nav_widgets);
        }

        // When a permission dialog path is taken, each branch returns early. The first-launch
        // action and the SessionUpdateTask at the end are then not scheduled on this launch. A
        // missing permission_type also returns here.
        if (requestPermission) {
            String permissionType = getIntent().getStringExtra("permission_type");
            if (permissionType == null) {
                return;
            }
            // Three permission_type values have their own icon and text. Any other non-null value
            // falls to the default branch.
            switch (permissionType) {
                case "USAGE_STATS":
                    permissionDialog = new Dialog(this);
                    // A window feature must be requested before content is set, or the dialog
                    // throws. Dropping the title leaves the layout to draw the whole dialog.
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.setContentView(R.layout.permission_dialog);
                    if (permissionDialog.getWindow() != null) {
                        // A transparent window background means only the layout's own background
                        // is visible, not the default dialog frame around it.
                        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    ImageView usageIcon = permissionDialog.findViewById(R.id.dialogIcon);
                    MaterialTextView usageTitle = permissionDialog.findViewById(R.id.dialogTitle);
                    MaterialTextView usageMessage = permissionDialog.findViewById(R.id.dialogMessage);
                    CircularProgressIndicator usageProgress = permissionDialog.findViewById(R.id.progressIndicator);
                    MaterialButton usageCancel = permissionDialog.findViewById(R.id.btnCancel);
                    MaterialButton usageGrant = permissionDialog.findViewById(R.id.btnPositive);
                    usageIcon.setImageResource(R.drawable.ic_widget_dashboard);
                    usageTitle.setText("Usage Stats Permission");
                    usageMessage.setText("This widget needs access to usage stats to track screen time. Please enable it in the settings.");
                    // Both buttons use DialogButtonListener, with 3 for cancel and 4 for grant.
                    // The progress indicator found above is not given to either button in this
                    // branch.
                    usageCancel.setOnClickListener(new DialogButtonListener(this, 3));
                    usageGrant.setOnClickListener(new DialogButtonListener(this, 4));
                    // The dialog is not cancelable, so Back and outside taps do not close it. Only
                    // its buttons or a permission result dismiss it.
                    permissionDialog.setCancelable(false);
                    permissionDialog.show();
                    // Width is set after show() because the dialog window is sized when it is
                    // shown. The width is the screen width minus the dialog_margin dimension on
                    // each side. For example, 1080 px minus 2 × 48 px gives 1032 px.
                    if (permissionDialog.getWindow() != null) {
                        WindowManager.LayoutParams usageParams = new WindowManager.LayoutParams();
                        usageParams.copyFrom(permissionDialog.getWindow().getAttributes());
                        usageParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        int usageMargin = (int) getResources().getDimension(R.dimen.dialog_margin);
                        usageParams.width = getResources().getDisplayMetrics().widthPixels - (usageMargin * 2);
                        permissionDialog.getWindow().setAttributes(usageParams);
                        return;
                    }
                    return;
                case "ACTIVITY_RECOGNITION":
                    permissionDialog = new Dialog(MainActivity.this);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.setContentView(R.layout.permission_dialog);
                    if (permissionDialog.getWindow() != null) {
                        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    ImageView iconView = permissionDialog.findViewById(R.id.dialogIcon);
                    MaterialTextView titleView = permissionDialog.findViewById(R.id.dialogTitle);
                    MaterialTextView messageView = permissionDialog.findViewById(R.id.dialogMessage);
                    CircularProgressIndicator progressIndicator = permissionDialog.findViewById(R.id.progressIndicator);
                    MaterialButton cancelButton = permissionDialog.findViewById(R.id.btnCancel);
                    MaterialButton grantButton = permissionDialog.findViewById(R.id.btnPositive);
                    iconView.setImageResource(R.drawable.ic_widget_pedometer_circular);
                    titleView.setText("Step Counter Permission");
                    messageView.setText("This widget needs permission to track your steps");
                    cancelButton.setOnClickListener(new DialogButtonListener(this, 2));
                    // Unlike the two dialogs that use only DialogButtonListener, the grant button
                    // gets a PermissionButtonListener with 1. That listener also receives both
                    // buttons and the progress indicator.
                    grantButton.setOnClickListener(new PermissionButtonListener(this, cancelButton, grantButton, progressIndicator, 1));
                    permissionDialog.setCancelable(false);
                    permissionDialog.show();
                    if (permissionDialog.getWindow() != null) {
                        WindowManager.LayoutParams stepParams = new WindowManager.LayoutParams();
                        stepParams.copyFrom(permissionDialog.getWindow().getAttributes());
                        stepParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        int stepMargin = (int) getResources().getDimension(R.dimen.dialog_margin);
                        stepParams.width = getResources().getDisplayMetrics().widthPixels - (stepMargin * 2);
                        permissionDialog.getWindow().setAttributes(stepParams);
                        return;
                    }
                    return;
                case "NOTIFICATION_LISTENER":
                    permissionDialog = new Dialog(MainActivity.this);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.setContentView(R.layout.permission_dialog);
                    if (permissionDialog.getWindow() != null) {
                        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    ImageView musicIcon = permissionDialog.findViewById(R.id.dialogIcon);
                    MaterialTextView musicTitle = permissionDialog.findViewById(R.id.dialogTitle);
                    MaterialTextView musicMessage = permissionDialog.findViewById(R.id.dialogMessage);
                    CircularProgressIndicator musicProgress = permissionDialog.findViewById(R.id.progressIndicator);
                    MaterialButton musicCancel = permissionDialog.findViewById(R.id.btnCancel);
                    MaterialButton musicGrant = permissionDialog.findViewById(R.id.btnPositive);
                    musicIcon.setImageResource(R.drawable.ic_music);
                    musicTitle.setText("Music Control Permission");
                    musicMessage.setText("This widget needs permission to control music playback. Please enable notification access in settings.");
                    // Cancel uses 5 and grant uses 6, both through DialogButtonListener.
                    musicCancel.setOnClickListener(new DialogButtonListener(this, 5));
                    musicGrant.setOnClickListener(new DialogButtonListener(this, 6));
                    permissionDialog.setCancelable(false);
                    permissionDialog.show();
                    if (permissionDialog.getWindow() != null) {
                        WindowManager.LayoutParams musicParams = new WindowManager.LayoutParams();
                        musicParams.copyFrom(permissionDialog.getWindow().getAttributes());
                        musicParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        int musicMarginValue = (int) getResources().getDimension(R.dimen.dialog_margin);
                        musicParams.width = getResources().getDisplayMetrics().widthPixels - (musicMarginValue * 2);
                        permissionDialog.getWindow().setAttributes(musicParams);
                        return;
                    }
                    return;
                // Handles any other permission type. Its variables are named for Bluetooth, and
                // code 2001 later shows Bluetooth messages. No icon or text is set here, so the
                // values in the permission_dialog layout are shown.
                default:
                    permissionDialog = new Dialog(MainActivity.this);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.setContentView(R.layout.permission_dialog);
                    if (permissionDialog.getWindow() != null) {
                        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    ImageView bluetoothIcon = permissionDialog.findViewById(R.id.dialogIcon);
                    MaterialTextView bluetoothTitle = permissionDialog.findViewById(R.id.dialogTitle);
                    MaterialTextView bluetoothMessage = permissionDialog.findViewById(R.id.dialogMessage);
                    CircularProgressIndicator bluetoothProgress = permissionDialog.findViewById(R.id.progressIndicator);
                    MaterialButton bluetoothCancel = permissionDialog.findViewById(R.id.btnCancel);
                    MaterialButton bluetoothGrant = permissionDialog.findViewById(R.id.btnPositive);
                    bluetoothCancel.setOnClickListener(new DialogButtonListener(this, 1));
                    // The grant button gets a PermissionButtonListener with 0, and cancel gets a
                    // DialogButtonListener with 1.
                    bluetoothGrant.setOnClickListener(new PermissionButtonListener(this, bluetoothCancel, bluetoothGrant, bluetoothProgress, 0));
                    permissionDialog.setCancelable(false);
                    permissionDialog.show();
                    if (permissionDialog.getWindow() != null) {
                        WindowManager.LayoutParams bluetoothParams = new WindowManager.LayoutParams();
                        bluetoothParams.copyFrom(permissionDialog.getWindow().getAttributes());
                        bluetoothParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        int bluetoothMarginValue = (int) getResources().getDimension(R.dimen.dialog_margin);
                        bluetoothParams.width = getResources().getDisplayMetrics().widthPixels - (bluetoothMarginValue * 2);
                        permissionDialog.getWindow().setAttributes(bluetoothParams);
                        return;
                    }
                    return;
            }
        } else if (isFirstLaunch) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(1), 1500);
        }
        // Runs after a 1.5 s delay, on launches that did not return early for a permission dialog.
        new Handler(Looper.getMainLooper()).postDelayed(new SessionUpdateTask(MainActivity.this, 0), 1500);
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed before the activity is torn down, so its window is not left
        // attached to a destroyed activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
        // Unregisters the same listener registered in onCreate. The null checks cover a destroy
        // that happens before onCreate assigned them.
        if (updateManager != null && updateListener != null) {
            updateManager.unregisterListener(updateListener);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any visible permission dialog is closed first, whatever the request code.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (requestCode == 2001) {
            // An empty grantResults array, which is what a cancelled request returns, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WidgetUpdater.updateAllWidgets(this);
                Toast.makeText(this, "Bluetooth permission granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Bluetooth permission required for this widget", Toast.LENGTH_SHORT).show();
            }
            // When the activity was opened from a widget only to ask for this permission, it
            // closes after the result instead of staying on the main screen.
            if (requestPermission) {
                finish();
                return;
            }
            return;
        }
        if (requestCode == 2002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // One update intent is reused for all seven step counter providers by changing its
                // component before each send. Each send uses the component that is set at that
                // moment.
                Intent widgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetIntent.setComponent(new ComponentName(this, StepCounterWidget.class));
                sendBroadcast(widgetIntent);
                widgetIntent.setComponent(new ComponentName(this, StepCounterRounded.class));
                sendBroadcast(widgetIntent);
                widgetIntent.setComponent(new ComponentName(this, StepCounterWidgetR.class));
                sendBroadcast(widgetIntent);
                widgetIntent.setComponent(new ComponentName(this, StepCounterWidget3R.class));
                sendBroadcast(widgetIntent);
                widgetIntent.setComponent(new ComponentName(this, StepCounterWidget3.class));
                sendBroadcast(widgetIntent);
                widgetIntent.setComponent(new ComponentName(this, StepCounterWidget2R.class));
                sendBroadcast(widgetIntent);
                widgetIntent.setComponent(new ComponentName(this, StepCounterWidget2.class));
                sendBroadcast(widgetIntent);
                Intent serviceIntent = new Intent(this, StepCounterServiceOval.class);
                // Starting a foreground service needs API 26 or higher, and the platform expects
                // the started service to call startForeground soon after it starts.
                startForegroundService(serviceIntent);
                Toast.makeText(this, "Step counter permission granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Step counter permission required for this widget", Toast.LENGTH_SHORT).show();
            }
            // As in the 2001 branch, the activity finishes only when it was opened for a
            // permission request. Codes other than 2001 and 2002 only dismiss the dialog.
            if (requestPermission) {
                finish();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checks for updates each time the activity comes to the front, using ActivityListener
        // with 1. onCreate's check uses 0. On the first start both run, because onResume follows
        // onCreate.
        if (updateManager != null) {
            updateManager.getAppUpdateInfo().addOnSuccessListener(new ActivityListener(MainActivity.this, 1));
        }
    }

    /**
     * Its public void (View) signature fits an android:onClick handler. Unlike showFragment, it
     * adds a back-stack entry, so Back returns to the previous fragment. The four animations are
     * enter, exit, pop-enter and pop-exit.
     */
    public void openAboutUs(View view) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,R.anim.slide_out_right)
                .replace(R.id.fragmentContainer, new AboutUsFragment())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Hands off to the HelpFaqHandler created in onCreate. The same applies to the tutorial and
     * welcome-offer methods below, each with its own handler.
     */
    public void showHelpFaq(View view) {
        helpFaqHandler.showHelpFaq();
    }

    public void showTutorials(View view) {
        tutorialHandler.showTutorial();
    }

    public void showWelcomeOffer(View view) {
        welcomeOfferHandler.showWelcomeOffer();
    }
}
