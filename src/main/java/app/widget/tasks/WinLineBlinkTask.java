/*
 * Posts itself on the given handler every 150 ms, calling TicTacToeWidget.updateBoardViews with
 * the winning cells and a flag that alternates each run, and stops after its sixth run.
 */
package app.widget.tasks;

import android.content.Context;
import android.os.Handler;

import com.renroza.glass.widgets.componants.game.TicTacToeWidget;

/**
 * Flashes the winning line three times, ending with the marks shown.
 */
public final class WinLineBlinkTask implements Runnable {
    /**
     * Six runs pass the flag true, false, true, false, true, false, so the last run passes false.
     */
    private static final int STEPS = 6;

    private final TicTacToeWidget widget;
    private final Context context;
    private final int[] winLine;
    private final Handler handler;
    private int step;

    public WinLineBlinkTask(TicTacToeWidget widget, Context context, int[] winLine, Handler handler) {
        this.widget = widget;
        this.context = context;
        this.winLine = winLine;
        this.handler = handler;
    }

    @Override
    public void run() {
        // step starts at 0, so the first run passes true and every even step passes true again.
        TicTacToeWidget.updateBoardViews(widget, context, winLine, step % 2 == 0);
        // Pre-increment: after the run with step 5 the count reaches 6 and nothing is posted
        // again.
        if (++step < STEPS) {
            handler.postDelayed(this, 150);
        }
    }
}
