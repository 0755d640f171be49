package callbacks;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.renroza.glass.widgets.MainActivity;

/**
 * The permission dialog's buttons. Odd kinds cancel: the dialog closes, and a permission launch
 * closes too. Kind 4 opens the usage-access settings (result 1001), kind 6 the
 * notification-access settings (result 1002).
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogButtonListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.permissionDialog.dismiss();
        if (kind == 4) {
            activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1001);
        } else if (kind == 6) {
            activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1002);
        } else if (activity.requestPermission) {
            activity.finish();
        }
    }
}
