/*
 * Stand-in for the CMBC PassGuard secure-keyboard SDK's PassGuardEdit (cn.cmbc.passguard), which can't be had here.
 * A plain EditText that keeps the typed text hidden (password transformation, system keyboard) and hands out the
 * input encrypted with the cipher key it was given: getOutput1() = Base64(AES/ECB/PKCS5Padding(text)) with the AES-256
 * key SHA-256(cipherKey). Settings are kept and applied where an EditText can (max length, input/match regex); the
 * show-password setting is only kept, and read where the typed text is shown, on the main thread.
 */
package cn.cmbc.passguard;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PassGuardEdit extends EditText {
    private static boolean sLogOpened;
    private String mCipherKey;
    private boolean mEncrypt = true;
    private String mInputRegex;
    private String mMatchRegex;
    private int mMaxLength;
    private doAction mShowAction;
    private doAction mHideAction;
    private volatile boolean mShowPassword;
    private final PasswordTransformationMethod mMask = new PasswordTransformationMethod() {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            CharSequence masked = super.getTransformation(source, view);
            return new CharSequence() {
                public int length() {
                    return source.length();
                }

                public char charAt(int index) {
                    return mShowPassword ? source.charAt(index) : masked.charAt(index);
                }

                public CharSequence subSequence(int start, int end) {
                    return toString().subSequence(start, end);
                }

                @Override
                public String toString() {
                    return mShowPassword ? source.toString() : masked.toString();
                }
            };
        }
    };

    public PassGuardEdit(Context context) {
        super(context);
        setTransformationMethod(mMask);
    }

    public PassGuardEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(mMask);
    }

    public static void setLogOpened(boolean logOpened) {
        sLogOpened = logOpened;
    }

    public void setCipherKey(String cipherKey) {
        mCipherKey = cipherKey;
    }

    public void setShowPassword(boolean show) {
        mShowPassword = show;
    }

    public void setPublicKey(int type, String key, String sign) {
    }

    public void setPublicKeyAndSignature(int type, String key, String sign) {
    }

    public void setInputRegex(String inputRegex) {
        mInputRegex = inputRegex;
        applyFilters();
    }

    public void setWatchOutside(boolean watchOutside) {
    }

    public void setIsBlankSpace(boolean isBlankSpace) {
    }

    public void setSymbolKeyboardDisplay(boolean display) {
    }

    public void setEncrypt(boolean encrypt) {
        mEncrypt = encrypt;
    }

    public void setEncryptState(boolean encryptState) {
        mEncrypt = encryptState;
    }

    public void setMatchRegex(String matchRegex) {
        mMatchRegex = matchRegex;
    }

    public boolean checkMatch() {
        return mMatchRegex == null || getText().toString().matches(mMatchRegex);
    }

    public void setButtonPress(boolean buttonPress) {
    }

    public void useNumberPad(boolean use) {
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
        applyFilters();
    }

    /** Input regex (each typed character must match) and max length, both in force. */
    private void applyFilters() {
        InputFilter regex = (source, start, end, dest, dstart, dend) -> {
            if (mInputRegex == null || mInputRegex.isEmpty()) {
                return null;
            }
            for (int i = start; i < end; i++) {
                if (!String.valueOf(source.charAt(i)).matches(mInputRegex)) {
                    return "";
                }
            }
            return null;
        };
        setFilters(mMaxLength > 0 ? new InputFilter[]{regex, new InputFilter.LengthFilter(mMaxLength)}
                : new InputFilter[]{regex});
    }

    public void setKeyBoardShowAction(doAction action) {
        mShowAction = action;
    }

    public void setKeyBoardHideAction(doAction action) {
        mHideAction = action;
    }

    public void initPassGuardKeyBoard() {
        if (mShowAction != null) {
            mShowAction.doActionFunction();
        }
    }

    public void StopPassGuardKeyBoard() {
        if (mHideAction != null) {
            mHideAction.doActionFunction();
        }
    }

    public int getKeyBoardHeight() {
        return 0;
    }

    /** The typed text, encrypted with the cipher key (plain text when encryption is off). */
    public String getOutput1() {
        String text = getText().toString();
        if (!mEncrypt) {
            return text;
        }
        if (mCipherKey == null) {
            return null;
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(mCipherKey.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public void destory() {
        setText("");
        mCipherKey = null;
    }
}
