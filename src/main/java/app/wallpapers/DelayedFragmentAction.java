/*
 * Runnable that performs one deferred UI step on a ListRefresher, chosen by action. Code 1 clears
 * isLoading, code 2 ends any running swipe refresh and fades loadingView out, and code 0 or any
 * other code sets loadingView's visibility to 8.
 */
package app.wallpapers;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class DelayedFragmentAction implements Runnable {
    public final ListRefresher fragment;
    public final int action;

    public DelayedFragmentAction(ListRefresher wallpapersFragment, int i) {
        this.action = i;
        this.fragment = wallpapersFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.fragment.loadingView.setVisibility(8);
                break;
            case 1:
                this.fragment.isLoading = false;
                break;
            case 2:
                ListRefresher wallpapersFragment = this.fragment;
                SwipeRefreshLayout swipeRefreshLayout = wallpapersFragment.swipeRefreshLayout;
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The chained action 0 runs only when the 300 ms fade to alpha 0 ends, so the
                // visibility change comes after the fade.
                wallpapersFragment.loadingView.animate().alpha(0.0f).setDuration(300L).withEndAction(new DelayedFragmentAction(wallpapersFragment, 0)).start();
                break;
            default:
                this.fragment.loadingView.setVisibility(8);
                break;
        }
    }
}
