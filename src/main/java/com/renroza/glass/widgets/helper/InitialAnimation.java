/*
 * Sets a 300 ms fade-in with a 0.15 delay as the layout animation, so each row starts 0.15 × 300 =
 * 45 ms after the one before.
 */
package com.renroza.glass.widgets.helper;

import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

/** The catalogue's first appearance: rows fade in one after another. */
public class InitialAnimation {
    public static void applyStaggeredAnimation(RecyclerView recyclerView) {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(300);
        recyclerView.setLayoutAnimation(new LayoutAnimationController(fade, 0.15f));
    }
}
