/*
 * One shared instance whose init ignores its context.
 */
package com.game.core.manager;

import android.content.Context;

/**
 * Stand-in for the ad SDK's set-up, which is not rebuilt here: init has nothing to start.
 */
public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
