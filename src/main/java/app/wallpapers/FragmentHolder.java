package app.wallpapers;

import app.callbacks.FragmentCallback;

/** Holds a reference to a {@link ListRefresher}. */
public final class FragmentHolder implements FragmentCallback {
    /**
     * Holds the ListRefresher passed in; it never changes after construction.
     */
    public final ListRefresher fragment;

    public FragmentHolder(ListRefresher wallpapersFragment) {
        this.fragment = wallpapersFragment;
    }
}
