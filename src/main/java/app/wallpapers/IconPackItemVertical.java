package app.wallpapers;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.skydoves.colorpickerview.listeners.ColorListener;

/**
 * The colour dialog's picker listener: keeps the chosen colour in the shared box and shows it in
 * the preview; a colour the user picked is also written to the hex field, with the hex watcher
 * held off so it does not move the picker back.
 */
public final class IconPackItemVertical implements ColorListener {
    public final int[] selectedColor;
    public final View preview;
    public final EditText hexField;
    public final TextWatcher[] hexWatcher;

    public IconPackItemVertical(int[] selectedColor, View preview, EditText hexField, TextWatcher[] hexWatcher) {
        this.selectedColor = selectedColor;
        this.preview = preview;
        this.hexField = hexField;
        this.hexWatcher = hexWatcher;
    }

    @Override
    public void onColorSelected(int color, boolean fromUser) {
        selectedColor[0] = color;
        preview.setBackgroundColor(color);
        if (fromUser) {
            hexField.removeTextChangedListener(hexWatcher[0]);
            hexField.setText(String.format("%06X", 0xFFFFFF & color));
            hexField.addTextChangedListener(hexWatcher[0]);
        }
    }
}
