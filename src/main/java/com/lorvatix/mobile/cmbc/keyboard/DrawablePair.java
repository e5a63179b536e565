/*
 * Holds the normal and pressed drawables that Key2.getDrawable chooses between for one key.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.graphics.drawable.Drawable;

final class DrawablePair {
    final Drawable normal;
    final Drawable pressed;

    DrawablePair(Drawable normal, Drawable pressed) {
        this.normal = normal;
        this.pressed = pressed;
    }
}
