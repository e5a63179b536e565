package com.lorvatix.mobile.cmbc.sipedit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.lorvatix.mobile.cmbc.keyboard.Key2;
import com.lorvatix.mobile.cmbc.keyboard.KeyboardCallback;
import com.lorvatix.mobile.cmbc.keyboard.KeyboardWindow;
import com.lorvatix.mobile.cmbc.sipcryptor.CodeException;
import com.lorvatix.mobile.cmbc.sipcryptor.JniResult;
import com.lorvatix.mobile.cmbc.utils.WeakReferenceHandler;
import com.lorvatix.mobile.cmbc.utils.SystemUtils;
import com.lorvatix.mobile.cmbc.utils.logging.FileLogger;
import com.lorvatix.mobile.cmbc.utils.logging.LogFacade;

/**
 * The EditText used to input text.
 *
 * @see SipEditTextDelegator#afterClickDown(SipEditText)
 */
public class SipEditText extends EditText
        implements KeyboardCallback {
    public static final String VERSION = "6.0.8.1";

    /**
     * Restores the cursor and masks the input after a delay
     */
    protected Handler handler;
    protected KeyboardWindow keyboard;
    protected SipEditTextDelegator delegator;
    protected SipEditTextInputDelegator inputDelegator;

    /**
     * Set once {@link #init(Context)} has finished.
     */
    private volatile boolean attached = false;
    /**
     * Reused by getText() on every masked call, so a caller holding a returned Editable sees it
     * rewritten by the next call.
     */
    private SpannableStringBuilder maskBuffer = new SpannableStringBuilder();

    public SipEditText(Context context) {
        super(context);
        init(context);
    }

    public SipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SipEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A count of zero or less gives an empty string.
     */
    private static String repeatChars(int count, String defStr) {
        StringBuilder masks = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            masks.append(defStr);
        }
        return masks.toString();
    }

    /** Set text using current length */
    private void refreshMask() {
        // Rebuilds the view from keyboard.inputCount rather than from the current text.
        // Unencrypted input is left as typed.
        if (keyboard.keyboardSettings.encryptState) {
            int count = keyboard.inputCount;
            setText(repeatChars(count, "•"));
            setSelectionSafe(count);
        }
    }

    /** New instance initialization */
    private void init(Context context) {
        // Debug
        LogFacade.setDelegate(FileLogger.getInstance(context));
        LogFacade.resetDelegate();

        // Applies only when the view is created with an Activity context. The flag then covers
        // that whole window.
        setSecureFlag(context);

        // Posted on the main looper. Message 1 restores the cursor and message 2 re-masks the
        // text.
        handler = new MessageHandler2(this, Looper.getMainLooper());

        // Model
        keyboard = new KeyboardWindow(context, this);

        // View
        setInputType(1);
        setLongClickable(false);
        setClickable(false);
        setOnTouchListener(new TouchListener());
        setOnFocusChangeListener(new FocusListener());

        // Must stay last. getText() reads keyboard, and the EditText constructor can call
        // getText() before init() has created it.
        attached = true;
    }

    /** Hide all characters except for the last one */
    private void showLastChar(String lastChar) {
        // With count 3 and "a", the view shows "••a" and the cursor goes to 3. Nothing changes
        // when there is no input.
        int count = keyboard.inputCount;
        if (count <= 0) {
            return;
        }
        setText(repeatChars(count - 1, "•") + lastChar);
        setSelectionSafe(count);
    }

    private static void setSecureFlag(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Sets the selection, clamped to the text length */
    private void setSelectionSafe(int index) {
        // Out-of-range indexes are clamped: -2 becomes 0, and 5 on a 3-character text becomes 3. A
        // remaining failure is logged, not thrown.
        try {
            int max = getText().length();
            int target = index;
            if (index < 0) {
                target = 0;
            } else if (index > max) {
                target = max;
            }
            setSelection(target);
        } catch (IndexOutOfBoundsException ex) {
            LogFacade.logFormat(SipEditText.class, "setSelection %d failed: %s", index, ex.getLocalizedMessage());
        }
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * Shows the security keyboard on {@link MotionEvent#ACTION_UP} instead of the system one.
     */
    final class TouchListener implements OnTouchListener {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Every action but ACTION_UP is consumed here, so down and move events never reach the
            // EditText and no long-press selection starts.
            int act = event.getAction();
            if (act != MotionEvent.ACTION_UP)
                return true;    // Consume the event
            // Input type is TYPE_NULL while the touch is handled so the system IME is not raised.
            // TYPE_CLASS_TEXT is restored below.
            setInputType(InputType.TYPE_NULL);
            if (!keyboard.isShowing) {
                // Focus on this view
                requestFocus();
                setCursorVisible(true);
                // Fool Android not to show system keyboard
                SystemUtils.hideKeyboard(getContext(), SipEditText.this);
                setSelectionSafe(keyboard.inputCount);
                keyboard.show();
                // The cursor stays hidden while the keyboard appears. Message 1 shows it again
                // after 500 ms.
                setCursorVisible(false);
                // Show the cursor again later
                handler.sendMessageDelayed(Message.obtain(handler, 1), 500);
            }
            // Still passes the up event on so the EditText handles focus and caret placement.
            onTouchEvent(event);
            setInputType(InputType.TYPE_CLASS_TEXT);
            return true;    // Consume this event, only show keyboard
        }
    }

    final class FocusListener implements OnFocusChangeListener {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showSecurityKeyBoard();
            } else {
                hideSecurityKeyBoard();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow. Each attach adds the listener once.
        keyboard.container.getViewTreeObserver().addOnGlobalLayoutListener(keyboard.layoutListener);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Hides the system keyboard whenever an input connection is created for this view.
        SystemUtils.hideKeyboard(getContext(), this);
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stop key event
        repeatKeyCode = -1;
        handler.removeCallbacksAndMessages(null);
        // Before API 16 only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT >= 16) {
            keyboard.container.getViewTreeObserver().removeOnGlobalLayoutListener(keyboard.layoutListener);
        } else {
            keyboard.container.getViewTreeObserver().removeGlobalOnLayoutListener(keyboard.layoutListener);
        }
        hideSecurityKeyBoard();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        keyboard.updateLayout();
    }

    public void initSecurityKeyBoard() {
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Input is never kept across a state restore. Both the view and the keyboard input are
        // emptied.
        clear();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Drops a pending mask and masks now, so the saved state holds only bullets and never the
        // last plain character.
        handler.removeMessages(2);
        refreshMask();
        return super.onSaveInstanceState();
    }

    /**
     * Returns a masked copy of the text while the input is encrypted
     * and displayed with animation.
     */
    @Override
    public Editable getText() {
        // Masking applies only after init, with encryption and display animation both on. In that
        // mode the view can show the last character in plain.
        if (!attached) {
            return super.getText();
        }
        if (!keyboard.keyboardSettings.encryptState) {
            return super.getText();
        }
        if (!keyboard.keyboardSettings.inputDisplayAnimation) {
            return super.getText();
        }
        // Length of the real text, so "••a" is returned as "•••".
        int count = super.getText().length();
        maskBuffer.clear();
        maskBuffer.append(repeatChars(count, "•"));
        return maskBuffer;
    }

    /**
     * Clean input but does not hide keyboard
     */
    public void clear() {
        // Clears the keyboard's input as well as the view, keeping inputCount and the text in
        // step.
        keyboard.clearInput();
        setText("");
    }

    /** Hides the keyboard */
    public void destroyKeyBoard() throws Throwable {
        keyboard.hide();
    }

    /**
     * Hides the security keyboard
     */
    public void hideSecurityKeyBoard() {
        keyboard.hide();
    }

    /**
     * Reloads the keyboard layout after a configuration change
     */
    public void resetKeyboardIfConfigurationChanged() {
        keyboard.updateLayout();
    }

    /**
     * Shows the security keyboard
     */
    public void showSecurityKeyBoard() {
        keyboard.show();
    }

    /**
     * Set encrypt state
     *
     * @param state <code>true</code> to enable, <code>false</code> to disable
     */
    public void setEncryptState(boolean state) {
        // Clear input on state change
        if (getInputLength() > 0) {
            // Existing input is dropped before the mode changes, so plain and encrypted input are
            // never mixed.
            clear();
        }
        keyboard.keyboardSettings.encryptState = state;
        keyboard.clearInput();
    }

    /**
     * Set max length limit
     *
     * @param maxLength values <code><= 0</code> are ignored
     */
    public void setMaxLength(int maxLength) {
        // This runs before the range check, so a value of 0 or less still clears any existing
        // input.
        if (getInputLength() > maxLength) {
            clear();
        }
        if (maxLength <= 0) {
            return;
        }
        keyboard.keyboardSettings.maxLength = maxLength;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        // Replaces every filter already set on the view with this single length filter.
        setFilters(filters);
    }

    /**
     * Set password regex
     */
    public void setInputRegex(String regext) {
        keyboard.keyboardSettings.inputRegex = regext;
    }

    public void setInputDelegator(SipEditTextInputDelegator d) {
        inputDelegator = d;
    }

    /** Set view delegation handler */
    public void setSipDelegator(SipEditTextDelegator d) {
        delegator = d;
    }

    public void setInputDisplayAnimation(boolean inputDisplayAnimation) {
        keyboard.keyboardSettings.inputDisplayAnimation = inputDisplayAnimation;
    }

    /**
     * Whether to display animation or not for the keys
     */
    public void setKeyAnimation(boolean keyAnimation) {
        keyboard.keyboardView.keyAnimation = keyAnimation;
        // The click sound is tied to the same flag as the key animation.
        keyboard.keyboardView.hasClickSound = keyAnimation;
        keyboard.keyboardSettings.keyAnimation = keyAnimation;
    }

    /**
     * Sets the keyboard type and reloads the layout
     *
     * @param keyboardType <code>1</code> sets the keyboard type flag
     */
    public void setSIPKeyBoardType(int keyboardType) {
        // Any value other than 1 clears the flag. The layout is then reloaded with the resolved
        // mode.
        keyboard.keyboardSettings.keyboardTypeFlag = (keyboardType == 1);
        keyboard.setLayout(keyboard.keyboardSettings.resolveMode(), true);
    }

    public void setSupportExternalKeyboard(boolean supportExternalKeyboard) {
        keyboard.keyboardSettings.supportExternalKeyboard = supportExternalKeyboard;
    }

    /**
     * Sets whether the symbol keyboard is displayed and reloads the layout.
     */
    public void setSymbolKeyboardDisplay(boolean symbolKeyboardDisplay) {
        keyboard.keyboardSettings.symbolKeyboardDisplay = symbolKeyboardDisplay;
        keyboard.setLayout(keyboard.keyboardSettings.resolveMode(), true);
    }

    public void setWatchOutside(boolean watchOutside) {
        keyboard.keyboardSettings.watchOutside = watchOutside;
    }

    /**
     * Sets whether the blank space key uses the blank space drawable
     *
     * @param isBlankSpace if true, the blank space drawable is used; otherwise the space key image, if any.
     */
    public void setIsBlankSpace(boolean isBlankSpace) {
        keyboard.keyboardSettings.blankSpace = isBlankSpace;
        // Blank space uses the logo drawable. Otherwise the custom image is used if one was set,
        // else the key states are cleared. The space key is then redrawn.
        if (isBlankSpace) {
            keyboard.layout.setDrawables(keyboard.keyboardDrawables.logo);
        } else {
            if (keyboard.keyBackground == null) {
                keyboard.layout.clearKeyStates();
            } else {
                keyboard.layout.setDrawables(keyboard.keyBackground);
            }
        }
        Key2 key = keyboard.layout.keyboard.findSpecialKey();
        keyboard.keyboardView.invalidateKey(key);
    }

    /**
     * Sets the public key, its type and its signature
     *
     * @param keyType   key type
     * @param publicKey public key information
     * @param signature signature value
     */
    public void setPublicKeyAndSignature(int keyType, String publicKey, String signature) {
        // The settings keep a copy of the same three values that are passed to the cryptor.
        keyboard.cryptor.setPublicKey(keyType, publicKey, signature);
        keyboard.keyboardSettings.keyType = keyType;
        keyboard.keyboardSettings.publicKey = publicKey;
        keyboard.keyboardSettings.signature = signature;
    }

    /**
     * Sets the server random value
     *
     * @param serverRandom server random value
     */
    public void setServerRandom(String serverRandom) {
        keyboard.cryptor.setServerRandom(serverRandom);
        keyboard.keyboardSettings.serverRandom = serverRandom;
    }

    /**
     * Sets the regex that the input has to match
     *
     * @param matchRegex the regex
     */
    public void setMatchRegex(String matchRegex) {
        keyboard.cryptor.setMatchRegex(matchRegex);
        keyboard.keyboardSettings.matchRegex = matchRegex;
    }

    /**
     * Whether current input equals the input in the given `input`.
     *
     * @param input the `input` to be compared with.
     */
    public boolean inputEqualsWith(SipEditText input) throws CodeException {
        // Compares through both cryptor handles, so input must be non-null. A CodeException from
        // the cryptor reaches the caller.
        return keyboard.cryptor._e06f395e18f4ed8f36c2e41971a0cb58b6160551(keyboard.cryptor.handle, input.keyboard.cryptor.handle);
    }

    /**
     * Returns the plain text if the input is not encrypted, otherwise
     * "04", the key length, the version, the random seed, "@" and the ciphertext.
     *
     * @return encryptData
     */
    public String getEncryptData() throws CodeException {
        if (!getEncryptState()) {
            // While not encrypted, getText() is unmasked, so this is the plain input.
            return getText().toString();
        }
        String version = VERSION.replaceAll("\\.", "");
        int bit = keyboard.cryptor._37843f607abe5d62a944018e87fb5a7a99721b44(keyboard.cryptor.handle);
        // Layout: "04", bit, "6081", the cryptor's seed value, then "@". For example, bit 12 and
        // seed "ab" give "04126081ab@" followed by the ciphertext.
        String fledMetaData = ("04" + bit + version + keyboard.cryptor._cacb5a4693c64814e22d8c3fadcc71c529527e75(keyboard.cryptor.handle) + "@");
        String result;
        JniResult r = keyboard.cryptor._f4820f4d47399d62bfabc441a7d917ab4b78ac5c(keyboard.cryptor.handle);
        // Any nonzero code becomes a CodeException. Otherwise r.value holds the ciphertext string.
        if (r.code != 0) {
            throw new CodeException(r.code, "getEncryptedValueInner failed");
        }
        String ciphertext = (String) r.value;
        result = fledMetaData + ciphertext;
        return result;
    }

    /**
     * get password match state
     *
     * @return <code>true</code> is match, and <code>false</code> is not match
     */
    public boolean checkMatch() {
        if (!getEncryptState()) {
            // Unencrypted input is matched as visible text against matchRegex. Encrypted input is
            // checked by the keyboard.
            return SystemUtils.matchesPattern(getText().toString(), keyboard.keyboardSettings.matchRegex);
        } else {
            return keyboard.isPasswordValid();
        }
    }

    /**
     * Is currently inputting value match the system set regex
     *
     * @return whether current input matches regex.
     */
    public boolean isInputMatchedRegex() throws CodeException {
        // Always asks the keyboard, whatever the encrypt state.
        return keyboard.isPasswordValid();
    }

    /**
     * get password strength
     *
     * @return the strength values reported by the keyboard
     */
    public int[] checkPasswordStrength() {
        return keyboard.getPasswordStrength();
    }

    /**
     * get password length
     *
     * @return number
     */
    public int getInputLength() {
        // Counts the view text. When encrypted it holds one bullet per input character, so the
        // length still matches.
        return getText().length();
    }

    /**
     * Check whether keyboard is showing
     *
     * @return <code>true</code> if keyboard is showing
     */
    public boolean isKeyBoardShowing() {
        return keyboard.isShowing;
    }

    public int getKeyBoardHeight() {
        return keyboard.getKeyboardHeight();
    }

    /**
     * [0]: number of character classes used (digits, letters, others);
     * [1]: 1 if the input is shorter than 6, one repeated character
     * or one ascending or descending run, otherwise 0.
     */
    public int[] getPassLevel() {
        // For "abc123", [0] is 2 and [1] is 0. "123456" and "aaaaaa" give [1] = 1, as does any
        // input shorter than 6.
        int[] result = new int[2];
        if (!getEncryptState()) {
            String pass = getText().toString();
            int rationality = 0;
            if (pass != null) {
                boolean number = false;
                boolean alpha = false;
                boolean otherCharacter = false;
                for (int i = 0; i < pass.length(); ++i) {
                    char ch = pass.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        number = true;
                    } else {
                        char character = pass.charAt(i);
                        // Only ASCII letters count as alpha. Every other non-digit, non-ASCII
                        // included, counts as another character.
                        if (((character >= 'A' && character <= 'Z') || (character >= 'a' && ch <= 'z'))) {
                            alpha = true;
                        } else {
                            otherCharacter = true;
                        }
                    }
                }
                int number_num = number ? 1 : 0;
                int alpha_num = alpha ? 1 : 0;
                int other_num = otherCharacter ? 1 : 0;
                rationality = number_num + alpha_num + other_num;
            }
            result[0] = rationality;
            boolean valid = true;
            if (pass.length() >= 6) {
                // 连续字符检测
                if (pass == null || pass.length() == 0 || pass.length() == 1) {
                    valid = true;
                } else {
                    char old = pass.charAt(0);
                    boolean sameChar = true;
                    for (int i = 1; i < pass.length(); ++i) {
                        char ch = pass.charAt(i);
                        if (old != ch) {
                            sameChar = false;
                            break;
                        }
                    }
                    if (sameChar) {
                        valid = true;
                    } else {
                        int length = pass.length();
                        if (pass == null || pass.length() <= 1) {
                            valid = true;
                        } else {
                            int old_char = pass.charAt(0);
                            int new_char = 1;
                            // Direction of the current run: -1 descending, 1 ascending, 0 none
                            int first = 0;
                            int max = 1;
                            int is_flag = 0;
                            while (new_char < pass.length()) {
                                int data = pass.charAt(new_char);
                                // A change of direction restarts the run at length 2. For "12321",
                                // max goes 2, 3, then back to 2.
                                if (old_char - 1 == data) {
                                    if (first != -1) {
                                        first = -1;
                                        max = 2;
                                    } else {
                                        max++;
                                    }
                                } else if (old_char + 1 == data) {
                                    if (first != 1) {
                                        first = 1;
                                        max = 2;
                                    } else {
                                        max++;
                                    }
                                } else {
                                    is_flag = 0;
                                    max = 1;
                                    first = 0;
                                }
                                // The whole input is one run
                                if (length <= max) {
                                    is_flag = 1;
                                    break;
                                } else {
                                    is_flag = 0;
                                }
                                old_char = data;
                                ++new_char;
                            }
                            valid = is_flag != 0;
                        }
                    }
                }

            } else {
                valid = true;
            }
            result[1] = valid ? 1 : 0;
        } else {
            // Encrypted input is rated by the keyboard instead.
            result = keyboard.getPasswordLevel();
        }
        return result;
    }

    public SipEditTextInputDelegator getInputDelegator() {
        return inputDelegator;
    }

    /**
     * Whether the input is encrypted
     *
     * @return <code>true</code> for enable
     */
    public boolean getEncryptState() {
        return keyboard.keyboardSettings.encryptState;
    }

    /**
     * Whether key animation is enabled
     *
     * @return <code>true</code> for enable
     */
    public boolean getKeyAnimation() {
        return keyboard.keyboardSettings.keyAnimation;
    }

    public SipEditTextDelegator getSipDelegator() {
        return delegator;
    }

    /**
     * Whether the symbol keyboard is displayed
     *
     * @return <code>true</code> for enable
     */
    public boolean isSymbolKeyboardDisplay() {
        return keyboard.keyboardSettings.symbolKeyboardDisplay;
    }

    public boolean getIsBlankSpace() {
        return keyboard.keyboardSettings.blankSpace;
    }

    /**
     * Get whether external keyboard input is supported
     *
     * @return <code>true</code> for enable
     */
    public boolean isSupportExternalKeyboard() {
        return keyboard.keyboardSettings.supportExternalKeyboard;
    }

    /**
     * Support external keyboard
     */
    private final int keyRepeatDelay = ViewConfiguration.getKeyRepeatDelay();
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    // Key code held down on an external keyboard; a held delete key (67) repeats deletion.
    private int repeatKeyCode = -1;
    /**
     * Once the delay ends, this reschedules itself every keyRepeatDelay until repeatKeyCode is
     * reset to -1. Only code 0x43 deletes. Other held keys just keep it running.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (repeatKeyCode != -1) {
                if (repeatKeyCode == 0x43) {
                    keyboard.onDeleteKey();
                }
                handler.postDelayed(this, keyRepeatDelay);
            }
        }
    };

    /**
     * Seamless support externel keyboard
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Every key but volume, and back while the keyboard is hidden, is consumed here, before
        // the IME and the EditText see it.
        boolean noop = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        // Consume it while the keyboard is showing
                        if (keyboard.isShowing) {
                            noop = true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_MUTE: {
                        break;     // Volume key is safe
                    }
                    default: {
                        if (isSupportExternalKeyboard()) {
                            repeatKeyCode = keyCode;
                            // Only the first down schedules the repeat. System auto-repeat downs
                            // are ignored, so the repeat timing stays the handler's own.
                            if (event.getRepeatCount() == 0) {
                                handler.removeCallbacks(repeatRunnable);
                                handler.postDelayed(repeatRunnable, longPressTimeout);
                            }
                        }
                        // Do not pass this key event
                        noop = true;
                        break;
                    }
                }
                break;
            case KeyEvent.ACTION_UP:
                // Any key release stops the repeat, whichever key was held.
                repeatKeyCode = -1;
                handler.removeCallbacks(repeatRunnable);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        if (keyboard.isShowing) {
                            hideSecurityKeyBoard();
                            // Do not pass this key event to method
                            noop = true;
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        showSecurityKeyBoard();
                        // Do not pass this key event
                        noop = true;
                        break;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_MUTE: {
                        break;     // Volume key is safe
                    }
                    default: {
                        // Do not pass this key event
                        if (isSupportExternalKeyboard()) {
                            // A release deletes once more, on top of any repeated deletions while
                            // the key was held.
                            if (keyCode == 0x43) {
                                keyboard.onDeleteKey();
                            } else {
                                int unicode = event.getUnicodeChar();
                                // Only printable ASCII from 1 to 127 that is not whitespace is
                                // inserted. Space, Enter, non-ASCII and keys with no character (0)
                                // are dropped.
                                String ch = (unicode < 128 && unicode > 0 && !Character.isWhitespace(unicode)) ? String.valueOf((char) unicode) : "";
                                if (!ch.isEmpty()) {
                                    keyboard.onInsertText(ch);
                                }
                            }
                        }
                        noop = true;
                        break;
                    }
                }
                break;
            default: {
                break;      // KeyEvent.ACTION_MULTIPLE
            }
        }     // switch (act)
        // The superclass sees the event only when nothing above consumed it.
        return noop || super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onInsertCharacters(String characters) {
        // A pending mask would rewrite the view the insertion is about to set.
        handler.removeMessages(2);
        // Read as the length after insertion. With count 4 the delegate receives (3, 4).
        int selectionEnd = keyboard.inputCount;
        if (keyboard.keyboardSettings.encryptState) {
            if (!keyboard.keyboardSettings.inputDisplayAnimation) {
                // Without animation, every character is shown as a bullet.
                showLastChar("•");
            } else {
                showLastChar(characters);
                // Mask the last character after a second
                handler.sendMessageDelayed(Message.obtain(handler, 2), 1000);
            }
        } else {
            String text = getText().toString();
            setText(text + characters);
            // The cursor goes to inputCount, the keyboard's count, not the new text length.
            setSelectionSafe(selectionEnd);
        }
        SipEditTextInputDelegator d = this.inputDelegator;
        if (d != null) {
            d.onTextChange(TextChangeType.INPUT, selectionEnd - 1, selectionEnd);
        }
    }

    @Override
    public void afterClickDown() {
        SipEditTextDelegator d = this.delegator;
        if (d != null) {
            d.afterClickDown(this);
        }
    }

    @Override
    public void onKeyboardShown() {
        SipEditTextDelegator d = this.delegator;
        if (d != null) {
            d.beforeKeyboardShow(this, keyboard.getKeyboardHeight());
        }
    }

    @Override
    public void onKeyboardDismiss() {
        SipEditTextDelegator d = this.delegator;
        if (d != null) {
            d.afterKeyboardHidden(this, keyboard.getKeyboardHeight());
        }
    }

    /** Set space key background image */
    public void setSpaceKeyImage(BitmapDrawable drawable) {
        keyboard.keyBackground = drawable;
        if (!keyboard.keyboardSettings.blankSpace && keyboard.keyBackground != null) {
            keyboard.layout.setDrawables(drawable);
            Key2 key = keyboard.layout.keyboard.findSpecialKey();
            keyboard.keyboardView.invalidateKey(key);
        }
    }

    @Override
    public void onLastCharacterDeleted() {
        handler.removeMessages(2);
        // Read as the length after deletion. Plain text is cut to it, so "abcd" with count 3
        // becomes "abc".
        int selectionEnd = keyboard.inputCount;
        String plain;
        if (keyboard.keyboardSettings.encryptState) {
            plain = repeatChars(selectionEnd, "•");
        } else {
            plain = getText().toString();
            plain = plain.substring(0, selectionEnd);
        }
        setText(plain);
        setSelectionSafe(selectionEnd);
        SipEditTextInputDelegator d = this.inputDelegator;
        if (d != null) {
            // Reported as (count + 1, count), so count 3 gives (4, 3).
            int start = selectionEnd + 1;
            int count = selectionEnd;
            d.onTextChange(TextChangeType.DELETE, start, count);
        }
    }

    public enum TextChangeType {
        INPUT,      // Input
        DELETE,     // Delete
    }

    /**
     * Handles message 1, which shows the cursor, and message 2, which re-masks. Other codes are
     * ignored.
     */
    static final class MessageHandler2 extends WeakReferenceHandler {
        MessageHandler2(SipEditText ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public final void onMessage(Message msg, Object _ref) {
            final SipEditText sipEdit = (SipEditText) _ref;
            switch (msg.what) {
                case 0x01:
                    sipEdit.setCursorVisible(true);
                    break;
                case 0x02: {
                    sipEdit.refreshMask();
                    break;
                }
            }
        }
    }
}
