package com.renroza.glass.widgets.helper;

import android.content.Context;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/** The catalogue's vertical staggered grid with the given number of columns. */
public class MaterialYouLayoutManager extends StaggeredGridLayoutManager {
    public MaterialYouLayoutManager(Context context, int spanCount) {
        super(spanCount, VERTICAL);
    }
}
