package app.tasks;

import app.wallpapers.WidgetPickerFragment;

import android.content.Intent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.renroza.glass.widgets.activities.AppSelectionActivityLargeR;
import com.renroza.glass.widgets.activities.AppSelectionActivityR;
import com.renroza.glass.widgets.activities.AppSelectionActivityRounded;
import com.renroza.glass.widgets.activities.AppSelectionActivitySquareR;
import com.renroza.glass.widgets.activities.AppSelectionActivityVertical;
import com.renroza.glass.widgets.activities.WidgetListActivity;
import com.renroza.glass.widgets.helper.WidgetCategory;

/**
 * Shared implementation of several callback interfaces; {@code kind} selects
 * which behaviour a callback runs for the held {@code target}.
 */
@SuppressWarnings("all")
public final class ActionDispatcher implements OnApplyWindowInsetsListener {
    /**
     * Selects the branch in onApplyWindowInsets: 17, 18, 19 and 21 each expect a specific
     * app-selection activity, and any other value, 20 included, reaches the default branch for
     * AppSelectionActivityVertical. onItemClick never reads it.
     */
    public final int kind;
    /**
     * Must be an instance of the class that the kind's branch casts to. A mismatch only surfaces
     * as a ClassCastException when the callback fires, not at construction.
     */
    public final Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Casts target to WidgetPickerFragment before the instanceof test, so a wrong target throws
     * even for items that are not categories. Items that are not WidgetCategory are ignored
     * silently. A category opens WidgetListActivity, with its name passed under the "category"
     * extra.
     */
    public void onItemClick(Object p0) {
        Fragment fragment = (WidgetPickerFragment) this.target;
        if (p0 instanceof WidgetCategory) {
            WidgetCategory c = (WidgetCategory) p0;
            Intent intent = new Intent(fragment.getContext(), WidgetListActivity.class);
            intent.putExtra("category", c.getName());
            fragment.startActivity(intent);
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Each case repeats the same steps for a different activity class, reading the insets
        // types in mask 519 for padding and the keyboard inset for the button offset.
        Object value = this.target;
        // Pads the view sideways by the window insets and lifts the button above the keyboard (type 8).
        switch (kind) {
            case 17:
                AppSelectionActivityLargeR activity2 = (AppSelectionActivityLargeR) value;
                WindowInsetsCompat heightInsets4 = windowInsets;
                Insets heightInsets5 = heightInsets4.getInsets(519);
                // Top and bottom padding are forced to 0, which overwrites any vertical padding
                // the view had. Only the left and right values of mask 519 are kept.
                view.setPadding(heightInsets5.left, 0, heightInsets5.right, 0);
                int heightInsets6 = heightInsets4.getInsets(8).bottom;
                // For example, a keyboard bottom inset of 840 px gives a translationY of -840,
                // lifting the button 840 px. When the keyboard closes the inset is 0, and the else
                // branch resets the offset so the button drops back instead of staying lifted.
                if (heightInsets6 > 0) {
                    activity2.fab.setTranslationY(-heightInsets6);
                } else {
                    activity2.fab.setTranslationY(0.0f);
                }
                break;
            case 18:
                AppSelectionActivityR activity3 = (AppSelectionActivityR) value;
                WindowInsetsCompat heightInsets7 = windowInsets;
                Insets heightInsets8 = heightInsets7.getInsets(519);
                view.setPadding(heightInsets8.left, 0, heightInsets8.right, 0);
                int heightInsets9 = heightInsets7.getInsets(8).bottom;
                if (heightInsets9 > 0) {
                    activity3.fab.setTranslationY(-heightInsets9);
                } else {
                    activity3.fab.setTranslationY(0.0f);
                }
                break;
            case 19:
                AppSelectionActivityRounded activity4 = (AppSelectionActivityRounded) value;
                WindowInsetsCompat heightInsets10 = windowInsets;
                Insets heightInsets11 = heightInsets10.getInsets(519);
                view.setPadding(heightInsets11.left, 0, heightInsets11.right, 0);
                int heightInsets12 = heightInsets10.getInsets(8).bottom;
                if (heightInsets12 > 0) {
                    activity4.fab.setTranslationY(-heightInsets12);
                } else {
                    activity4.fab.setTranslationY(0.0f);
                }
                break;
            // Unlike the cases above, the square and vertical activities move a field named
            // doneFab rather than fab.
            case 21:
                AppSelectionActivitySquareR activity6 = (AppSelectionActivitySquareR) value;
                WindowInsetsCompat heightInsets16 = windowInsets;
                Insets heightInsets17 = heightInsets16.getInsets(519);
                view.setPadding(heightInsets17.left, 0, heightInsets17.right, 0);
                int heightInsets18 = heightInsets16.getInsets(8).bottom;
                if (heightInsets18 > 0) {
                    activity6.doneFab.setTranslationY(-heightInsets18);
                } else {
                    activity6.doneFab.setTranslationY(0.0f);
                }
                break;
            default:
                AppSelectionActivityVertical activity7 = (AppSelectionActivityVertical) value;
                WindowInsetsCompat heightInsets19 = windowInsets;
                Insets heightInsets20 = heightInsets19.getInsets(519);
                view.setPadding(heightInsets20.left, 0, heightInsets20.right, 0);
                int heightInsets21 = heightInsets19.getInsets(8).bottom;
                if (heightInsets21 > 0) {
                    activity7.doneFab.setTranslationY(-heightInsets21);
                } else {
                    activity7.doneFab.setTranslationY(0.0f);
                }
                break;
        }
        // The insets are returned unconsumed, so child views still receive them after this view
        // has applied its padding.
        return windowInsets;
    }

}
