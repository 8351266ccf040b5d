/*
 * Robolectric tests for the match game: setUp launches MatchGameActivity, presses the start
 * dialog's button and reads its GameManager by reflection. Each test overwrites the live board
 * with write, then moves either by tapping the view or through move, which sets a Probe view that
 * records every round's cleared cells and the board after the first fall. The checks cover refused
 * swaps, falls, combos, symbols and their chains, animation state and the level-end dialogs.
 */
package com.quavonex.gameproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavonex.gameproject.views.GameView;

import game.match.logic.core.GameManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MatchGameTest {

    private MatchGameActivity activity;
    private GameManager manager;

    /** Records what a move hands the view: each round's cleared cells, the board after round 1. */
    static class Probe extends GameView {
        /**
         * One set per clearing round, in order, so clears.get(1) is the second round.
         */
        final List<Set<Point>> clears = new ArrayList<>();
        int[][][] firstFall;

        Probe(Context context) {
            super(context);
        }

        @Override
        public void playClear(List<Point> coords) {
            clears.add(new HashSet<>(coords));
        }

        @Override
        public void playFall(int[][] board, int[][] symbols) {
            // Only round 1's fall is kept, and it is copied, because the manager goes on writing
            // the same arrays.
            if (firstFall == null) {
                firstFall = new int[][][]{copy(board), copy(symbols)};
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MatchGameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        Field field = MatchGameActivity.class.getDeclaredField("gameManager");
        field.setAccessible(true);
        manager = (GameManager) field.get(activity);
    }

    @Test
    public void swapByTouchesScoresAndShowsIt() {
        // Row 6 holds a 1 at column 2 and row 7 holds 1s at columns 0 and 1, so swapping (6, 2)
        // with (7, 2) lines up three 1s on the bottom row.
        write("..1.....", "11......");
        View view = activity.findViewById(R.id.game_view);
        tap(view, 6, 2);
        tap(view, 7, 2);
        assertEquals(19, manager.getMovesLeft());
        // At least 30: three tiles at 10 points each in round 1; refills may add rounds.
        assertTrue(manager.getScore() >= 30 && manager.getCombo() >= 1);
        assertTrue(settled(manager.getBoard()));
        assertEquals("分数: " + manager.getScore(), text(activity.findViewById(R.id.tv_score)));
        assertEquals("连击: " + manager.getCombo(), text(activity.findViewById(R.id.tv_combo)));
    }

    @Test
    public void refusedSwapsKeepBoardAndLineOfThreeFallsAndRefills() {
        // 1s sit at (6, 2), (6, 4), (7, 0), (7, 1), (7, 6) and (7, 7) over the background.
        write("........", "..1.1...", "11....11");
        int[][] board = copy(manager.getBoard());
        assertFalse(manager.trySwap(6, 4, 7, 5)); // diagonal, would line up 1s
        assertFalse(manager.trySwap(5, 6, 7, 6)); // two rows apart
        assertFalse(manager.trySwap(6, 4, 7, 4)); // neighbours, no line
        assertTrue(Arrays.deepEquals(board, manager.getBoard()));

        // board now shows the position expected right after swapping (6, 2) with (7, 2).
        board[6][2] = board[7][2];
        board[7][2] = 1;
        Probe probe = move(6, 2, 7, 2);
        assertEquals(points(7, 0, 7, 1, 7, 2), probe.clears.get(0));
        for (int r = 1; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Clearing (7, 0..2) drops columns 0 to 2 by one row, so row r shows what row r -
                // 1 held; the other columns stay, and row 0 holds new tiles and is not checked.
                assertEquals(c < 3 ? board[r - 1][c] : board[r][c], probe.firstFall[0][r][c]);
            }
        }
        assertEquals(19, manager.getMovesLeft());
        assertTrue(manager.getScore() >= 30);
    }

    @Test
    public void fallThatLinesUpRaisesTheCombo() {
        // 1s at (5, 0), (6, 0) and (7, 1); swapping (7, 1) with (7, 0) makes a column of three 1s.
        write("5.......", "1.......", "1.......", ".1......");
        Probe probe = move(7, 1, 7, 0);
        assertEquals(points(5, 0, 6, 0, 7, 0), probe.clears.get(0));
        // Round 1 drops the 5 from (4, 0) to (7, 0), beside the background 5s now at (7, 1) and
        // (7, 2), forming a second line.
        assertTrue(probe.clears.get(1).containsAll(points(7, 0, 7, 1, 7, 2)));
        assertTrue(manager.getCombo() >= 2);
        // 30 for round 1 plus 3 * 10 * 2 = 60 for round 2.
        assertTrue(manager.getScore() >= 30 + 60);
        assertEquals("连击: " + manager.getCombo(), text(activity.findViewById(R.id.tv_combo)));
    }

    @Test
    public void linesOfFourAndFiveLeaveSymbols() {
        // Swapping (6, 2) with (7, 2) makes four 1s along row 7; the swapped cell (7, 2) is kept
        // with symbol 1, and the other three clear.
        write("..1.....", "11.1....");
        Probe probe = move(6, 2, 7, 2);
        assertEquals(points(7, 0, 7, 1, 7, 3), probe.clears.get(0));
        assertEquals(1, probe.firstFall[0][7][2]);
        assertEquals(1, probe.firstFall[1][7][2]);

        // 1s at (4, 7), (5, 7), (7, 7) and (6, 6): the swap makes four down column 7, and (6, 7)
        // keeps symbol 2 and falls to (7, 7) once that cell clears.
        write(".......1", ".......1", "......1.", ".......1");
        probe = move(6, 6, 6, 7);
        assertEquals(points(4, 7, 5, 7, 7, 7), probe.clears.get(0));
        assertEquals(1, probe.firstFall[0][7][7]);
        assertEquals(2, probe.firstFall[1][7][7]);

        // Row 7 becomes five 1s, and the swapped cell (7, 2) gets the rainbow, 3.
        write("..1.....", "11.11...");
        probe = move(7, 2, 6, 2);
        assertEquals(3, probe.firstFall[1][7][2]);
    }

    @Test
    public void symbolsClearRowColumnAndColourInAChain() throws Exception {
        // The swap lines up (7, 0..2); the v at (7, 1) clears column 1, which reaches the h at (3,
        // 1) and so row 3, which reaches the rainbow at (3, 6) and so every 1 on the board.
        write(".......1", "........", "........", ".h....r.", "........", "....1...", "..1.....", "1v......");
        // The v at (7,1) is the last symbol drawn: the cells after it and the next frame must fill.
        View view = activity.findViewById(R.id.game_view);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Field paint = GameView.class.getDeclaredField("paint");
        paint.setAccessible(true);
        assertEquals(Paint.Style.FILL, ((Paint) paint.get(view)).getStyle());

        Probe probe = move(6, 2, 7, 2);
        Set<Point> want = points(7, 0, 7, 2, 5, 4, 0, 7);
        for (int i = 0; i < 8; i++) {
            want.add(new Point(i, 1)); // column of the v in the line
            want.add(new Point(3, i)); // row of the h in that column, with the rainbow of 1s
        }
        assertEquals(want, probe.clears.get(0));
        // 19 distinct cells (4 + 8 + 8, less the shared (3, 1)) at 10 points in round 1 make 190.
        assertTrue(manager.getScore() >= 190);
    }

    @Test
    public void clearFadesItsCellsAndACancelledPulseLeavesNoCellEnlarged() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so an animation can be seen part-way
        // Fixed refills: the second move below makes no further line, so no new pulse hides the old one.
        ReflectionHelpers.setField(manager, "random", new Random(1));
        View view = activity.findViewById(R.id.game_view);
        float[][] scales = ReflectionHelpers.getField(view, "scales");
        float[][] alphas = ReflectionHelpers.getField(view, "alphas");
        write("5.......", "1.......", "1.......", ".1......"); // the fall lines up a second round
        tap(view, 7, 1);
        tap(view, 7, 0);
        idle(150);
        // Half-way through the clear, (5, 0) of the cleared column is partly faded.
        assertTrue(alphas[5][0] < 1f);
        idle(170); // the 300 ms clear is over, the 500 ms pulse of the whole board is not
        assertEquals(1f, alphas[5][0], 0f);
        assertTrue(scales[0][7] > 1f);

        write("..1.....", "11......");
        tap(view, 6, 2);
        tap(view, 7, 2);
        // 600 ms outlasts a 500 ms pulse, so after the second move cancelled the first pulse no
        // cell may still be enlarged.
        idle(600);
        for (float[] row : scales) {
            for (float scale : row) {
                assertEquals(1f, scale, 0f);
            }
        }
    }

    @Test
    public void levelCompleteAndOutOfMovesReachTheirDialogs() {
        // Each pass replays the chain position worth at least 190, so level 1's target of 1800
        // takes at most ten of its 20 moves.
        while (manager.getScore() < manager.getTargetScore()) {
            assertEquals("", title());
            write(".......1", "........", "........", ".h....r.", "........", "....1...", "..1.....", "1v......");
            move(6, 2, 7, 2);
        }
        assertEquals("恭喜", title());
        click(DialogInterface.BUTTON_POSITIVE);
        Dialog start = ShadowDialog.getLatestDialog();
        // Level 2 gives 22 moves, so the target is 90 * 22 = 1980.
        assertEquals("目标分数：1980", text(start.findViewById(R.id.tv_target_score)));
        assertEquals("剩余步数：22", text(start.findViewById(R.id.tv_moves_left)));
        start.findViewById(R.id.btn_start).performClick();
        assertEquals(0, manager.getScore());

        // With no rows the whole board is the line-free background, so each handleSwap below only
        // spends a move and scores nothing.
        write();
        for (int i = 0; i < 22; i++) {
            assertEquals("", title());
            manager.handleSwap();
        }
        assertEquals("游戏结束", title());
        click(DialogInterface.BUTTON_POSITIVE);
        // After the game-over dialog's positive button, the moves are back to 22 and a settled
        // board is in place.
        assertEquals(22, manager.getMovesLeft());
        assertTrue(settled(manager.getBoard()));
    }

    /**
     * Writes a board of colours 2 to 5 with no two equal neighbours, overlaid at the bottom by
     * rows where '.' keeps it, a digit is a colour and h, v, r a 1 with symbol 1, 2, 3.
     */
    private void write(String... rows) {
        int[][] board = manager.getBoard();
        int[][] symbols = manager.getSymbols();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // k maps board row r onto the strings so that the last one is row 7; rows above
                // them get k < 0 and keep the background.
                int k = r - 8 + rows.length;
                char ch = k < 0 ? '.' : rows[k].charAt(c);
                // indexOf is -1 for a digit or '.', giving symbol 0; h, v and r give 1, 2 and 3.
                symbols[r][c] = "hvr".indexOf(ch) + 1;
                // The background (r + 2c) mod 4 + 2 stays in 2..5 and changes by 2 mod 4 across
                // and by 1 down, so neighbours never match: (0, 0) = 2, (0, 1) = 4, (1, 0) = 3.
                board[r][c] = ch == '.' ? (r + 2 * c) % 4 + 2 : symbols[r][c] > 0 ? 1 : ch - '0';
            }
        }
    }

    private Probe move(int r1, int c1, int r2, int c2) {
        assertTrue(manager.trySwap(r1, c1, r2, c2));
        Probe probe = new Probe(activity);
        manager.setGameView(probe);
        manager.handleSwap();
        assertTrue(settled(manager.getBoard()));
        return probe;
    }

    /** Every cell holds a colour 1 to 5 and no three in a row or column match. */
    private static boolean settled(int[][] b) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                int v = b[r][c];
                // Checking only to the right and downward from each cell is enough, since every
                // run has a leftmost or topmost cell; c < 6 and r < 6 keep the indices in range.
                if (v < 1 || v > 5 || c < 6 && v == b[r][c + 1] && v == b[r][c + 2]
                        || r < 6 && v == b[r + 1][c] && v == b[r + 2][c]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void tap(View view, int row, int col) {
        // Each cell is taken as the smaller side divided by 8, counted from the view's top-left
        // corner, and touched at its centre.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 8f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, (col + 0.5f) * cell, (row + 0.5f) * cell, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Moves the clock in steps of 10 ms, so that each animation frame comes at its own time. */
    private static void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            // The last step is cut short so the total is exactly millis: 155 gives fifteen steps
            // of 10 and one of 5.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : "";
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Set<Point> points(int... rowCols) {
        Set<Point> set = new HashSet<>();
        for (int i = 0; i < rowCols.length; i += 2) {
            set.add(new Point(rowCols[i], rowCols[i + 1]));
        }
        return set;
    }

    private static int[][] copy(int[][] a) {
        int[][] b = new int[8][];
        for (int i = 0; i < 8; i++) {
            b[i] = a[i].clone();
        }
        return b;
    }
}
