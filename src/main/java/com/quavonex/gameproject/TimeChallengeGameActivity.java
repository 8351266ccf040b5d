/*
 * Runs a 120-second timed round over a CuteGameView. A one-second Handler tick counts timeLeft
 * down and drives the progress bar, while CuteGameView reports score changes through
 * onScoreChanged. A round starts only from a dialog button (start, restart or play again), and
 * each of these calls startTimer. Pausing, running out of time and leaving the foreground all
 * remove the pending tick, and the timerRunning flag decides whether onResume posts it again. The
 * best score is kept in the GameScores preferences and is raised and saved the moment a live score
 * passes it.
 */
package com.quavonex.gameproject;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
 * 限时挑战模式Activity
 */
public class TimeChallengeGameActivity extends AppCompatActivity implements CuteGameView.ScoreListener {
    /**
     * Time-limited mode: a 120-second countdown; the score arrives from CuteGameView through
     * ScoreListener.
     */
    private static final String HIGH_SCORE_KEY = "time_challenge_high_score";

    private CuteGameView gameView;
    private TextView scoreText;
    private TextView timeText;
    private TextView highScoreText;
    /**
     * Has a maximum of 120 and shows the seconds remaining, so it empties as the round runs.
     */
    private ProgressBar progressBar; // 进度条

    private ImageButton closeButton;
    private ImageButton pauseButton;

    private int score = 0;
    /**
     * Only startTimer sets this back to 120. Continuing after a pause keeps the current value.
     */
    private int timeLeft = 120;
    /**
     * Created while the activity is constructed on the main thread, so every tick runs there and
     * can touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Each post produces exactly one tick, and the tick posts itself again until time runs out.
     */
    private Runnable timerRunnable;
    /**
     * True while the countdown runs (not behind the pause or game-over dialog), so onResume posts
     * the tick that onPause removed.
     */
    private boolean timerRunning;

    private Dialog startDialog; // 开始游戏对话框

    private static final String PREFS_NAME = "GameScores";

