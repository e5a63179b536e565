/*
 * Turns touch events into key presses on a keyboard drawn by KeyboardView, tracking one active
 * pointer and one current key at a time. onTouchEvent finds the key under the pointer. pressKey
 * and releaseKey then update its pressed flag, redraw it, and show or hide the preview. On a
 * committing release, dispatchKeyAction maps the key code to a KeyboardListener call or to a case
 * flip. Holding the key with code -3 starts repeatRunnable, which re-presses it every
 * keyRepeatDelay until the next release. When listener is null, presses still redraw but produce
 * no listener calls.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.lorvatix.mobile.cmbc.utils.DisplayUtils;
import com.lorvatix.mobile.cmbc.utils.SystemUtils;

public final class KeyboardView2 extends KeyboardView {
    /**
     * Posts repeatRunnable on the main looper. releaseKey and onDetachedFromWindow remove it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final int keyRepeatDelay = ViewConfiguration.getKeyRepeatDelay();
    KeyboardListener listener;
    public boolean hasClickSound;
    /**
     * The key held by the active pointer, or null. KeyboardWindow also clears it on outside
     * touches.
     */
    Key2 currentKey;

    /**
     * Each run marks the held key pressed, clicks if enabled, reports the key through onKeyPress
     * and reposts itself after keyRepeatDelay. It keeps firing until releaseKey removes it, and it
     * stops rescheduling once currentKey is null.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public final void run() {
            if (currentKey != null) {
                currentKey.pressed = true;
                invalidateKey(currentKey);
                if (hasClickSound) {
                    SystemUtils.playClickSound(getContext());
                }
                if (listener != null) {
                    listener.onKeyPress(currentKey);
                }
                handler.postDelayed(this, keyRepeatDelay);
            }
        }
    };
    /**
     * Id (not index) of the pointer that owns currentKey; -1 means none. Move and up events from
     * other pointers are ignored.
     */
    int activePointerId = -1;

    public KeyboardView2(Context context) {
        super(context);
    }

    /**
     * Coordinates are truncated to int before the keyboard's hit test. The result may be null,
     * which isRepeatable and releaseKey both accept.
     */
    private Key2 findKeyAt(MotionEvent event, int pointerIndex) {
        int x = (int) event.getX(pointerIndex);
        int y = (int) event.getY(pointerIndex);
        return keyboard.findKeyAt(x, y);
    }

    private void refresh() {
        if (listener != null) {
            listener.onHidePreview();
        }
    }

    private void showKeyPreview(Key2 key) {
        if (key != null) {
            boolean canShowPreview = false;
            // Preview only for printable keys in portrait orientation on screens that are not tablets
            if (!KeyboardUtils.isWideLayout(keyboard.kind) && KeyboardUtils.isPrintableCode(key.getStyle().code)
                    && keyAnimation && (DisplayUtils.getScreenWidth(getContext()) < getContext().getResources().getDisplayMetrics().heightPixels)) {
                Context context = getContext();
                // Tablet test: only large or bigger screen layouts are measured. Their diagonal in
                // inches is the square root of the summed squares of width/xdpi and height/ydpi.
                // For example, 1080 by 1920 pixels at 420 dpi gives about 2.57 and 4.57 inches, a
                // 5.24 inch diagonal, which is below 6.5, so the preview is allowed.
                boolean isLarge = (context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                boolean isTablet;
                if (isLarge) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    double screenSize = Math.sqrt(
                            Math.pow(metrics.widthPixels / metrics.xdpi, 2)
                                    + Math.pow(metrics.heightPixels / metrics.ydpi, 2));
                    isTablet = screenSize >= 6.5d;
                } else {
                    isTablet = false;
                }
                if (!isTablet) {
                    canShowPreview = true;
                }
            }
            if (canShowPreview && listener != null) {
                listener.onShowPreview(key);
            }
        }
    }

    /**
     * Null and non-repeatable keys are ignored. Only code -3 schedules repeating, and it waits the
     * system long-press timeout rather than the repeat delay, so a short tap triggers only the
     * release action.
     */
    private void pressKey(Key2 key, boolean playSound) {
        if (isRepeatable(key)) {
            key.pressed = true;
            invalidateKey(key);
            showKeyPreview(key);
            if (hasClickSound && playSound) {
                SystemUtils.playClickSound(getContext());
            }
            if (key.getStyle().code == -3) {
                handler.postDelayed(repeatRunnable, longPressTimeout);
            }
        }
    }

    /**
     * Codes -6 and -8 never take a pressed state, never dispatch and never repeat.
     */
    private static boolean isRepeatable(Key2 key) {
        return key != null && key.getStyle().code != -6 && key.getStyle().code != -8;
    }

    /**
     * Maps codes to listener calls: -10 and -2 to shift, -9 and -7 to symbols, -5 to onKeyDown, -4
     * to letters, -3 to delete. Code -1 flips case inside the view without the listener. Any other
     * printable code inserts its label in the current case, and non-printable unknown codes do
     * nothing.
     */
    private void dispatchKeyAction(Key2 key) {
        switch (key.getStyle().code) {
            case -10:
            case -2:
                if (listener != null) {
                    listener.onShiftToggle();
                    break;
                } else {
                    break;
                }
            case -9:
            case -7:
                if (listener != null) {
                    listener.onSymbolToggle();
                    break;
                } else {
                    break;
                }
            case -5:
                if (listener != null) {
                    listener.onKeyDown();
                    break;
                } else {
                    break;
                }
            case -8:
            case -6:
                break;
            case -4:
                if (listener != null) {
                    listener.onLetterToggle();
                    break;
                } else {
                    break;
                }
            case -3:
                if (listener != null) {
                    listener.onDeleteKey();
                    break;
                } else {
                    break;
                }
            case -1:
                setUpperCase(!upperCase);
                break;
            default:
                if (KeyboardUtils.isPrintableCode(key.getStyle().code)) {
                    if (listener != null) {
                        listener.onInsertText(key.getLabel(upperCase));
                        break;
                    } else {
                        break;
                    }
                }
        }
    }

    /**
     * Callbacks are removed first, even for a null or non-repeatable key, so any pending repeat
     * always stops. The playSound flag decides whether the key's action is dispatched; moves and
     * cancels pass false, so sliding off a key never triggers it.
     */
    final void releaseKey(Key2 key, boolean playSound) {
        handler.removeCallbacks(repeatRunnable);
        if (isRepeatable(key)) {
            key.pressed = false;
            invalidateKey(key);
            refresh();
            if (playSound) {
                dispatchKeyAction(key);
            }
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Stops any repeat and drops the listener so that no callbacks arrive after the view
        // leaves the window.
        super.onDetachedFromWindow();
        handler.removeCallbacks(repeatRunnable);
        listener = null;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // With no keyboard set, every event is consumed and ignored.
        if (keyboard == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // A new finger takes over. The old key is released with its action committed, then the
            // key under the new pointer is pressed.
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                activePointerId = pointerId;
                Key2 key = findKeyAt(event, pointerIndex);
                releaseKey(currentKey, true);
                currentKey = key;
                pressKey(key, true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only the active pointer can slide between keys. Crossing to a different key
                // releases the old one without dispatch and presses the new one without a click.
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex != -1) {
                    Key2 key = findKeyAt(event, pointerIndex);
                    if (currentKey != key) {
                        releaseKey(currentKey, false);
                        currentKey = key;
                        pressKey(key, false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // This variable holds the lifted pointer's id, which is compared with
                // activePointerId. Lifting any other finger leaves the current key held.
                int pointerIndex = event.getPointerId(event.getActionIndex());
                if (pointerIndex == activePointerId) {
                    releaseKey(currentKey, true);
                    currentKey = null;
                    activePointerId = -1;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the key without dispatching its action.
                releaseKey(currentKey, false);
                currentKey = null;
                activePointerId = -1;
                break;
        }
        return true;
    }

    public final void setHasClickSound(boolean hasClickSound) {
        this.hasClickSound = hasClickSound;
    }

    public final void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by KeyboardWindow. onOutsideTouch is called from KeyboardWindow's container
     * touch listener, not from this view.
     */
    interface KeyboardListener {
        void onDeleteKey();

        void onKeyPress(Key2 key);

        void onInsertText(String text);

        void onLetterToggle();

        void onShowPreview(Key2 key);

        void onSymbolToggle();

        void onShiftToggle();

        void onKeyDown();

        void onHidePreview();

        void onOutsideTouch();
    }
}
