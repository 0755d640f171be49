package com.renroza.glass.widgets.helper;

import androidx.recyclerview.widget.RecyclerView;

/** Lifts the catalogue a little while it is being dragged and settles it when scrolling stops. */
public class MaterialYouScrollController extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        recyclerView.animate().translationZ(newState == RecyclerView.SCROLL_STATE_DRAGGING ? 4f : 0f).setDuration(150).start();
    }
}
