/*
 * Watches the install progress reported by the Play update manager and asks the activity's update
 * manager to complete the install once the status reaches DOWNLOADED.
 */
package callbacks;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.renroza.glass.widgets.MainActivity;

/** Finishes an update once it has been downloaded. */
public final class UpdateListener implements InstallStateUpdatedListener {
    public final MainActivity activity;

    public UpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // Every other status, including failed or cancelled installs, is ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            activity.updateManager.completeUpdate();
        }
    }
}
