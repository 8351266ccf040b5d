/*
 * Sets the full-screen flag on an activity's window; MainActivity applies it before
 * setContentView, together with the portrait lock.
 */
package com.game.core.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window style shared by the app's screens.
 */
public class WindowStyle {

    /**
     * Makes the activity's window full screen. Works before and after setContentView, so it asks
     * for no window feature.
     */
    public static void apply(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
