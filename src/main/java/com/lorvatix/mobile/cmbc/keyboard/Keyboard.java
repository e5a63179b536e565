/*
 * Holds one keyboard screen's kind, size, background and keys, and finds keys by the code -6, by
 * touch point or by reference. The look of the -6 key can be swapped for a single drawable and
 * later restored.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.graphics.drawable.Drawable;

public final class Keyboard {
    final int kind;
    final int width;
    final int height;
    final Drawable background;
    final Key2[] keys;
    private static final Marker markerFirst = new Marker(){};
    private static final Marker markerSecond = new Marker(){};

    Keyboard(int kind, int width, int height, Drawable background, Key2[] keys) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.background = background;
        this.keys = keys;
    }

    /**
     * Returns the first key whose current style code is -6, or null.
     */
    public final Key2 findSpecialKey() {
        for (Key2 key : this.keys) {
            if (key.getStyle().code == -6) {
                return key;
            }
        }
        return null;
    }

    /**
     * The first match wins where hit rectangles overlap; Rect.contains includes the left and top
     * edges but not the right and bottom.
     */
    final Key2 findKeyAt(int x, int y) {
        for (Key2 key : this.keys) {
            if (key.hitBounds.contains(x, y)) {
                return key;
            }
        }
        return null;
    }

    final void setSpecialDrawable(Drawable drawable) {
        Key2 specialKey = findSpecialKey();
        if (specialKey == null) {
            return;
        }
        KeyStyle baseStyle = specialKey.baseStyle;
        // Null labels and the same drawable in all four slots make KeyboardView.drawKeyLabel draw
        // this drawable in place of a label.
        specialKey.style = new KeyStyle(
                baseStyle.code,
                null,
                null,
                baseStyle.textSize,
                baseStyle.textColor,
                baseStyle.pressedTextColor,
                drawable,
                drawable,
                drawable,
                drawable
        );
    }

    final void clearSpecialDrawable() {
        Key2 specialKey = findSpecialKey();
        if (specialKey == null) {
            return;
        }
        // Dropping style makes getStyle fall back to baseStyle, which undoes setSpecialDrawable.
        specialKey.style = null;
    }

    final boolean containsKey(Key2 targetKey) {
        for (Key2 key : this.keys) {
            if (targetKey == key) {
                return true;
            }
        }
        return false;
    }

    interface Marker {}
}
