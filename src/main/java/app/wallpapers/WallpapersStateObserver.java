/*
 * Observer whose kind sets how a LiveData value is applied to a ListRefresher. Kind 0 passes a
 * non-empty category list to the adapter's h_2, and kind 1 moves the adapter's selection to the
 * category with a given id. Any other kind reports a non-empty error string in a toast and
 * schedules DelayedFragmentAction code 2.
 */
package app.wallpapers;

import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.f_2;
import androidx.recyclerview.widget.h_2;

import com.renroza.glass.widgets.helper.Category;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class WallpapersStateObserver implements Observer {
    public final ListRefresher fragment;

    public final int kind;

    public WallpapersStateObserver(ListRefresher wallpapersFragment, int i) {
        this.kind = i;
        this.fragment = wallpapersFragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                List list = (List) obj;
                final ListRefresher wallpapersFragment = this.fragment;
                if (list == null || list.isEmpty()) {
                    return;
                }
                Log.d("WallpapersFragment", "Received categories: " + list.size());
                h_2 differ = (h_2) wallpapersFragment.adapter.differ;
                // g is incremented before the identity check, so even a repeated delivery of the
                // same list object advances it.
                int i = differ.g + 1;
                differ.g = i;
                List list2 = differ.e;
                if (list == list2) {
                    return;
                }
                // With no earlier list, e takes the new list and f an unmodifiable view of it, and
                // a.d(0, size) and a() are called directly; otherwise the old list, new list and
                // counter value go as f_2 to the ExecutorService held in b.a.
                if (list2 == null) {
                    differ.e = list;
                    differ.f = Collections.unmodifiableList(list);
                    int size = list.size();
                    differ.a.d(0, size);
                    differ.a();
                    return;
                }
                ((ExecutorService) differ.b.a).execute(new f_2(differ, list2, list, i));
                return;
            case 1:
                Integer num = (Integer) obj;
                ListRefresher wallpapersFragment2 = this.fragment;
                if (((h_2) wallpapersFragment2.adapter.differ).f != null) {
                    for (int i2 = 0; i2 < ((h_2) wallpapersFragment2.adapter.differ).f.size(); i2++) {
                        // Scans f in order for the first Category with the matching id: with the
                        // selection at 2 and a match at 5, items 2 and 5 are both notified so both
                        // rebind. No match leaves the selection unchanged.
                        if (((Category) ((h_2) wallpapersFragment2.adapter.differ).f.get(i2)).getCategoryId() == num.intValue()) {
                            WallpaperAdapter wallpaperAdapter = wallpapersFragment2.adapter;
                            int i3 = wallpaperAdapter.selectedPosition;
                            wallpaperAdapter.selectedPosition = i2;
                            wallpaperAdapter.notifyItemChanged(i3);
                            wallpaperAdapter.notifyItemChanged(i2);
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                String str = (String) obj;
                ListRefresher wallpapersFragment3 = this.fragment;
                if (str == null || str.isEmpty()) {
                    return;
                }
                Log.e("WallpapersFragment", "Error loading wallpapers: " + str);
                Toast.makeText(wallpapersFragment3.requireContext(), "Error: " + str, 0).show();
                // Same 2000 ms floor as the list observer: an error arriving 300 ms after
                // loadStartTime waits another 1700 ms before action 2 runs.
                long currentTimeMillis = System.currentTimeMillis() - wallpapersFragment3.loadStartTime;
                long minDelay = 2000;
                wallpapersFragment3.handler.postDelayed(new DelayedFragmentAction(wallpapersFragment3, 2), Math.max(0L, minDelay - currentTimeMillis));
                return;
        }
    }
}
