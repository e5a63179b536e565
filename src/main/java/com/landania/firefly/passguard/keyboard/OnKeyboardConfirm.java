package com.landania.firefly.passguard.keyboard;

/**
 * A single-method callback, so implementers handle only the encrypted string documented below.
 */
public interface OnKeyboardConfirm {
    /**
     * 已加密密文
     * @param ciphertext 已加密密文
     */
    void confirm(String ciphertext);
}
