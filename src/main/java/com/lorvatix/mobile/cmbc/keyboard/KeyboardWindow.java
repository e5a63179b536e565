/*
 * Hosts the keyboard in two application windows added through WindowManager. The first is a
 * bottom-anchored container holding KeyboardView2, which receives touches and outside-touch
 * reports. The second is a touch-through popup container sized to fit the key preview above the
 * keyboard. As the view's KeyboardListener, the class routes key actions to layout switches,
 * preview placement, hiding and text edits. Inserted and deleted characters pass through maxLength
 * and regex checks, and through the SipCryptor when encryptState is set, before inputCount changes
 * and KeyboardCallback is told. show and hide may be called from any thread and are forwarded to
 * the main looper by message.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.cmbc.sipcryptor.CodeException;
import com.lorvatix.mobile.cmbc.sipcryptor.JniResult;
import com.lorvatix.mobile.cmbc.sipcryptor.SipCryptor;
import com.lorvatix.mobile.cmbc.utils.DisplayUtils;
import com.lorvatix.mobile.cmbc.utils.SystemUtils;
import com.lorvatix.mobile.cmbc.utils.WeakReferenceHandler;

public final class KeyboardWindow implements KeyboardView2.KeyboardListener {
    private final KeyboardCallback callback;
    private final Handler handler;
    private final Context context;

    /**
     * Created with the window. Animation and crypto values are copied out only in the constructor,
     * while encryptState, maxLength, regexes and mode are read again on each use.
     */
    public final SettingsParcel keyboardSettings = new SettingsParcel();

    public final FrameLayout container;
    public final KeyboardView2 keyboardView;
    private final RelativeLayout popupContainer;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams containerParams;
    private final WindowManager.LayoutParams popupParams;

    public final ButtonDrawables keyboardDrawables;
    private KeyPreview keyPreview;
    public BitmapDrawable keyBackground = null;

    /**
     * Volatile, so a read on any thread sees the latest value. Only showWindow and hideWindow
     * change it.
     */
    public volatile boolean isShowing = false;
    /**
     * Characters accepted so far. Only onInsertText raises it and only onDeleteKey lowers it, so
     * it stays between 0 and maxLength; clearInput resets it.
     */
    public int inputCount = 0;
    public SipCryptor cryptor;

    public KeyboardSet layout;

    private final int[] keyboardLocation = new int[2];
    private final int[] containerLocation = new int[2];

    /**
     * Scratch buffer for the outside-touch listener's screen position lookup.
     */
    final int[] scratchLocation = new int[2];

    private View placeholderView;

    /**
     * Extra bottom margin for the system gesture area. The insets listener sets it and
     * getKeyboardHeight adds it.
     */
    int inputOffset;

    public KeyboardWindow(Context context, KeyboardCallback callback) {
        this.context = context;
        this.callback = callback;
        handler = new KeyboardHandler(this, Looper.getMainLooper());
        container = new FrameLayout(context);
        keyboardView = new KeyboardView2(context);
        popupContainer = new RelativeLayout(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams containerLayoutParams = new WindowManager.LayoutParams();
        containerLayoutParams.gravity = Gravity.BOTTOM;
        containerLayoutParams.width = -1;
        containerLayoutParams.height = -2;
        containerLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Not focusable, so the app keeps input focus. Not touch-modal, so touches outside reach
        // the windows behind. Secure, so the content is kept out of screenshots. Watching outside
        // touches, so ACTION_OUTSIDE reaches the container listener.
        containerLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        containerLayoutParams.format = PixelFormat.RGBA_8888;
        containerParams = containerLayoutParams;

        // Worked sizing: if dpToPx(236) returns 472 and dpToPx(4) returns 8, the preview allowance
        // is round(472 * 0.25 * 1.5238096) = 180, and the popup window is 472 + 180 + 8 = 660
        // pixels tall.
        int keyboardHeightDp = DisplayUtils.dpToPx(context, 236);
        int previewHeightDp = Math.round(keyboardHeightDp * 0.25f * 1.5238096f);
        int gapDp = DisplayUtils.dpToPx(context, 4);

        WindowManager.LayoutParams popupLayoutParams = new WindowManager.LayoutParams();
        popupLayoutParams.gravity = Gravity.BOTTOM;
        popupLayoutParams.width = -1;
        popupLayoutParams.height = keyboardHeightDp + previewHeightDp + gapDp;
        popupLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // The popup window is not touchable, so the preview drawn there never takes touches from
        // the keyboard below. Its transparent format lets the app show through around the preview.
        popupLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_SECURE;
        popupLayoutParams.format = PixelFormat.TRANSPARENT;
        popupParams = popupLayoutParams;

        keyboardDrawables = new ButtonDrawables(context);
        cryptor = SipCryptor.create();
        layout = new KeyboardSet(context, keyboardDrawables);

        container.setBackgroundColor(-3025445);
        FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(-2, -2);
        viewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(keyboardView, viewLayoutParams);

        // ACTION_OUTSIDE events above the container's top edge cancel the held key the same way
        // ACTION_CANCEL does, then report onOutsideTouch. Returning false leaves every event
        // unconsumed.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    float rawY = event.getRawY();
                    container.getLocationOnScreen(scratchLocation);
                    if (rawY < scratchLocation[1]) {
                        keyboardView.releaseKey(keyboardView.currentKey, false);
                        keyboardView.currentKey = null;
                        keyboardView.activePointerId = -1;
                        if (keyboardView.listener != null) {
                            keyboardView.listener.onOutsideTouch();
                        }
                    }
                }
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the bottom margin clears the mandatory gesture area plus 8
            // pixels, or is 0 when there is no such area. Layout is requested only when the margin
            // changes, so repeated inset passes with the same value cause no relayout.
            keyboardView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets gesture = insets.getMandatorySystemGestureInsets();
                    inputOffset = (gesture.bottom == 0) ? 0 : gesture.bottom + 8;
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) keyboardView.getLayoutParams();
                    if (params.bottomMargin != inputOffset) {
                        params.bottomMargin = inputOffset;
                        container.requestLayout();
                    }
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            container.setForceDarkAllowed(false);
            popupContainer.setForceDarkAllowed(false);
        }

        keyboardView.keyAnimation = keyboardSettings.keyAnimation;
        keyboardView.hasClickSound = keyboardSettings.keyAnimation;

        // Key face choice: the logo when blankSpace is set, otherwise keyBackground when one
        // exists, otherwise cleared key states. switchLayout repeats this choice for each rebuilt
        // KeyboardSet.
        if (keyboardSettings.blankSpace) {
            layout.setDrawables(keyboardDrawables.logo);
        } else if (keyBackground != null) {
            layout.setDrawables(keyBackground);
        } else {
            layout.clearKeyStates();
        }

        // Passing true here also resets the view to lower case.
        setLayout(keyboardSettings.resolveMode(), true);

        // The server random is passed only when present, and the public key only together with its
        // signature. The match regex is always passed as it is.
        if (keyboardSettings.serverRandom != null) {
            cryptor.setServerRandom(keyboardSettings.serverRandom);
        }
        if (keyboardSettings.publicKey != null && keyboardSettings.signature != null) {
            cryptor.setPublicKey(keyboardSettings.keyType, keyboardSettings.publicKey, keyboardSettings.signature);
        }
        cryptor.setMatchRegex(keyboardSettings.matchRegex);
    }

    /**
     * Rebuilds the KeyboardSet only when the value differs from layout.keyboardType; updateLayout
     * and layoutListener pass a pixel width here. The previously selected mode is read before the
     * rebuild and reselected afterwards with the case left unchanged.
     */
    void switchLayout(int mode) {
        if (layout.keyboardType == mode) {
            return;
        }
        int keyboardType = layout.mode;
        layout = new KeyboardSet(context, mode, keyboardDrawables);

        if (keyboardSettings.blankSpace) {
            layout.setDrawables(keyboardDrawables.logo);
        } else if (keyBackground != null) {
            layout.setDrawables(keyBackground);
        } else {
            layout.clearKeyStates();
        }

        setLayout(keyboardType, false);
    }

    /**
     * Selects the mode inside the current KeyboardSet and hands its keyboard to the view. Passing
     * true also drops the view back to lower case.
     */
    public void setLayout(int mode, boolean uppercase) {
        layout.selectKeyboard(mode);
        if (uppercase) {
            keyboardView.setUpperCase(false);
        }
        keyboardView.setKeyboard(layout.keyboard);
    }

    @Override
    public void onDeleteKey() {
        // Deleting is a no-op when nothing has been typed. With encryption on, the count and
        // callback change only if the cryptor also removed a character, so the two stay in step.
        if (inputCount <= 0) {
            return;
        }
        if (keyboardSettings.encryptState && !cryptor.deleteLastCharacter()) {
            return;
        }
        inputCount--;
        callback.onLastCharacterDeleted();
    }

    @Override
    public void onKeyPress(Key2 key) {
        // Repeat ticks from a held key matter only for code -3, which deletes one character per
        // tick.
        if (key.getStyle().code == -3) {
            onDeleteKey();
        }
    }

    @Override
    public void onInsertText(String text) {
        // Checks run in order: the length cap, the inputRegex match, then the cryptor when
        // encryptState is set. Any failure drops the text without notifying the callback.
        if (inputCount >= keyboardSettings.maxLength) {
            return;
        }
        if (!SystemUtils.matchesPattern(text, keyboardSettings.inputRegex)) {
            return;
        }
        if (keyboardSettings.encryptState && !cryptor.insertCharacters(text)) {
            return;
        }
        inputCount++;
        callback.onInsertCharacters(text);
    }

    @Override
    public void onShiftToggle() {
        setLayout(2, true);
    }

    @Override
    public void onShowPreview(Key2 key) {
        int popupLeft;
        int popupTop;

        keyboardView.getLocationOnScreen(keyboardLocation);
        popupContainer.getLocationOnScreen(containerLocation);

        boolean isUpperCase = keyboardView.upperCase;
        // layout.keyboardType serves as the right-hand limit for edge detection.
        int layoutWidth = layout.keyboardType;

        // Pixel gap left between the preview and the top of the key.
        int maxWidth = DisplayUtils.dpToPx(context, 4);

        String label = key.getLabel(isUpperCase);
        Rect bounds = key.drawBounds;
        // The preview is 1.75 times the key's draw width and 1.5238096 times its height, centered
        // over the key. For a key from left 10 to right 90, the preview is 140 wide and sticks out
        // 30 on each side; since 30 exceeds left 10, flags becomes 0 and popupLeft is -20.
        int width = (int) (bounds.width() * 1.75f);
        int height = (int) (bounds.height() * 1.5238096f);

        // 0: preview would run past the left edge, 1: past the right edge, 2: centered above the key
        int flags = 2;
        if ((width - bounds.width()) / 2 > bounds.left) {
            flags = 0;
        } else if ((width - bounds.width()) / 2 + bounds.right > layoutWidth) {
            flags = 1;
        }

        popupLeft = bounds.left - (width - bounds.width()) / 2;
        popupTop = bounds.top - height - maxWidth;

        KeyPreview.Info info = new KeyPreview.Info(
                popupLeft,
                popupTop,
                width,
                height,
                flags,
                label,
                bounds.width(),
                bounds.height()
        );

        // The preview view is created once and reused; later calls only replace its Info.
        if (keyPreview == null) {
            keyPreview = new KeyPreview(context, info, keyboardDrawables);
        } else {
            keyPreview.info = info;
        }

        if (!keyPreview.isShown()) {
            keyPreview.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        // Info.row and Info.column are shifted by the keyboard view's screen position minus the
        // popup container's, which moves keyboard coordinates into the popup window's space.
        layoutParams.leftMargin = info.row + keyboardLocation[0] - containerLocation[0];
        layoutParams.topMargin = info.column + keyboardLocation[1] - containerLocation[1];
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        keyPreview.setLayoutParams(layoutParams);

        // The first call adds the preview. After that the container already has children, so only
        // a relayout is requested to apply the new margins.
        if (popupContainer.getChildCount() > 0) {
            popupContainer.requestLayout();
        } else {
            popupContainer.addView(keyPreview);
        }
    }

    @Override
    public void onSymbolToggle() {
        // The symbol mode depends on symbolKeyboardDisplay. onLetterToggle returns to the mode the
        // settings resolve to, and both reset to lower case.
        int mode = keyboardSettings.symbolKeyboardDisplay ? 5 : 4;
        setLayout(mode, true);
    }

    @Override
    public void onLetterToggle() {
        int mode = keyboardSettings.resolveMode();
        setLayout(mode, true);
    }

    @Override
    public void onKeyDown() {
        // hide runs before afterClickDown. On the main thread this means onKeyboardDismiss reaches
        // the host before afterClickDown does.
        hide();
        callback.afterClickDown();
    }

    @Override
    public void onHidePreview() {
        // The preview is hidden rather than removed so it can be reused. The placeholder is
        // removed before it is added again, because adding a view that already has a parent throws
        // IllegalStateException.
        if (keyPreview != null) {
            keyPreview.setVisibility(View.GONE);
            if (placeholderView == null) {
                placeholderView = new View(context);
            }
            popupContainer.removeView(placeholderView);
            popupContainer.addView(placeholderView);
        }
    }

    @Override
    public void onOutsideTouch() {
        // Outside touches close the keyboard only when watchOutside is set and the keyboard is
        // showing.
        if (keyboardSettings.watchOutside && isShowing) {
            hide();
        }
    }

    /**
     * Returns the cryptor's result array for the current inputCount, or null when the call reports
     * a nonzero code. The CodeException is thrown and caught locally only to turn that code into
     * null.
     */
    public int[] getPasswordLevel() {
        try {
            SipCryptor sipCryptor = cryptor;
            int count = inputCount;
            JniResult result = sipCryptor._d59598496dee925aed88f9c4d2bf625e0b388dc8(sipCryptor.handle, count);
            if (result.code != 0) {
                throw new CodeException(result.code, "getPasswordLevelInner failed");
            }
            return (int[]) result.value;
        } catch (CodeException e) {
            return null;
        }
    }

    /**
     * Same pattern without the count: a nonzero result code yields null instead of an array.
     */
    public int[] getPasswordStrength() {
        try {
            SipCryptor sipCryptor = cryptor;
            JniResult result = sipCryptor._55f609b0a936d717790bf3ea749f1a13b103aa8c(sipCryptor.handle);
            if (result.code != 0) {
                throw new CodeException(result.code, "checkPasswordStrength failed");
            }
            return (int[]) result.value;
        } catch (CodeException e) {
            return null;
        }
    }

    /**
     * An absent or empty matchRegex counts as valid; otherwise the cryptor decides.
     */
    public boolean isPasswordValid() {
        String pattern = keyboardSettings.matchRegex;
        if (SystemUtils.isNullOrEmpty(pattern)) {
            return true;
        }
        return cryptor.matchesRegex(pattern);
    }

    /**
     * Resets the cryptor and the counter together; the callback is not notified.
     */
    public void clearInput() {
        cryptor.clearInput();
        inputCount = 0;
    }

    /**
     * A fixed 236 dp keyboard height plus the gesture-area margin from the insets listener.
     */
    public int getKeyboardHeight() {
        return inputOffset + DisplayUtils.dpToPx(context, 236);
    }

    /**
     * Off the main thread, any pending show message is dropped before a new one is posted, so
     * bursts of calls collapse into one showWindow. Message 1 means show and message 2 means hide.
     */
    public void show() {
        if (SystemUtils.isMainThread()) {
            showWindow();
        } else {
            handler.removeMessages(1);
            handler.obtainMessage(1).sendToTarget();
        }
    }

    public void hide() {
        if (SystemUtils.isMainThread()) {
            hideWindow();
        } else {
            handler.removeMessages(2);
            handler.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * Repeated calls do nothing while isShowing is set. A container still attached from earlier is
     * removed before being re-added, and the layout is reset to the settings mode in lower case.
     * The listener is attached before the window is added, so touches are routed from the start.
     */
    void showWindow() {
        if (isShowing) {
            return;
        }
        isShowing = true;

        if (container.getParent() != null) {
            windowManager.removeViewImmediate(container);
        }

        int mode = keyboardSettings.resolveMode();
        setLayout(mode, true);

        keyboardView.listener = this;
        windowManager.addView(container, containerParams);

        if (popupContainer.getParent() != null) {
            windowManager.removeViewImmediate(popupContainer);
        }
        windowManager.addView(popupContainer, popupParams);

        callback.onKeyboardShown();
    }

    /**
     * Detaches the listener together with the container, so later view events reach no listener.
     * onKeyboardDismiss fires whenever isShowing was set, even if neither window was attached.
     */
    void hideWindow() {
        if (!isShowing) {
            return;
        }
        isShowing = false;
        if (container.getParent() != null) {
            keyboardView.listener = null;
            windowManager.removeViewImmediate(container);
        }

        if (popupContainer.getParent() != null) {
            windowManager.removeViewImmediate(popupContainer);
        }

        callback.onKeyboardDismiss();
    }

    public void updateLayout() {
        // The current screen width becomes the value passed to switchLayout.
        int screenWidth = DisplayUtils.getScreenWidth(context);
        switchLayout(screenWidth);
    }

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // On each global layout pass, the container's width goes to switchLayout, which
            // rebuilds only when the width changed.
            int currentWidth = container.getWidth();
            switchLayout(currentWidth);
        }
    };

    /**
     * Runs queued show and hide requests on the main looper; any other message code is ignored.
     */
    final static class KeyboardHandler extends WeakReferenceHandler {

        KeyboardHandler(KeyboardWindow delegate, Looper looper) {
            super(delegate, looper);
        }

        @Override
        public final void onMessage(Message msg, Object target) {
            KeyboardWindow delegate = (KeyboardWindow) target;
            switch (msg.what) {
                case 1:
                    delegate.showWindow();
                    return;
                case 2:
                    delegate.hideWindow();
                    return;
                default:
            }
        }
    }

}
