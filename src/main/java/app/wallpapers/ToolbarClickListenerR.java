package app.wallpapers;

import android.view.View;

/**
 * End action of the Twitter row's fade (kind 1, the one the settings tab uses): brings the row
 * back to full alpha and opens Twitter.
 */
public final class ToolbarClickListenerR implements Runnable {
    public final WallpapersFragment fragment;
    public final View view;
    public final int kind;

    public ToolbarClickListenerR(WallpapersFragment fragment, View view, int kind) {
        this.fragment = fragment;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        view.setAlpha(1f);
        fragment.openTwitter(null);
    }
}
