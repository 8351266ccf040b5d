/*
 * Builds the app's two AlertDialogs: a consent dialog whose message holds two clickable phrases
 * routed to a PrivacyDialogListener, and a confirm dialog routed to a ConfirmCallback. For the
 * consent dialog the spans are set on the text first, then the dialog is shown, and only then is
 * its message view fetched so the links respond.
 */
package com.game.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.game.core.listener.PrivacyDialogListener;

public class DialogUtils {

    /**
     * Shows the consent dialog. It cannot be cancelled: only 同意 or 不同意 closes it, and the two
     * links call their listener methods while it stays open.
     */
    public static AlertDialog showPrivacyDialog(Activity activity, PrivacyDialogListener listener) {
        String text = "欢迎使用！请您仔细阅读《隐私政策》和《用户协议》，点击“同意”即表示您已阅读并同意全部条款。";
        SpannableString message = new SpannableString(text);
        // Each phrase occurs once in the text, so exactly one span is set for each listener
        // method.
        link(message, "《隐私政策》", listener::privacyClick);
        link(message, "《用户协议》", listener::onUserAgreementClick);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("隐私政策与用户协议")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("同意", (d, which) -> listener.onAgree())
                .setNegativeButton("不同意", (d, which) -> listener.onDisagree())
                .show();
        // show() has built the content by now, so the message view exists; LinkMovementMethod is
        // what turns taps on the spans into onClick calls.
        TextView messageView = dialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    private static void link(SpannableString message, String word, Runnable action) {
        // The word must be in the message: indexOf gives -1 otherwise, and setSpan refuses a
        // negative start. Only the first occurrence is linked.
        int start = message.toString().indexOf(word);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }
        }, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Cancellable by default, so a back press closes it without calling either callback method.
     */
    public static void showConfirmDialog(Activity activity, String message, ConfirmCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", (d, which) -> callback.onConfirm())
                .setNegativeButton("取消", (d, which) -> callback.onCancel())
                .show();
    }
}
