/*
 * Observer for a wallpaper list that logs each delivery. A non-empty list is handed, with the
 * RecyclerView, to DeferredAction code 7 on the ListRefresher's handler; a null or empty list is
 * logged and dropped.
 */
package app.wallpapers;

import android.util.Log;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.DeferredAction;

import java.util.List;

public final class WallpaperListObserver implements Observer {
    public final ListRefresher fragment;
    public final RecyclerView recyclerView;

    public WallpaperListObserver(ListRefresher wallpapersFragment, RecyclerView recyclerView) {
        this.fragment = wallpapersFragment;
        this.recyclerView = recyclerView;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        List list = (List) obj;
        ListRefresher wallpapersFragment = this.fragment;
        StringBuilder sb = new StringBuilder("Received wallpapers: ");
        sb.append(list != null ? Integer.valueOf(list.size()) : "null");
        Log.d("WallpapersFragment", sb.toString());
        if (list == null || list.isEmpty()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis() - wallpapersFragment.loadStartTime;
        long minDelay = 2000;
        // The post waits out whatever remains of 2000 ms since loadStartTime: 500 ms elapsed gives
        // a 1500 ms delay, and 2500 ms elapsed clamps to 0.
        wallpapersFragment.handler.postDelayed(new DeferredAction(wallpapersFragment, list, this.recyclerView, 7), Math.max(0L, minDelay - currentTimeMillis));
    }
}
