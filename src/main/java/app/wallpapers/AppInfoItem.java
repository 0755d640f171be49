package app.wallpapers;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.renroza.glass.widgets.helper.WidgetUpdater;

/**
 * The settings tab's switches, in the order 24-hour clock, Fahrenheit, Material You, battery
 * optimisation, black and white, improve visibility. Each but the battery switch saves its
 * preference and redraws the placed widgets. The battery switch opens the system's request (on)
 * or its list of exemptions (off); its state is read back from the system on return.
 */
public final class AppInfoItem implements CompoundButton.OnCheckedChangeListener {
    private static final String[] KEYS = {"enable_24_hour_clock", "show_temp_fahrenheit", "material_you", null, "black_white_mode", "improve_visibility"};
    public final WallpapersFragment fragment;
    public final int kind;

    public AppInfoItem(WallpapersFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (kind == 3) {
            if (!fragment.ignoreSwitchChanges) return;
            Intent intent = isChecked
                    ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + fragment.requireContext().getPackageName()))
                    : new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            fragment.activityResultLauncher.launch(intent);
            return;
        }
        fragment.prefs.edit().putBoolean(KEYS[kind], isChecked).apply();
        WidgetUpdater.updateAllWidgets(fragment.requireContext());
    }
}
