/*
 * One shared instance reports ad mode 1; its splash and rewarded calls post an AdLoadEvent on the
 * default EventBus, and its other calls do nothing.
 */
package com.game.core.manager;

import android.app.Activity;
import android.view.ViewGroup;

import com.quavonex.gameproject.bean.ConstantConfig;
import com.quavonex.gameproject.event.AdLoadEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in for the ad SDK, which is not rebuilt here. Ad mode is 1 and every ad completes at once:
 * the splash and the rewarded video post their AdLoadEvent on EventBus straight away; banner,
 * interstitial and preloading show nothing.
 */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public int getAdMode() {
        return 1;
    }

    public void showSplashAd(Activity activity) {
        post(ConstantConfig.adTypeKp);
    }

    public void showRewardVideoAd(Activity activity, String position) {
        post(ConstantConfig.adTypeJiLi);
    }

    public void showBanner(Activity activity, ViewGroup container) {
    }

    public void showInterstitialAd(Activity activity, String position) {
    }

    public void loadAd(Activity activity, String position) {
    }

    private void post(int adType) {
        AdLoadEvent event = new AdLoadEvent();
        event.setAdTypeValue(adType);
        EventBus.getDefault().post(event);
    }
}
