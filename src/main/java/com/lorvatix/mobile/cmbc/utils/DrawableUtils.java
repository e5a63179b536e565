package com.lorvatix.mobile.cmbc.utils;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/** Keeps key text in its colour when the system would darken it (force dark). */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * SRC_IN paints every drawn pixel in the given colour and keeps its alpha, so glyph edges stay
     * smooth.
     */
    public static void applyTint(Paint paint, int color) {
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
