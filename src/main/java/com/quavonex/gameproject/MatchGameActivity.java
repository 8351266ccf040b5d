/*
 * Hosts a move-limited match game in which GameManager holds the rules and state and reports back
 * through the GameListener callbacks this activity implements. The manager and GameView are linked
 * both ways in onCreate. The activity reacts to the callbacks by updating the score and combo
 * labels or by showing end-of-level dialogs. Before each level, a start dialog shows the target
 * score and moves left as read from the manager. Closing that dialog only dismisses it and starts
 * nothing.
 */
package com.quavonex.gameproject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import game.match.logic.core.GameManager;
import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;
import com.quavonex.gameproject.views.GameView;

public class MatchGameActivity extends AppCompatActivity implements GameManager.GameListener {

    private GameView gameView;
    private GameManager gameManager;
    private TextView scoreView;
    private TextView comboView;
    private Button resetButton;
    private Dialog startDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_match_game);

        gameView = findViewById(R.id.game_view);
        scoreView = findViewById(R.id.tv_score);
        comboView = findViewById(R.id.tv_combo);
        resetButton = findViewById(R.id.btn_reset);

        // The manager gets this activity twice, once as a context and once as the listener that
        // receives score, combo and end-of-level callbacks.
        gameManager = new GameManager(this, this);
        // The manager and the view each need a reference to the other, so both setters are called
        // before any play.
        gameManager.setGameView(gameView);
        gameView.setGameManager(gameManager);

        resetButton.setOnClickListener(v -> {
            // 显示重置确认对话框
            showResetDialog();
        });
        
        // 显示开始游戏对话框
        showStartDialog();
    }

    @Override
    public void onScoreChanged(int newScore) {
        scoreView.setText("分数: " + newScore);
    }

    /**
     * Target and move updates are not shown on screen. The start dialog reads those values
     * straight from the manager instead.
     */
    @Override
    public void onTargetChanged(int newTarget) {
    }

    @Override
    public void onMovesChanged(int movesLeft) {
    }

    @Override
    public void onOutOfMoves() {
        // 显示游戏结束对话框
        new AlertDialog.Builder(this)
            .setTitle("游戏结束")
            .setMessage("你的步数用完了！")
            .setPositiveButton("重新开始", (dialog, which) -> {
                // 重置当前关卡
                gameManager.resetLevel();
                // The level is reset first, so the start dialog reads the reset target and move
                // count.
                showStartDialog();
            })
            .setNegativeButton("返回", this::onOutOfMovesExit)
            .setCancelable(false)
            .show();
    }

    @Override
    public void onLevelComplete() {
        // 显示关卡完成对话框
        new AlertDialog.Builder(this)
            .setTitle("恭喜")
            .setMessage("你完成了当前关卡！")
            .setPositiveButton("下一关", (dialog, which) -> {
                // 进入下一关
                gameManager.nextLevel();
                // nextLevel runs before the dialog is built, so the dialog shows the new level's
                // target and moves.
                showStartDialog();
            })
            .setNegativeButton("返回", this::onLevelCompleteExit)
            .setCancelable(false)
            .show();
    }

    @Override
    public void onComboChanged(int newCombo) {
        comboView.setText("连击: " + newCombo);
    }
    
    private void showStartDialog() {
        // 创建对话框布局
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_start_game, null);
        
        // The dialog cannot be cancelled, so the start button is its only way to close.
        startDialog = new AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create();
        
        // Find views in the dialog layout
        TextView targetScore = dialogView.findViewById(R.id.tv_target_score);
        TextView movesLeft = dialogView.findViewById(R.id.tv_moves_left);
        Button startBtn = dialogView.findViewById(R.id.btn_start);
        
        // Update dialog information
        targetScore.setText("目标分数：" + gameManager.getTargetScore());
        movesLeft.setText("剩余步数：" + gameManager.getMovesLeft());
        
        startBtn.setOnClickListener(v -> {
            // Dismissing the dialog is all the button does. Play needs nothing else to start here.
            startDialog.dismiss();
        });
        
        startDialog.show();
    }
    
    private void showResetDialog() {
        new AlertDialog.Builder(this)
            .setTitle("重置游戏")
            .setMessage("确定要重置游戏吗？当前进度将丢失。")
            .setPositiveButton("确定", (dialog, which) -> {
                // 重置游戏
                gameManager.resetLevel();
                // Both labels are read back from the manager, so they show its state after the
                // reset.
                updateScoreDisplay();
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    private void updateScoreDisplay() {
        scoreView.setText("分数: " + gameManager.getScore());
        comboView.setText("连击: " + gameManager.getCombo());
    }
    
    /**
     * Kept as a method so it can be passed as a dialog click listener by method reference.
     */
    private void onOutOfMovesExit(DialogInterface dialog, int which) {
        finish();
    }
    
    private void onLevelCompleteExit(DialogInterface dialog, int which) {
        finish();
    }
}
