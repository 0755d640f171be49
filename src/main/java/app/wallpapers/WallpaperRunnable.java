package app.wallpapers;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * The settings tab's posted tasks: kind 1 plays the entrance animation (each collected view rises
 * into place in turn), kind 0 (a second later) shows the padding tutorial if it is due.
 */
public final class WallpaperRunnable implements Runnable {
    public final WallpapersFragment fragment;
    public final int kind;

    public WallpaperRunnable(WallpapersFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            fragment.showTutorialIfNeeded();
            return;
        }
        for (int i = 0; i < fragment.animatedViews.size(); i++) {
            View view = fragment.animatedViews.get(i);
            if (view != null) {
                view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                        .setStartDelay(60L * i).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
            }
        }
    }
}
