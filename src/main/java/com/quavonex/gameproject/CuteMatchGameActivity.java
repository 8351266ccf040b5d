/*
 * Runs a timed match-game level screen in which a level-start dialog's button starts a 60-second
 * countdown, while the game view reports score changes through the ScoreListener callback. The
 * countdown is a Runnable that reposts itself on a Handler once per second, and timerRunning lets
 * pause and resume remove and repost it. When time reaches zero the score is compared with the
 * level's target. A result dialog then either advances the level or restarts it, and both paths go
 * back to the start dialog.
 */
package com.quavonex.gameproject;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;

public class CuteMatchGameActivity extends AppCompatActivity
        implements CuteGameView.ScoreListener {

    private int score = 0;
    private TextView scoreView;
    /**
     * Seconds remaining, which also serve as the progress bar value because startCountdown sets
     * the bar's max to 60.
     */
    private int timeLeft = 60;
    private ProgressBar progressBar;
    private Handler handler = new Handler();
    private Runnable timerRunnable;
    // True from the start button until time runs out, so onResume knows to post the tick again.
    private boolean timerRunning;

    private CuteGameView gameView;

    private int level = 1;
    /**
     * Level 1 target; advanceToNextLevel recomputes it from the level number.
     */
    private int targetScore = 500;
    private TextView levelView, targetView;
    private Dialog levelStartDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_cute_match_game);

        gameView = findViewById(R.id.game_view);
        progressBar = findViewById(R.id.progress_bar);
        scoreView = findViewById(R.id.tv_score);
        levelView = findViewById(R.id.tv_level);
        targetView = findViewById(R.id.tv_target);

        gameView.setScoreUpdateListener(this);
        updateScoreText();
        updateLevelInfo();

        // The dialog may open before timerRunnable is assigned, because the countdown only starts
        // when its button is clicked, after onCreate has returned.
        showLevelStartDialog(); // 显示关卡开始弹窗

        // Each tick decrements and then updates the bar, and reposts itself only while time
        // remains. For example, the 60th tick brings timeLeft to 0, so the chain stops and
        // checkResult decides the outcome.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                timeLeft--;
                progressBar.setProgress(timeLeft);
                if (timeLeft <= 0) {
                    checkResult();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCountdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending tick so the clock does not run down while the screen is paused;
        // onResume posts it again.
        stopCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (timerRunning) {
            // A full one-second delay is posted again, so part of a second that passed before the
            // pause is not counted.
            handler.postDelayed(timerRunnable, 1000);
        }
    }

    private void startCountdown() {
        // Every level start, including a retry, resets the clock to the full 60 seconds.
        timeLeft = 60;
        progressBar.setMax(60);
        progressBar.setProgress(timeLeft);
        handler.postDelayed(timerRunnable, 1000);
        timerRunning = true;
    }

    private void stopCountdown() {
        handler.removeCallbacks(timerRunnable);
    }

    private void checkResult() {
        stopCountdown();
        // Cleared so that onResume does not restart ticks while a result dialog is showing.
        timerRunning = false;
        if (score >= targetScore) {
            showLevelCompleteDialog();
        } else {
            showTimeUpDialog();
        }
    }
    private void advanceToNextLevel() {
        level++;
        score = 0;
        // 更新目标分数：每关增加 +300
        targetScore = 500 + (level - 1) * 300;
        updateScoreText();
        updateLevelInfo();
        gameView.reset();
    }

    private void restartLevel() {
        // A retry keeps the current level and target and only zeroes the score.
        score = 0;
        updateScoreText();
        gameView.reset();
    }
    private void showLevelCompleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle("恭喜")
                .setMessage("你完成了当前关卡！\n分数: " + score)
                .setPositiveButton("下一关", (dialog, which) -> {
                    advanceToNextLevel();
                    showLevelStartDialog();
                })

                .setNegativeButton("返回", (dialog, which) -> {
                    // This opens StartActivity explicitly and finishes, so the game screen does
                    // not stay on the back stack.
                    startActivity(new Intent(this, StartActivity.class));
                    finish();
                })
                .setCancelable(false)
                .show();
    }
    private void showTimeUpDialog() {
        new AlertDialog.Builder(this)
                .setTitle("游戏结束")
                .setMessage("时间到！\n分数: " + score + "\n目标分数: " + targetScore)
                .setPositiveButton("重试", (dialog, which) -> {
                    restartLevel();
                    showLevelStartDialog();
                })
                .setNegativeButton("返回", (dialog, which) -> {
                    startActivity(new Intent(this, StartActivity.class));
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onScoreChanged(int score) {
        // The incoming value replaces the stored score as a running total rather than being added
        // to it.
        this.score = score;
        updateScoreText();
    }

    private void updateScoreText() {
        // Posted through runOnUiThread so the text reaches the view on the UI thread even if the
        // listener is called from another thread.
        runOnUiThread(() -> scoreView.setText("分数: " + score));
    }

    private void updateLevelInfo() {
        levelView.setText("关卡: " + level);
        targetView.setText("目标: " + targetScore);
    }

    private void showLevelStartDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_level_start, null);

        levelStartDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // Colour 0 is fully transparent, so only the inflated layout's own background shows.
        levelStartDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView levelInfo = dialogView.findViewById(R.id.tv_level_info);
        TextView targetInfo = dialogView.findViewById(R.id.tv_target_info);
        Button btnStart = dialogView.findViewById(R.id.btn_start);

        levelInfo.setText("关卡 " + level);
        targetInfo.setText("目标分数: " + targetScore);

        // This button is the only caller of startCountdown, so no time runs until the player
        // dismisses the dialog.
        btnStart.setOnClickListener(v -> {
            levelStartDialog.dismiss();
            startCountdown();
        });

        levelStartDialog.show();
    }
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("确认退出")
                .setMessage("确定要退出当前游戏吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    exitGame();
                })
                .setNegativeButton("取消", null)
                .show();
    }
    /**
     * Unlike the result dialogs' return buttons, this only finishes and does not start
     * StartActivity.
     */
    private void exitGame() {
        finish();
    }
}
