/*
 * Carries one spin's frame index and total rotation from one posted frame to the next, handing
 * both back to the widget's animateSpin each time it runs.
 */
package app.widget.tasks;

import android.content.Context;

import com.renroza.glass.widgets.componants.game.TruthAndDareWidget;

/** The next frame of a TruthAndDareWidget spin (kind 1, the only kind in this code). */
public final class WidgetRefreshTask implements Runnable {
    public final TruthAndDareWidget widget;
    public final Context context;
    public final int step;
    public final float totalRotation;
    public final int kind;

    public WidgetRefreshTask(TruthAndDareWidget widget, Context context, int step, float totalRotation, int kind) {
        this.widget = widget;
        this.context = context;
        this.step = step;
        this.totalRotation = totalRotation;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The frame count goes up by one while totalRotation stays fixed, so each task moves the
        // spin exactly one step.
        widget.animateSpin(context, step + 1, totalRotation);
    }
}
