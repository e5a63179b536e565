package com.lorvatix.mobile.cmbc.utils;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.regex.Pattern;

/** Small helpers used by the keyboard and SipEditText. */
public final class SystemUtils {
    private SystemUtils() {
    }

    /**
     * Takes a size, not the far edges: (10, 20, 100, 50) gives right 110 and bottom 70.
     */
    public static Rect createRect(int left, int top, int width, int height) {
        return new Rect(left, top, left + width, top + height);
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null here and counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void playClickSound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /** Whether the whole text matches the regex; a null or empty regex accepts everything. */
    public static boolean matchesPattern(String text, String regex) {
        if (isNullOrEmpty(regex)) {
            return true;
        }
        // The whole text must match: "\\d+" accepts "123" but not "12a". A null text fails any
        // non-empty regex.
        return text != null && Pattern.matches(regex, text);
    }

    /**
     * Whitespace counts as content: " " is not empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Hides the system soft keyboard for the view. */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
