/*
 * Runs one tic-tac-toe game against a computer opponent on a home-screen widget. The board, turn
 * order and result are kept in the "TicTacToePrefs" preferences file and mirrored in static
 * fields. Taps arrive as broadcasts in onReceive: the start button resets the board and alternates
 * who opens, a cell tap places X, checks for a win or draw, saves and redraws every widget before
 * posting a delayed task for the reply, and the result image returns to the start screen.
 * renderWidget reloads the stored state on each call and draws one of three screens: the start
 * button, the result image or the live board. Timers share one main-looper Handler so they can be
 * cancelled.
 */
package com.renroza.glass.widgets.componants.game;

import text.TextFormatter;

import app.widget.tasks.DelayedWidgetTask;
import app.widget.tasks.WidgetTimerTask;
import app.widget.tasks.WinLineBlinkTask;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import utils.WidgetUtils;

public class TicTacToeWidget extends AppWidgetProvider {

    /**
     * Marks the human's cells, while OPPONENT marks the computer's. An empty cell holds a space
     * character.
     */
    private static final char PLAYER = 'X';
    private static final char OPPONENT = 'O';
    /**
     * These strings are used as intent actions on the PendingIntents built in renderWidget and are
     * matched against the incoming action in onReceive.
     */
    private static final String PLAY_ACTION = "PLAY_ACTION";
    private static final String START_GAME_ACTION = "START_GAME_ACTION";
    private static final String SKIP_RESULT_ACTION = "SKIP_RESULT_ACTION";

