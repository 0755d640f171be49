/*
 * Answers the grant button by locking the dialog and asking the system for one runtime permission.
 * The answer comes back through the activity's permission-result callback, carrying request code
 * 2001 or 2002.
 */
package callbacks;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renroza.glass.widgets.MainActivity;

/**
 * The permission dialog's grant button: shows the progress and asks for BLUETOOTH_CONNECT (kind 0,
 * result 2001) or ACTIVITY_RECOGNITION (kind 1, result 2002).
 */
public final class PermissionButtonListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MaterialButton cancelButton;
    public final MaterialButton grantButton;
    public final CircularProgressIndicator progress;
    public final int kind;

    public PermissionButtonListener(MainActivity activity, MaterialButton cancelButton, MaterialButton grantButton, CircularProgressIndicator progress, int kind) {
        this.activity = activity;
        this.cancelButton = cancelButton;
        this.grantButton = grantButton;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        progress.setVisibility(View.VISIBLE);
        // Both buttons are disabled so that a second tap cannot send a second request while the
        // system prompt is open.
        cancelButton.setEnabled(false);
        grantButton.setEnabled(false);
        // Only kind 0 asks for Bluetooth; every other kind, not just 1, asks for activity
        // recognition with code 2002.
        if (kind == 0) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2001);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 2002);
        }
    }
}
