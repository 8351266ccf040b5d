/*
 * Runs a riddle quiz over a question list loaded from an asset file, checking typed answers and
 * moving through the list in a loop. A request for a hint only starts a rewarded ad. The hint
 * dialog appears later, when an AdLoadEvent for the rewarded-ad type arrives over EventBus on the
 * main thread. Closing the hint dialog with either button shows an interstitial ad. The fields
 * correctAnswer and tips always hold the values of the question at index, because showQuestion
 * refreshes them together.
 */
package com.quavonex.gameproject;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.game.core.manager.AdManager;
import com.game.core.utils.ActivityHelper;
import com.game.core.utils.ConfirmCallback;
import com.game.core.utils.DataLoader;
import com.game.core.utils.DialogUtils;
import com.game.core.utils.WindowStyle;
import com.quavonex.gameproject.bean.ConstantConfig;
import com.quavonex.gameproject.bean.DataBean;
import com.quavonex.gameproject.event.AdLoadEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameActivity extends AppCompatActivity {
    private TextView questionView;
    private EditText answerInput;
    private TextView tipButton;
    private ImageView checkButton;
    private FrameLayout bannerContainer;
    private List<DataBean> questions;
    /**
     * Position of the current question. It wraps back to 0 after the last question.
     */
    private int index = 0;
    private String correctAnswer;
    private String tips;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.setup(this);
        WindowStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deng_mi);
        
        // Register for event bus to listen for ad load events
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered check comes first because EventBus throws if the same subscriber is
            // registered twice.
            EventBus.getDefault().register(this);
        }

        questionView = findViewById(R.id.tvContent);
        answerInput = findViewById(R.id.edtAns);
        tipButton = findViewById(R.id.tvTipBtn);
        checkButton = findViewById(R.id.ivCheckAns);
        bannerContainer = findViewById(R.id.flBanner);
        AdManager.getInstance().showBanner(this, bannerContainer);

        questions = DataLoader.load(this, "dengmi.json");
        showQuestion();

        tipButton.setOnClickListener(this::onTipClick);
        checkButton.setOnClickListener(this::onCheckAnswer);
    }

    private void showQuestion() {
        // Reads the question at index, so an empty list makes get(0) throw here during onCreate.
        DataBean bean = questions.get(index);
        String subject = bean.getSubject();
        questionView.setText(subject);
        correctAnswer = bean.getCorrectStr();
        tips = bean.getTips();
    }

    private void onTipClick(View view) {
        DialogUtils.showConfirmDialog(this, "您需要观看一则广告，才能获得答案提示", new ConfirmCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                // The tip is not shown here. It appears only when the rewarded ad's AdLoadEvent
                // arrives.
                AdManager.getInstance().showRewardVideoAd(GameActivity.this, "game-act");
            }
        });
    }

    private void onCheckAnswer(View view) {
        String text = answerInput.getText().toString();
        // An exact, case-sensitive string match, so extra spaces or any other difference counts as
        // a wrong answer.
        if (text.equals(correctAnswer)) {
            ToastUtils.showLong("恭喜您，答对了");
            // The modulo wraps the quiz around. With 10 questions, index 9 becomes (9 + 1) % 10 =
            // 0.
            index = (index + 1) % questions.size();
            showQuestion();
        } else {
            ToastUtils.showLong("很遗憾，您答错了");
        }
    }
    
    // EventBus subscriber to handle ad load events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadEvent(AdLoadEvent event) {
        // Only rewarded-ad events show the tip here. StartActivity reacts to the splash ad.
        if (event.getAdTypeValue() != ConstantConfig.adTypeJiLi) {
            // Events for other ad types are ignored, because StartActivity handles the splash ad
            // through the same event class.
            return;
        }
        // Show the answer tip; either button then shows an interstitial ad
        DialogUtils.showConfirmDialog(this, tips, new ConfirmCallback() {
            @Override
            public void onCancel() {
                AdManager.getInstance().showInterstitialAd(GameActivity.this, "pos1");
            }

            @Override
            public void onConfirm() {
                AdManager.getInstance().showInterstitialAd(GameActivity.this, "pos1");
            }
        });
    }
    
    @Override
    public void onDestroy() {
        // Unregistering here stops EventBus from delivering events to a destroyed activity and
        // keeping a reference to it.
        super.onDestroy();
        // Unregister from event bus
        EventBus.getDefault().unregister(this);
    }
}
