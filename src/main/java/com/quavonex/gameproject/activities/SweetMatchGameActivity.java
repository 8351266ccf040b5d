/*
 * Runs one level of the match board: it builds a GameManager, hands it to the SweetGameView, and
 * copies the manager's score, moves, target and combo into the on-screen views through the
 * Listener callbacks. The coin balance and the highest unlocked level are stored in the
 * "GamePrefs" shared preferences. Coins are read on create and resume, and written on pause and
 * right after every spend or reward. Play moves from startLevel to a delayed game-over or
 * level-completed dialog, whose buttons restart, advance or finish the activity. Each booster
 * spends coins before it asks the manager for a bomb, a hint or an extra move.
 */
package com.quavonex.gameproject.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavonex.gameproject.R;
import com.quavonex.gameproject.views.SweetGameView;

import game.sweet.match.logic.GameManager;

public class SweetMatchGameActivity extends AppCompatActivity implements GameManager.Listener {

    /**
     * Coin prices of the three boosters; refreshHud prints them on the buttons, and each use
     * method checks and deducts the same constant.
     */
    private static final int BOMB_COST = 50;
    private static final int HINT_COST = 30;
    private static final int MOVE_COST = 40;
    private Button bombItemButton;
    /**
     * In-memory copy of the "coins" preference; every change in this class is saved at once,
     * onPause saves it again and onResume reads it back.
     */
    private int coins = 0;
    /**
     * Level number passed to GameManager.setLevel; it comes from the "level" intent extra or stays
     * 1, and only advanceLevel raises it.
     */
    private int currentLevel = 1;
    private SweetGameView gameView;

    private GameManager gameManager;

    private Button hintItemButton;

    private TextView levelText;
    private TextView movesText;

    private ImageButton pauseButton;

    private ProgressBar progressBar;
    private Button moveItemButton;

    private ImageButton closeButton;
    private TextView scoreText;
    private TextView targetScoreText;
    private TextView comboText;
    // Holds the result dialogs' one-second delay, so onDestroy can drop one still waiting.
    private final Handler handler = new Handler(Looper.getMainLooper());





    private void updateMovesLeft(int movesLeft) {
        movesText.setText(getString(R.string.moves_left, movesLeft));
    }

    private void updateScore(int score) {
        scoreText.setText(getString(R.string.score, score));
        // Percent of target, truncated and capped at 100: score 450 against target 1000 gives 45.
        // A target of 0 makes the float division Infinity (cast to Integer.MAX_VALUE, then capped
        // to 100) or NaN for score 0 (cast to 0).
        int progress = (int) ((score / (float) gameManager.getTargetScore()) * 100);
        progressBar.setProgress(Math.min(progress, 100));
    }

    private void updateTargetScore(int targetScore) {
        targetScoreText.setText(getString(R.string.target_score, targetScore));
    }


    /**
     * Dismisses the game-over dialog and replays the same level, since currentLevel is left as it
     * is.
     */
    private void retryLevel(Dialog d, View v) {
            d.dismiss();
            startLevel();

    }

    /**
     * The dialog is dismissed before finish() so its window is not left attached to a finishing
     * activity.
     */
    private void exitFromGameOver(Dialog d, View v) {
            d.dismiss();
            finish();
    }

    /**
     * The score given here is the total including the moves bonus, as built in
     * showLevelCompletedDialog.
     */
    private void shareScoreFromDialog(Dialog d, int score, View v) {
            d.dismiss();
            shareScore(score);

    }

    /**
     * advanceLevel raises currentLevel by one before starting, so completing level 3 leads to
     * level 4.
     */
    private void goToNextLevel(Dialog d, View v) {

            d.dismiss();
            advanceLevel();

    }

    private void restartLevel(Dialog d, View v) {

            d.dismiss();
            startLevel();

    }

    private void quitFromPause(Dialog d, View v) {

            d.dismiss();
            finish();
    }


