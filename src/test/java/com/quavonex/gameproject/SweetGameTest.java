/*
 * Robolectric tests for the sweet match-3 game, run on a fixed 360x640dp xhdpi screen so the board
 * view gets a known size. Screen tests open an activity, press the level-start dialog's button and
 * take its private gameManager by reflection. They then overwrite the 8x8 board with write and
 * play by sending touches at cell centres, while idle steps the main looper clock. Engine tests
 * build a GameManager with this class as its do-nothing Listener and a SweetGameView subclass that
 * records what each step clears, which special types fire, and the specials grid at the first
 * fall. Those tests then call trySwap and resolveBoard directly. tearDown destroys any open
 * screen, and engine resets the records before each board.
 */
package com.quavonex.gameproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quavonex.gameproject.views.SweetGameView;

import game.sweet.match.logic.GameManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SweetGameTest implements GameManager.Listener {

    /**
     * Bottom rows written over the base board (r + c) % 3 + 1, which has no line and no move. The
     * only move is (7,2)-(7,3): it lines up 5s in row 7, whose clearing drops the 4s onto (7,3).
     */
    private static final String[] ONE_MOVE = {".44.....", "5545...."};

    /**
     * cleared gets one set per animateRemoveMatches call, in call order, and fired gets one type
     * per special clear. specialsAfterFirstFall stays null until the first animateFall copies the
     * grid.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private GameManager gm;
    private final List<Set<Point>> cleared = new ArrayList<>();
    private final List<Integer> fired = new ArrayList<>();
    private int[][] specialsAfterFirstFall;

    @After
    public void tearDown() {
        // Tests that close their screen themselves set controller to null, so it is not destroyed
        // a second time.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Moves the clock in steps of 10 ms, so that each animation frame comes at its own time. */
    private static void idle(int millis) {
        // Math.min covers a remainder: idle(25) advances 10, 10 and then 5 ms.
        for (int step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    private static void write(GameManager game, String... bottomRows) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                // Rows are aligned to the bottom: with two strings, i = r - 6, so rows 6 and 7
                // come from them and the other rows keep the base pattern. A digit becomes its
                // value through ch - '0', for example '5' gives 5. Every string must hold eight
                // characters. Specials are cleared on every cell, so no earlier special survives a
                // rewrite.
                int i = r - 8 + bottomRows.length;
                char ch = i >= 0 ? bottomRows[i].charAt(c) : '.';
                game.getBoard()[r][c] = ch == '.' ? (r + c) % 3 + 1 : ch - '0';
                game.getSpecialBlocks()[r][c] = 0;
            }
        }
    }

    private static Set<Point> cells(BiPredicate<Integer, Integer> in) {
        Set<Point> set = new HashSet<>();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (in.test(r, c)) {
                    // Points hold the row in x and the column in y, matching how the engine's
                    // match lists are compared. HashSet equality then works through Point's
                    // equals.
                    set.add(new Point(r, c));
                }
            }
        }
        return set;
    }

    /** Starts a screen, presses the level-start dialog's button and returns the screen's manager. */
    private GameManager open(Class<? extends Activity> screen, Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        // The short idle lets work posted by the start click run before the manager is read.
        // Reflection needs the screen's field to be named "gameManager".
        idle(100);
        return ReflectionHelpers.getField(controller.get(), "gameManager");
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void press(int row, int col) {
        SweetGameView v = controller.get().findViewById(R.id.gameView);
        // Mirrors the view's layout: the board is a square 90% of the shorter side, centred, with
        // integer cells of size/8. For a 720 px square view, size is 648, cell is 81 and the
        // offset is 36, so column 2's centre x is 36 + 162 + 40.5 = 238.5. Only ACTION_DOWN is
        // sent, so the view must act on the down event alone.
        int size = (int) (Math.min(v.getWidth(), v.getHeight()) * 0.9f);
        int cell = size / 8;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (v.getWidth() - size) / 2 + col * cell + cell / 2f, (v.getHeight() - size) / 2 + row * cell + cell / 2f, 0));
    }

    private void touch(int row, int col) {
        press(row, col);
        // A full second lets the swap, clear, fall and any cascade finish before the next touch.
        idle(1000);
    }

    /** Records, for one drawing of the board, where each tile goes, how it is scaled and the text written. */
    static class Frame extends Canvas {
        /**
         * Tests index spots and scales as row * 8 + col, so they rely on the view calling
         * translate and scale once per tile, in row-major order.
         */
        final List<float[]> spots = new ArrayList<>();
        final List<float[]> scales = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        Frame(SweetGameView v) {
            super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            // Drawing into this canvas replays the view's onDraw. The overrides only record their
            // arguments.
            v.draw(this);
        }

        @Override
        public void translate(float dx, float dy) {
            spots.add(new float[]{dx, dy});
        }

        @Override
        public void scale(float sx, float sy) {
            scales.add(new float[]{sx, sy});
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** Writes the one-move board into the screen's manager and plays that move with two touches. */
    private void playOneMove(GameManager game) {
        write(game, ONE_MOVE);
        touch(7, 2);
        touch(7, 3);
    }

    @Test
    public void sweetScreenSwapsByTouchAndUsesHintBombAndAdMoves() {
        GameManager game = open(SweetMatchGameActivity.class, null);
        write(game, ONE_MOVE);
        click(R.id.hintItemButton);
        // The hint finds the board's one move and highlights both cells.
        assertEquals(new Point(7, 2), game.getHighlightFirst());
        assertEquals(new Point(7, 3), game.getHighlightSecond());

        playOneMove(game);
        assertTrue(game.getScore() > 0);
        // A swap costs one move, from the 20 a fresh level gives.
        assertEquals(19, game.getMovesLeft());
        assertNull(game.getHighlightFirst());
        assertEquals("分数：" + game.getScore(), text(R.id.scoreTextView));

        int score = game.getScore();
        write(game, ONE_MOVE);
        click(R.id.hintItemButton);
        assertEquals(new Point(7, 2), game.getHighlightFirst());
        click(R.id.bombItemButton);
        touch(3, 3);
        assertNull(game.getHighlightFirst()); // the bomb changed the board under the hint
        // The bomb clears a 3x3 square around (3,3), nine tiles at 20 points or more each.
        assertTrue(game.getScore() - score >= 9 * 20);
        // The bomb costs no move.
        assertEquals(19, game.getMovesLeft());
        score = game.getScore();
        touch(3, 3); // disarmed: a touch only selects
        assertEquals(score, game.getScore());

        // Accepting the move-item dialog adds five moves, taking 19 to 24, and updates the label.
        click(R.id.moveItemButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(24, game.getMovesLeft());
        assertEquals("剩余步数：24", text(R.id.movesTextView));
    }

    @Test
    public void sweetBoardAnimatesSwapClearComboAndRocket() {
        ShadowChoreographer.setPaused(true); // frames follow the clock, so an animation can be seen part-way
        GameManager game = open(SweetMatchGameActivity.class, null);
        SweetGameView v = controller.get().findViewById(R.id.gameView);
        // The private cellSize is read only to set a quarter-cell tolerance on positions.
        int cell = ReflectionHelpers.getField(v, "cellSize");
        write(game, ONE_MOVE);
        // x offset of tile (7,3) before the move, used as the start point of the swap's slide.
        float home = new Frame(v).spots.get(7 * 8 + 3)[0];
        touch(7, 2);
        press(7, 3);
        // The second touch is pressed without the usual second of idling, so the frame after 20 ms
        // shows the swap just begun.
        idle(20);
        // The manager swaps first, so the tile now in (7,2) sets out from (7,3).
        assertEquals(home, new Frame(v).spots.get(7 * 8 + 2)[0], cell / 4f);
        idle(680); // the 300 ms swap is over and the row's 500 ms clearing well on
        Frame clearing = new Frame(v);
        // Tile (7,0) is shrinking as its line clears.
        assertTrue(clearing.scales.get(7 * 8)[0] < 1f);
        assertEquals(Arrays.asList(game.getCombo() + "连击!"), clearing.texts); // the last round's only
        idle(1000);
        Frame settled = new Frame(v);
        // Once everything has settled, tile (7,0) is drawn at exactly full scale and no combo text
        // remains.
        assertEquals(1f, settled.scales.get(7 * 8)[0], 0f);
        assertTrue(settled.texts.isEmpty());

        write(game, ONE_MOVE);
        game.getSpecialBlocks()[7][0] = 1; // a horizontal rocket in the line
        touch(7, 2);
        press(7, 3);
        idle(400);
        // A fired horizontal rocket stretches tiles along its row, so tile (7,5) is scaled wider
        // than it is tall.
        float[] stretch = new Frame(v).scales.get(7 * 8 + 5);
        assertTrue(stretch[0] > stretch[1]);
    }

    @Test
    public void sweetScreenOpensSavedLevelPausesAndRetriesAfterGameOver() {
        // Mode 0 is MODE_PRIVATE. The saved level 3 is what the screen opens, with a target of
        // 4320.
        context.getSharedPreferences("SweetMatchGame", 0).edit().putInt("currentLevel", 3).commit();
        GameManager game = open(SweetMatchGameActivity.class, null);
        assertEquals("第3关", text(R.id.levelTextView));
        assertEquals(4320, game.getTargetScore());

        click(R.id.pauseButton);
        Dialog pause = ShadowDialog.getLatestDialog();
        pause.findViewById(R.id.resumeButton).performClick();
        // The resume button dismisses the pause dialog.
        assertFalse(pause.isShowing());

        // Adding 1 - movesLeft leaves exactly one move: with 20 left, it adds -19. The single move
        // cannot reach the target, so the game ends.
        game.addMoves(1 - game.getMovesLeft());
        playOneMove(game);
        Dialog over = ShadowDialog.getLatestDialog();
        assertTrue(over.isShowing());
        assertEquals("最终得分：" + game.getScore(), ((TextView) over.findViewById(R.id.scoreText)).getText().toString());
        over.findViewById(R.id.retryButton).performClick();
        // Retry restarts the same level, with a score of 0 and 24 moves.
        assertEquals(0, game.getScore());
        assertEquals(24, game.getMovesLeft());
        int[][] b = game.getBoard();
        for (int r = 0; r < 8; r++) {
            // c stops at 5 so that c + 2 stays on the board. The second check swaps the indices to
            // test columns with the same loop.
            for (int c = 0; c < 6; c++) {
                // the new deal holds no ready line
                assertFalse(b[r][c] == b[r][c + 1] && b[r][c] == b[r][c + 2]);
                assertFalse(b[c][r] == b[c + 1][r] && b[c][r] == b[c + 2][r]);
            }
        }
    }

    @Test
    public void coinScreenSwapsByTouchAndBuysMovesWhileCoinsLast() {
        Intent intent = new Intent(context, com.quavonex.gameproject.activities.SweetMatchGameActivity.class);
        // The coin screen is opened on level 2 through its "level" extra. It starts at 22 moves,
        // so one swap leaves 21.
        GameManager game = open(com.quavonex.gameproject.activities.SweetMatchGameActivity.class, intent.putExtra("level", 2));
        SharedPreferences prefs = context.getSharedPreferences("GamePrefs", 0);
        playOneMove(game);
        assertTrue(game.getScore() > 0);
        assertEquals(21, game.getMovesLeft());

        click(R.id.moveItemButton);
        // Each bought move costs 40 coins from the 100 the coin screen starts with: one buy leaves
        // 60, and a second leaves 20. The third is refused because 20 is below 40, so moves stay
        // at 23.
        assertEquals(22, game.getMovesLeft());
        assertEquals(60, prefs.getInt("coins", 0));
        assertEquals("步数+1", ShadowToast.getTextOfLatestToast());
        click(R.id.moveItemButton);
        click(R.id.moveItemButton);
        assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
        assertEquals(23, game.getMovesLeft());
        assertEquals(20, prefs.getInt("coins", 0));

        // Closed within the second before the game-over dialog: no dialog comes on the closed screen.
        ShadowChoreographer.setPaused(true);
        // One move is left, so the swap under way will end the game.
        game.addMoves(1 - game.getMovesLeft());
        write(game, ONE_MOVE);
        touch(7, 2);
        press(7, 3);
        // Half a second into the move, the screen is closed through its full lifecycle. The
        // following idle then runs any work still pending from the move.
        idle(500);
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy it again.
        controller = null;
        idle(1000);
        // The latest dialog is still the level-start one, already dismissed, so no game-over
        // dialog appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void coinScreenCompletedLevelGrantsCoinsUnlocksAndGoesOn() {
        GameManager game = open(com.quavonex.gameproject.activities.SweetMatchGameActivity.class, null);
        // Eighty extra moves keep the loop from running out before the score reaches the target.
        game.addMoves(80);
        while (game.getScore() < game.getTargetScore()) {
            playOneMove(game);
        }
        idle(1000);
        Dialog done = ShadowDialog.getLatestDialog();
        // Moves left are worth 10 points each on top of the score.
        int total = game.getScore() + game.getMovesLeft() * 10;
        assertTrue(((TextView) done.findViewById(R.id.scoreText)).getText().toString().endsWith("总得分：" + total));
        SharedPreferences prefs = context.getSharedPreferences("GamePrefs", 0);
        // Coins rise by total / 100 in integer division on top of the starting 100: a total of
        // 4050 gives 140. The next level is unlocked.
        assertEquals(100 + total / 100, prefs.getInt("coins", 0));
        assertEquals(2, prefs.getInt("unlockedLevel", 1));

        // 分享 closes the dialog; a bomb bought on the won level pays nothing and finishes nothing.
        done.findViewById(R.id.shareButton).performClick();
        int score = game.getScore();
        click(R.id.bombItemButton);
        touch(3, 3);
        idle(1000);
        assertEquals(score, game.getScore());
        // The bomb still costs 50 coins even though the level is already won.
        assertEquals(100 + total / 100 - 50, prefs.getInt("coins", 0));
        // No new dialog was shown after the share click closed the won dialog.
        assertSame(done, ShadowDialog.getLatestDialog());

        done.findViewById(R.id.nextLevelButton).performClick();
        // Next level moves on to level 2, with a zero score, 22 moves and a target of 3960.
        assertEquals("第2关", text(R.id.levelTextView));
        assertEquals(0, game.getScore());
        assertEquals(22, game.getMovesLeft());
        assertEquals(3960, game.getTargetScore());
    }

    /** A manager on a written board whose view records what each step clears, fires and leaves. */
    private void engine(String... bottomRows) {
        cleared.clear();
        fired.clear();
        specialsAfterFirstFall = null;
        // This test class is the Listener. Its callbacks do nothing, so state is read from the
        // manager and the view hooks.
        gm = new GameManager(context, this);
        // The view's animation hooks are replaced by recording, and the view is never laid out or
        // drawn.
        gm.setGameView(new SweetGameView(context) {
            @Override
            public void animateRemoveMatches(List<Point> matches) {
                cleared.add(new HashSet<>(matches));
            }

            @Override
            public void animateSpecialClear(int type, int row, int col, List<Point> area) {
                fired.add(type);
            }

            @Override
            public void animateFall(int[][] board, int[][] fillSources) {
                // The grid is deep-copied only at the first fall. The copy shows the specials the
                // first clear created, before later cascades move or fire them.
                if (specialsAfterFirstFall == null) {
                    specialsAfterFirstFall = Arrays.stream(gm.getSpecialBlocks()).map(int[]::clone).toArray(int[][]::new);
                }
            }
        });
        // The board is written after the view is set, so the manager and the recorder see the same
        // layout.
        write(gm, bottomRows);
    }

    private void play(int r1, int c1, int r2, int c2) {
        // The swap must be accepted, and resolveBoard then runs the clears and cascades that the
        // hooks record.
        assertTrue(gm.trySwap(r1, c1, r2, c2));
        gm.resolveBoard();
    }

    @Test
    public void swapsThatMakeNoLineAreRefusedAndLeaveTheBoard() {
        engine(ONE_MOVE);
        // A deep copy, since the board's row arrays are changed in place.
        int[][] before = Arrays.stream(gm.getBoard()).map(int[]::clone).toArray(int[][]::new);
        assertFalse(gm.trySwap(7, 2, 7, 4)); // not neighbours
        assertFalse(gm.trySwap(7, 2, 6, 3)); // diagonal
        assertFalse(gm.trySwap(0, 0, 0, 1)); // no line
        // Adding -movesLeft leaves zero moves.
        gm.addMoves(-gm.getMovesLeft());
        assertFalse(gm.trySwap(7, 2, 7, 3)); // no move left
        assertTrue(Arrays.deepEquals(before, gm.getBoard()));
    }

    @Test
    public void lineClearsRefillsEveryCellAndCascadesIntoACombo() {
        engine(ONE_MOVE);
        play(7, 2, 7, 3);
        // The first clear is exactly the three 5s. The 4s from row 6 then fall beside the swapped
        // 4, so the second clear covers row 7 columns 1 to 3.
        assertEquals(cells((r, c) -> r == 7 && c < 3), cleared.get(0));
        assertTrue(cleared.get(1).containsAll(cells((r, c) -> r == 7 && c > 0 && c < 4)));
        assertTrue(gm.getCombo() >= 2);
        // The cascade pays double: at least 3 tiles × 20 for the first clear, plus 3 tiles × 20 ×
        // 2 for the second, which is 180.
        assertTrue(gm.getScore() >= 3 * 20 + 3 * 20 * 2);
        assertEquals(19, gm.getMovesLeft());
        for (int[] row : gm.getBoard()) {
            for (int value : row) {
                // Every cell has been refilled with a tile type from 1 to 5.
                assertTrue(value >= 1 && value <= 5);
            }
        }
    }

    @Test
    public void longLinesAndCrossingsMakeSpecials() {
        // Swapping the 5 at (6,2) down into (7,2) makes four 5s in row 7, which leaves type 1 on
        // the swapped cell.
        engine("..5.....", "55.5...."); // four in a row
        play(6, 2, 7, 2);
        assertEquals(1, specialsAfterFirstFall[7][2]);
        // Moving the 5 at (6,1) into (6,0) fills column 0 from row 4 to row 7. That gives type 2,
        // which falls to the bottom.
        engine("5.......", "5.......", ".5......", "5......."); // four in a column, then it falls
        play(6, 0, 6, 1);
        assertEquals(2, specialsAfterFirstFall[7][0]);
        // The swap makes row 7 columns 0 to 2 and column 2 rows 5 to 7 into lines that share
        // (7,2). The five cells clear together, and type 3 is left at the crossing.
        engine("..5.....", "..5.....", "55.5...."); // a row line crossing a column line
        play(7, 2, 7, 3);
        assertEquals(5, cleared.get(0).size());
        assertEquals(3, specialsAfterFirstFall[7][2]);
        // Five 5s in row 7 leave type 4 on the swapped cell.
        engine("..5.....", "55.55..."); // five
        play(6, 2, 7, 2);
        assertEquals(4, specialsAfterFirstFall[7][2]);
    }

    private void fire(int type, int row, int col, BiPredicate<Integer, Integer> area) {
        // The extra 5 at (4,7) is the only 5 off the line, because the base pattern uses only 1 to
        // 3. The special is placed on a cell of the line the move makes.
        engine(".......5", "........", ONE_MOVE[0], ONE_MOVE[1]);
        gm.getSpecialBlocks()[row][col] = type;
        play(7, 2, 7, 3);
        assertEquals(type, (int) fired.get(0));
        assertEquals(cells(area), cleared.get(0));
    }

    @Test
    public void clearedSpecialsFireAndTheBombItemClearsItsSquare() {
        // Type 1 clears the whole of row 7.
        fire(1, 7, 0, (r, c) -> r == 7);
        // Type 2 clears column 0 along with the line.
        fire(2, 7, 0, (r, c) -> c == 0 || r == 7 && c < 3);
        // Type 3 at (7,1) clears the 3x3 square around it, clipped at the bottom edge to rows 6
        // and 7, columns 0 to 2.
        fire(3, 7, 1, (r, c) -> r > 5 && c < 3);
        fire(4, 7, 0, (r, c) -> r == 7 && c < 3 || r == 4 && c == 7); // every 5
        // Base pattern only. A bomb in corner (0,7) is clipped to four cells. Moves stay at the
        // fresh manager's 20, since the bomb costs none.
        engine();
        gm.useBomb(0, 7);
        assertEquals(cells((r, c) -> r < 2 && c > 5), cleared.get(0));
        assertEquals(20, gm.getMovesLeft());
    }

    /**
     * The Listener callbacks are left empty, because these tests check state through the manager
     * and the recording view.
     */
    @Override
    public void onScoreChanged(int score) {
    }

    @Override
    public void onMovesChanged(int movesLeft) {
    }

    @Override
    public void onTargetScoreChanged(int targetScore) {
    }

    @Override
    public void onComboChanged(int combo) {
    }

    @Override
    public void onGameOver() {
    }

    @Override
    public void onLevelCompleted() {
    }
}
