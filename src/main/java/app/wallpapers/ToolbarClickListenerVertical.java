package app.wallpapers;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renroza.glass.widgets.helper.WidgetUpdater;

/**
 * The colour dialog's confirm button: saves the chosen colour as the widgets' icon colour
 * (widget_icon_color) or background colour (widget_bg_color), shows it in the tab's preview,
 * redraws the placed widgets and closes the dialog.
 */
public final class ToolbarClickListenerVertical implements View.OnClickListener {
    public final WallpapersFragment fragment;
    public final boolean isIconColor;
    public final int[] selectedColor;
    public final AlertDialog dialog;

    public ToolbarClickListenerVertical(WallpapersFragment fragment, boolean isIconColor, int[] selectedColor, AlertDialog dialog) {
        this.fragment = fragment;
        this.isIconColor = isIconColor;
        this.selectedColor = selectedColor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int color = selectedColor[0];
        if (isIconColor) {
            fragment.iconColor = color;
            fragment.prefs.edit().putInt("widget_icon_color", color).apply();
            if (fragment.iconColorPreview != null) fragment.iconColorPreview.setBackgroundColor(color);
        } else {
            fragment.bgColor = color;
            fragment.prefs.edit().putInt("widget_bg_color", color).apply();
            if (fragment.bgColorPreview != null) fragment.bgColorPreview.setBackgroundColor(color);
        }
        WidgetUpdater.updateAllWidgets(fragment.requireContext());
        dialog.dismiss();
    }
}
