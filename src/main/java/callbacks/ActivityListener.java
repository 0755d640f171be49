package callbacks;

import android.view.MenuItem;

import app.wallpapers.WallpapersFragment;
import app.wallpapers.WidgetPickerFragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.renroza.glass.widgets.MainActivity;
import com.renroza.glass.widgets.R;

/**
 * MainActivity's listeners. Modes 0 (start) and 1 (resume) answer the update check: an available
 * update, or one already under way on resume, is started as an immediate update. Mode 2 is the
 * bottom navigation: the catalogue or the settings tab.
 */
public final class ActivityListener implements OnSuccessListener<AppUpdateInfo>, BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;
    public final int mode;

    public ActivityListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        int availability = info.updateAvailability();
        if ((availability == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                || (mode == 1 && availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
            activity.startImmediateUpdate(info);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        activity.showFragment(item.getItemId() == R.id.nav_widgets ? new WidgetPickerFragment() : new WallpapersFragment());
        return true;
    }
}
