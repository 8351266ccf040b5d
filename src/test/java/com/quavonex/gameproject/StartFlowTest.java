/*
 * Robolectric tests of the launch, menu and settings flow. On first start, StartActivity shows a
 * consent dialog that cannot be cancelled. The dialog's clickable links open the privacy and
 * agreement screens. Agreeing clears FIRST_START in the "NB_FIRST_START" preferences and moves on
 * to MainActivity, while disagreeing only finishes. On later starts, StartActivity goes straight
 * to the menu. The menu and settings tests click each entry and read the next started intent from
 * the activity's shadow, and the document tests check that each WebView loaded its bundled asset
 * page. Robolectric gives each test a fresh application, so each test writes the preferences it
 * needs before building its activity.
 */
package com.quavonex.gameproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Pops the next started intent from the shadow's queue, so each call consumes one launch. It
     * returns null when nothing was started, which lets tests assert that no screen opened.
     */
    private static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /**
     * Finds the ClickableSpan covering the first character of the word in the dialog message and
     * calls its onClick, as a tap on the link would. If no span covers that spot, the [0] lookup
     * throws.
     */
    private static void clickLink(AlertDialog dialog, String word) {
        TextView message = dialog.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        int at = text.toString().indexOf(word);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(message);
    }

    @Test
    public void firstStartAsksConsentLinksOpenDocumentsAndAgreeReachesMenu() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed by back or an outside tap, so one of its two buttons must
        // be used.
        assertFalse(shadowOf(dialog).isCancelable());

        clickLink(dialog, "《隐私政策》");
        assertEquals(PrivacyActivity.class, next(start));
        clickLink(dialog, "《用户协议》");
        assertEquals(ProtocolActivity.class, next(start));
        // Opening either document leaves the consent dialog up.
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // FIRST_START defaults to true when absent, so reading false proves agreeing wrote it.
        assertFalse(start.getSharedPreferences("NB_FIRST_START", Context.MODE_PRIVATE).getBoolean("FIRST_START", true));
        Class<?> reached = next(start);
        // reached is dereferenced here, so a null result fails with an exception before the
        // equality check.
        System.out.println("StartActivity reached " + reached.getSimpleName());
        assertEquals(MainActivity.class, reached);
        // StartActivity finishes itself after starting the menu, so it is not left behind it.
        assertTrue(start.isFinishing());
        controller.destroy();
    }

    @Test
    public void disagreeClosesTheApp() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Disagreeing finishes without starting any screen and leaves FIRST_START at its default
        // true, so the next launch asks again.
        assertTrue(controller.get().isFinishing());
        assertNull(next(controller.get()));
        assertTrue(controller.get().getSharedPreferences("NB_FIRST_START", Context.MODE_PRIVATE).getBoolean("FIRST_START", true));
        controller.destroy();
    }

    @Test
    public void laterStartGoesThroughTheSplashAdToTheMenu() {
        // commit() writes synchronously, so the flag is stored before StartActivity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("NB_FIRST_START", Context.MODE_PRIVATE)
                .edit().putBoolean("FIRST_START", false).commit();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // With the flag already false, no dialog is ever created during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The menu intent is already queued right after setup, with no clock advance.
        assertEquals(MainActivity.class, next(controller.get()));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void menuButtonsOpenEveryScreen() {
        // The stored unlockedLevel of 3 is expected to reach the coin game as its "level" extra.
        RuntimeEnvironment.getApplication().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE)
                .edit().putInt("unlockedLevel", 3).commit();
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        // The menu locks itself to portrait and sets the fullscreen window flag.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, menu.getRequestedOrientation());
        assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The two arrays pair by index: button i must open screens[i]. A new menu entry needs an
        // item at the same position in both arrays.
        int[] buttons = {R.id.btnRiddle, R.id.btnMatch, R.id.btnCute, R.id.btnForest, R.id.btnTimeChallenge,
                R.id.btnSweet, R.id.btnSettings};
        Class<?>[] screens = {GameActivity.class, MatchGameActivity.class, CuteMatchGameActivity.class,
                ForestMatchGameActivity.class, TimeChallengeGameActivity.class, SweetMatchGameActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], next(menu));
        }
        menu.findViewById(R.id.btnSweetCoins).performClick();
        Intent coins = shadowOf(menu).getNextStartedActivity();
        // The coin button opens SweetMatchGameActivity from the activities package, a different
        // class from the same-named one in this package that btnSweet opens.
        assertEquals(com.quavonex.gameproject.activities.SweetMatchGameActivity.class, shadowOf(coins).getIntentClass());
        assertEquals(3, coins.getIntExtra("level", 0));
        menu.findViewById(R.id.btnLeaderboard).performClick();
        Intent board = shadowOf(menu).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class, shadowOf(board).getIntentClass());
        // The leaderboard is opened with no "game_mode" extra.
        assertNull(board.getStringExtra("game_mode"));
    }

    @Test
    public void settingsRowsOpenTheDocuments() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The settings screen shows a fixed version label.
        assertEquals("v1.0", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());
        settings.findViewById(R.id.rlPrivate).performClick();
        assertEquals(PrivacyActivity.class, next(settings));
        settings.findViewById(R.id.rlUser).performClick();
        assertEquals(ProtocolActivity.class, next(settings));
    }

    @Test
    public void documentScreensLoadTheirBundledPages() throws Exception {
        assertPage(Robolectric.setupActivity(PrivacyActivity.class), "privacy_policy.html", "隐私政策");
        assertPage(Robolectric.setupActivity(ProtocolActivity.class), "user_agreement.html", "用户协议");
    }

    private static void assertPage(Activity screen, String asset, String title) throws Exception {
        WebView web = screen.findViewById(R.id.protocol);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        // Reads the asset as UTF-8 and checks that it contains the title, which shows the right
        // file is bundled under that name. Try-with-resources closes the stream.
        try (InputStream in = screen.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(title));
        }
    }
}
