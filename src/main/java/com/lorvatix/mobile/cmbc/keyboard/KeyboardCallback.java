/*
 * Host notifications for keyboard visibility, inserted text, single-character deletions and the
 * dismiss-key click.
 */
package com.lorvatix.mobile.cmbc.keyboard;

public interface KeyboardCallback {
    void onKeyboardShown();

    void onKeyboardDismiss();

    void onInsertCharacters(String value);

    void onLastCharacterDeleted();

    void afterClickDown();
}
