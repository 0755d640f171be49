package app.wallpapers;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renroza.glass.widgets.R;

/**
 * The about screen: the app's icon, name, version and what it is. MainActivity and the settings
 * tab show it with a back stack, so Back returns to the tab.
 */
public class AboutUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        try {
            String version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.about_version)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // the running app always finds its own package
        }
        return view;
    }
}
