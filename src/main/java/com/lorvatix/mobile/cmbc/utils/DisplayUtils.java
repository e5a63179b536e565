package com.lorvatix.mobile.cmbc.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;

/** Unit conversions and screen size for the keyboard layouts. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, giving 26.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Converts a padding given in dp into pixels. */
    public static Rect dpToPxRect(Context context, Rect dp) {
        return new Rect(dpToPx(context, dp.left), dpToPx(context, dp.top),
                dpToPx(context, dp.right), dpToPx(context, dp.bottom));
    }

    /**
     * Also scales with the user's font size: 14sp at density 3 and font scale 1.15 is 48.3, giving
     * 48.
     */
    public static int spToPx(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Width in pixels from the current display metrics, so it changes with orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
