/*
 * Runs a timed, levelled match round around CuteGameView, which pushes score changes into this
 * activity through onScoreChanged. Each level passes through a start dialog, a one-second tick
 * chain on timerHandler, and then a pass or fail dialog that leads to the next level, a retry or
 * an exit. The fields score, timeLeft, level, targetScore and timerRunning are shared state that
 * the dialogs, the tick and the lifecycle callbacks all read and change. The best score is kept in
 * the same SharedPreferences file and key that LeaderboardActivity reads.
 */
package com.quavonex.gameproject;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;

/**
 * Runs one timed round per level. The countdown only runs between the start-dialog button and
 * time-out or pause. The score reported by CuteGameView is checked against targetScore when time
 * runs out.
 */
public class ForestMatchGameActivity extends AppCompatActivity implements CuteGameView.ScoreListener {

    private CuteGameView gameView;
    private ProgressBar progressBar;
    private TextView scoreView, levelView, targetView;
    private ImageButton closeButton, pauseButton;
    private Button leaderboardButton;

    private int score = 0;
    /**
     * Counts whole seconds left in the round and is also the progress bar value, because
     * startTimer sets the bar maximum to 60.
     */
    private int timeLeft = 60; // 60秒倒计时
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable;
    // True while the countdown runs (not behind the pause dialog), so onResume posts the tick again.
    private boolean timerRunning;

    private int level = 1;
    /**
     * Level 1 target, which startNextLevel later replaces with 500 + (level - 1) * 300.
     */
    private int targetScore = 500;
    
    // SharedPreferences for high score
    private static final String PREFS_NAME = "GameScores";
    /**
     * Must match FOREST_GAME_KEY in LeaderboardActivity, and PREFS_NAME must match too, or the
     * leaderboard will not show this score.
     */
    private static final String HIGH_SCORE_KEY = "forest_game_high_score";
    private int highScore = 0;
    
