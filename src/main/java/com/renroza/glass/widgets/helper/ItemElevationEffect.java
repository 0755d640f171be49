/*
 * One item-touch listener remembers the row under ACTION_DOWN and animates its translationZ to 8
 * pixels over 100 ms. It animates it back to 0 on ACTION_UP or ACTION_CANCEL.
 */
package com.renroza.glass.widgets.helper;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Raises the touched row while the finger is down; the touch still reaches the row. */
public class ItemElevationEffect {
    public static void addTouchEffectToItems(RecyclerView recyclerView) {
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // Only one row is tracked at a time; a new ACTION_DOWN replaces it.
            private View pressed;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    pressed = rv.findChildViewUnder(e.getX(), e.getY());
                    if (pressed != null) {
                        pressed.animate().translationZ(8f).setDuration(100).start();
                    }
                } else if (pressed != null && (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                    pressed.animate().translationZ(0f).setDuration(100).start();
                    pressed = null;
                }
                // Returning false never claims the gesture, so clicks and scrolling still reach
                // the rows and the list.
                return false;
            }
        });
    }
}
