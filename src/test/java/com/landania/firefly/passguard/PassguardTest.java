package com.landania.firefly.passguard;

import static com.landania.firefly.webview.WebTestSupport.bank;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.landania.firefly.R;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.passguard.activity.CFCAPassguardAct;
import com.landania.firefly.webview.WebTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: the PassGuard screen's ciphertext opened by the bank, and the server-configured secure edit. */
@RunWith(RobolectricTestRunner.class)
public class PassguardTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = WebTestSupport.setUp();
    }

    /**
     * The static listener is set before the activity is built, since confirm hands the ciphertext
     * to it during the click.
     */
    private String typeOnPassguardScreen(String typed) {
        String[] cipher = new String[1];
        CFCAPassguardAct.setOnKeyboardConfirm(c -> cipher[0] = c);
        CFCAPassguardAct act = Robolectric.buildActivity(CFCAPassguardAct.class,
                new Intent(app, CFCAPassguardAct.class)).setup().get();
        EditText edit = act.findViewById(R.id.passguardEdit);
        // The field masks what is typed.
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        edit.append(typed);
        act.findViewById(R.id.btn_confirm).performClick();
        assertTrue(act.isFinishing());
        return cipher[0];
    }

    /**
     * The server opens the ciphertext and compares it with the logged-in user's password, so a
     * login must come first.
     */
    private boolean bankMatches(String cipher) throws Exception {
        TeslaResponseWithJson reply = NetClient.doPost(app, bank.url() + "/tesla", "checkPassword",
                new JSONObject().put("password", cipher));
        assertTrue(reply.getErrorMsg(), reply.isSuccess());
        return new JSONObject(reply.getOutput()).getBoolean("match");
    }

    @Test
    public void passguardCiphertextOpensToWhatWasTyped() throws Exception {
        WebTestSupport.login(app);
        String cipher = typeOnPassguardScreen("alice-pass");
        // The keypad hands on ciphertext, never the typed text.
        assertNotEquals("alice-pass", cipher);
        assertTrue(bankMatches(cipher));
        // One character short must not match, so a match means the right password, not just any
        // ciphertext.
        assertFalse(bankMatches(typeOnPassguardScreen("alice-pas")));
    }

    @Test
    public void secureEditTakesItsSettingsAndSerialFromTheBank() throws Exception {
        // Scene settings: shown in clear, not encrypted, digits only, at most 6 characters.
        WebTestSupport.web.putScene("transfer", new JSONObject().put("showPassword", "1").put("encrypt", "0")
                .put("inputRegex", "[0-9]").put("maxLength", "6"));
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        FireflySafeEditText edit = new FireflySafeEditText(act);
        act.setContentView(edit);
        String[] result = new String[2];
        FireflySafeEditText.InitCallback callback = new FireflySafeEditText.InitCallback() {
            public void onSuccess(String jnlno) {
                result[0] = jnlno;
            }

            public void onFailure(String errorMsg) {
                result[1] = errorMsg;
            }
        };
        FireflySafeEditText.Config config = new FireflySafeEditText.Config().requestUrl(bank.url() + "/tesla");
        edit.init(act, callback, config.sceneId("transfer"));
        WebTestSupport.await(() -> result[0] != null || result[1] != null);
        // A successful init hands back a 20-character serial.
        assertEquals(20, result[0].length());
        // From "12a34567" the regex refuses 'a' and maxLength 6 refuses '7', leaving "123456".
        for (char key : "12a34567".toCharArray()) {
            edit.append(String.valueOf(key));
        }
        assertEquals("123456", edit.getOutput1());
        // Lets updates posted to the main looper land before the shown text is read.
        WebTestSupport.idle();
        assertEquals("123456", edit.getLayout().getText().toString());

        // An unknown scene reaches onFailure with the server's message. result[0] is already set,
        // so only result[1] is awaited.
        new FireflySafeEditText(act).init(act, callback, config.sceneId("noScene"));
        WebTestSupport.await(() -> result[1] != null);
        assertEquals("unknown scene noScene", result[1]);
    }
}
