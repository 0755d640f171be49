package com.renroza.glass.widgets.activities;

import app.wallpapers.WallpapersFragment;

import com.google.android.material.slider.Slider;
import com.renroza.glass.widgets.helper.WidgetUpdater;

/**
 * The settings tab's widget padding slider (kind 3, the one the code uses): shows the value, saves
 * it as widget_min_height_threshold and redraws the placed widgets.
 */
public final class SliderChangeListener implements Slider.OnChangeListener {
    public final int kind;
    public final WallpapersFragment fragment;

    public SliderChangeListener(int kind, WallpapersFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onValueChange(Slider slider, float value, boolean fromUser) {
        int height = (int) value;
        fragment.minHeightText.setText(String.valueOf(height));
        fragment.prefs.edit().putInt("widget_min_height_threshold", height).apply();
        WidgetUpdater.updateAllWidgets(fragment.requireContext());
    }
}
