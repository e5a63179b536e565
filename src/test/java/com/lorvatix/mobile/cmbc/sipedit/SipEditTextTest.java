package com.lorvatix.mobile.cmbc.sipedit;

import static com.lorvatix.mobile.cmbc.keyboard.KeyTaps.kind;
import static com.lorvatix.mobile.cmbc.keyboard.KeyTaps.tap;
import static com.lorvatix.mobile.cmbc.keyboard.KeyTaps.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lorvatix.mobile.cmbc.sipcryptor.CodeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.lorvatix.BankServerKey;

/** Secure input: SipEditText in an activity, its keyboard overlay and the encrypted output. */
@RunWith(RobolectricTestRunner.class)
public class SipEditTextTest {
    private Activity activity;
    private SipEditText edit;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        edit = new SipEditText(activity);
        layout.addView(edit);
        activity.setContentView(layout);
        edit.setSipDelegator(new SipEditTextDelegator() {
            @Override
            public void afterClickDown(SipEditText sipEditText) {
                events.add("done");
            }

            @Override
            public void beforeKeyboardShow(SipEditText sipEditText, int kbHeight) {
                events.add("shown " + kbHeight);
            }

            @Override
            public void afterKeyboardHidden(SipEditText sipEditText, int kbHeight) {
                events.add("hidden");
            }
        });
        edit.setInputDelegator((type, start, end) -> events.add(type + " " + start + ">" + end));
    }

    private void tapField() {
        long now = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String bankPublicKey(Activity activity) throws Exception {
        try (InputStream in = activity.getAssets().open("cmbc_server_public_key.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("US-ASCII").trim();
        }
    }

    @Test
    public void typedInputIsMaskedAndEncryptedForTheServer() throws Exception {
        // The key comes from the app's asset file, so BankServerKey below can decrypt the
        // envelope.
        edit.setPublicKeyAndSignature(0, bankPublicKey(activity), "c2lnbmF0dXJl");
        // The server random is placed before the typed text in the encrypted plain text, for
        // example "R4nd0m" + "pasS!12".
        edit.setServerRandom("R4nd0m");
        tapField();
        assertTrue(edit.isKeyBoardShowing());
        assertTrue(events.get(0).startsWith("shown "));
        // Once the keyboard shows, the window must be FLAG_SECURE.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // "pasx", then delete, leaves "pas". Shift and the 's' key give "S", then "!" comes from
        // symbols and "12" from numbers. That is 7 characters, shown only as bullets.
        type(edit.keyboard, "pasx");
        tap(edit.keyboard, -3);
        tap(edit.keyboard, -1);
        type(edit.keyboard, "s");
        tap(edit.keyboard, -7);
        type(edit.keyboard, "!");
        tap(edit.keyboard, -4);
        tap(edit.keyboard, -2);
        type(edit.keyboard, "12");
        assertEquals("•••••••", edit.getText().toString());
        assertEquals(7, edit.getInputLength());
        // Index 0 is the "shown" event. Input events report the length before and after, so the
        // delete reports 4>3.
        assertEquals("INPUT 0>1", events.get(1));
        assertTrue(events.contains("DELETE 4>3"));

        String envelope = edit.getEncryptData();
        // The envelope is a fixed digit prefix, more digits, '@', then the base64 cipher text.
        assertTrue(envelope, envelope.matches("0420486081\\d+@[A-Za-z0-9+/=]+"));
        String cipher = envelope.substring(envelope.indexOf('@') + 1);
        assertEquals("R4nd0mpasS!12", new String(BankServerKey.decrypt(cipher), StandardCharsets.UTF_8));

        // The done key hides the keyboard. "hidden" is recorded, and "done" is the last event.
        tap(edit.keyboard, -5);
        assertFalse(edit.isKeyBoardShowing());
        assertTrue(events.contains("hidden") && events.get(events.size() - 1).equals("done"));
    }

    @Test
    public void limitsRulesAndComparisons() throws Exception {
        // The max length caps the whole input. The input regex checks each character, and the
        // match regex checks the whole text.
        edit.setMaxLength(8);
        edit.setInputRegex("[a-z0-9]");
        edit.setMatchRegex("[a-z]+[0-9]+");
        tapField();
        type(edit.keyboard, "abcdef");
        // Shift makes "G", which fails [a-z0-9], so it is dropped and the length stays 6.
        tap(edit.keyboard, -1);
        type(edit.keyboard, "g");
        assertEquals(6, edit.getInputLength());
        // "abcdef" has no digit, so the match regex fails.
        assertFalse(edit.checkMatch());
        assertArrayEquals(new int[]{1, 1}, edit.getPassLevel());
        tap(edit.keyboard, -2);
        // Only "12" fits under the cap of 8, so the field holds "abcdef12".
        type(edit.keyboard, "123");
        assertEquals(8, edit.getInputLength());
        assertTrue(edit.checkMatch() && edit.isInputMatchedRegex());
        assertArrayEquals(new int[]{2, 0}, edit.getPassLevel());
        assertArrayEquals(new int[]{2, 6, 0, 0}, edit.checkPasswordStrength());

        // A field that was never shown compares unequal until onInsertText feeds it the same
        // characters.
        SipEditText other = new SipEditText(activity);
        assertFalse(edit.inputEqualsWith(other));
        for (char ch : "abcdef12".toCharArray()) {
            other.keyboard.onInsertText(String.valueOf(ch));
        }
        assertTrue(edit.inputEqualsWith(other));

        // An invalid regex makes checkMatch return false instead of throwing.
        edit.setMatchRegex("[");
        assertFalse(edit.checkMatch());
        edit.clear();
        assertEquals(0, edit.getInputLength());
        assertArrayEquals(new int[]{0, 1}, edit.getPassLevel());
    }

    @Test
    public void layoutsSwitch() {
        tapField();
        // Letters is the start layout. The layouts go symbols 5, back to letters, then numbers 2.
        assertEquals(1, kind(edit.keyboard));
        tap(edit.keyboard, -7);
        assertEquals(5, kind(edit.keyboard));
        tap(edit.keyboard, -4);
        tap(edit.keyboard, -2);
        assertEquals(2, kind(edit.keyboard));
        // With the symbol display off, the same key leads to digits, kind 4, instead.
        edit.setSymbolKeyboardDisplay(false);
        tap(edit.keyboard, -7);
        assertEquals(4, kind(edit.keyboard));
        // Type 1 swaps to the number pad, kind 0, which has 2, 5, 8 and 0.
        edit.setSIPKeyBoardType(1);
        assertEquals(0, kind(edit.keyboard));
        type(edit.keyboard, "2580");
        assertEquals(4, edit.getInputLength());
    }

    @Test
    public void externalKeyboardTypesIntoTheSecureInput() {
        tapField();
        // Hardware keys are read only after this is set, here after the field is shown.
        edit.setSupportExternalKeyboard(true);
        // A, 1, delete, 2 leave "a2", so there are two bullets.
        for (int code : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_2}) {
            edit.onKeyPreIme(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            edit.onKeyPreIme(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("••", edit.getText().toString());
        assertArrayEquals(new int[]{1, 1, 0, 0}, edit.checkPasswordStrength());
        // Back hides the secure keyboard.
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isKeyBoardShowing());
    }

    @Test
    public void errorsAndPlainMode() throws Exception {
        tapField();
        type(edit.keyboard, "abc");
        // Without a server random, encryption fails with its own code instead of returning data.
        try {
            edit.getEncryptData();
            fail("no server random");
        } catch (CodeException e) {
            assertEquals("e0010004", e.getCode());
        }
        edit.setServerRandom("R");
        // With a key value the encryptor cannot use, the call fails with a different code.
        edit.setPublicKeyAndSignature(0, "bm90IGEga2V5", "");
        try {
            edit.getEncryptData();
            fail("no usable key");
        } catch (CodeException e) {
            assertEquals("80070057", e.getCode());
        }

        // Turning encryption off drops the typed input. Later text is shown unmasked and returned
        // as it is.
        edit.setEncryptState(false);
        assertEquals(0, edit.getInputLength());
        type(edit.keyboard, "abc");
        tap(edit.keyboard, -2);
        type(edit.keyboard, "123");
        assertEquals("abc123", edit.getText().toString());
        assertEquals("abc123", edit.getEncryptData());
        assertArrayEquals(new int[]{2, 0}, edit.getPassLevel());
    }
}
