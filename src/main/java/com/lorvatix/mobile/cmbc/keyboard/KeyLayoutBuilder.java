/*
 * Turns the parallel per-key arrays of a KeyLayout into an array of Key2 objects, with one key for
 * each entry in codes. buildKeys walks the indexes in order. For each key it derives a hit
 * rectangle, an inset drawing rectangle, a label in both cases, a text size, four icon slots and a
 * background DrawablePair. Text size, icons and background are chosen by key code from one of two
 * tables: one when KeyboardUtils.isWideLayout reports the layout kind as wide, the other
 * otherwise. Every drawable is a reference taken from the ButtonDrawables passed in, so all keys
 * built here share those objects.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.cmbc.utils.DisplayUtils;
import com.lorvatix.mobile.cmbc.utils.SystemUtils;

final class KeyLayoutBuilder {
    private final Context context;
    /**
     * Source of every per-key value. Each array read here must hold at least codes.length entries,
     * because buildKeys indexes all of them with the same i.
     */
    private final KeyLayout data;
    private final ButtonDrawables buttonDrawables;

    KeyLayoutBuilder(Context context, KeyLayout data, ButtonDrawables buttonDrawables) {
        this.context = context;
        this.data = data;
        this.buttonDrawables = buttonDrawables;
    }

    private int getKeyCode(int index) {
        return data.codes[index];
    }

    private int getLeft(int index) {
        return data.lefts[index];
    }

    private int getTop(int index) {
        return data.tops[index];
    }

    /**
     * getRight and getBottom read the widths and heights arrays, and getWidth and getHeight read
     * xOffsets and yOffsets. buildKeys combines these four values as shown there.
     */
    private int getRight(int index) {
        return data.widths[index];
    }

    private int getBottom(int index) {
        return data.heights[index];
    }

    private int getWidth(int index) {
        return data.xOffsets[index];
    }

    private int getHeight(int index) {
        return data.yOffsets[index];
    }

    /**
     * The label comes only from the key code through KeyboardUtils.codeToString. It may be null,
     * which the upper-case step in buildKeys checks for.
     */
    private String getLabel(int index) {
        return KeyboardUtils.codeToString(getKeyCode(index));
    }

    /**
     * Builds one Key2 per code, so an empty codes array yields an empty result. Each key is
     * independent, and the returned array keeps the order of the layout arrays.
     */
    final Key2[] buildKeys() {
        int numKeys = data.codes.length;
        Key2[] keys = new Key2[numKeys];
        for (int i = 0; i < numKeys; i++) {
            // The hit rectangle takes the raw lefts, tops, widths and heights entries for this
            // key.
            Rect hitBounds = SystemUtils.createRect(getLeft(i), getTop(i), getRight(i), getBottom(i));
            // The draw rectangle moves left and top by half of the key's xOffsets and yOffsets
            // entries and subtracts the whole offset from the widths and heights values. For
            // example, lefts 10, tops 20, widths 100, heights 60, xOffsets 8 and yOffsets 6 give
            // createRect(14, 23, 92, 54).
            Rect drawBounds = SystemUtils.createRect(getLeft(i) + getWidth(i) / 2, getTop(i) + getHeight(i) / 2,
                    getRight(i) - getWidth(i), getBottom(i) - getHeight(i));
            int code = getKeyCode(i);
            String label = getLabel(i);
            String labelUpper = getLabel(i);
            // Only keys with a positive code get an upper-case label. Zero and negative codes keep
            // the same label in both cases, and a null label stays null.
            if (labelUpper != null && getKeyCode(i) > 0) {
                labelUpper = labelUpper.toUpperCase();
            }
            int spSize;
            // Text size in sp is picked per code. In the wide table, codes -4 and -2 get 24 and
            // every other code gets 28. In the other table, -10 and -9 get 16; -7, -5, -4 and -2
            // get 24; and all other codes get 26.
            if (KeyboardUtils.isWideLayout(data.kind)) {
                switch (getKeyCode(i)) {
                    case -4:
                    case -2:
                        spSize = 24;
                        break;
                    default:
                        spSize = 28;
                        break;
                }
            } else {
                switch (getKeyCode(i)) {
                    case -10:
                    case -9:
                        spSize = 16;
                        break;
                    case -7:
                    case -5:
                    case -4:
                    case -2:
                        spSize = 24;
                        break;
                    default:
                        spSize = 26;
                        break;
                }
            }
            // The sp size is converted to pixels once per key, and that pixel value is what the
            // KeyStyle stores.
            int textSize = DisplayUtils.spToPx(context, spSize);
            Drawable iconPressedUpper;
            Drawable iconReleasedUpper;
            Drawable iconPressed;
            Drawable iconReleased;
            // Icons are chosen in four parallel switches, using index 0 of each drawable pair
            // array for the released state and index 1 for the pressed state. In the wide table
            // only codes -5 and -3 get icons, the same ones in both cases; every other code gets
            // null in all four slots.
            if (KeyboardUtils.isWideLayout(data.kind)) {
                switch (data.codes[i]) {
                    case -5:
                        iconReleased = buttonDrawables.checkDrawablesAlias[0];
                        break;
                    case -3:
                        iconReleased = buttonDrawables.dotDrawables[0];
                        break;
                    default:
                        iconReleased = null;
                        break;
                }
                switch (data.codes[i]) {
                    case -5:
                        iconPressed = buttonDrawables.checkDrawablesAlias[1];
                        break;
                    case -3:
                        iconPressed = buttonDrawables.dotDrawables[1];
                        break;
                    default:
                        iconPressed = null;
                        break;
                }
                switch (data.codes[i]) {
                    case -5:
                        iconReleasedUpper = buttonDrawables.checkDrawablesAlias[0];
                        break;
                    case -3:
                        iconReleasedUpper = buttonDrawables.dotDrawables[0];
                        break;
                    default:
                        iconReleasedUpper = null;
                        break;
                }
                switch (data.codes[i]) {
                    case -5:
                        iconPressedUpper = buttonDrawables.checkDrawablesAlias[1];
                        break;
                    case -3:
                        iconPressedUpper = buttonDrawables.dotDrawables[1];
                        break;
                    default:
                        iconPressedUpper = null;
                        break;
                }
            } else {
                // In the other table, codes -8 and -1 use cornerDrawables for the lower-case slots
                // but edgeDrawables for the upper-case slots. Codes -3 and -5 use the same arrow
                // or check pair in both cases. Code -6 uses the single dividerDrawable for pressed
                // and released alike, so it looks the same in either state.
                switch (data.codes[i]) {
                    case -8:
                    case -1:
                        iconReleased = buttonDrawables.cornerDrawables[0];
                        break;
                    case -3:
                        iconReleased = buttonDrawables.arrowDrawables[0];
                        break;
                    case -6:
                        iconReleased = buttonDrawables.dividerDrawable;
                        break;
                    case -5:
                        iconReleased = buttonDrawables.checkDrawables[0];
                        break;
                    default:
                        iconReleased = null;
                        break;
                }
                switch (data.codes[i]) {
                    case -8:
                    case -1:
                        iconPressed = buttonDrawables.cornerDrawables[1];
                        break;
                    case -3:
                        iconPressed = buttonDrawables.arrowDrawables[1];
                        break;
                    case -6:
                        iconPressed = buttonDrawables.dividerDrawable;
                        break;
                    case -5:
                        iconPressed = buttonDrawables.checkDrawables[1];
                        break;
                    default:
                        iconPressed = null;
                        break;
                }
                switch (data.codes[i]) {
                    case -8:
                    case -1:
                        iconReleasedUpper = buttonDrawables.edgeDrawables[0];
                        break;
                    case -3:
                        iconReleasedUpper = buttonDrawables.arrowDrawables[0];
                        break;
                    case -6:
                        iconReleasedUpper = buttonDrawables.dividerDrawable;
                        break;
                    case -5:
                        iconReleasedUpper = buttonDrawables.checkDrawables[0];
                        break;
                    default:
                        iconReleasedUpper = null;
                        break;
                }
                switch (data.codes[i]) {
                    case -8:
                    case -1:
                        iconPressedUpper = buttonDrawables.edgeDrawables[1];
                        break;
                    case -3:
                        iconPressedUpper = buttonDrawables.arrowDrawables[1];
                        break;
                    case -6:
                        iconPressedUpper = buttonDrawables.dividerDrawable;
                        break;
                    case -5:
                        iconPressedUpper = buttonDrawables.checkDrawables[1];
                        break;
                    default:
                        iconPressedUpper = null;
                        break;
                }
            }
            DrawablePair drawables;
            // The style bundles the code, both labels, the pixel text size, two color values and
            // the four icons, in that order.
            KeyStyle style = new KeyStyle(code, label, labelUpper, textSize, -16777216,
                    -16777216, iconReleased, iconPressed, iconReleasedUpper, iconPressedUpper);
            // The background pair follows the same wide-or-not split as the icons.
            if (KeyboardUtils.isWideLayout(data.kind)) {
                drawables = getDrawableByKeyCodeForAlias(getKeyCode(i));
            } else {
                drawables = getDrawableByKeyCode(getKeyCode(i));
            }
            keys[i] = new Key2(hitBounds, drawBounds, style, drawables);
        }
        return keys;
    }

    /**
     * Background lookup for the non-wide table. -10 and -9 map to focused; -8, -3 and -1 to
     * pressed; -7, -5, -4 and -2 to disabled; -6 to selected. Every other code, including all
     * printable keys, maps to normal.
     */
    private DrawablePair getDrawableByKeyCode(int keyCode) {
        switch (keyCode) {
            case -10:
            case -9:
                return buttonDrawables.focused;
            case -8:
            case -3:
            case -1:
                return buttonDrawables.pressed;
            case -7:
            case -5:
            case -4:
            case -2:
                return buttonDrawables.disabled;
            case -6:
                return buttonDrawables.selected;
            default:
                return buttonDrawables.normal;
        }
    }

    /**
     * Background lookup for the wide table: -5, -4, -3 and -2 map to hovered, and every other code
     * maps to checked.
     */
    private DrawablePair getDrawableByKeyCodeForAlias(int keyCode) {
        switch (keyCode) {
            case -5:
            case -4:
            case -3:
            case -2:
                return buttonDrawables.hovered;
            default:
                return buttonDrawables.checked;
        }
    }
}