    // 加载金币数量
    private void loadCoins() {
        // The default of 100 applies only while no "coins" key has been stored, so a first run
        // starts with 100 coins.
        coins = getSharedPreferences("GamePrefs", MODE_PRIVATE).getInt("coins", 100);
    }

    // 保存金币数量
    private void saveCoins() {
        // apply() writes in the background, so the call returns without waiting for the disk.
        getSharedPreferences("GamePrefs", MODE_PRIVATE)
                .edit()
                .putInt("coins", coins)
                .apply();
    }

    // 分享分数
    private void shareScore(int score) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // share_message receives the score first and the current level second.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_message, score, currentLevel));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_score)));
    }

    // 游戏结束对话框
    private void showGameOverDialog() {
        Dialog dialog = new Dialog(this);
        // The title feature has to be requested before setContentView, which is why it comes first
        // here and in the other dialogs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_game_over);
        // Not cancelable: back and outside taps are ignored, so the player must pick retry or
        // quit.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView scoreText = dialog.findViewById(R.id.scoreText);
        Button retryButton = dialog.findViewById(R.id.retryButton);
        Button quitButton = dialog.findViewById(R.id.quitButton);

        scoreText.setText(getString(R.string.final_score, gameManager.getScore()));

        retryButton.setOnClickListener(v -> retryLevel(dialog,v));

        quitButton.setOnClickListener(v -> exitFromGameOver(dialog,v));

        dialog.show();
    }

    // 关卡完成对话框
    private void showLevelCompletedDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_level_completed);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView scoreText = dialog.findViewById(R.id.scoreText);
        TextView movesLeftText = dialog.findViewById(R.id.movesLeftText);
        Button nextLevelButton = dialog.findViewById(R.id.nextLevelButton);
        Button shareButton = dialog.findViewById(R.id.shareButton);

        // The bonus is 10 points per remaining move and feeds only the shown total and the coin
        // reward; the manager's score is not changed. Example: 1250 points with 5 moves left gives
        // a bonus of 50 and a total of 1300.
        int baseScore = this.gameManager.getScore();
        int movesLeft = this.gameManager.getMovesLeft();
        int bonusPoints = movesLeft * 10;
        int totalScore = baseScore + bonusPoints;

        scoreText.setText(getString(R.string.level_score,
                baseScore, bonusPoints, totalScore));
        movesLeftText.setText(getString(R.string.moves_left, movesLeft));

        // 计算并添加金币奖励
        int coinsEarned = totalScore / 100; // 每100分获得1金币
        // Integer division drops the remainder, so 1300 earns 13 coins and 99 earns none. The
        // coins are saved immediately rather than waiting for onPause.
        coins += coinsEarned;
        saveCoins();

        // 更新关卡进度
            saveUnlockedLevel();


        nextLevelButton.setOnClickListener(v -> goToNextLevel(dialog,v));

        shareButton.setOnClickListener(v -> shareScoreFromDialog(dialog,totalScore,v));

        dialog.show();
    }

    // 暂停对话框
    private void showPauseDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pause);
        // Cancelable, unlike the other dialogs, so back or an outside tap works like resume.
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button resumeButton = dialog.findViewById(R.id.resumeButton);
        Button restartButton = dialog.findViewById(R.id.restartButton);
        Button quitButton = dialog.findViewById(R.id.quitButton);

        // Resume only closes the dialog and sends nothing to the manager.
        resumeButton.setOnClickListener(v -> dialog.dismiss());

        restartButton.setOnClickListener(v -> restartLevel(dialog,v));

        quitButton.setOnClickListener(v -> quitFromPause(dialog,v));

        dialog.show();
    }

    // 关卡开始对话框
    private void showLevelStartDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_level_start);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView levelInfo = dialog.findViewById(R.id.tv_level_info);
        TextView targetInfo = dialog.findViewById(R.id.tv_target_info);
        TextView movesInfo = dialog.findViewById(R.id.tv_moves_info);
        Button startButton = dialog.findViewById(R.id.btn_start);

        // Level, target and total moves are read from the manager after onCreate has called
        // setLevel.
        levelInfo.setText(getString(R.string.level, currentLevel));
        targetInfo.setText(getString(R.string.target_score, gameManager.getTargetScore()));
        movesInfo.setText(getString(R.string.total_moves, gameManager.getTotalMoves()));

        startButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Sets "unlockedLevel" to one past the finished level and never lowers it. With 3 stored,
     * finishing level 3 writes 4, while replaying level 2 leaves 3.
     */
    private void saveUnlockedLevel() {
        SharedPreferences sp = getSharedPreferences("GamePrefs", MODE_PRIVATE);
        int unlockedLevel = sp.getInt("unlockedLevel", 1);
        if (currentLevel >= unlockedLevel) {
            sp.edit().putInt("unlockedLevel", currentLevel + 1).apply();
        }
    }

    /**
     * Rewrites every HUD field from GameManager. Call it after setLevel or startGame so values
     * from the previous level are replaced.
     */
    private void refreshHud() {


        levelText.setText(getString(R.string.level, currentLevel));
        scoreText.setText(getString(R.string.score, gameManager.getScore()));
        comboText.setText(getString(R.string.combo, gameManager.getCombo()));
        movesText.setText(getString(R.string.moves_left, gameManager.getMovesLeft()));
        targetScoreText.setText(getString(R.string.target_score, gameManager.getTargetScore()));
        // Uses the same truncate-and-cap percent as updateScore, so the bar agrees whichever
        // method drew it last.
        int progress = (int) ((gameManager.getScore() / (float) gameManager.getTargetScore()) * 100);
        progressBar.setProgress(Math.min(progress, 100));
        bombItemButton.setText(getString(R.string.bomb_item, BOMB_COST));
        hintItemButton.setText(getString(R.string.hint_item, HINT_COST));
        moveItemButton.setText(getString(R.string.move_item, MOVE_COST));
    }

    /**
     * Coins are deducted and saved before bomb mode starts. With exactly 50 coins the purchase
     * succeeds and leaves 0; with 49 only the not-enough toast appears.
     */
    private void useBombItem() {
        if (coins >= BOMB_COST) {
            coins -= BOMB_COST;
            saveCoins();
            gameManager.activateBombMode();
            Toast.makeText(this, R.string.select_block_to_bomb, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_enough_coins, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the other two boosters, a successful hint shows no toast here.
     */
    private void useHintItem() {
        if (coins >= HINT_COST) {
            coins -= HINT_COST;
            saveCoins();
            gameManager.showHint();
        } else {
            Toast.makeText(this, R.string.not_enough_coins, Toast.LENGTH_SHORT).show();
        }
    }

    private void useMoveItem() {
        if (coins >= MOVE_COST) {
            coins -= MOVE_COST;
            saveCoins();
            // Each purchase adds exactly one move.
            gameManager.addMoves(1);
            Toast.makeText(this, R.string.move_added, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_enough_coins, Toast.LENGTH_SHORT).show();
        }
    }

    private void advanceLevel() {
        currentLevel++;
        startLevel();
    }

    /**
     * Must run after setContentView, because every lookup searches that layout. The listeners
     * reach gameManager only when tapped, after onCreate has created it.
     */
    private void bindViews() {
        // 游戏视图
        gameView = findViewById(R.id.gameView);
        levelText = findViewById(R.id.levelTextView);
        // 分数显示组件
        scoreText = findViewById(R.id.scoreTextView);
        comboText = findViewById(R.id.comboTextView);
        movesText = findViewById(R.id.movesTextView);
        targetScoreText = findViewById(R.id.targetScoreTextView);
        progressBar = findViewById(R.id.progressBar);
        pauseButton = findViewById(R.id.pauseButton);
        closeButton = findViewById(R.id.closeButton);
        bombItemButton = findViewById(R.id.bombItemButton);
        hintItemButton = findViewById(R.id.hintItemButton);
        moveItemButton = findViewById(R.id.moveItemButton);


        // 设置按钮点击事件
        pauseButton.setOnClickListener(v -> onPauseButtonClick(v));

        closeButton.setOnClickListener(v -> onCloseButtonClick(v));

        bombItemButton.setOnClickListener(v -> onBombButtonClick(v));

        hintItemButton.setOnClickListener(v -> onHintButtonClick(v));

        moveItemButton.setOnClickListener(v -> onMoveButtonClick(v));
    }

    private void onPauseButtonClick(View v) {
        showPauseDialog();
    }

    private void onCloseButtonClick(View v) {
        // Goes through onBackPressed, so the close button opens the pause dialog instead of
        // leaving.
        onBackPressed();
    }

    private void onBombButtonClick(View v) {
        useBombItem();
    }

    private void onHintButtonClick(View v) {
        useHintItem();
    }

    private void onMoveButtonClick(View v) {
        useMoveItem();
    }

    private void updateCombo(int combo) {
        comboText.setText(getString(R.string.combo, combo));
        // The scale animation plays only for a combo of 2 or more; 0 or 1 changes just the text.
        if (combo > 1) {
            Animation comboAnim = AnimationUtils.loadAnimation(this, R.anim.combo_scale);
            comboText.startAnimation(comboAnim);
        }
    }


    /**
     * Wrappers used as method references for the delayed posts in onGameOver and onLevelCompleted.
     */
    private void showGameOverDelayed() {
        showGameOverDialog();
    }

    private void showLevelCompletedDelayed() {
        showLevelCompletedDialog();
    }

    /**
     * Listener updates touch views, so they go through runOnUiThread, which runs at once on the UI
     * thread and posts the update from any other thread.
     */
    @Override
    public void onScoreChanged(int score) {
        runOnUiThread(() -> updateScore(score));
    }

    @Override
    public void onMovesChanged(int moves) {
        runOnUiThread(() -> updateMovesLeft(moves));
    }

    @Override
    public void onGameOver() {
        // Waits 1000 ms on the main-looper handler, so the dialog is built on the UI thread
        // whatever thread the callback came from.
        handler.postDelayed(this::showGameOverDelayed, 1000);
    }

    @Override
    public void onTargetScoreChanged(int targetScore) {
        runOnUiThread(() -> updateTargetScore(targetScore));
    }

    @Override
    public void onLevelCompleted() {
        handler.postDelayed(this::showLevelCompletedDelayed, 1000);
    }

    @Override
    public void onComboChanged(int combo) {
        runOnUiThread(() -> updateCombo(combo));
    }


    /**
     * Back opens the pause dialog. Within this class, finish() is called only from the quit
     * buttons of the pause and game-over dialogs.
     */
    @Override
    public void onBackPressed() {
        showPauseDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be set before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sweet_match_game);

        // 设置关卡

        Intent intent = getIntent();
        // Without a "level" extra, currentLevel keeps its initial value of 1.
        if (intent != null && intent.hasExtra("level")) {
            currentLevel = intent.getIntExtra("level", 1);

        }

        // Coins are loaded and views are bound before the manager exists, because refreshHud and
        // the boosters read both.
        loadCoins();
        bindViews();

        // The activity serves as both context and Listener. setLevel runs before the view and the
        // HUD read the manager, and startGame is not called here; only startLevel calls it.
        gameManager = new GameManager(this, this);
        gameManager.setLevel(currentLevel);
        gameView.setGameManager(gameManager);

        refreshHud();

        showLevelStartDialog();
    }

    /**
     * Shared by retry, restart and next level. It runs setLevel, then startGame, then refreshHud,
     * so the HUD drops values from the previous round.
     */
    private void startLevel() {
        gameManager.setLevel(currentLevel);
        gameManager.startGame();
        refreshHud();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the balance whenever the screen leaves the foreground.
        saveCoins();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads coins on return, so a balance saved elsewhere in the app under the same key
        // replaces the in-memory copy.
        loadCoins();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A result dialog still waiting would be shown on a closed screen.
        handler.removeCallbacksAndMessages(null);
    }
}
