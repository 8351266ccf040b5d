/*
 * Runs the match game screen. It restores the saved level from SharedPreferences, links a
 * GameManager and the SweetGameView to each other, and redraws the on-screen labels from the
 * GameManager.Listener callbacks for score, moves, target, combo, game over and level completion.
 * Each of the four Dialog fields holds the latest dialog of its kind: the show methods dismiss a
 * still-visible one before building a new one, and onDestroy dismisses any left open. The level is
 * saved only when Next Level is pressed. The extra-moves button either grants moves at once or, in
 * ad mode 1, offers a reward video, and the moves are then granted when an AdLoadEvent arrives
 * over EventBus.
 */
package com.quavonex.gameproject;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.quavonex.gameproject.event.AdLoadEvent;
import com.quavonex.gameproject.views.SweetGameView;

import com.game.core.manager.AdManager;
import game.sweet.match.logic.GameManager;
import com.game.core.utils.ConfirmCallback;
import com.game.core.utils.DialogUtils;
import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SweetMatchGameActivity extends AppCompatActivity implements GameManager.Listener{

    /**
     * The game view and gameManager hold references to each other, set in onCreate before the
     * first startGame call.
     */
    private SweetGameView gameView;
    private TextView scoreText, levelText, targetScoreText, movesText, comboText;
    private ProgressBar progressBar;
    private ImageButton closeButton, pauseButton;
    private Button hintButton, bombButton, moveButton;
    private GameManager gameManager;
    /**
     * The value 1 is replaced in onCreate by the saved level. It changes only in
     * onNextLevelClicked and is read by the level label, the dialogs and the share text.
     */
    private int currentLevel = 1;
    private Dialog pauseDialog, levelCompletedDialog, gameOverDialog, levelStartDialog;
    /**
     * Set to true whenever a pause dialog is built, and cleared by the resume and restart buttons.
     * onPause checks it so that leaving the app while paused does not build a second pause dialog.
     */
    private boolean paused = false;

    private FrameLayout bannerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_sweet_match_game);

        // Register for event bus to listen for ad load events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        gameView = findViewById(R.id.gameView);
        progressBar = findViewById(R.id.progressBar);
        scoreText = findViewById(R.id.scoreTextView);
        levelText = findViewById(R.id.levelTextView);
        targetScoreText = findViewById(R.id.targetScoreTextView);
        movesText = findViewById(R.id.movesTextView);
        comboText = findViewById(R.id.comboTextView);
        closeButton = findViewById(R.id.closeButton);
        pauseButton = findViewById(R.id.pauseButton);
        hintButton = findViewById(R.id.hintItemButton);
        bombButton = findViewById(R.id.bombItemButton);
        moveButton = findViewById(R.id.moveItemButton);
        bannerLayout = findViewById(R.id.flBanner);

        // 从SharedPreferences获取当前关卡
        SharedPreferences preferences = getSharedPreferences("SweetMatchGame", MODE_PRIVATE);
        // Falls back to level 1 when nothing has been saved yet, such as on first launch.
        currentLevel = preferences.getInt("currentLevel", 1);

        // 更新UI显示当前关卡
        levelText.setText(getString(R.string.level, currentLevel));

        // 初始化游戏管理器
        gameManager = new GameManager(this, this);
        // 在游戏开始前设置当前关卡
        gameManager.setLevel(currentLevel);
        // setLevel has already run, so the startGame call below starts the restored level with
        // both links in place.
        gameManager.setGameView(gameView);
        gameView.setGameManager(gameManager);

        // 开始游戏
        gameManager.startGame();

        // 设置按钮点击事件
        closeButton.setOnClickListener(this::onCloseClicked);
        pauseButton.setOnClickListener(this::onPauseClicked);
        hintButton.setOnClickListener(this::onHintClicked);
        bombButton.setOnClickListener(this::onBombClicked);
        moveButton.setOnClickListener(this::onMoveItemClicked);

        // Shown after startGame, so the target score and total moves it reads belong to the level
        // just started.
        showLevelStartDialog();
        // The banner is placed into the flBanner container from the layout.
        AdManager.getInstance().showBanner(this,bannerLayout);
    }

    /**
     * Fills the non-cancelable start dialog from gameManager, so gameManager must already be set
     * to the level being shown. Only its start button closes it.
     */
    private void showLevelStartDialog() {
        if (levelStartDialog != null && levelStartDialog.isShowing()) {
            levelStartDialog.dismiss();
        }

        levelStartDialog = new Dialog(this, R.style.DialogTheme);
        levelStartDialog.setContentView(R.layout.dialog_level_start);
        levelStartDialog.setCancelable(false);

        TextView levelInfoText = levelStartDialog.findViewById(R.id.tv_level_info);
        TextView targetInfoText = levelStartDialog.findViewById(R.id.tv_target_info);
        TextView movesInfoText = levelStartDialog.findViewById(R.id.tv_moves_info);
        Button startButton = levelStartDialog.findViewById(R.id.btn_start);

        // 设置关卡信息
        levelInfoText.setText(getString(R.string.level, currentLevel));
        targetInfoText.setText(getString(R.string.target_score, gameManager.getTargetScore()));
        movesInfoText.setText(getString(R.string.total_moves, gameManager.getTotalMoves()));

        // 设置开始按钮点击事件
        startButton.setOnClickListener(this::onLevelStartClicked);

        levelStartDialog.show();
    }

    /**
     * Dismisses the dialog, then calls startGame on whatever level gameManager currently holds.
     */
    private void onLevelStartClicked(View view) {
        levelStartDialog.dismiss();
        // 开始游戏
        gameManager.startGame();
    }

    /**
     * Marks the game paused before the dialog appears. Because the dialog is not cancelable, the
     * back key cannot close it, and paused stays true until the resume or restart button is
     * pressed.
     */
    private void showPauseDialog() {
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.dismiss();
        }
        paused = true;
        pauseDialog = new Dialog(this, R.style.DialogTheme);
        pauseDialog.setContentView(R.layout.dialog_pause);
        pauseDialog.setCancelable(false);

        Button resumeButton = pauseDialog.findViewById(R.id.resumeButton);
        Button restartButton = pauseDialog.findViewById(R.id.restartButton);
        Button quitButton = pauseDialog.findViewById(R.id.quitButton);

        resumeButton.setOnClickListener(this::onPauseResumeClicked);

        restartButton.setOnClickListener(this::onPauseRestartClicked);

        quitButton.setOnClickListener(this::onPauseQuitClicked);

        pauseDialog.show();
    }

    private void onPauseClicked(View view) {
        showPauseDialog();
    }

    private void onPauseResumeClicked(View view) {
        paused = false;
        // 关闭暂停对话框
        pauseDialog.dismiss();
    }

    /**
     * Restarts the same level: currentLevel is unchanged and nothing is saved. The label is
     * rewritten before startGame is called.
     */
    private void onPauseRestartClicked(View view) {
        paused = false;
        // 关闭暂停对话框
        pauseDialog.dismiss();
        levelText.setText(getString(R.string.level, currentLevel));
        // 重新开始当前关卡
        gameManager.startGame();
    }

    /**
     * Dismissing before finish() closes the dialog window before the activity goes away.
     */
    private void onPauseQuitClicked(View view) {
        // 关闭暂停对话框
        pauseDialog.dismiss();
        // 退出游戏
        finish();
    }

    @Override
    public void onScoreChanged(int score) {
        scoreText.setText(getString(R.string.score, score));
    }

    @Override
    public void onMovesChanged(int movesLeft) {
        // The bar's maximum is the level's total moves and its fill is the moves remaining. For
        // example, 15 of 20 moves left fills the bar to 75%.
        movesText.setText(getString(R.string.moves_left, movesLeft));
        // 更新进度条
        if (gameManager != null) {
            progressBar.setMax(gameManager.getTotalMoves());
            progressBar.setProgress(movesLeft);
        }
    }

    @Override
    public void onTargetScoreChanged(int targetScore) {
        targetScoreText.setText(getString(R.string.target_score, targetScore));
    }

    @Override
    public void onComboChanged(int combo) {
        // Only combos above 1 play the scale animation. A combo of 0 or 1 updates the same text
        // without animation.
        if (combo > 1) {
            comboText.setText(getString(R.string.combo, combo));
            // 显示连击效果动画
            Animation comboAnimation = AnimationUtils.loadAnimation(this, R.anim.combo_scale);
            comboText.startAnimation(comboAnimation);
        } else {
            comboText.setText(getString(R.string.combo, combo));
        }
    }

    @Override
    public void onGameOver() {
        showGameOverDialog();
    }

    @Override
    public void onLevelCompleted() {
        showLevelCompletedDialog();
    }

    /**
     * Builds a new non-cancelable dialog each time, so its buttons are the only way out.
     */
    private void showGameOverDialog() {
        if (gameOverDialog != null && gameOverDialog.isShowing()) {
            gameOverDialog.dismiss();
        }

        gameOverDialog = new Dialog(this, R.style.DialogTheme);
        gameOverDialog.setContentView(R.layout.dialog_game_over);
        gameOverDialog.setCancelable(false);

        TextView scoreText = gameOverDialog.findViewById(R.id.scoreText);
        Button retryButton = gameOverDialog.findViewById(R.id.retryButton);
        Button quitButton = gameOverDialog.findViewById(R.id.quitButton);

        // The score is read once, when the dialog opens.
        scoreText.setText(getString(R.string.final_score, gameManager.getScore()));

        retryButton.setOnClickListener(this::onRetryClicked);

        quitButton.setOnClickListener(this::onGameOverQuitClicked);

        gameOverDialog.show();
    }

    /**
     * Replays the current level without changing or saving currentLevel.
     */
    private void onRetryClicked(View view) {
        gameOverDialog.dismiss();
        levelText.setText(getString(R.string.level, currentLevel));
        gameManager.startGame();
    }

    private void onGameOverQuitClicked(View view) {
        gameOverDialog.dismiss();
        finish();
    }

    private void showLevelCompletedDialog() {
        if (levelCompletedDialog != null && levelCompletedDialog.isShowing()) {
            levelCompletedDialog.dismiss();
        }

        levelCompletedDialog = new Dialog(this, R.style.DialogTheme);
        levelCompletedDialog.setContentView(R.layout.dialog_level_completed);
        levelCompletedDialog.setCancelable(false);

        TextView scoreText = levelCompletedDialog.findViewById(R.id.scoreText);
        TextView movesLeftText = levelCompletedDialog.findViewById(R.id.movesLeftText);
        Button nextLevelButton = levelCompletedDialog.findViewById(R.id.nextLevelButton);
        Button shareButton = levelCompletedDialog.findViewById(R.id.shareButton);

        // This label shows the completed-level text followed by the level number that has just
        // been finished.
        scoreText.setText(getString(R.string.level_completed) + " " + currentLevel);
        // Despite its id, the movesLeftText view shows the score here.
        movesLeftText.setText(getString(R.string.score, gameManager.getScore()));

        nextLevelButton.setOnClickListener(this::onNextLevelClicked);

        shareButton.setOnClickListener(this::onShareClicked);

        levelCompletedDialog.show();
    }

    private void onShareClicked(View view) {
        shareScore();
    }

    /**
     * Advances to the next level. The order matters: currentLevel is incremented, then saved, then
     * the label is updated, then setLevel runs, and finally the start dialog is shown. The dialog
     * reads the new level's target and total moves only because setLevel runs first. For example,
     * finishing level 3 saves 4 and opens the start dialog for level 4.
     */
    private void onNextLevelClicked(View view) {
        levelCompletedDialog.dismiss();
        
        // 更新当前关卡
        currentLevel++;
        
        // 保存当前关卡到SharedPreferences
        SharedPreferences preferences = getSharedPreferences("SweetMatchGame", MODE_PRIVATE);
        // Saving before the new level begins means that closing the app during the start dialog
        // resumes at the new level. apply() writes in the background without blocking the UI
        // thread.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("currentLevel", currentLevel);
        editor.apply();
        
        // 更新UI显示
        levelText.setText(getString(R.string.level, currentLevel));
        
        // 更新游戏管理器中的关卡设置
        gameManager.setLevel(currentLevel);
        
        // 显示新关卡开始对话框
        showLevelStartDialog();
    }

    /**
     * Sends a plain-text ACTION_SEND. The app name is the subject, and the share_message string is
     * formatted with the score first and the level second.
     */
    private void shareScore() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, 
            getString(R.string.share_message, 
                gameManager.getScore(), 
                currentLevel));
        // The chooser lists every app that can receive the text.
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    private void useHintItem() {
        gameManager.showHint();
    }

    private void useBombItem() {
        gameManager.activateBombMode();
    }

    /**
     * Each grant passes 5 to addMoves, both on the no-ad path and for each AdLoadEvent.
     */
    private void grantExtraMoves() {
        gameManager.addMoves(5); // 增加5步
    }

    /**
     * Any ad mode other than 1 grants moves immediately. Mode 1 asks for confirmation first and
     * grants nothing in this method.
     */
    private void onMoveItemClicked(View view) {
        // 显示广告
        if (AdManager.getInstance().getAdMode() != 1) {
            // 如果没有广告，直接增加步数
            grantExtraMoves();
            return;
        }
        DialogUtils.showConfirmDialog(this, "您需要观看一则广告才能获得步数", new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The reward moves are not granted here; they come later from onAdLoadEvent.
                // Cancelling the confirmation does nothing, so no moves are granted.
                AdManager.getInstance().showRewardVideoAd(SweetMatchGameActivity.this, "game-act");
            }
            @Override
            public void onCancel() {

            }

        });
    }

    @Override
    public void onDestroy() {
        // The unregister pairs with the register in onCreate, so AdLoadEvents stop reaching the
        // destroyed activity. The dialogs are dismissed because a dialog still showing after its
        // activity is gone leaks its window.
        super.onDestroy();
        // Unregister from event bus
        EventBus.getDefault().unregister(this);
        // 关闭所有对话框
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.dismiss();
        }
        if (levelCompletedDialog != null && levelCompletedDialog.isShowing()) {
            levelCompletedDialog.dismiss();
        }
        if (gameOverDialog != null && gameOverDialog.isShowing()) {
            gameOverDialog.dismiss();
        }
        if(levelStartDialog != null && levelStartDialog.isShowing()) {
            levelStartDialog.dismiss();
        }
    }

    /**
     * Any loss of the foreground, including a phone call or opening the share chooser, leaves the
     * game behind the pause dialog once the user returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 当活动失去焦点时，暂停游戏
        if(!paused) {
            showPauseDialog();
        }
    }



    /**
     * Closes straight away, with no confirmation and no saving.
     */
    private void onCloseClicked(View view){
        finish();
    }

    private void onHintClicked(View view){
        useHintItem();
    }

    private void onBombClicked(View view){
        useBombItem();
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so the toast and the moves update can
     * run directly. Each event asks AdManager to load the "pos1" ad again and grants another 5
     * moves.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadEvent(AdLoadEvent event) {
        AdManager.getInstance().loadAd(this,"pos1");
        ToastUtils.showLong("步数增加成功");
        grantExtraMoves();
    }
}
