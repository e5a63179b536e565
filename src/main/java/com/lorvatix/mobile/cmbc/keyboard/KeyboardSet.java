/*
 * Builds all six keyboards once, each as wide as the given screen width and 236 dp tall, and
 * tracks which one is current. The letter, symbol and number keyboards use STANDARD_INSET padding,
 * the other three use WIDE_INSET. selectKeyboard switches the current keyboard, while setDrawables
 * and clearKeyStates change the -6 key on all six together, so switching keyboards keeps them in
 * step.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.cmbc.utils.DisplayUtils;

public final class KeyboardSet {
    private final Keyboard letterKeyboard;
    private final Keyboard symbolKeyboard;
    private final Keyboard numberKeyboard;
    private final Keyboard shiftKeyboard;
    private final Keyboard upperKeyboard;
    private final Keyboard extraKeyboard;

    /**
     * The selected keyboard; it starts as the letter keyboard, and within this class only
     * selectKeyboard changes it.
     */
    public Keyboard keyboard;

    /**
     * Last value given to selectKeyboard, starting at 1; its numbers match the layout kinds, so 3
     * selects the symbol keyboard built with kind 3.
     */
    int mode;

    /**
     * Set to the screen width the keyboards were built for.
     */
    int keyboardType;

    KeyboardSet(Context context, int screenWidth, ButtonDrawables drawables) {

        Keyboard buildA=createKeyboard(context, drawables,
                KeyLayout.createLetterLayout(screenWidth, DisplayUtils.dpToPx(context, 236),
                        DisplayUtils.dpToPxRect(context, KeyboardUtils.STANDARD_INSET)));

        letterKeyboard = buildA;

        Keyboard buildB=createKeyboard(context, drawables,
                KeyLayout.createSymbolLayout(screenWidth, DisplayUtils.dpToPx(context, 236),
                        DisplayUtils.dpToPxRect(context, KeyboardUtils.STANDARD_INSET)));

        symbolKeyboard = buildB;

        Keyboard buildC=createKeyboard(context, drawables,
                KeyLayout.createNumberLayout(screenWidth, DisplayUtils.dpToPx(context, 236),
                        DisplayUtils.dpToPxRect(context, KeyboardUtils.STANDARD_INSET)));

        numberKeyboard = buildC;

        Keyboard buildD=createKeyboard(context, drawables,
                KeyLayout.createWideLayout(screenWidth, DisplayUtils.dpToPx(context, 236),
                        DisplayUtils.dpToPxRect(context, KeyboardUtils.WIDE_INSET)));

        shiftKeyboard = buildD;

        Keyboard buildE=createKeyboard(context, drawables,
                KeyLayout.createShiftedLayout(screenWidth, DisplayUtils.dpToPx(context, 236),
                        DisplayUtils.dpToPxRect(context, KeyboardUtils.WIDE_INSET)));

        upperKeyboard = buildE;

        Keyboard buildF=createKeyboard(context, drawables,
                KeyLayout.createCompactLayout(screenWidth, DisplayUtils.dpToPx(context, 236),
                        DisplayUtils.dpToPxRect(context, KeyboardUtils.WIDE_INSET)));

        extraKeyboard = buildF;

        keyboard = letterKeyboard;
        mode = 1;
        keyboardType = screenWidth;
    }

    KeyboardSet(Context context, ButtonDrawables drawables) {
        // Takes the display's screen width from DisplayUtils.
        this(context, DisplayUtils.getScreenWidth(context), drawables);
    }

    private static Keyboard createKeyboard(Context context, ButtonDrawables drawables, KeyLayout layout) {
        // The same layout and drawables go to both the key builder and the keyboard builder, so
        // the keys and the keyboard share one size and kind.
        return (new KeyboardBuilder(layout, new KeyLayoutBuilder(context, layout, drawables), drawables)).build();
    }

    /**
     * Restores the base look of the -6 key on every keyboard.
     */
    public final void clearKeyStates() {
        letterKeyboard.clearSpecialDrawable();
        symbolKeyboard.clearSpecialDrawable();
        numberKeyboard.clearSpecialDrawable();
        shiftKeyboard.clearSpecialDrawable();
        upperKeyboard.clearSpecialDrawable();
        extraKeyboard.clearSpecialDrawable();
    }

    final void selectKeyboard(int mode) {
        // mode is stored before the switch, so a value outside 0 to 5, such as 7, updates mode but
        // leaves the current keyboard as it was. Only fields change here; no view is asked to
        // redraw.
        this.mode = mode;
        switch (mode) {
            case 0:
                keyboard = extraKeyboard;
                break;
            case 1:
                keyboard = letterKeyboard;
                break;
            case 2:
                keyboard = numberKeyboard;
                break;
            case 3:
                keyboard = symbolKeyboard;
                break;
            case 4:
                keyboard = shiftKeyboard;
                break;
            case 5:
                keyboard = upperKeyboard;
        }

    }

    /**
     * Gives the -6 key on every keyboard this drawable in place of its labels, through
     * Keyboard.setSpecialDrawable.
     */
    public final void setDrawables(Drawable drawable) {
        letterKeyboard.setSpecialDrawable(drawable);
        symbolKeyboard.setSpecialDrawable(drawable);
        numberKeyboard.setSpecialDrawable(drawable);
        shiftKeyboard.setSpecialDrawable(drawable);
        upperKeyboard.setSpecialDrawable(drawable);
        extraKeyboard.setSpecialDrawable(drawable);
    }
}
