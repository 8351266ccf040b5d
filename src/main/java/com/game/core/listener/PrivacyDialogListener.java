/*
 * Receives the consent dialog's answers: taps on its two links and on its two closing buttons.
 */
package com.game.core.listener;

/**
 * Answers of the privacy consent dialog. The two link callbacks leave the dialog open.
 */
public interface PrivacyDialogListener {
    void privacyClick();

    void onUserAgreementClick();

    void onDisagree();

    void onAgree();
}
