package app.widget.tasks;

import android.content.Context;

import com.renroza.glass.widgets.componants.game.TicTacToeWidget;

/**
 * Tic-tac-toe's delayed steps. Kind 0: the computer answers the user's move. Kind 2: after a win
 * or loss has been shown, the result screen is redrawn and its dismissal scheduled.
 */
public final class DelayedWidgetTask implements Runnable {
    private final TicTacToeWidget widget;
    private final Context context;
    private final int kind;

    public DelayedWidgetTask(TicTacToeWidget widget, Context context, int kind) {
        this.widget = widget;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            TicTacToeWidget.aiPending = false;
            TicTacToeWidget.playComputerMove();
            widget.checkGameOver(context);
            TicTacToeWidget.saveState(context);
        }
        widget.refreshAllWidgets(context);
        if (kind == 2) {
            widget.scheduleGameReset(context);
        }
    }
}
