/*
 * Drives the three timed game screens through Robolectric on a paused main looper, moving the
 * clock forward with idle and tapping the board with synthetic touches. Each test starts a screen
 * and taps start in its opening dialog, then leaves and returns. It then scores by writing a known
 * 4x4 board into CuteGameView's private arrays through reflection and dragging one tile onto its
 * neighbour, and lets the round clock run out. The helpers read labels, the newest dialog and the
 * GameScores preferences, so the tests depend on those ids, texts and field names staying as they
 * are. Dialog buttons must be clicked in the order a player would use, because each helper acts on
 * whichever dialog was shown last.
 */
package com.quavonex.gameproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimedBoardsTest {

    // No run of three; swapping (0,2) with (0,3) lines up three 1s in row 0, and swapping
    // (1,0) with (1,1) lines up nothing.
    private static final int[][] BOARD = {{1, 1, 2, 1}, {3, 4, 5, 6}, {2, 3, 4, 5}, {4, 5, 6, 2}};

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; the round
     * timers and animations in these tests advance only through calls like this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads a private field by reflection, and a renamed field fails with NoSuchFieldException;
     * arrays come back by reference, so writing to them changes the live board.
     */
    private static Object field(CuteGameView v, String name) throws Exception {
        Field f = CuteGameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(v);
    }

    /**
     * Overwrites the live tile and special arrays in place with BOARD and clears every special
     * flag; it assumes a board of at least 4x4 and neither redraws nor notifies the view.
     */
    private static void writeBoard(CuteGameView v) throws Exception {
        int[][] tiles = (int[][]) field(v, "tiles");
        boolean[][] special = (boolean[][]) field(v, "special");
        for (int r = 0; r < 4; r++) {
            System.arraycopy(BOARD[r], 0, tiles[r], 0, 4);
            Arrays.fill(special[r], false);
        }
    }

    /** The x of a column's centre on the 4x4 board. */
    private static float centreX(View v, int col) {
        // The board is a centred square 80% of the smaller side, cut into four cells; for a
        // 720x1000 view, size is 576, the left margin 72 and column 1's centre 72 + 1.5 × 144 =
        // 288.
        float size = Math.min(v.getWidth(), v.getHeight()) * 0.8f;
        return (v.getWidth() - size) / 2 + (col + 0.5f) * size / 4;
    }

    /**
     * Sends one touch at the centre of cell (row, col), using the same vertical layout that
     * centreX uses horizontally; the event is recycled once dispatched because obtain draws it
     * from a shared pool.
     */
    private static void touch(View v, int action, int row, int col) {
        float size = Math.min(v.getWidth(), v.getHeight()) * 0.8f;
        MotionEvent e = MotionEvent.obtain(0, 0, action, centreX(v, col),
                (v.getHeight() - size) / 2 + (row + 0.5f) * size / 4, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Leaves the screen for longer than any round and comes back: the clock holds, then runs on. */
    private static void leaveAndComeBack(ActivityController<?> screen) {
        // 200 s outlasts both the 60 s and the 120 s rounds, so a clock that kept counting while
        // paused would have ended the round before resume.
        screen.pause();
        idle(200_000);
        screen.resume();
    }

    /** Drags one cell onto another and waits out the swap and removal animations (300 ms each). */
    private static void drag(View v, int r1, int c1, int r2, int c2) {
        // Only down and up are sent, with no move between, so the view must take the swap from
        // where the finger lifts; 700 ms covers both 300 ms animations with 100 ms to spare.
        touch(v, MotionEvent.ACTION_DOWN, r1, c1);
        touch(v, MotionEvent.ACTION_UP, r2, c2);
        idle(700);
    }

    /** Clears three tiles (30 points) with a real swap on the board. */
    private static CuteGameView scoreBySwap(Activity a) throws Exception {
        // Writing BOARD first fixes the outcome: swapping (0,2) with (0,3) lines up three 1s in
        // row 0, worth 30 points.
        CuteGameView v = a.findViewById(R.id.game_view);
        writeBoard(v);
        drag(v, 0, 2, 0, 3);
        return v;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int score(Activity a) {
        // Strips the label's prefix and parses the rest; a label in any other form throws
        // NumberFormatException.
        return Integer.parseInt(text(a, R.id.tv_score).substring("分数: ".length()));
    }

    private static AlertDialog alert() {
        // Casts the newest dialog, so this throws ClassCastException when that dialog is not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titleAndMessage(AlertDialog d) {
        // Joins title and message with | so that a single assertEquals checks both.
        return text(d, androidx.appcompat.R.id.alertTitle) + "|" + text(d, android.R.id.message);
    }

    private static void positive(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the click posted for the current moment, such as the next dialog,
        // before the test reads it.
        idle(0);
    }

    private static void clickStart() {
        // Assumes that the start dialog is the newest one shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
    }

    private static int stored(Activity a, String key) {
        // -1 marks a missing key, which tells an unsaved score apart from a stored 0.
        return a.getSharedPreferences("GameScores", Context.MODE_PRIVATE).getInt(key, -1);
    }

    /** Follows the leaderboard intent the screen started and checks both scores and the highlight. */
    private static void checkLeaderboard(Activity from, String mode, int shownId, int otherId, int best) {
        // Robolectric records the started intent instead of launching it, so the test builds
        // LeaderboardActivity from that intent by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class, shadowOf(intent).getIntentClass());
        assertEquals(mode, intent.getStringExtra("game_mode"));
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
        int orange = board.getColor(android.R.color.holo_orange_light);
        TextView shown = board.findViewById(shownId);
        TextView other = board.findViewById(otherId);
        assertEquals(String.valueOf(best), shown.getText().toString());
        // Each test begins with empty preferences, so the other mode's score reads 0.
        assertEquals("0", other.getText().toString());
        assertEquals(orange, shown.getCurrentTextColor());
        assertNotEquals(orange, other.getCurrentTextColor());
    }

    @Test
    public void cuteRoundTimesOutOrCompletesAndRetryCountsFromZero() throws Exception {
        ActivityController<CuteMatchGameActivity> screen = Robolectric.buildActivity(CuteMatchGameActivity.class).setup();
        CuteMatchGameActivity a = screen.get();
        // setup() brings the activity to resumed, and the round opens with a start dialog that
        // gives the level and target.
        Dialog start = ShadowDialog.getLatestDialog();
        assertEquals("关卡 1", text(start, R.id.tv_level_info));
        assertEquals("目标分数: 500", text(start, R.id.tv_target_info));
        clickStart();
        // The round must still be running after pause and resume, because the 30-point swap
        // further down depends on it.
        leaveAndComeBack(screen);

        CuteGameView v = a.findViewById(R.id.game_view);
        writeBoard(v);
        // Swapping (1,0) with (1,1) makes no match, so the tiles travel out and back.
        touch(v, MotionEvent.ACTION_DOWN, 1, 0);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        // The model is swapped first, so each tile sets out from the other's slot.
        RectF[][] rects = (RectF[][]) field(v, "cellRects");
        // These checks run before any idle, so the rects sit at the start of the swap animation;
        // each must be within 20 px.
        assertEquals(centreX(v, 1), rects[1][0].centerX(), 20);
        assertEquals(centreX(v, 0), rects[1][1].centerX(), 20);
        idle(700);
        // After 700 ms the refused swap has been undone: (1,0) holds BOARD's 3 again and no points
        // were given.
        assertEquals(3, ((int[][]) field(v, "tiles"))[1][0]);
        assertEquals("分数: 0", text(a, R.id.tv_score));
        scoreBySwap(a);
        assertEquals("分数: 30", text(a, R.id.tv_score));

        // A line of filled and outlined tiles is no match: the only such swap is refused and, as no
        // move is left, the board is dealt again with the score kept.
        idle(2_000); // lets any chain of the refilled row settle
        // The score is read only after settling, so the reshuffle can be compared against it.
        int kept = v.getScore();
        writeBoard(v);
        ((boolean[][]) field(v, "special"))[0][3] = true;
        int toasts = ShadowToast.shownToastCount();
        drag(v, 0, 2, 0, 3);
        // Exactly one toast appears, and it is the reshuffle notice.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("没有可消除的砖块，重置面板", ShadowToast.getTextOfLatestToast());
        assertEquals(kept, v.getScore());
        assertEquals("分数: " + kept, text(a, R.id.tv_score));

        // 60 s ends the round; the score is far below the 500 target, so the time-up alert shows.
        idle(60_000);
        AlertDialog timeUp = alert();
        assertEquals("游戏结束|时间到！\n分数: " + score(a) + "\n目标分数: 500", titleAndMessage(timeUp));
        positive(timeUp); // 重试
        // Retry clears the label at once, before start is clicked again.
        assertEquals("分数: 0", text(a, R.id.tv_score));
        clickStart();
        // Without reset() clearing the view's score this reports the last round's total plus 30.
        scoreBySwap(a);
        assertEquals("分数: 30", text(a, R.id.tv_score));

        idle(2_000); // lets any chain or reshuffle of the refilled row settle
        // 480 + 30 = 510 reaches the 500 target, so when the clock runs out the round counts as
        // completed.
        v.setScore(480);
        scoreBySwap(a);
        assertEquals("分数: 510", text(a, R.id.tv_score));
        idle(60_000);
        AlertDialog done = alert();
        assertEquals("恭喜|你完成了当前关卡！\n分数: " + score(a), titleAndMessage(done));
        positive(done); // 下一关
        // Next level resets the score and raises the target from 500 to 800, both on screen and in
        // the new start dialog.
        assertEquals("分数: 0", text(a, R.id.tv_score));
        assertEquals("关卡: 2", text(a, R.id.tv_level));
        assertEquals("目标: 800", text(a, R.id.tv_target));
        assertEquals("目标分数: 800", text(ShadowDialog.getLatestDialog(), R.id.tv_target_info));
    }

    @Test
    public void forestPauseRestartsFullMinuteThenStoresHighScoreForLeaderboard() throws Exception {
        ActivityController<ForestMatchGameActivity> screen = Robolectric.buildActivity(ForestMatchGameActivity.class).setup();
        ForestMatchGameActivity a = screen.get();
        assertEquals("关卡 1", text(ShadowDialog.getLatestDialog(), R.id.tv_level_info));
        clickStart();
        leaveAndComeBack(screen);
        scoreBySwap(a);
        assertEquals("分数: 30", text(a, R.id.tv_score));

        ProgressBar progress = a.findViewById(R.id.progress_bar);
        // 9.5 s into the round the bar reads 50.
        idle(9_500);
        assertEquals(50, progress.getProgress());
        a.findViewById(R.id.btn_pause).performClick();
        AlertDialog pause = alert();
        assertEquals("游戏暂停|当前分数: " + score(a), titleAndMessage(pause));
        // Ninety seconds in the pause dialog leave the bar unchanged, so the clock is held while
        // paused.
        idle(90_000);
        assertEquals(50, progress.getProgress());
        positive(pause); // 继续
        // On continue the bar reads 60 and the round then runs a full 60 s more: at 59.5 s the
        // pause alert is still the newest dialog, and 1 s later the time-up alert replaces it.
        assertEquals(60, progress.getProgress());
        idle(59_500);
        assertSame(pause, ShadowDialog.getLatestDialog());
        idle(1_000);

        // Preferences start empty, so this first score is both the best and a new record, saved
        // under forest_game_high_score.
        int best = score(a);
        assertEquals("游戏结束|时间到！\n分数: " + best + "\n目标分数: 500\n最高分: " + best + "\n恭喜！新纪录！",
                titleAndMessage(alert()));
        assertEquals(best, stored(a, "forest_game_high_score"));
        positive(alert()); // 重试
        assertEquals("分数: 0", text(a, R.id.tv_score));
        clickStart();
        scoreBySwap(a);
        assertEquals("分数: 30", text(a, R.id.tv_score));

        // The leaderboard is opened mid-round after retry and must show the stored best from the
        // first round, not the current 30.
        a.findViewById(R.id.btn_leaderboard).performClick();
        checkLeaderboard(a, "forest_game", R.id.tv_forest_game_score, R.id.tv_time_challenge_score, best);
    }

    @Test
    public void timeChallengeContinueKeepsTimeLeftRecordsHighScoreAndPlayAgainCountsFromZero() throws Exception {
        ActivityController<TimeChallengeGameActivity> screen = Robolectric.buildActivity(TimeChallengeGameActivity.class).setup();
        TimeChallengeGameActivity a = screen.get();
        // The start dialog shows the stored best, which is 0 on empty preferences.
        assertEquals("最高分: 0", text(ShadowDialog.getLatestDialog(), R.id.tv_high_score_info));
        clickStart();
        leaveAndComeBack(screen);
        scoreBySwap(a);
        assertEquals("分数: 30", text(a, R.id.tv_score));
        // The best label follows the score live, before any round ends.
        assertEquals("最高分: 30", text(a, R.id.tv_high_score));

        idle(19_500);
        // 120 s less 19.5 s leaves 100.5 s, shown as 100.
        assertEquals("时间: 100秒", text(a, R.id.tv_time_left));
        a.findViewById(R.id.btn_pause).performClick();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertEquals("当前分数: " + score(a), text(pause, R.id.tv_current_score));
        idle(30_000);
        // 30 s in the pause dialog do not move the clock.
        assertEquals("时间: 100秒", text(a, R.id.tv_time_left));
        pause.findViewById(R.id.btn_continue).performClick();
        // Continue keeps the 100 s that were left instead of restarting: 99.5 s later 1 s remains
        // with no other dialog shown, and 1 s more ends the round.
        idle(99_500);
        assertEquals("时间: 1秒", text(a, R.id.tv_time_left));
        assertSame(pause, ShadowDialog.getLatestDialog());
        idle(1_000);

        int best = score(a);
        Dialog over = ShadowDialog.getLatestDialog();
        assertEquals("你的得分: " + best, text(over, R.id.tv_final_score));
        assertEquals("最高记录: " + best, text(over, R.id.tv_high_score));
        // The new-record line is visible because nothing was stored before.
        assertEquals(View.VISIBLE, over.findViewById(R.id.tv_new_record).getVisibility());
        assertEquals(best, stored(a, "time_challenge_high_score"));

        over.findViewById(R.id.btn_play_again).performClick();
        // The test swaps without clicking start, so play again must put a fresh 120 s round at
        // zero straight into play.
        assertEquals("分数: 0", text(a, R.id.tv_score));
        assertEquals("时间: 120秒", text(a, R.id.tv_time_left));
        scoreBySwap(a);
        assertEquals("分数: 30", text(a, R.id.tv_score));

        // 120 s ends the second round; the leaderboard button is taken from its game-over dialog,
        // and the expected best is whatever was stored.
        idle(120_000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_leaderboard).performClick();
        checkLeaderboard(a, "time_challenge", R.id.tv_time_challenge_score, R.id.tv_forest_game_score,
                stored(a, "time_challenge_high_score"));
    }
}
