/*
 * Receives the 确定 or 取消 answer of DialogUtils.showConfirmDialog.
 */
package com.game.core.utils;

public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
}
