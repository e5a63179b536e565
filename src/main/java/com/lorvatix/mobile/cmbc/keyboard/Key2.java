/*
 * Holds one key's touch rectangle, draw rectangle, pressed flag and look, and resolves which
 * drawable, label, text color and icon scale to draw. The style field wins over baseStyle when
 * set, and overrideDrawables wins over defaultDrawables in the same way.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class Key2 {
    final Rect hitBounds;
    final Rect drawBounds;
    boolean pressed;
    final KeyStyle baseStyle;
    KeyStyle style;
    private final DrawablePair defaultDrawables;
    private DrawablePair overrideDrawables;

    Key2(Rect hitBounds, Rect drawBounds, KeyStyle baseStyle, DrawablePair defaultDrawables) {
        this.hitBounds = hitBounds;
        this.drawBounds = drawBounds;
        this.baseStyle = baseStyle;
        this.defaultDrawables = defaultDrawables;
    }

    /**
     * True only when both the argument and pressed are true, so a false argument shows a pressed
     * key as released.
     */
    private boolean checkPressed(boolean animating) {
        return animating && this.pressed;
    }

    final Drawable getDrawable(boolean animating) {
        boolean pressed = checkPressed(animating);
        DrawablePair pair = this.overrideDrawables;
        if (pair == null) {
            pair = this.defaultDrawables;
        }
        if (pressed) {
            return pair.pressed;
        }
        return pair.normal;
    }

    /**
     * The first argument feeds checkPressed; the second picks the upper drawables over the plain
     * ones.
     */
    final Drawable getStyleDrawable(boolean shiftLike, boolean animating) {
        boolean pressed = checkPressed(shiftLike);
        KeyStyle style = getStyle();
        if (pressed) {
            return animating ? style.pressedUpperDrawable : style.pressedDrawable;
        }
        return animating ? style.upperDrawable : style.drawable;
    }

    final KeyStyle getStyle() {
        if (this.style != null) {
            return this.style;
        }
        return this.baseStyle;
    }

    final String getLabel(boolean shiftLike) {
        KeyStyle style = getStyle();
        return shiftLike ? style.upperLabel : style.label;
    }

    final int getTextColor(boolean shiftLike) {
        boolean pressed = checkPressed(shiftLike);
        KeyStyle style = getStyle();
        return pressed ? style.pressedTextColor : style.textColor;
    }

    // Height fraction of the key used for an icon, depending on the key code and layout kind.
    final float getTextScale(boolean shiftLike) {
        // For example, code -3 gives 0.476 with a true argument and 0.571 with a false one, while
        // a code outside -8, -3 and -1 gives 0.523 either way.
        int code = getStyle().code;
        if (shiftLike) {
            return code == -3 ? 0.476F : 0.523F;
        }
        if (code != -8 && code != -3 && code != -1) {
            return 0.523F;
        }
        return 0.571F;
    }
}
