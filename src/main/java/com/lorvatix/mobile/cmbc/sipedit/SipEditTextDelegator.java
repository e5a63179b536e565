package com.lorvatix.mobile.cmbc.sipedit;

/**
 * SipEditText calls these only once a delegator is set. kbHeight is keyboard.getKeyboardHeight()
 * at the time of the call.
 */
public interface SipEditTextDelegator {
    /**
     * Callbacks after user click on the edit.
     */
    void afterClickDown(SipEditText sipEditText);

    /**
     * This callback will be triggered when before keyboard show.
     *
     * @param kbHeight keyboard height
     */
    void beforeKeyboardShow(SipEditText sipEditText, int kbHeight);

    /**
     * This callback will be triggered when after keyboard hidden.
     *
     * @param kbHeight keyboard height
     */
    void afterKeyboardHidden(SipEditText sipEditText, int kbHeight);
}
