/*
 * Filters one searchable list on every text change, so the results follow each keystroke.
 * App-selection screens receive the raw text. The catalogue branch rebuilds its visible categories
 * from the full list and tells its adapter to redraw.
 */
package app.wallpapers;

import android.text.Editable;
import android.text.TextWatcher;

import com.renroza.glass.widgets.activities.AppSelectionActivityLargeR;
import com.renroza.glass.widgets.activities.AppSelectionActivityR;
import com.renroza.glass.widgets.activities.AppSelectionActivityRounded;
import com.renroza.glass.widgets.activities.AppSelectionActivitySquareR;
import com.renroza.glass.widgets.activities.AppSelectionActivityVertical;
import com.renroza.glass.widgets.helper.WidgetCategory;

/**
 * A search field's watcher; kind picks the list it filters. Kind 0: the catalogue's categories
 * whose title holds the typed text, ignoring case. Kinds 3-8: an app-selection screen's
 * filterApps (3 LargeR, 4 R, 5 Rounded, 7 SquareR, 8 Vertical).
 */
public final class SearchFilterHelper implements TextWatcher {
    public final int kind;
    public final Object target;

    public SearchFilterHelper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // These kinds pass the text untrimmed and leave the filtering to the screen.
        switch (kind) {
            case 3:
                ((AppSelectionActivityLargeR) target).filterApps(s.toString());
                return;
            case 4:
                ((AppSelectionActivityR) target).filterApps(s.toString());
                return;
            case 5:
                ((AppSelectionActivityRounded) target).filterApps(s.toString());
                return;
            case 7:
                ((AppSelectionActivitySquareR) target).filterApps(s.toString());
                return;
            case 8:
                ((AppSelectionActivityVertical) target).filterApps(s.toString());
                return;
        }
        // Every kind not listed above (0, and also 1, 2 and 6) reaches this branch, so target must
        // be a WidgetPickerFragment.
        WidgetPickerFragment fragment = (WidgetPickerFragment) target;
        // The query is trimmed and lower-cased, so "  Clock " becomes "clock" and matches a title
        // such as "Analog Clock". An empty query is contained in every title, so all categories
        // show.
        String query = s.toString().trim().toLowerCase();
        // Clearing and refilling from the full list on each change lets a shorter query bring
        // hidden categories back.
        fragment.visibleCategories.clear();
        for (Object category : fragment.categories) {
            if (((WidgetCategory) category).getName().toLowerCase().contains(query)) {
                fragment.visibleCategories.add(category);
            }
        }
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
