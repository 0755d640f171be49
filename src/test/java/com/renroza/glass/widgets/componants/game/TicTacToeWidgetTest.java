/*
 * Tests the tic-tac-toe widget. Its board is a static nine-char array, with index i matching cell
 * btn_i, and the board and status are saved in the "TicTacToePrefs" preferences. setUp resets the
 * static game state, installs a handler on the main looper, adds a licensed widget and taps start.
 * The tests read marks off the cells' background colours. They advance the main looper's clock for
 * the delayed computer move and the result dismissal, and call playComputerMove directly to check
 * which square it picks.
 */
package com.renroza.glass.widgets.componants.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicTacToeWidgetTest {
    /**
     * These are compared with pixel (0, 0) of a cell's background, so a cell whose colour matches
     * neither counts as empty.
     */
    private static final int X = 0xFF1E88E5;
    private static final int O = 0xFFE53935;
    /**
     * Colour of the status image after a win.
     */
    private static final int HAPPY = 0xFFFDD835;
    private static final int[] CELLS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8};

    private int id;

    @Before
    public void setUp() throws Exception {
        TicTacToeWidget.board = new char[9];
        TicTacToeWidget.aiPending = false;
        // Bound to the main looper, so idleFor on the shadow looper runs its delayed tasks.
        TicTacToeWidget.handler = new Handler(Looper.getMainLooper());
        TicTacToeWidget.idleTimeoutTask = null;
        TicTacToeWidget.resultDismissTask = null;
        Start.license(TicTacToeWidget.class);
        id = Start.addWidget(TicTacToeWidget.class);
        tap(R.id.start_button);
    }

    @Test
    public void computerAnswersAfterASecond() {
        // Right after the tap only the player's X is on the board. One second of looper time
        // brings exactly one O.
        tap(R.id.btn_4);
        assertEquals("X", marks());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, marks().chars().filter(c -> c == 'O').count());
    }

    @Test
    public void winAfterRestartShowsYouWin() {
        // Saved before the process was restarted; the board in memory is empty.
        prefs().edit().putString("board", "XX OO    ").commit();
        // Cells 0 and 1 hold X, so taking 2 completes the top row. The tap must read the saved
        // board, because the array in memory is empty.
        tap(R.id.btn_2);
        assertEquals("You Win! :)", prefs().getString("status", ""));
        ImageView status = Start.widgetView(id).findViewById(R.id.status_image);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(HAPPY, color(status.getDrawable()));

        // Three seconds of looper time bring the start button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, Start.widgetView(id).findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void theMoveThatFillsTheBoardStays() {
        // Eight cells are filled. Tapping cell 8 fills the board, and the saved string must keep
        // that final X.
        prefs().edit().putString("board", "XOXXOOOX ").commit();
        tap(R.id.btn_8);
        assertEquals("XOXXOOOXX", prefs().getString("board", ""));
    }

    @Test
    public void computerWinsThenBlocksThenTakesCentre() {
        // With two O's in the top row, O completes it at 2 rather than blocking the X's at 5.
        // Facing XX, O blocks at 2. Against a lone corner X, O takes the centre, 4.
        assertEquals("OOOXX    ", move("OO XX    "));
        assertEquals("XXO O    ", move("XX  O    "));
        assertEquals("X   O    ", move("X        "));
    }

    private static String move(String board) {
        // Sets the static board and runs the computer's move with no widget involved.
        TicTacToeWidget.board = board.toCharArray();
        TicTacToeWidget.playComputerMove();
        return new String(TicTacToeWidget.board);
    }

    private void tap(int view) {
        Start.widgetView(id).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The marks on screen, read off the cells' cards. */
    private String marks() {
        StringBuilder marks = new StringBuilder();
        for (int cell : CELLS) {
            int color = color(Start.widgetView(id).findViewById(cell).getBackground());
            // Cells of neither colour add nothing, so after one centre tap the string is "X".
            marks.append(color == X ? "X" : color == O ? "O" : "");
        }
        return marks.toString();
    }

    private static int color(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TicTacToePrefs", Context.MODE_PRIVATE);
    }
}
