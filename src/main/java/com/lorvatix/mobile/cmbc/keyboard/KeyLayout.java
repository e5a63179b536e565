/*
 * Turns fractional key tables from KeyboardUtils into pixel positions and sizes for one keyboard
 * of a given size and padding, stored as parallel arrays indexed like codes. Each static factory
 * fixes a kind number, a code table, position tables and two fractions that become xOffsets and
 * yOffsets, and all six pass them to createLayout. The factories for kinds 4, 5 and 0 share the
 * same position tables and differ only in their key codes.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.graphics.Rect;

final class KeyLayout {
    final int kind;
    final int width;
    final int height;
    final Rect padding;
    final int[] codes;
    /**
     * lefts and tops include the padding, while widths and heights are plain sizes and carry none.
     */
    final int[] lefts;
    final int[] tops;
    final int[] widths;
    final int[] heights;
    /**
     * xOffsets and yOffsets hold one value repeated for every key, taken from the factory's two
     * fractions.
     */
    final int[] xOffsets;
    final int[] yOffsets;

    private KeyLayout(int kind, int width, int height, Rect padding, int[] codes, int[] lefts, int[] tops, int[] widths, int[] heights, int[] xOffsets, int[] yOffsets) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.codes = codes;
        this.lefts = lefts;
        this.tops = tops;
        this.widths = widths;
        this.heights = heights;
        this.xOffsets = xOffsets;
        this.yOffsets = yOffsets;
    }

    // Converts the relative key positions and sizes into pixels inside the padded area.
    private static KeyLayout createLayout(int kind, int width, int height, Rect padding, int[] codes,
                                          float[] left, float[] top, float[] keywidth, float xshow, float yshow) {
        // left, top and keywidth need at least codes.length entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        int keyCount = codes.length;
        int[] lefts = new int[keyCount];
        int[] tops = new int[keyCount];
        int[] keysWidths = new int[keyCount];
        int[] keysHeights = new int[keyCount];
        int[] xs = new int[keyCount];
        int[] ys = new int[keyCount];

        // Example: width 1080 with 12 px left and right padding leaves 1056 px, and a left
        // fraction of 0.1 gives (int) 105.6 = 105, plus 12, so the key starts at 117.
        int availableWidth = width - padding.left - padding.right;
        int availableHeight = height - padding.top - padding.bottom;

        for (int i = 0; i < keyCount; i++) {
            float leftRatio = left[i];
            float keyWidth = availableWidth;
            float topRatio = top[i];
            float keyHeight = availableHeight;
            float widthRatio = keywidth[i];

            lefts[i] = (int) (leftRatio * keyWidth) + padding.left;
            tops[i] = (int) (topRatio * keyHeight) + padding.top;
            keysWidths[i] = (int) (widthRatio * keyWidth);
            // Each key's height is a quarter of the available height; no per-key height table is
            // read.
            keysHeights[i] = (int) (keyHeight * 0.25F);
            // The float-to-int casts truncate, so 0.0133 of 1056 px, which is 14.04, is stored as
            // 14.
            xs[i] = (int) (keyWidth * xshow);
            ys[i] = (int) (keyHeight * yshow);
        }

        return new KeyLayout(kind, width, height, padding, codes, lefts, tops, keysWidths, keysHeights, xs, ys);
    }

    static KeyLayout createLetterLayout(int width, int height, Rect padding) {
        return createLayout(1, width, height, padding, KeyboardUtils.LETTER_CODES, KeyboardUtils.LETTER_LEFTS, KeyboardUtils.LETTER_TOPS, KeyboardUtils.LETTER_WIDTHS, 0.0133F, 0.0509F);
    }

    static KeyLayout createSymbolLayout(int width, int height, Rect padding) {
        return createLayout(3, width, height, padding, KeyboardUtils.SYMBOL_CODES, KeyboardUtils.SYMBOL_LEFTS, KeyboardUtils.SYMBOL_TOPS, KeyboardUtils.SYMBOL_WIDTHS, 0.0133F, 0.0509F);
    }

    static KeyLayout createNumberLayout(int width, int height, Rect padding) {
        return createLayout(2, width, height, padding, KeyboardUtils.NUMBER_CODES, KeyboardUtils.NUMBER_LEFTS, KeyboardUtils.NUMBER_TOPS, KeyboardUtils.NUMBER_WIDTHS, 0.0133F, 0.0509F);
    }

    static KeyLayout createWideLayout(int width, int height, Rect padding) {
        return createLayout(4, width, height, padding, KeyboardUtils.SHIFT_CODES, KeyboardUtils.SHARED_LEFTS, KeyboardUtils.SHARED_TOPS, KeyboardUtils.SHARED_WIDTHS, 0.032F, 0.0417F);
    }

    static KeyLayout createShiftedLayout(int width, int height, Rect padding) {
        return createLayout(5, width, height, padding, KeyboardUtils.UPPER_CODES, KeyboardUtils.SHARED_LEFTS, KeyboardUtils.SHARED_TOPS, KeyboardUtils.SHARED_WIDTHS, 0.032F, 0.0417F);
    }

    static KeyLayout createCompactLayout(int width, int height, Rect padding) {
        return createLayout(0, width, height, padding, KeyboardUtils.EXTRA_CODES, KeyboardUtils.SHARED_LEFTS, KeyboardUtils.SHARED_TOPS, KeyboardUtils.SHARED_WIDTHS, 0.032F, 0.0417F);
    }
}
