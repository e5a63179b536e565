package host.lorvatix;

import com.lorvatix.mobile.cmbc.sipcryptor.JniResult;
import com.lorvatix.mobile.cmbc.sipcryptor.SipCryptor;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Stand-in for the native library cmbcSipCryptor: keeps the typed characters of one secure
 * input out of the view and answers for them. The ciphertext of getEncryptData is
 * Base64(encrypt(server random + input)) under the server public key set by
 * setPublicKeyAndSignature: an RSA key (Base64 X.509) with PKCS#1 v1.5, or an SM2 key
 * (Base64 of X||Y, 04||X||Y or X.509) as C1C3C2. "bit" is the key size, "seed" a random number.
 * The signature given with the key is kept; there is no trust anchor here to check it against.
 */
@Implements(value = SipCryptor.class, isInAndroidSdk = false)
public class ShadowSipCryptor {
    static final int ERROR_INVALID_PARAMETER = 0x80070057;
    static final int ERROR_SERVER_RANDOM_NULL = 0xE0010004;
    static final int ERROR_CRYPTO = 0x80090005;

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Input> inputs = new ConcurrentHashMap<>();

    private static final class Input {
        final StringBuilder text = new StringBuilder();
        String serverRandom;
        String matchRegex;
        PublicKey rsaKey;
        ECPublicKeyParameters sm2Key;
    }

    private static Input input(long handle) {
        Input input = inputs.get(handle);
        if (input == null) {
            input = new Input();
            inputs.put(handle, input);
        }
        return input;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long _409b803a5bc54e37aea5c3b38c0b2cd7fd7bece1() {
        long handle = NEXT.getAndIncrement();
        inputs.put(handle, new Input());
        return handle;
    }

    @Implementation
    protected void _b2659226a4d2c4f2c12fc64535abc0aeb23a21e0(long handle) {
        inputs.remove(handle);
    }

    @Implementation
    protected int _9f5d70948222bffafb433aef1b0b3f3eebf875a7(long handle) {
        input(handle).text.setLength(0);
        return 0;
    }

    @Implementation
    protected int _f549fa8da3906256e0c37a23ebf5046d7a128ebb(long handle, String serverRandom) {
        input(handle).serverRandom = serverRandom;
        return serverRandom == null || serverRandom.isEmpty() ? ERROR_SERVER_RANDOM_NULL : 0;
    }

    @Implementation
    protected int _e3cbdc44a2d9b1cdcdc387f55f781511f2ebc44b(long handle, String matchRegex) {
        input(handle).matchRegex = matchRegex;
        return 0;
    }

    @Implementation
    protected int _e3a37766389f34ecd7a931d83b108e856fda7375(long handle, int keyType, String publicKey, String signature) {
        Input input = input(handle);
        input.rsaKey = null;
        input.sm2Key = null;
        try {
            byte[] key = Base64.getMimeDecoder().decode(publicKey);
            try {
                input.rsaKey = HostCrypto.rsaPublicKey(key);
            } catch (Exception notRsa) {
                input.sm2Key = HostCrypto.sm2PublicKey(key);
            }
            return 0;
        } catch (Exception e) {
            return ERROR_INVALID_PARAMETER;
        }
    }

    @Implementation
    protected int _c22648f4ebdbb9bbc82ac51cef067962dd5e9add(long handle, String character) {
        if (character == null || character.isEmpty()) {
            return ERROR_INVALID_PARAMETER;
        }
        input(handle).text.append(character);
        return 0;
    }

    @Implementation
    protected int _d475eac72503deee12b7daa0d14ad3cd4b5ccd82(long handle) {
        StringBuilder text = input(handle).text;
        if (text.length() == 0) {
            return ERROR_INVALID_PARAMETER;
        }
        text.setLength(text.length() - 1);
        return 0;
    }

    @Implementation
    protected boolean _8140cdac0f91474c8fccc7f066a25da6646a1aa8(long handle, String regex) {
        try {
            return regex == null || Pattern.matches(regex, input(handle).text);
        } catch (RuntimeException badRegex) {
            return false;
        }
    }

    @Implementation
    protected JniResult<String> _f4820f4d47399d62bfabc441a7d917ab4b78ac5c(long handle) {
        Input input = input(handle);
        if (input.serverRandom == null || input.serverRandom.isEmpty()) {
            return new JniResult<>(ERROR_SERVER_RANDOM_NULL, null);
        }
        if (input.rsaKey == null && input.sm2Key == null) {
            return new JniResult<>(ERROR_INVALID_PARAMETER, null);
        }
        try {
            byte[] plain = (input.serverRandom + input.text).getBytes(StandardCharsets.UTF_8);
            byte[] cipher = input.rsaKey != null ? HostCrypto.rsaEncrypt(input.rsaKey, plain)
                    : HostCrypto.sm2Encrypt(input.sm2Key, plain, 0);
            return new JniResult<>(0, Base64.getEncoder().encodeToString(cipher));
        } catch (Exception e) {
            return new JniResult<>(ERROR_CRYPTO, null);
        }
    }

    @Implementation
    protected int _37843f607abe5d62a944018e87fb5a7a99721b44(long handle) {
        Input input = input(handle);
        if (input.rsaKey != null) {
            return ((RSAPublicKey) input.rsaKey).getModulus().bitLength();
        }
        return input.sm2Key != null ? 256 : 0;
    }

    @Implementation
    protected int _cacb5a4693c64814e22d8c3fadcc71c529527e75(long handle) {
        return HostCrypto.RANDOM.nextInt(1000000);
    }

    /** Counts of {digits, lower-case letters, upper-case letters, other characters}. */
    @Implementation
    protected JniResult<int[]> _55f609b0a936d717790bf3ea749f1a13b103aa8c(long handle) {
        int[] counts = new int[4];
        for (char ch : input(handle).text.toString().toCharArray()) {
            counts[ch >= '0' && ch <= '9' ? 0 : ch >= 'a' && ch <= 'z' ? 1 : ch >= 'A' && ch <= 'Z' ? 2 : 3]++;
        }
        return new JniResult<>(0, counts);
    }

    /**
     * [number of character classes (digits, letters, others), 1 if weak]: weak is shorter than 6,
     * one repeated character, or one ascending or descending run (SipEditText.getPassLevel's rules).
     */
    @Implementation
    protected JniResult<int[]> _d59598496dee925aed88f9c4d2bf625e0b388dc8(long handle, int length) {
        String text = input(handle).text.toString();
        boolean digit = false;
        boolean letter = false;
        boolean other = false;
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digit = true;
            } else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                letter = true;
            } else {
                other = true;
            }
            if (i > 0) {
                char previous = text.charAt(i - 1);
                same &= ch == previous;
                up &= ch == previous + 1;
                down &= ch == previous - 1;
            }
        }
        int classes = (digit ? 1 : 0) + (letter ? 1 : 0) + (other ? 1 : 0);
        boolean weak = text.length() < 6 || same || up || down;
        return new JniResult<>(0, new int[]{classes, weak ? 1 : 0});
    }

    @Implementation
    protected boolean _e06f395e18f4ed8f36c2e41971a0cb58b6160551(long handle, long peerHandle) {
        return input(handle).text.toString().contentEquals(input(peerHandle).text);
    }
}
