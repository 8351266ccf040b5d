/*
 * Shows the user agreement page bundled in the app's assets, loaded into a WebView through the
 * android_asset file URL.
 */
package com.quavonex.gameproject;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ProtocolActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        WebView webView = findViewById(R.id.protocol);
        webView.loadUrl("file:///android_asset/user_agreement.html");
    }
}
