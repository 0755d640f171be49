package app.wallpapers;

import android.text.Editable;
import android.text.TextWatcher;

import com.renroza.glass.widgets.helper.WidgetCategory;

/**
 * A search field's watcher; kind picks the list it filters. Kind 0: the catalogue's categories
 * whose title holds the typed text, ignoring case.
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
        WidgetPickerFragment fragment = (WidgetPickerFragment) target;
        String query = s.toString().trim().toLowerCase();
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
