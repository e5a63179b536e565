package com.lorvatix.mobile.cmbc.sipedit;

/**
 * The interface to delegate text.
 */
public interface SipEditTextInputDelegator {
    /**
     * @param type  INPUT or DELETE
     * @param start The input length before the change
     * @param end   The input length after the change
     */
    void onTextChange(SipEditText.TextChangeType type, int start, int end);
}
