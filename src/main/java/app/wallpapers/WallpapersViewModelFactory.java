/*
 * Factory that ignores the requested class and always returns a new WallpapersViewModel built from
 * the Application of the ListRefresher's activity, so it may only be used while that fragment is
 * attached.
 */
package app.wallpapers;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.viewmodels.WallpapersViewModel;

public final class WallpapersViewModelFactory implements ViewModelProvider.Factory {
    public final ListRefresher fragment;

    public WallpapersViewModelFactory(ListRefresher wallpapersFragment) {
        this.fragment = wallpapersFragment;
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public final ViewModel create(Class cls) {
        return new WallpapersViewModel(this.fragment.requireActivity().getApplication());
    }
}
