/*
 * Assembles a Keyboard from a KeyLayout: the kind and size are copied over, the keys come from the
 * KeyLayoutBuilder, and the background is picked from ButtonDrawables.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.graphics.drawable.Drawable;

final class KeyboardBuilder {
    private final KeyLayout layout;
    private final KeyLayoutBuilder keyFactory;
    private final ButtonDrawables drawables;

    KeyboardBuilder(KeyLayout layout, KeyLayoutBuilder keyFactory, ButtonDrawables drawables) {
        this.layout = layout;
        this.keyFactory = keyFactory;
        this.drawables = drawables;
    }

    final Keyboard build() {
        int kind = this.layout.kind;
        int width = this.layout.width;
        int height = this.layout.height;
        // KeyboardUtils.isWide decides the background: emptyDrawable when it returns true,
        // placeholderDrawable otherwise.
        Drawable background = KeyboardUtils.isWide(this.layout.kind)
                ? this.drawables.emptyDrawable
                : this.drawables.placeholderDrawable;

        Key2[] keys = this.keyFactory.buildKeys();

        return new Keyboard(kind, width, height, background, keys);
    }
}
