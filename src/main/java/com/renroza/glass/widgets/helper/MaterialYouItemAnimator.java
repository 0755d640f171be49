package com.renroza.glass.widgets.helper;

import androidx.recyclerview.widget.DefaultItemAnimator;

/** The catalogue's item animator: RecyclerView's default with slightly longer moves. */
public class MaterialYouItemAnimator extends DefaultItemAnimator {
    public MaterialYouItemAnimator() {
        setMoveDuration(300);
    }
}
