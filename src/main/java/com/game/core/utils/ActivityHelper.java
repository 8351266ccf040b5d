/*
 * Locks an activity to portrait; MainActivity calls it in onCreate, after WindowStyle.apply and
 * before setContentView.
 */
package com.game.core.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ActivityHelper {

    /**
     * Keeps the screen in portrait.
     */
    public static void setup(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