    // Dialog references
    private Dialog levelStartDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_forest_match_game);

        gameView = findViewById(R.id.game_view);
        progressBar = findViewById(R.id.progress_bar);
        scoreView = findViewById(R.id.tv_score);
        levelView = findViewById(R.id.tv_level);
        targetView = findViewById(R.id.tv_target);
        closeButton = findViewById(R.id.btn_close);
        pauseButton = findViewById(R.id.btn_pause);
        leaderboardButton = findViewById(R.id.btn_leaderboard);

        // The score listener is registered before any round starts, so every score the view
        // reports reaches the score field and label.
        gameView.setScoreUpdateListener(this);
        
        // Load high score
        loadHighScore();
        // Both labels are filled before the start dialog appears, so the screen shows score 0,
        // level 1 and target 500 from the start.
        updateScoreText();
        updateLevelInfo();

        closeButton.setOnClickListener(v -> onBackPressed());
        pauseButton.setOnClickListener(v -> pauseGame());
        leaderboardButton.setOnClickListener(v -> openLeaderboard());
        
        // Show level start dialog
        showLevelStartDialog();

        // 定时器逻辑
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick takes away one second and then updates the bar. The tick that brings
                // timeLeft to 0 ends the round.
                timeLeft--;
                progressBar.setProgress(timeLeft);
                // The test is <= and not ==, so the round still ends if timeLeft has somehow
                // dropped below zero.
                if (timeLeft <= 0) {
                    // 时间到，游戏结束
                    onGameOver();
                } else {
                    // The runnable posts itself again, so one tick runs per second until time runs
                    // out or stopTimer removes the pending post.
                    timerHandler.postDelayed(this, 1000);
                }
            }
        };
        // 不启动计时器，等待玩家点击开始按钮
    }

    // 返回按钮确认退出
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
            .setTitle("确认退出")
            .setMessage("确定要退出当前游戏吗？")
            .setPositiveButton("确定", (dialog, which) -> finish())
            .setNegativeButton("取消", null)
            .show();
    }

    @Override
    public void onScoreChanged(int newScore) {
        score = newScore;
        updateScoreText();
    }

    private void updateScoreText() {
        // runOnUiThread runs the update at once on the main thread and posts it from any other
        // thread, so the score callback can come from either.
        runOnUiThread(() -> scoreView.setText("分数: " + score));
    }
    
    private void loadHighScore() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns 0 when no best score has been saved yet.
        highScore = prefs.getInt(HIGH_SCORE_KEY, 0);
    }
    
    private void saveHighScore() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(HIGH_SCORE_KEY, highScore);
        // apply() writes to disk in the background, so this call does not block the UI thread.
        editor.apply();
    }
    
    private boolean updateHighScore() {
        // The comparison is strict, so equalling the best score is not a new record. For example,
        // a score of 500 against a best of 500 returns false and saves nothing.
        if (score > highScore) {
            highScore = score;
            saveHighScore();
            return true; // 新纪录
        }
        return false;
    }
    
    private void updateLevelInfo() {
        levelView.setText("关卡: " + level);
        targetView.setText("目标: " + targetScore);
    }
    
    private void showLevelStartDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_forest_level_start, null);
        
        // The dialog cannot be cancelled, so the start button is its only way out, and that button
        // always starts the countdown.
        levelStartDialog = new AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create();
        
        // Set transparent background
        levelStartDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        TextView tvLevelInfo = dialogView.findViewById(R.id.tv_level_info);
        TextView tvTargetInfo = dialogView.findViewById(R.id.tv_target_info);
        Button btnStart = dialogView.findViewById(R.id.btn_start);
        
        tvLevelInfo.setText("关卡 " + level);
        tvTargetInfo.setText("目标分数: " + targetScore);
        
        // The click dismisses the dialog first and then starts a fresh 60-second countdown.
        btnStart.setOnClickListener(v -> {
            levelStartDialog.dismiss();
            // Start the timer after user clicks start
            startTimer();
        });
        
        levelStartDialog.show();
    }
    
    private void startTimer() {
        // 重置倒计时
        timeLeft = 60;
        // Setting the maximum to 60, the same value as the reset timeLeft, makes the bar empty in
        // step with the countdown.
        progressBar.setMax(60);
        progressBar.setProgress(timeLeft);
        // 开始计时器
        timerHandler.postDelayed(timerRunnable, 1000);
        // The flag is set after the first tick is posted, so a later onPause and onResume pair
        // knows to post the tick again.
        timerRunning = true;
    }
    
    private void stopTimer() {
        // Only removes the pending tick. It leaves timerRunning unchanged, which is what lets
        // onResume tell a lifecycle pause apart from a pause the user chose.
        timerHandler.removeCallbacks(timerRunnable);
    }
    
    private void pauseGame() {
        // The flag is cleared so that onResume does not restart the countdown while the pause
        // dialog is showing.
        stopTimer(); // Pause the timer
        timerRunning = false;
        showPauseDialog();
    }
    
    private void showPauseDialog() {
        new AlertDialog.Builder(this)
            .setTitle("游戏暂停")
            .setMessage("当前分数: " + score)
            .setPositiveButton("继续", (dialog, which) -> {
                // User chose to continue
                startTimer(); // Restart the countdown
            })
            .setNegativeButton("退出", (dialog, which) -> {
                // User chose to exit
                finish();
            })
            .setCancelable(false)
            .show();
    }
    
    /**
     * Reached from the tick once timeLeft is no longer positive. Clearing timerRunning stops
     * onResume from posting ticks after the round has ended.
     */
    private void onGameOver() {
        stopTimer();
        timerRunning = false;
        
        // Check if level is completed
        if (score >= targetScore) {
            // Level completed
            showLevelCompleteDialog();
        } else {
            // Game over
            showGameOverDialog();
        }
    }
    
    private void showLevelCompleteDialog() {
        // 更新最高分
        updateHighScore();
        
        // 显示关卡完成对话框
        new AlertDialog.Builder(this)
            .setTitle("恭喜")
            .setMessage("你完成了当前关卡！\n分数: " + score + 
                      "\n最高分: " + highScore)
            .setPositiveButton("下一关", (dialog, which) -> {
                // The level advances before the dialog is built, so the dialog shows the new level
                // number and target.
                startNextLevel();
                showLevelStartDialog();
            })
            .setNegativeButton("返回", (dialog, which) -> {
                finish();
            })
            .setCancelable(false)
            .show();
    }
    
    private void showGameOverDialog() {
        // 更新最高分
        boolean isNewRecord = updateHighScore();
        
        // 显示游戏结束对话框
        String message = "时间到！\n分数: " + score + 
                        "\n目标分数: " + targetScore +
                        "\n最高分: " + highScore;
        
        if (isNewRecord) {
            message += "\n恭喜！新纪录！";
        }
        
        new AlertDialog.Builder(this)
            .setTitle("游戏结束")
            .setMessage(message)
            .setPositiveButton("重试", (dialog, which) -> {
                // A retry keeps the current level and target and clears only the score and the
                // board.
                restartLevel();
                showLevelStartDialog();
            })
            .setNegativeButton("返回", (dialog, which) -> {
                finish();
            })
            .setNeutralButton("排行榜", (dialog, which) -> {
                openLeaderboard();
            })
            .setCancelable(false)
            .show();
    }
    
    private void startNextLevel() {
        // The target grows by 300 per level: level 2 needs 800 and level 3 needs 1100.
        level++;
        score = 0; // 重置收集的分数
        // 提高每关的目标分数
        targetScore = 500 + (level - 1) * 300;
        
        updateScoreText();
        updateLevelInfo();
        
        // 重置游戏板
        gameView.reset();
    }
    
    /**
     * Leaves level and targetScore unchanged, so the start dialog shown after this asks for the
     * same target again.
     */
    private void restartLevel() {
        // 重置当前关卡
        score = 0;
        updateScoreText();
        
        // 重置游戏板
        gameView.reset();
        // 计时器将在用户点击开始按钮后启动
    }
    
    private void openLeaderboard() {
        // The mode string "forest_game" is what LeaderboardActivity.highlightMode compares against
        // to highlight this game's score.
        LeaderboardActivity.startActivity(this, "forest_game");
    }

    @Override
    public void onPause() {
        // The stop below cancels the pending tick while the activity is hidden, but timeLeft keeps
        // its value.
        super.onPause();
        // Stop the timer when the activity is paused; onResume starts it again
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (timerRunning) {
            // The tick is posted again with the remaining timeLeft and no reset, so the round
            // continues from where it stopped.
            timerHandler.postDelayed(timerRunnable, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so the handler does not run the runnable after the activity is
        // destroyed.
        stopTimer();
    }
}
