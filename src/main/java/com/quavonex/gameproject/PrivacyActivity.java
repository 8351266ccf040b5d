/*
 * Shows the privacy policy page bundled in the app's assets, loaded into the WebView of the
 * activity_protocol layout once onCreate has set that layout.
 */
package com.quavonex.gameproject;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        WebView webView = findViewById(R.id.protocol);
        // Loads the privacy policy bundled in the app's assets.
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
