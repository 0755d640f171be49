package app.wallpapers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A click listener; kind 0 closes the dialog it holds, kind 1 (the catalogue's search icon) puts
 * the cursor in the search field and shows the keyboard.
 */
public final class IconPackItemR implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public IconPackItemR(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            ((Dialog) target).dismiss();
            return;
        }
        WidgetPickerFragment fragment = (WidgetPickerFragment) target;
        fragment.searchField.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(fragment.searchField, 0);
    }
}
