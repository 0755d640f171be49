/*
 * Each scroll step rescales every visible row by how far its centre sits from the list's vertical
 * centre; rows keep their last scale between scrolls.
 */
package com.renroza.glass.widgets.helper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** While the catalogue scrolls, rows near its top and bottom edges shrink a little. */
public class CardTransformationEffect {
    public static void addTransformationEffects(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                float centre = rv.getHeight() / 2f;
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View child = rv.getChildAt(i);
                    // Distance is in half-heights: list height 1000, row top 100, height 200 gives
                    // |200 - 500| / 500 = 0.6, so scale 0.97; the max with 1 avoids dividing by
                    // zero.
                    float distance = Math.abs(child.getY() + child.getHeight() / 2f - centre) / Math.max(centre, 1f);
                    float scale = 1f - 0.05f * Math.min(distance, 1f);
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
            }
        });
    }
}
