/*
 * Settings screen that shows a fixed version string and opens the privacy or user-agreement
 * activities when their rows are tapped. Both rows simply start the target activity and leave this
 * one on the back stack.
 */
package com.quavonex.gameproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.game.core.utils.ActivityHelper;
import com.game.core.utils.WindowStyle;

public class SettingsActivity extends AppCompatActivity {
    private RelativeLayout privacyRow;
    private RelativeLayout userAgreementRow;
    private RelativeLayout versionRow;
    private TextView versionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_settings);

        privacyRow = findViewById(R.id.rlPrivate);
        userAgreementRow = findViewById(R.id.rlUser);
        versionRow = findViewById(R.id.rlVersion);
        // The version label is filled with a fixed string in onCreate, not with a value read from
        // the package.
        versionView = findViewById(R.id.tvVersion);
        
        // Set version
        versionView.setText("v1.0");

        // Only the privacy and user-agreement rows get click handlers.
        privacyRow.setOnClickListener(this::onPrivacyClick);
        userAgreementRow.setOnClickListener(this::onUserAgreementClick);
    }

    private void onPrivacyClick(View view) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);
    }

    private void onUserAgreementClick(View view) {
        Intent intent = new Intent(this, ProtocolActivity.class);
        startActivity(intent);
    }
}
