package app.wallpapers;

import com.getkeepsafe.taptargetview.TapTargetView;

/**
 * The padding tutorial's listener (kind 1, the one the settings tab uses): a tap on the info
 * button's target closes it, records that the tutorial was seen and opens the info dialog.
 */
public final class TutorialDismissListener extends TapTargetView.Listener {
    public final int kind;
    public final WallpapersFragment fragment;

    public TutorialDismissListener(int kind, WallpapersFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onTargetClick(TapTargetView view) {
        super.onTargetClick(view);
        fragment.prefs.edit().putBoolean("info_button_tutorial_shown", true).apply();
        fragment.tutorialShowing = false;
        WallpapersFragment.showInfoDialog(fragment.requireActivity());
    }
}
