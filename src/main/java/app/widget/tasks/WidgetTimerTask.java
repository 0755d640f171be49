package app.widget.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.renroza.glass.widgets.componants.game.TicTacToeWidget;

/**
 * Tic-tac-toe's timeouts, both back to the start screen. Kind 0 checks every second while a game
 * is on and ends it after a minute without a move; kind 1 dismisses the result screen.
 */
public final class WidgetTimerTask implements Runnable {
    private static final long IDLE_TIMEOUT_MS = 60_000;

    private final TicTacToeWidget widget;
    private final Context context;
    private final int kind;

    public WidgetTimerTask(TicTacToeWidget widget, Context context, int kind) {
        this.widget = widget;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        SharedPreferences prefs = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE);
        if (kind == 0) {
            if (!"PLAYING".equals(prefs.getString("game_state", "TAP_TO_START"))) {
                return;
            }
            if (System.currentTimeMillis() - prefs.getLong("last_action_time", 0) < IDLE_TIMEOUT_MS) {
                TicTacToeWidget.handler.postDelayed(this, 1000);
                return;
            }
        }
        TicTacToeWidget.resetBoard(context);
        prefs.edit().putString("game_state", "TAP_TO_START").apply();
        widget.refreshAllWidgets(context);
    }
}
