package com.lorvatix.mobile.cmbc.utils;

import android.graphics.Paint;
import android.graphics.Rect;

/** Text sizes for centring key labels. */
public final class TextMeasureUtils {
    private TextMeasureUtils() {
    }

    /**
     * Tight glyph bounds of this exact text, so "a" measures shorter than "A".
     */
    public static int getTextHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * Advance width, including side bearings. Note that the text comes before the paint here.
     */
    public static float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }
}
