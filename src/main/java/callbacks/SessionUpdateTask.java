package callbacks;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.helper.WidgetUpdater;

/**
 * MainActivity's checks. Kind 0 (1.5 s after a start) refreshes every placed widget. Kinds 1 and
 * 2 run after the usage-access (1001) and notification-access (1002) settings: with the access
 * given the widgets are refreshed; either way a permission launch then closes.
 */
public final class SessionUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public SessionUpdateTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            WidgetUpdater.updateAllWidgets(activity);
            return;
        }
        boolean granted;
        if (kind == 1) {
            AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            granted = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } else {
            String enabled = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
            granted = enabled != null && enabled.contains(activity.getPackageName());
        }
        if (granted) {
            WidgetUpdater.updateAllWidgets(activity);
            Toast.makeText(activity, "Permission granted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Permission required for this widget", Toast.LENGTH_SHORT).show();
        }
        if (activity.requestPermission) {
            activity.finish();
        }
    }
}
