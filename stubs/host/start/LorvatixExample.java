// Lorvatix example (README "Lorvatix example"), not a stand-in: does a caller's part with the secure-keyboard and
// crypto library in Robolectric. A SipEditText in an activity is tapped, its keyboard overlay typed on, and the
// envelope it hands out is printed and opened with the bank server's private key; then a SensitiveInformationHelper
// round-trip. Writes a PNG of the keyboard to target/start/lorvatix-keyboard.png.
// Runs only when named: mvn -B -q test -Dtest=LorvatixExample
package start;

import static com.lorvatix.mobile.cmbc.keyboard.KeyTaps.tap;
import static com.lorvatix.mobile.cmbc.keyboard.KeyTaps.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;
import com.lorvatix.mobile.cmbc.SensitiveInformationHelper;
import com.lorvatix.mobile.cmbc.keyboard.KeyboardWindow;
import com.lorvatix.mobile.cmbc.sipedit.SipEditText;

import cn.com.landania.mbank.security.CmbcSecurity;
import host.lorvatix.BankServerKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorvatixExample {

    /** Gives SipEditText.keyboard to the example (the field is protected). */
    static final class Field extends SipEditText {
        Field(Activity activity) {
            super(activity);
        }

        KeyboardWindow keys() {
            return keyboard;
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field field = new Field(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(field);
        activity.setContentView(layout);

        // The caller's part: the server's public key and random, a rule for the whole input
        String publicKey;
        try (InputStream in = activity.getAssets().open(CmbcSecurity.PUBLIC_KEY_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            publicKey = out.toString("US-ASCII").trim();
        }
        field.setPublicKeyAndSignature(0, publicKey, "");
        field.setServerRandom("20240101A1B2");
        field.setMatchRegex("[a-z]+[0-9]+");

        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();        // lays out the keyboard window
        System.out.println("keyboard showing: " + field.isKeyBoardShowing() + ", height " + field.getKeyBoardHeight() + " px");

        type(field.keys(), "secret");
        tap(field.keys(), -2);              // "123" key
        type(field.keys(), "42");
        System.out.println("field shows:  " + field.getText());
        System.out.println("matches rule: " + field.checkMatch());
        String envelope = field.getEncryptData();
        System.out.println("envelope:     " + envelope);
        String cipher = envelope.substring(envelope.indexOf('@') + 1);
        System.out.println("decrypted:    " + new String(BankServerKey.decrypt(cipher), StandardCharsets.UTF_8)
                + "  (server random + input)");
        View overlay = field.keys().container;
        Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(picture));
        File png = new File("target/start/lorvatix-keyboard.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("keyboard PNG: " + png.getAbsolutePath());
        tap(field.keys(), -5);              // "done" key
        System.out.println("keyboard showing: " + field.isKeyBoardShowing());

        SensitiveInformationHelper helper = SensitiveInformationHelper.createInstance(activity);
        byte[] key = "lxygwqfQsgct1s".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = helper.MessageEncrypt("6222 0000 1111 2222".getBytes(StandardCharsets.UTF_8), key);
        System.out.println("sealed:       " + BasicAlgorithmHelper.byte2hex(sealed));
        System.out.println("opened:       " + new String(helper.MessageDecrypt(sealed, key), StandardCharsets.UTF_8));
    }
}
