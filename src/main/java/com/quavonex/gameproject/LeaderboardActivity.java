/*
 * Shows the saved best scores for two game modes, read from the shared "GameScores" preferences
 * file that ForestMatchGameActivity writes. When the activity is opened through startActivity, the
 * game_mode extra picks one score label to highlight in orange.
 */
package com.quavonex.gameproject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;

public class LeaderboardActivity extends AppCompatActivity {
    
    private TextView timeChallengeScoreView;
    private TextView forestGameScoreView;
    private ImageButton backButton;
    
    // SharedPreferences keys
    private static final String PREFS_NAME = "GameScores";
    private static final String TIME_CHALLENGE_KEY = "time_challenge_high_score";
    /**
     * Same key and file that ForestMatchGameActivity uses to save its best score.
     */
    private static final String FOREST_GAME_KEY = "forest_game_high_score";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_leaderboard);
        
        timeChallengeScoreView = findViewById(R.id.tv_time_challenge_score);
        forestGameScoreView = findViewById(R.id.tv_forest_game_score);
        backButton = findViewById(R.id.btn_back);
        
        backButton.setOnClickListener(v -> finish());
        
        loadScores();
        
        // Highlight the game mode if specified
        String gameMode = getIntent().getStringExtra("game_mode");
        // The extra is null when the activity is launched without it, and then no score is
        // highlighted.
        if (gameMode != null) {
            highlightMode(gameMode);
        }
    }
    
    private void loadScores() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Load time challenge score
        int timeChallengeScore = prefs.getInt(TIME_CHALLENGE_KEY, 0);
        // A mode that has never been played shows 0, the default used by getInt.
        timeChallengeScoreView.setText(String.valueOf(timeChallengeScore));
        
        // Load forest game score
        int forestGameScore = prefs.getInt(FOREST_GAME_KEY, 0);
        forestGameScoreView.setText(String.valueOf(forestGameScore));
    }
    
    private void highlightMode(String mode) {
        // Any mode string other than the two known ones leaves both labels in their default
        // colour.
        if ("time_challenge".equals(mode)) {
            timeChallengeScoreView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
        } else if ("forest_game".equals(mode)) {
            forestGameScoreView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
        }
    }
    
    /**
     * Static entry point that other activities use, so the extra key "game_mode" stays in step
     * with the lookup in onCreate.
     */
    public static void startActivity(Context context, String gameMode) {
        Intent intent = new Intent(context, LeaderboardActivity.class);
        intent.putExtra("game_mode", gameMode);
        context.startActivity(intent);
    }
}
