package com.lorvatix.mobile.cmbc.keyboard;

import android.os.SystemClock;
import android.view.MotionEvent;

/** Test helper: taps keys of the keyboard overlay as a finger would. */
public final class KeyTaps {
    /**
     * Static helpers only, so no instances.
     */
    private KeyTaps() {
    }

    /** Kind of the keyboard on screen: 1 letters, 2 numbers, 0 number pad, 4 digits, 5 symbols. */
    public static int kind(KeyboardWindow window) {
        return window.layout.keyboard.kind;
    }

    /** Taps the key with this code (a character, or -1 shift, -2 numbers, -3 delete, -4 letters, -5 done, -7 symbols). */
    public static void tap(KeyboardWindow window, int code) {
        // Only the first key whose code matches is tapped. If none matches, the AssertionError
        // names the keyboard kind on screen.
        for (Key2 key : window.layout.keyboard.keys) {
            if (key.getStyle().code == code) {
                long now = SystemClock.uptimeMillis();
                float x = key.hitBounds.exactCenterX();
                float y = key.hitBounds.exactCenterY();
                // Down and up fall on the centre of the hit bounds, 50 ms apart, so the view gets
                // one whole tap inside the key.
                window.keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                window.keyboardView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no key " + code + " on keyboard kind " + kind(window));
    }

    /** Types characters that are on the keyboard on screen. */
    public static void type(KeyboardWindow window, String text) {
        for (char ch : text.toCharArray()) {
            // Each character is used as a key code, so switch to the layout that holds it before
            // typing.
            tap(window, ch);
        }
    }
}
