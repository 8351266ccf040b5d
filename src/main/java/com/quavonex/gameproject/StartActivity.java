/*
 * Launch screen that decides whether the privacy dialog is shown, then starts the SDK and either
 * shows a splash ad or goes straight to MainActivity. A first-start flag in the "NB_FIRST_START"
 * preferences controls the dialog. Agreeing stores the flag and continues, and disagreeing closes
 * the activity. When a splash ad is shown, the move to the main screen waits for an AdLoadEvent of
 * the splash type from EventBus. Navigation always finishes this activity, so Back from the main
 * screen does not return here.
 */
package com.quavonex.gameproject;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.game.core.listener.PrivacyDialogListener;
import com.game.core.manager.AdManager;
import com.game.core.manager.SdkManager;
import com.game.core.utils.ActivityHelper;
import com.game.core.utils.DialogUtils;
import com.game.core.utils.WindowStyle;
import com.quavonex.gameproject.bean.ConstantConfig;
import com.quavonex.gameproject.event.AdLoadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartActivity extends AppCompatActivity {
    private FrameLayout splashContainer;
    private SharedPreferences prefs;
    private boolean isFirstStart;
    private AlertDialog privacyDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        WindowStyle.apply(this);
        ActivityHelper.setup(this);
        
        // Register for event bus to listen for ad load events
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration happens before any ad can be requested, so a splash-ad event cannot
            // arrive before this subscriber is listening.
            EventBus.getDefault().register(this);
        }
        
        splashContainer = findViewById(R.id.splashContainer);
        prefs = getSharedPreferences("NB_FIRST_START", MODE_PRIVATE);
        // Defaults to true, so the privacy dialog appears until the user has agreed once.
        isFirstStart = prefs.getBoolean("FIRST_START", true);
        if (isFirstStart) {
            // 显示隐私政策对话框
            privacyDialog = DialogUtils.showPrivacyDialog(this, new PrivacyDialogListener() {
                @Override
                public void privacyClick() {
                    // 跳转到隐私政策页面
                    Intent intent = new Intent(StartActivity.this, PrivacyActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onUserAgreementClick() {
                    // 跳转到用户协议页面
                    Intent intent = new Intent(StartActivity.this, ProtocolActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onDisagree() {
                    // 关闭应用
                    finish();
                }

                @Override
                public void onAgree() {
                    // 用户同意，更新首次启动标记并继续
                    prefs.edit().putBoolean("FIRST_START", false).apply();
                    // isFirstStart stays true for this instance, so after agreeing,
                    // checkAdAndNavigate goes straight to the main screen without a splash ad.
                    checkAdAndNavigate();
                }
            });
        } else {
            checkAdAndNavigate();
        }
    }

    private void checkAdAndNavigate() {
        // The SDK is started only here, which on a first start means only after the user has
        // agreed.
        SdkManager.getInstance().init(getApplicationContext());
        // Only ad mode 1 leads to a splash ad, and any other value navigates at once.
        if (AdManager.getInstance().getAdMode() != 1) {
            // 不显示开屏广告
            navigateToMain();
        } else {
            // 显示开屏广告
            if (!isFirstStart) {
                // 不是首次启动时才立即显示开屏广告
                AdManager.getInstance().showSplashAd(this);
            } else {
                // 首次启动直接进入主页面
                navigateToMain();
            }
        }
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack.
        finish();
    }

    public FrameLayout getSplashContainer() {
        return splashContainer;
    }
    
    // EventBus subscriber to handle ad load events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadEvent(AdLoadEvent event) {
        // Only the splash ad's events navigate to the main screen.
        if (event.getAdTypeValue() != ConstantConfig.adTypeKp) {
            return;
        }
        // Any splash-type event leads to the main screen, so navigation waits on the event and not
        // on a timer.
        navigateToMain();
    }
    
    @Override
    public void onDestroy() {
        // Unregistering stops EventBus from delivering a late splash event to a destroyed
        // activity.
        super.onDestroy();
        // Unregister from event bus
        EventBus.getDefault().unregister(this);
    }
}
