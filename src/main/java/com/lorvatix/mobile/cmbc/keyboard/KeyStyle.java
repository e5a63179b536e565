/*
 * Final fields describing one key's look as read through Key2.getStyle: its code, plain and upper
 * labels, text size, normal and pressed text colors, and drawables for the plain, pressed, upper
 * and pressed upper cases. Keyboard.setSpecialDrawable builds a copy with null labels and one
 * drawable in all four slots.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.graphics.drawable.Drawable;

final class KeyStyle {
    final int code;
    final String label;
    final String upperLabel;
    final int textSize;
    final int textColor;
    final int pressedTextColor;
    final Drawable drawable;
    final Drawable pressedDrawable;
    final Drawable upperDrawable;
    final Drawable pressedUpperDrawable;

    KeyStyle(int code, String label, String upperLabel, int textSize, int textColor, int pressedTextColor, Drawable drawable,
             Drawable pressedDrawable, Drawable upperDrawable, Drawable pressedUpperDrawable) {
        this.code = code;
        this.label = label;
        this.upperLabel = upperLabel;
        this.textSize = textSize;
        this.textColor = textColor;
        this.pressedTextColor = pressedTextColor;
        this.drawable = drawable;
        this.pressedDrawable = pressedDrawable;
        this.upperDrawable = upperDrawable;
        this.pressedUpperDrawable = pressedUpperDrawable;
    }
}