    /**
     * Nine cells in row-major order, so index = row * 3 + col: 4 is the centre, and 0, 2, 6 and 8
     * are the corners. It is reassigned from the stored "board" string before a tap is handled and
     * before each render, so the stored string decides the state.
     */
    public static char[] board = new char[9];
    public static boolean gameOver = false;
    /**
     * Set when a cell tap posts the computer's reply; PLAY_ACTION ignores taps while it is true,
     * and resetBoard clears it.
     */
    public static boolean aiPending = false;
    /**
     * Written by checkWinner only when it finds a line, as three cell indices. findWinningMove's
     * trial placements can also overwrite it.
     */
    public static int[] winLine = new int[3];
    public static PowerManager.WakeLock wakeLock;
    /**
     * Shared by the idle and result-dismiss tasks, so removeCallbacks on this same handler can
     * cancel a pending one.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    public static WidgetTimerTask idleTimeoutTask;
    public static WidgetTimerTask resultDismissTask;
    /**
     * Lets the base class dispatch the standard widget broadcasts first, then handles the three
     * custom actions; each matched branch ends the method.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Cancelling the pending dismiss first stops it from firing after the player has already
        // skipped the result screen.
        if (SKIP_RESULT_ACTION.equals(action)) {
            if (resultDismissTask != null) handler.removeCallbacks(resultDismissTask);
            resetBoard(context);
            SharedPreferences.Editor edit = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();
            edit.putString("game_state", "TAP_TO_START");
            edit.putBoolean("game_over", false);
            edit.apply();
            refreshAllWidgets(context);
            return;
        }

        // The opener alternates by flipping "is_player_first" each game. With the default true,
        // the player opens the first game and the flag becomes false. In the next game the
        // computer opens: on an empty board no win or block exists, so it takes the centre.
        if (START_GAME_ACTION.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE);
            boolean wasPlayerFirst = prefs.getBoolean("is_player_first", true);

            resetBoard(context);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("game_state", "PLAYING");
            edit.putBoolean("is_player_first", !wasPlayerFirst);
            edit.putBoolean("game_over", false);
            edit.apply();

            // Uses the value read before the flip, so the computer opens only in games where the
            // player did not open last time.
            if (!wasPlayerFirst) {
                playComputerMove();
                saveState(context);
            }
            // Save the start time to SharedPreferences
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();
            // Records when the game started in "last_action_time".
            prefsEditor.putLong("last_action_time", System.currentTimeMillis());
            prefsEditor.apply();
            // Restarts the idle timer, replacing any task still pending.
            scheduleComputerTurn(context);
            refreshAllWidgets(context);
            return;
        }

        if (PLAY_ACTION.equals(action)) {
            SharedPreferences boardPrefs = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE);
            // Reloads the board from preferences because static fields do not survive a process
            // restart. The default is nine spaces, which is an empty board.
            board = boardPrefs.getString("board", "         ").toCharArray();
            boolean currentGameOver = boardPrefs.getBoolean("game_over", false);

            int pos = intent.getIntExtra("position", -1);

            // A tap is ignored when it has no position, when the game is over, when the computer's
            // reply is pending or when the cell is taken.
            if (pos == -1 || currentGameOver || aiPending || board[pos] != ' ') return;

            SharedPreferences.Editor edit = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();
            edit.putLong("last_action_time", System.currentTimeMillis());
            edit.apply();

            // Any accepted tap restarts the idle timer before the move is applied.
            scheduleComputerTurn(context);
            board[pos] = PLAYER;
            // checkGameOver may set gameOver and the status, so it must run before saveState
            // writes the board and that flag.
            checkGameOver(context);
            saveState(context);
            refreshAllWidgets(context);

            // A reply is scheduled only if the tap did not end the game. aiPending blocks further
            // taps during the one-second delay.
            if (!gameOver) {
                aiPending = true;
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedWidgetTask(this, context, 0), 1000);
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Re-renders only this widget with its new size bundle, so the cell sizes follow the
        // resize.
        renderWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Collects every instance of this provider and re-renders each one through onUpdate.
     */
    public final void refreshAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new android.content.ComponentName(context, TicTacToeWidget.class));
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.board_grid);
        onUpdate(context, mgr, ids);
    }

    /**
     * Removing the old task first keeps at most one idle task pending. Each call starts a fresh
     * one-second delay.
     */
    public final void scheduleComputerTurn(Context context) {
        if (idleTimeoutTask != null) {
            handler.removeCallbacks(idleTimeoutTask);
        }
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        idleTimeoutTask = new WidgetTimerTask(this, context, 0);
        handler.postDelayed(idleTimeoutTask, 1000);
    }

    /**
     * Repaints only the three cells in winLine with a partial update. With isBlink true they show
     * the plain card; with false they show their X or O. Alternating the flag between calls makes
     * the winning line flash.
     */
    public static void updateBoardViews(TicTacToeWidget instance, Context context, int[] winLine, boolean isBlink) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = WidgetUtils.getWidgetIds(mgr, context, TicTacToeWidget.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The same "TicTacToeWidget" key that renderWidget uses picks the alternate layout, so
        // both methods target the same layout.
        boolean isAltLayout = prefs.getBoolean("TicTacToeWidget", false);
        prefs.getBoolean("material_you", false);
        SharedPreferences gamePrefs = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE);
        String gameState = gamePrefs.getString("game_state", "TAP_TO_START");
        boolean isGameOver = gamePrefs.getBoolean("game_over", false);

        for (int appWidgetId : ids) {
            int layout = (isAltLayout ? R.layout.tic_tec_toe_ai_mode_alt : R.layout.tic_tec_toe_ai_mode);
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);

            // Forces the board visible only while a game is in progress, not on the start or
            // result screens.
            if (!gameState.equals("TAP_TO_START") && !isGameOver) {
                views.setViewVisibility(R.id.game_container     , View.VISIBLE);
                views.setViewVisibility(R.id.board_grid         , View.VISIBLE);

                views.setViewVisibility(R.id.start_button       , View.GONE);
                views.setViewVisibility(R.id.status_image       , View.GONE);

            }

            // Iterates the winLine parameter, not the field, but reads marks from the static
            // board.
            for (int pos : winLine) {
                // Resolves "btn_"-style ids by name at run time; 0 means no such view, and that
                // cell is skipped.
                int id = context.getResources().getIdentifier(WidgetUtils.indexedName(pos, "btn_"), "id", context.getPackageName());
                if (id != 0) {
                    int res = R.drawable.bg_card;
                    if (!isBlink) {
                        if (board[pos] == PLAYER) {
                            res = R.drawable.wallpaper_card_x;
                        } else if (board[pos] == OPPONENT) {
                            res = R.drawable.wallpaper_card_o;
                        }
                    }
                    views.setInt(id, "setBackgroundResource", res);
                }
            }
            // A partial update merges into the views already shown, so the other cells and
            // listeners stay as they were.
            mgr.partiallyUpdateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Clears the board in memory and in preferences and drops any status text. It leaves
     * "game_state" alone, so callers set that themselves.
     */
    public static void resetBoard(Context context) {
        Arrays.fill(board, ' ');
        gameOver = false;
        aiPending = false;
        SharedPreferences.Editor edit = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();
        edit.putString("board", new String(board));
        edit.putString("status", "");
        edit.putBoolean("game_over", false);
        edit.apply();
    }

    /**
     * Writes only the board and the game-over flag; checkGameOver writes the status text
     * separately.
     */
    public static void saveState(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();
        edit.putString("board", new String(board));
        edit.putBoolean("game_over", gameOver);
        edit.apply();
    }

    /**
     * Builds a complete RemoteViews for one widget from the stored state and replaces that
     * widget's content with it.
     */
    public static void renderWidget(Context context, AppWidgetManager mgr, int appWidgetId, Bundle options) {
        SharedPreferences prefs = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE);
        String gameState = prefs.getString("game_state", "TAP_TO_START");
        board = prefs.getString("board", "         ").toCharArray();
        gameOver = prefs.getBoolean("game_over", false);

        SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The sizing thresholds are in dp and come from the default preferences, with defaults of
        // 145 and 200.
        int minHeightThreshold = themePrefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = themePrefs.getInt("widget_max_width_for_scaling", 200);

        boolean isAnimated = themePrefs.getBoolean("TicTacToeWidget", false);

        RemoteViews views;
        // The standard layout gets a donate icon that opens a store-details intent; the alternate
        // layout instead toggles its background overlay.
        if (!isAnimated) {
            views = new RemoteViews(context.getPackageName(), R.layout.tic_tec_toe_ai_mode);

            Intent upi = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), upi);
            views.setOnClickPendingIntent(R.id.donate_icon, PendingIntent.getActivity(context, 0, upi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.tic_tec_toe_ai_mode_alt);

            android.util.Log.d("AA JOJEsada", "NO YOU");

            boolean improveVisibility = themePrefs.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.bg_overlay, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.bg_overlay, View.GONE);
            }
        }

        if (options != null) {
            int minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            int scaleWidth;
            // On a short widget the board width is capped instead. For example, minH 120 is below
            // 145 and minW is 250, so scaleWidth is min(250, 200) = 200. With minH 180 it is
            // min(250, 180) = 180.
            if (minH < minHeightThreshold) {
                scaleWidth = Math.min(minW, maxWidthForScaling);
            } else {
                scaleWidth = Math.min(minW, minH);
            }

            // Each cell gets about a third of the frame side: 200 × 33.3293 / 100 ≈ 66.66 dp.
            float targetBoardSize = (float) (scaleWidth * 33.3293 / 100.0);
            views.setViewLayoutHeight(R.id.btn_0, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_0, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_1, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_1, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_2, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_2, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_3, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_3, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_4, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_4, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_5, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_5, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_6, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_6, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_7, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_7, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_8, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_8, targetBoardSize, TypedValue.COMPLEX_UNIT_DIP);

            // The frame is a square whose side is scaleWidth dp, holding the three-by-three cells.
            float grid = (float) (scaleWidth);
            views.setViewLayoutHeight(R.id.board_frame, grid, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.board_frame, grid, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Start screen: only the start button shows, and tapping it sends START_GAME_ACTION.
        if (gameState.equals("TAP_TO_START")) {
            views.setViewVisibility(R.id.start_button       , View.VISIBLE);

            views.setViewVisibility(R.id.board_grid         , View.GONE);
            views.setViewVisibility(R.id.game_container     , View.GONE);
            views.setViewVisibility(R.id.statusText         , View.GONE);
            views.setViewVisibility(R.id.status_image        , View.GONE);


            views.setOnClickPendingIntent(R.id.start_button, PendingIntent.getBroadcast(context, 0, TextFormatter.createActionIntent(context, TicTacToeWidget.class, START_GAME_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // Result screen: the image is chosen by exact match against the three status strings
            // written in checkGameOver. Any other text sets no image.
            if (gameOver) {
                views.setViewVisibility(R.id.start_button, View.GONE);
                views.setViewVisibility(R.id.board_grid, View.GONE);
                views.setViewVisibility(R.id.game_container, View.GONE);
                views.setViewVisibility(R.id.statusText, View.GONE);

                String status = prefs.getString("status", "");
                if (status.equals("You Win! :)")) {
                    views.setImageViewResource(R.id.status_image, R.drawable.material_emoticon_happy_icon);
                    views.setViewVisibility(R.id.status_image, View.VISIBLE);
                } else if (status.equals("You Lose! :(")) {
                    views.setImageViewResource(R.id.status_image, R.drawable.ic_material_emoticon_dead_icon);
                    views.setViewVisibility(R.id.status_image, View.VISIBLE);

                } else if (status.equals("Game Draw!")) {
                    views.setImageViewResource(R.id.status_image, R.drawable.material_emoticon_neutral_icon);
                    views.setViewVisibility(R.id.status_image, View.VISIBLE);

                }
                // Request code 999 keeps this PendingIntent apart from the cell intents, which use
                // codes 0–8.
                views.setOnClickPendingIntent(R.id.status_image, PendingIntent.getBroadcast(context, 999, TextFormatter.createActionIntent(context, TicTacToeWidget.class, SKIP_RESULT_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                views.setViewVisibility(R.id.start_button       , View.GONE);
                views.setViewVisibility(R.id.board_grid         , View.VISIBLE);
                views.setViewVisibility(R.id.game_container     , View.VISIBLE);

                views.setViewVisibility(R.id.status_image, View.GONE);


                // Mid-game the status is usually "", which checkGameOver writes after a move that
                // ends nothing, so the text view stays hidden.
                String status = prefs.getString("status", "");
                boolean show = !TextUtils.isEmpty(status);
                views.setViewVisibility(R.id.statusText, show ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.statusText, status);

                // Each cell gets its own request code i. PendingIntents that differ only in extras
                // compare as equal, so with a shared code FLAG_UPDATE_CURRENT would leave every
                // cell reporting the same position.
                for (int i = 0; i < 9; i++) {
                    int id = context.getResources().getIdentifier(WidgetUtils.indexedName(i, "btn_"), "id", context.getPackageName());
                    int res = R.drawable.bg_card;
                    if (board[i] == PLAYER) res = R.drawable.wallpaper_card_x;
                    else if (board[i] == OPPONENT) res = R.drawable.wallpaper_card_o;
                    views.setInt(id, "setBackgroundResource", res);
                    views.setTextViewText(id, "");
                    Intent playIntent = new Intent(context, TicTacToeWidget.class);
                    playIntent.setAction(PLAY_ACTION);
                    playIntent.putExtra("position", i);
                    views.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, i, playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }
        // A full update replaces everything previously shown for this widget.
        mgr.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        SharedPreferences.Editor edit = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();
        edit.putString("game_state", "TAP_TO_START");
        edit.putBoolean("game_over", false);
        edit.apply();

        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TicTacToe:GameWakeLock");
        scheduleComputerTurn(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance is removed. It releases the wake lock if held and cancels
        // both timers.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (idleTimeoutTask != null) handler.removeCallbacks(idleTimeoutTask);
        if (resultDismissTask != null) handler.removeCallbacks(resultDismissTask);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // Makes sure the theme service is running, then renders each requested widget with its
        // current size options.
        ServiceHelper.startServiceIfNotStarted(context, TicTacToeWidget.class, ThemeCheckerService.class);
        for (int id : appWidgetIds) renderWidget(context, mgr, id, mgr.getAppWidgetOptions(id));
    }

    /**
     * Win: starts the blink task on the winning line, stores the status and game-over flag, and
     * posts a follow-up task one second later. Draw: saves, redraws and schedules the reset.
     * Otherwise it clears the status.
     */
    public final void checkGameOver(Context context) {
        char w = checkWinner();
        SharedPreferences.Editor edit = context.getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE).edit();

        if (w != ' ') {
            // winLine was just set by checkWinner, so it holds the line that won.
            int[] highlightLine = winLine;
            Handler blinkHandler = new Handler(Looper.getMainLooper());
            blinkHandler.post(new WinLineBlinkTask(this, context, highlightLine, blinkHandler));

            edit.putString("status", (w == PLAYER) ? "You Win! :)" : "You Lose! :(");
            edit.putBoolean("game_over", true);
            gameOver = true;
            edit.apply();

            // Returning here skips the full-board check, so a move that both fills the board and
            // completes a line counts as a win, not a draw.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedWidgetTask(this, context, 2), 1000);
            return;
        }

        // The board is full only if no cell holds a space.
        boolean isFull = true;
        for (char c : board) if (c == ' ') { isFull = false; break; }

        if (isFull) {
            edit.putString("status", "Game Draw!");
            edit.putBoolean("game_over", true);
            gameOver = true;
            edit.apply();

            saveState(context);
            refreshAllWidgets(context);
            scheduleGameReset(context);
        } else {
            edit.putString("status", "");
            edit.apply();
        }
    }

    /**
     * Releases the wake lock and replaces any pending dismiss task with a new one that runs after
     * 1500 ms.
     */
    public final void scheduleGameReset(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (resultDismissTask != null) handler.removeCallbacks(resultDismissTask);
        resultDismissTask = new WidgetTimerTask(this, context, 1);
        handler.postDelayed(resultDismissTask, 1500);
    }

    /**
     * Checks rows, then columns, then the two diagonals, and returns the first match's mark after
     * setting winLine; it returns a space if none. For "XXX OO   ", row 0 matches, so winLine
     * becomes {0,1,2} and 'X' is returned.
     */
    public static char checkWinner() {
        for (int i = 0; i < 3; i++) {
            if (board[i * 3] != ' ' && board[i * 3] == board[i * 3 + 1] && board[i * 3] == board[i * 3 + 2]) {
                winLine = new int[]{i * 3, i * 3 + 1, i * 3 + 2};
                return board[i * 3];
            }
        }
        for (int i = 0; i < 3; i++) {
            if (board[i] != ' ' && board[i] == board[i + 3] && board[i] == board[i + 6]) {
                winLine = new int[]{i, i + 3, i + 6};
                return board[i];
            }
        }
        if (board[0] != ' ' && board[0] == board[4] && board[0] == board[8]) {
            winLine = new int[]{0, 4, 8};
            return board[0];
        }
        if (board[2] != ' ' && board[2] == board[4] && board[2] == board[6]) {
            winLine = new int[]{2, 4, 6};
            return board[2];
        }
        return ' ';
    }

    /**
     * Tries p in each empty cell from 0 to 8 and returns the lowest index that completes a line,
     * or -1. Every trial cell is set back to a space, so the board is unchanged afterwards.
     */
    public static int findWinningMove(char p) {
        for (int i = 0; i < 9; i++) {
            if (board[i] == ' ') {
                board[i] = p;
                if (checkWinner() == p) {
                    board[i] = ' ';
                    return i;
                }
                board[i] = ' ';
            }
        }
        return -1;
    }

    /**
     * Picks in priority order: win now, block the player's win, centre, a random free corner, then
     * a random free edge. For example, with O on 0 and 1 and X on 4, trying O at 2 completes row
     * 0, so it plays 2. On a full board nothing is placed.
     */
    public static void playComputerMove() {
        int m = findWinningMove(OPPONENT);
        if (m != -1) board[m] = OPPONENT;
        else {
            m = findWinningMove(PLAYER);
            // Blocking puts O in the cell where X would complete a line.
            if (m != -1) board[m] = OPPONENT;
            else {
                if (board[4] == ' ') {
                    board[4] = OPPONENT;
                    return;
                }
                List<Integer> corners = Arrays.asList(0, 2, 6, 8);
                ArrayList<Integer> availableCorners = new ArrayList<>();
                for (Integer c : corners) {
                    if (board[c] == ' ') availableCorners.add(c);
                }
                if (!availableCorners.isEmpty()) {
                    board[availableCorners.get(new Random().nextInt(availableCorners.size()))] = OPPONENT;
                    return;
                }
                List<Integer> edges = Arrays.asList(1, 3, 5, 7);
                ArrayList<Integer> availableEdges = new ArrayList<>();
                for (Integer e : edges) {
                    if (board[e] == ' ') availableEdges.add(e);
                }
                if (!availableEdges.isEmpty()) {
                    board[availableEdges.get(new Random().nextInt(availableEdges.size()))] = OPPONENT;
                }
            }
        }
    }
}
