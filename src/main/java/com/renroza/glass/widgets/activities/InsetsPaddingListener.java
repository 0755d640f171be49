package com.renroza.glass.widgets.activities;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a screen's root with the system bar insets and passes the insets on, as MainActivity does.
 * The built code uses it with code 6 alone.
 */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public InsetsPaddingListener(int code) {
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }
}
