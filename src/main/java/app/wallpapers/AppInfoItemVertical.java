package app.wallpapers;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.skydoves.colorpickerview.ColorPickerView;

/**
 * The colour dialog's hex field: six hex digits, with or without a leading '#', become the chosen
 * colour, shown in the preview and on the picker. Anything else is left until it parses.
 */
public final class AppInfoItemVertical implements TextWatcher {
    public final WallpapersFragment fragment;
    public final View preview;
    public final int[] selectedColor;
    public final ColorPickerView colorPickerView;
    public final EditText hexField;

    public AppInfoItemVertical(WallpapersFragment fragment, View preview, int[] selectedColor, ColorPickerView colorPickerView, EditText hexField) {
        this.fragment = fragment;
        this.preview = preview;
        this.selectedColor = selectedColor;
        this.colorPickerView = colorPickerView;
        this.hexField = hexField;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String hex = s.toString().trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() != 6) return;
        int color;
        try {
            color = Color.parseColor("#" + hex);
        } catch (IllegalArgumentException e) {
            return;
        }
        selectedColor[0] = color;
        preview.setBackgroundColor(color);
        try {
            colorPickerView.selectByHsvColor(color);
        } catch (IllegalAccessException e) {
            // the picker shows a palette other than the HSV wheel: only the preview follows
        }
    }
}
