/*
 * Main menu: onCreate sets the window style and portrait lock before inflating the layout, then
 * wires each button to start a screen. Most buttons go through open, which starts an activity
 * class with no extras; the coins button passes the saved level, and the leaderboard button uses
 * LeaderboardActivity's own starter.
 */
package com.quavonex.gameproject;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;

/**
 * Main menu: one button for each screen that no other screen opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_main);

        open(R.id.btnRiddle, GameActivity.class);
        open(R.id.btnMatch, MatchGameActivity.class);
        open(R.id.btnCute, CuteMatchGameActivity.class);
        open(R.id.btnForest, ForestMatchGameActivity.class);
        open(R.id.btnTimeChallenge, TimeChallengeGameActivity.class);
        open(R.id.btnSweet, SweetMatchGameActivity.class);
        open(R.id.btnSettings, SettingsActivity.class);
        findViewById(R.id.btnSweetCoins).setOnClickListener(v -> {
            // The coins screen saves the highest level it unlocked and starts at the level passed in.
            int level = getSharedPreferences("GamePrefs", MODE_PRIVATE).getInt("unlockedLevel", 1);
            // Fully qualified: this is the activities package's SweetMatchGameActivity, a
            // different class from the one btnSweet opens.
            Intent intent = new Intent(this, com.quavonex.gameproject.activities.SweetMatchGameActivity.class);
            startActivity(intent.putExtra("level", level));
        });
        findViewById(R.id.btnLeaderboard).setOnClickListener(v -> LeaderboardActivity.startActivity(this, null));
    }

    private void open(int buttonId, Class<?> screen) {
        // Each listener captures its own screen class, so every button starts the activity it was
        // wired with.
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }
}
