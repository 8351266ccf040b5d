/*
 * Robolectric tests for the riddle feature. Two tests drive GameActivity through its views: they
 * type into the answer field, click the check button, then read the newest toast and the question
 * text. Both compare against the riddle list that DataLoader reads from the "dengmi.json" asset,
 * so they follow whatever that file holds as long as it has ten or more entries. One test walks
 * RiddleViewModel without any activity, and one binds GridAdapter rows into a bare FrameLayout
 * parent. Each activity test builds its own controller with setup() and destroys it at the end, so
 * no screen carries over between tests.
 */
package com.quavonex.gameproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.core.utils.DataLoader;
import com.quavonex.gameproject.bean.DataBean;
import com.quavonex.gameproject.bean.RiddleViewModel;
import com.quavonex.gameproject.views.GridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RiddleTest {

    /**
     * Sets the answer, clicks the check button, then reads the android.R.id.message TextView
     * inside the latest toast's view. This needs the check to have shown a toast whose view holds
     * that child; if no toast was shown, getLatestToast returns nothing and the call chain throws.
     */
    private static String answer(GameActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.edtAns)).setText(text);
        screen.findViewById(R.id.ivCheckAns).performClick();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static String question(GameActivity screen) {
        return ((TextView) screen.findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void answersAreCheckedExactlyAndTheLastOneWrapsToTheFirst() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity screen = controller.get();
        List<DataBean> riddles = DataLoader.load(screen, "dengmi.json");
        assertTrue(riddles.size() >= 10);
        // A freshly set-up screen shows the first riddle's subject.
        assertEquals(riddles.get(0).getSubject(), question(screen));

        assertEquals("很遗憾，您答错了", answer(screen, "错"));
        // The right answer plus a trailing space is still rejected, so the activity compares the
        // text exactly, with no trimming. Neither wrong answer moves the screen off riddle 0.
        assertEquals("很遗憾，您答错了", answer(screen, riddles.get(0).getCorrectStr() + " "));
        assertEquals(riddles.get(0).getSubject(), question(screen));

        // Answering every riddle in order advances one each time. The modulo makes the last right
        // answer expect the first subject again: with 10 riddles, answering index 9 expects index
        // 0.
        for (int i = 0; i < riddles.size(); i++) {
            assertEquals("恭喜您，答对了", answer(screen, riddles.get(i).getCorrectStr()));
            assertEquals(riddles.get((i + 1) % riddles.size()).getSubject(), question(screen));
        }
        controller.destroy();
    }

    @Test
    public void tipIsShownAfterTheRewardedAd() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity screen = controller.get();
        // The tip button first opens a confirmation dialog. Its positive button is clicked, and
        // the main looper is idled so work posted by that click runs before the next dialog is
        // looked up.
        screen.findViewById(R.id.tvTipBtn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您需要观看一则广告，才能获得答案提示", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        // The tip must be a new dialog, not the confirmation reused, and must be showing. Its
        // message is riddle 0's tips because no answer has been given yet.
        assertTrue(tip != ask && tip.isShowing());
        assertEquals(DataLoader.load(screen, "dengmi.json").get(0).getTips(), shadowOf(tip).getMessage().toString());
        // The tip is closed with its negative button and the looper idled before the activity is
        // destroyed.
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    @Test
    public void viewModelWalksTheRiddlesToTheEnd() {
        // The model is built straight on the application, with no activity. Its progress text is
        // 1-based, as current/total.
        RiddleViewModel model = new RiddleViewModel(RuntimeEnvironment.getApplication());
        int count = DataLoader.load(RuntimeEnvironment.getApplication(), "dengmi.json").size();
        assertEquals("1/" + count, model.getProgress());

        // A wrong answer toasts and leaves the current index at 0.
        model.updateAnswer("不对");
        model.checkAnswer(RuntimeEnvironment.getApplication());
        assertEquals("回答错误！再想想", ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) model.getCurrentIndex().getValue());

        for (int i = 0; i < count; i++) {
            // Each answer is padded with spaces on both sides, yet the loop must end on the
            // all-correct toast. So the model accepts padded answers, unlike the activity's exact
            // check.
            model.updateAnswer(" " + model.getRightData() + " ");
            model.checkAnswer(RuntimeEnvironment.getApplication());
        }
        // After count right answers, progress reads count/count. The index stops at the last
        // riddle, count - 1, instead of wrapping as the activity does.
        assertEquals("全部答对啦！", ShadowToast.getTextOfLatestToast());
        assertEquals(count + "/" + count, model.getProgress());
        assertEquals(count - 1, (int) model.getCurrentIndex().getValue());
    }

    @Test
    public void gridAdapterBindsItemsAndReportsTheClickedPosition() {
        DataBean first = new DataBean();
        first.setSubject("甲");
        DataBean second = new DataBean();
        second.setSubject("乙");
        // Only the second item is marked selected, so binding it is what turns the TextView's
        // selected state on.
        second.setSelectState(true);
        GridAdapter adapter = new GridAdapter(Arrays.asList(first, second), RuntimeEnvironment.getApplication());
        List<Object> clicked = new ArrayList<>();
        // The listener records the clicked view's tag, which the test expects to be the bound
        // position as an Integer.
        adapter.setItemClickListener(v -> clicked.add(v.getTag()));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(2, adapter.getItemCount());
        // createViewHolder and bindViewHolder are the public RecyclerView.Adapter entries that
        // call the adapter's own create and bind. One holder is reused to show that rebinding
        // replaces both the text and the selected state.
        GridAdapter.MyViewHolder holder = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("甲", holder.textView.getText().toString());
        assertFalse(holder.textView.isSelected());
        adapter.bindViewHolder(holder, 1);
        assertEquals("乙", holder.textView.getText().toString());
        assertTrue(holder.textView.isSelected());
        holder.textView.performClick();
        // Only position 1 is recorded, because the holder was rebound from 0 to 1 before the
        // click.
        assertEquals(Arrays.asList((Object) 1), clicked);
    }
}