    /**
     * Loaded in onCreate and raised during play by onScoreChanged. It is never lowered.
     */
    private int highScore = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_time_challenge_game);

        // 初始化UI组件
        gameView = findViewById(R.id.game_view);
        progressBar = findViewById(R.id.progress_bar);
        scoreText = findViewById(R.id.tv_score);
        timeText = findViewById(R.id.tv_time_left);
        highScoreText = findViewById(R.id.tv_high_score);

        // 初始化按钮
        closeButton = findViewById(R.id.btn_close);
        pauseButton = findViewById(R.id.btn_pause);

        // 设置游戏视图的分数监听
        gameView.setScoreUpdateListener(this);

        // 加载最高分数
        loadHighScore();
        // Before any round starts, the labels show a score of 0, 120 seconds and the loaded best
        // score.
        updateScoreText();
        updateTimeText();
        updateHighScoreText();

        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed, so the close button shows the same exit
                // confirmation as the back key.
                onBackPressed();
            }
        });

        // 设置暂停按钮点击事件
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPauseButtonClicked();
            }
        });

        // 设置排行榜按钮点击事件
        Button leaderboardButton = findViewById(R.id.btn_leaderboard);
        // Does not stop the countdown itself. onPause removes the tick when the leaderboard covers
        // this screen, and onResume posts it again if timerRunning is true.
        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLeaderboard();
            }
        });

        // 显示开始游戏对话框
        showStartDialog();

        // 初始化定时器
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: from 120, the first run one second after startTimer shows 119. After
                // 120 runs it reaches 0, calls handleTimeUp and does not post again. Using <=
                // instead of == also ends the round if the count ever drops below zero.
                timeLeft--;
                // 更新进度条
                progressBar.setProgress(timeLeft);
                updateTimeText();
                if (timeLeft <= 0) {
                    handleTimeUp();
                } else {
                    handler.postDelayed(this, 1000L);
                }
            }
        };
    }

    /**
     * 加载最高分数
     */
    private void loadHighScore() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to 0 when no best score has been saved yet.
        highScore = preferences.getInt(HIGH_SCORE_KEY, 0);
    }

    /**
     * 保存最高分数
     */
    private void saveHighScore() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(HIGH_SCORE_KEY, highScore);
        // apply() writes in the background, so saving on every new record does not block the UI
        // thread.
        editor.apply();
    }

    /**
     * 显示开始游戏对话框
     */
    private void showStartDialog() {
        // 创建自定义对话框
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_time_challenge_start, null);

        // Not cancelable, so only the start button begins a round. Until then timerRunning is
        // false, and onResume posts nothing.
        startDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // 设置背景透明，显示圆角效果
        startDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 初始化对话框组件
        Button startButton = dialogView.findViewById(R.id.btn_start);
        TextView highScoreInfo = dialogView.findViewById(R.id.tv_high_score_info);

        // 设置最高分信息
        highScoreInfo.setText("最高分: " + highScore);

        // 设置开始游戏按钮点击事件
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog.dismiss();
                // Starts the first round, which sets the time to 120 seconds and schedules the
                // first tick.
                startTimer();
            }
        });

        // 显示对话框
        startDialog.show();
    }

    private void onPauseButtonClicked() {
        // 停止游戏计时
        stopTimer();
        // Cleared so that an onResume while the pause dialog is showing does not restart the
        // countdown behind it.
        timerRunning = false;
        // 显示自定义暂停对话框
        showPauseDialog();
    }

    /**
     * 显示自定义暂停对话框
     */
    private void showPauseDialog() {
        // 创建自定义对话框
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_time_challenge_pause, null);

        // A new local dialog is built on every pause, so nothing outside this method holds it.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // 设置背景透明，显示圆角效果
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 初始化对话框组件
        Button continueButton = dialogView.findViewById(R.id.btn_continue);
        Button restartButton = dialogView.findViewById(R.id.btn_restart);
        Button mainMenuButton = dialogView.findViewById(R.id.btn_main_menu);
        TextView currentScoreText = dialogView.findViewById(R.id.tv_current_score);

        // 设置当前分数
        currentScoreText.setText("当前分数: " + score);

        // 设置继续游戏按钮点击事件
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 继续计时，不重置剩余时间
                handler.postDelayed(timerRunnable, 1000L);
                timerRunning = true;
            }
        });

        // 设置重新开始按钮点击事件
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The old tick was already removed by onPauseButtonClicked, so startTimer leaves
                // exactly one tick pending.
                resetGame();
                startTimer();
            }
        });

        // 设置返回主菜单按钮点击事件
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        // 显示对话框
        dialog.show();
    }

    /**
     * 重置游戏
     */
    private void resetGame() {
        // Clears only the score and the board. The best score stays, and callers follow this with
        // startTimer to reset the time.
        score = 0;
        updateScoreText();
        gameView.reset();
    }

    /**
     * 显示游戏结束对话框
     */
    private void showGameOverDialog() {
        // 创建自定义对话框
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_time_challenge_over, null);

        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // 设置背景透明，显示圆角效果
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 初始化对话框组件
        Button playAgainButton = dialogView.findViewById(R.id.btn_play_again);
        Button viewLeaderboardButton = dialogView.findViewById(R.id.btn_leaderboard);
        TextView finalScoreText = dialogView.findViewById(R.id.tv_final_score);
        TextView highScoreInfoText = dialogView.findViewById(R.id.tv_high_score);
        TextView newRecordText = dialogView.findViewById(R.id.tv_new_record);

        // 设置最终分数
        finalScoreText.setText("你的得分: " + score);

        // 设置历史最高分
        highScoreInfoText.setText("最高记录: " + highScore);

        // 检查是否创造了新纪录（分数>=最高分）
        if (score >= highScore && score > 0) {
            newRecordText.setVisibility(View.VISIBLE);
        } else {
            newRecordText.setVisibility(View.GONE);
        }

        // 设置再玩一次按钮点击事件
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetGame();
                // Starts a new full round. The timer was already stopped by handleTimeUp.
                startTimer();
            }
        });

        // 设置查看排行榜按钮点击事件
        viewLeaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The countdown is already stopped and timerRunning is false, so returning from
                // the leaderboard does not restart it.
                openLeaderboard();
            }
        });

        // 显示对话框
        dialog.show();
    }

    private void openLeaderboard() {
        // Opens LeaderboardActivity with the "time_challenge" mode string.
        LeaderboardActivity.startActivity(this, "time_challenge");
    }

    /**
     * Resets the time to 120 and refills the bar before scheduling the first tick. Callers must
     * make sure no tick is still pending, or two chains would count down together.
     */
    private void startTimer() {
        timeLeft = 120;
        // 设置进度条最大值为总时间
        progressBar.setMax(120);
        progressBar.setProgress(120); // 初始进度满
        updateTimeText();
        // The first tick comes one second later, so 120 stays on screen for a full second.
        handler.postDelayed(timerRunnable, 1000L);
        timerRunning = true;
    }

    private void stopTimer() {
        // Removes every pending post of the tick runnable, and does nothing if none is pending.
        handler.removeCallbacks(timerRunnable);
    }

    private void updateScoreText() {
        // runOnUiThread runs at once on the UI thread and posts to it otherwise, so these label
        // updates are correct whichever thread calls them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scoreText.setText("分数: " + score);
            }
        });
    }

    private void updateTimeText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeText.setText("时间: " + timeLeft + "秒");
            }
        });
    }

    private void updateHighScoreText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                highScoreText.setText("最高分: " + highScore);
            }
        });
    }

    /**
     * Called from the tick when the time reaches 0. It clears timerRunning so that onResume does
     * not restart a finished round.
     */
    private void handleTimeUp() {
        stopTimer();
        timerRunning = false;
        showGameOverDialog();
    }

    /**
     * Example: with a best score of 40, a new score of 45 sets highScore to 45, updates its label
     * and saves it immediately, without waiting for the round to end.
     */
    @Override
    public void onScoreChanged(int newScore) {
        score = newScore;
        updateScoreText();
        // 检查是否创造了新纪录
        if (score > highScore) {
            highScore = score;
            updateHighScoreText();
            saveHighScore();
        }
    }

    /**
     * Replaces the default close with a confirmation. The countdown keeps running while the
     * confirmation is open, and the cancel button just closes it.
     */
    @Override
    public void onBackPressed() {
        // 显示确认退出对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认退出")
                .setMessage("确定要退出当前游戏吗？")
                .setPositiveButton("确定", this::onExitConfirmed)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Called by the confirmation's positive button and finishes the activity.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any queued tick so that it cannot run after the activity is destroyed.
        stopTimer();
    }

    @Override
    public void onPause() {
        // Stops the countdown whenever the activity leaves the foreground; onResume starts it again.
        super.onPause();
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the first resume after onCreate, when timerRunning is still false, so
        // nothing is posted before the start button is pressed.
        if (timerRunning) {
            handler.postDelayed(timerRunnable, 1000L);
        }
    }
}
