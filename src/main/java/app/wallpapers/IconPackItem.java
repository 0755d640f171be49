package app.wallpapers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback of the settings tab: the view shrinks while pressed (kind 0 the donation
 * buttons, 1 the offer card, 2 every other control) and comes back when released. The touch is
 * not consumed, so the click still fires.
 */
public final class IconPackItem implements View.OnTouchListener {
    private static final float[] PRESSED_SCALE = {0.95f, 0.97f, 0.92f};
    public final int kind;

    public IconPackItem(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(PRESSED_SCALE[kind]).scaleY(PRESSED_SCALE[kind]).setDuration(100).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        }
        return false;
    }
}
