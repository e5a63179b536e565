package host.lorvatix;

import com.lorvatix.mobile.cmbc.JniResult;
import com.lorvatix.mobile.cmbc.NativeCryptoHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native library cmbcCryptoHelperKit (NativeCryptoHelper), computing each
 * result in Java (JCE, BouncyCastle for SM2/SM3/SM4). Formats chosen here:
 * - RSA keys are X.509 SubjectPublicKeyInfo DER (PublicKeyUtils), RSA is PKCS#1 v1.5.
 * - Symmetric ciphers use PKCS#7 padding; key lengths must fit the algorithm.
 * - Envelope: [padding type][2-byte length][RSA-wrapped AES-128 key][16-byte IV][AES-CBC data];
 *   padding type 1 wraps with OAEP (SHA-1), any other with PKCS#1 v1.5. It is opened with a
 *   password-protected PKCS#12 (PFX) private key.
 * - VerifyCMBCSignature type 0: the pinned bytes equal the signature value of the certificate.
 * - Device-bound data: AES-256-GCM under SHA-256(device info, 0, key); messages are
 *   nonce || ciphertext, files and streams are header ("ADCA3001") || nonce || ciphertext.
 */
@Implements(value = NativeCryptoHelper.class, isInAndroidSdk = false)
public class ShadowNativeCryptoHelper {
    static final long INVALID_PARAMETER = 0x80070057;
    static final long BAD_DATA = 0x80090005;
    private static final int NONCE = 12;

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Context> contexts = new ConcurrentHashMap<>();
    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();

    private static final class Context {
        volatile byte[] deviceInfo = new byte[0];
        volatile byte[] header = new byte[0];
    }

    private static final class Stream {
        final Context context;
        final byte[] key;
        Cipher cipher;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Stream(Context context, byte[] key) {
            this.context = context;
            this.key = key;
        }
    }

    private interface Work {
        byte[] run() throws Exception;
    }

    private static JniResult bytes(Work work) {
        try {
            return new JniResult(0, 0, work.run());
        } catch (IllegalArgumentException e) {
            return new JniResult(INVALID_PARAMETER, 0, null);
        } catch (Exception e) {
            return new JniResult(BAD_DATA, 0, null);
        }
    }

    private static Context context(long handle) {
        Context context = contexts.get(handle);
        if (context == null) {
            throw new IllegalArgumentException("unknown handle " + handle);
        }
        return context;
    }

    private static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Empty body. Under Robolectric this replaces NativeCryptoHelper's static initializer, so that
     * initializer never runs in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---- context

    @Implementation
    protected static JniResult ad5f8e737e6beecc7182d9f205c068ca0360506fd7955bebaf0b49f1f634217d(String logPath) {
        ShadowMLogJni.initIfUnset(logPath);
        long handle = NEXT.getAndIncrement();
        contexts.put(handle, new Context());
        return new JniResult(0, handle, null);
    }

    @Implementation
    protected static JniResult _712ba9ce202fe46f19078b89c843ce863f7690064a00dd399a850a1639eb0231(long handle) {
        contexts.remove(handle);
        return new JniResult(0, 0, null);
    }

    // ---- digests, RSA, SM2/SM3

    @Implementation
    protected static JniResult _7a7e7a359c2242d255f2ea7e21a7c94855ef0cbfe6b587920ef60a17c864247b(long handle, int id, byte[] data) {
        return bytes(() -> {
            String[] names = {"MD5", "SHA-1", "SHA-256"};
            require(id >= 0 && id < names.length);
            return MessageDigest.getInstance(names[id]).digest(data);
        });
    }

    @Implementation
    protected static JniResult _49e40dded2f343052b3426ace052e4d4f642d85e3fb6ee3aeb2b591a48e9863e(long handle, byte[] publicKey, byte[] plain) {
        return bytes(() -> HostCrypto.rsaEncrypt(HostCrypto.rsaPublicKey(publicKey), plain));
    }

    @Implementation
    protected static JniResult f0036d8241e48895751a8d4520fbc03322420da2bf7c69d36c398d595307aed5(long handle, String certBase64, byte[] plain) {
        return bytes(() -> HostCrypto.rsaEncrypt(certificate(certBase64).getPublicKey(), plain));
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    @Implementation
    protected static JniResult _24bf4985b05317740713a2a86c67e036d2d065baa924b7234730d22d1896dffe(long handle, int type, byte[] publicKey, byte[] cipherType, byte[] plain) {
        // cipherType (extra data for the vendor's kernel) has no part in SM2 itself
        return bytes(() -> {
            require(type >= 0 && type <= 2);
            return HostCrypto.sm2Encrypt(HostCrypto.sm2PublicKey(publicKey), plain, type);
        });
    }

    @Implementation
    protected static JniResult _9dcf6cf25be22a8fd949a2de2e2b17d9f59c6221aaea933e2cd557129d6bc918(long handle, byte[] userId, byte[] publicKey, byte[] message, boolean withZ) {
        return bytes(() -> HostCrypto.sm3(userId, HostCrypto.sm2PublicKey(publicKey), message, withZ));
    }

    @Implementation
    protected static boolean _1709ca5e12776d2eea736cf3308dd87e60254dbd99bb1a0765409a7dd73c48b1(long handle, byte[] data, byte[] publicKey, int hashType, byte[] signature) {
        try {
            String[] names = {"MD5withRSA", "SHA1withRSA", "SHA256withRSA"};
            Signature verifier = Signature.getInstance(names[hashType]);
            verifier.initVerify(HostCrypto.rsaPublicKey(publicKey));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean _610468fd53ebcfca8c81dba833f8dfbadd579003c5a1b7e45b27b8bcb914396e(long handle, int type, String pinnedSign, String certificate, int length) {
        try {
            return type == 0 && certificate.length() == length
                    && Arrays.equals(Base64.getMimeDecoder().decode(pinnedSign), certificate(certificate).getSignature());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- symmetric ciphers

    private static final String[] TRANSFORMATIONS = {"DES/CBC/PKCS5Padding", "DESede/CBC/PKCS5Padding",
            "AES/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", "SM4/CBC/PKCS5Padding", "AES/ECB/PKCS5Padding",
            "AES/ECB/PKCS5Padding"};
    private static final int[] KEY_LENGTHS = {8, 24, 16, 32, 16, 16, 32};

    private static byte[] symmetric(int mode, int type, byte[] data, byte[] key, byte[] iv) throws Exception {
        require(type >= 0 && type < TRANSFORMATIONS.length && key.length == KEY_LENGTHS[type]);
        String transformation = TRANSFORMATIONS[type];
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        Cipher cipher = type == 4 ? Cipher.getInstance(transformation, "BC") : Cipher.getInstance(transformation);
        if (transformation.contains("/ECB/")) {
            cipher.init(mode, new SecretKeySpec(key, algorithm));
        } else {
            require(iv != null && iv.length == cipher.getBlockSize());
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    @Implementation
    protected static JniResult _04702e515fad7b7d29c41810600d1e281efe9790aa395aeee471eeb937ce5a20(long handle, byte[] data, byte[] key, byte[] iv, int type) {
        return bytes(() -> symmetric(Cipher.ENCRYPT_MODE, type, data, key, iv));
    }

    @Implementation
    protected static JniResult _28e0e37967603d2ba61dc78d4241b834fa76b44c78ec5f1e517add5d3c61d4cc(long handle, byte[] data, byte[] key, byte[] iv, int type) {
        return bytes(() -> symmetric(Cipher.DECRYPT_MODE, type, data, key, iv));
    }

    @Implementation
    protected static JniResult d73260fa74ea6039fc86b8b9a60639c38888ae772c6bcd65c9efc8ae3c0fae8e(long handle, int operation, byte[] data, byte[] key, int type) {
        return bytes(() -> {
            require(operation == 0 || operation == 1);
            require(type == 2 || type == 3 || type == 5 || type == 6);
            int ecb = KEY_LENGTHS[type] == 32 ? 6 : 5;
            return symmetric(operation == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, ecb, data, key, null);
        });
    }

    // ---- envelope

    private static Cipher rsaWrap(int padding) throws Exception {
        return Cipher.getInstance(padding == 1 ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
    }

    @Implementation
    protected static JniResult _4e28a09a52750fef59ad65e864b83d5bbb1427a7cad4ae4961a2ba864d1b3e36(long handle, byte[] plain, byte[] publicKey, int padding) {
        return bytes(() -> {
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            HostCrypto.RANDOM.nextBytes(key);
            HostCrypto.RANDOM.nextBytes(iv);
            Cipher wrap = rsaWrap(padding);
            wrap.init(Cipher.ENCRYPT_MODE, HostCrypto.rsaPublicKey(publicKey));
            byte[] wrapped = wrap.doFinal(key);
            byte[] body = symmetric(Cipher.ENCRYPT_MODE, 2, plain, key, iv);
            return ByteBuffer.allocate(3 + wrapped.length + 16 + body.length).put((byte) padding)
                    .putShort((short) wrapped.length).put(wrapped).put(iv).put(body).array();
        });
    }

    @Implementation
    protected static JniResult b743e9f8671514bdfda460f5d66d42d5c597d33997e40ceaf2229285b5cf59f6(long handle, String envelopeBase64, String pfxBase64, String password) {
        return bytes(() -> {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pfxBase64)), password.toCharArray());
            PrivateKey privateKey = null;
            for (String alias : Collections.list(store.aliases())) {
                Key key = store.getKey(alias, password.toCharArray());
                if (key instanceof PrivateKey) {
                    privateKey = (PrivateKey) key;
                }
            }
            require(privateKey != null);
            ByteBuffer in = ByteBuffer.wrap(Base64.getMimeDecoder().decode(envelopeBase64));
            Cipher unwrap = rsaWrap(in.get());
            byte[] wrapped = new byte[in.getShort()];
            byte[] iv = new byte[16];
            in.get(wrapped).get(iv);
            byte[] body = new byte[in.remaining()];
            in.get(body);
            unwrap.init(Cipher.DECRYPT_MODE, privateKey);
            return symmetric(Cipher.DECRYPT_MODE, 2, body, unwrap.doFinal(wrapped), iv);
        });
    }

    // ---- device-bound data

    @Implementation
    protected static JniResult _7a38e8f3b163a6bacdd3511c96427096ffc38cab0ce4d227d55ea23ecff1a4cb(long handle, byte[] deviceInfo) {
        return bytes(() -> {
            require(deviceInfo != null && deviceInfo.length > 0);
            context(handle).deviceInfo = deviceInfo.clone();
            return null;
        });
    }

    @Implementation
    protected static JniResult bf65e87d7de7acb4fac4a903e3ed688d1b2ce66c2bebefc46501c7dde0cabe49(long handle, byte[] header) {
        return bytes(() -> {
            context(handle).header = header.clone();
            return null;
        });
    }

    private static SecretKeySpec deviceKey(Context context, byte[] key) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(context.deviceInfo);
        sha.update((byte) 0);
        return new SecretKeySpec(sha.digest(key), "AES");
    }

    private static Cipher gcm(int mode, Context context, byte[] key, byte[] nonce) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, deviceKey(context, key), new GCMParameterSpec(128, nonce));
        return cipher;
    }

    private static byte[] nonce() {
        byte[] nonce = new byte[NONCE];
        HostCrypto.RANDOM.nextBytes(nonce);
        return nonce;
    }

    private static byte[] seal(Context context, byte[] key, byte[] prefix, byte[] plain) throws Exception {
        byte[] nonce = nonce();
        byte[] body = gcm(Cipher.ENCRYPT_MODE, context, key, nonce).doFinal(plain);
        return ByteBuffer.allocate(prefix.length + NONCE + body.length).put(prefix).put(nonce).put(body).array();
    }

    private static byte[] open(Context context, byte[] key, byte[] prefix, byte[] sealed) throws Exception {
        if (sealed.length < prefix.length + NONCE || !Arrays.equals(prefix, Arrays.copyOf(sealed, prefix.length))) {
            throw new java.security.GeneralSecurityException("not sealed data");
        }
        byte[] nonce = Arrays.copyOfRange(sealed, prefix.length, prefix.length + NONCE);
        return gcm(Cipher.DECRYPT_MODE, context, key, nonce).doFinal(sealed, prefix.length + NONCE, sealed.length - prefix.length - NONCE);
    }

    @Implementation
    protected static JniResult _2dce900364ad0f8480f5f9a99b00dc1b5eff54cb39bb94b1977b8cee91f5be90(long handle, byte[] source, byte[] key) {
        return bytes(() -> seal(context(handle), key, new byte[0], source));
    }

    @Implementation
    protected static JniResult _7e55a857d1d305e8970f6a4a1b870055f50cea7c0bd87d8ac8d93b07b8b00399(long handle, byte[] source, byte[] key) {
        return bytes(() -> open(context(handle), key, new byte[0], source));
    }

    @Implementation
    protected static JniResult _32c13f746994594aeb52015b7734adce1abd34a2beaf132d21b3e891ada3f44f(long handle, String srcPath, String destPath, byte[] key) {
        return bytes(() -> {
            Context context = context(handle);
            Files.write(Paths.get(destPath), seal(context, key, context.header, Files.readAllBytes(Paths.get(srcPath))));
            return null;
        });
    }

    @Implementation
    protected static JniResult _9d1bd65b616c9ccb269e1c1e501e86b3c48ab8551a20dc1d3f13a4e3f167f5eb(long handle, String srcPath, String destPath, byte[] key) {
        return bytes(() -> {
            Context context = context(handle);
            Files.write(Paths.get(destPath), open(context, key, context.header, Files.readAllBytes(Paths.get(srcPath))));
            return null;
        });
    }

    private static JniResult startStream(long handle, byte[] key) {
        try {
            long stream = NEXT.getAndIncrement();
            streams.put(stream, new Stream(context(handle), key.clone()));
            return new JniResult(0, stream, null);
        } catch (IllegalArgumentException e) {
            return new JniResult(INVALID_PARAMETER, 0, null);
        }
    }

    private static Stream stream(long stream) {
        Stream s = streams.get(stream);
        require(s != null);
        return s;
    }

    private static byte[] orEmpty(byte[] out) {
        return out == null ? new byte[0] : out;
    }

    @Implementation
    protected static JniResult f7e3a7208c01f3f8439283b8ce2345ef9f492092cdf2b5afa1c5773d251b2ed7(long handle, byte[] key) {
        return startStream(handle, key);
    }

    private static byte[] encryptUpdate(Stream s, byte[] chunk) throws Exception {
        byte[] prefix = new byte[0];
        if (s.cipher == null) {
            byte[] nonce = nonce();
            s.cipher = gcm(Cipher.ENCRYPT_MODE, s.context, s.key, nonce);
            prefix = ByteBuffer.allocate(s.context.header.length + NONCE).put(s.context.header).put(nonce).array();
        }
        byte[] body = orEmpty(s.cipher.update(chunk));
        return ByteBuffer.allocate(prefix.length + body.length).put(prefix).put(body).array();
    }

    @Implementation
    protected static JniResult c2e13dd5cbfbab40044acc0a8e862f615e54cbf841e10e38422caa138425b331(long handle, long stream, byte[] chunk) {
        return bytes(() -> encryptUpdate(stream(stream), chunk));
    }

    @Implementation
    protected static JniResult ffdfd7867baea29f7c0674a430a51a0178571271eac03bcff6aaf8d56cae62b6(long handle, long stream) {
        return bytes(() -> {
            Stream s = stream(stream);
            byte[] prefix = s.cipher == null ? encryptUpdate(s, new byte[0]) : new byte[0];
            byte[] tail = s.cipher.doFinal();
            return ByteBuffer.allocate(prefix.length + tail.length).put(prefix).put(tail).array();
        });
    }

    @Implementation
    protected static JniResult c307d3712a12b67b4864d3b370a8834b262df9d6c2ffebde310bab3c56f6e33e(long handle, long stream) {
        streams.remove(stream);
        return new JniResult(0, 0, null);
    }

    @Implementation
    protected static JniResult _916f63816339b52144bdf2f078dee78c1ebce87a28b19068b02b50b1694bd40c(long handle, byte[] key) {
        return startStream(handle, key);
    }

    @Implementation
    protected static JniResult _0e8181523d709b69ca5ea3320bd83d23c7858b86dedfb34455052cf8b4908de4(long handle, long stream, byte[] chunk) {
        return bytes(() -> {
            Stream s = stream(stream);
            if (s.cipher != null) {
                return orEmpty(s.cipher.update(chunk));
            }
            s.pending.write(chunk);
            byte[] header = s.context.header;
            byte[] pending = s.pending.toByteArray();
            if (pending.length < header.length + NONCE) {
                return new byte[0];
            }
            if (!Arrays.equals(header, Arrays.copyOf(pending, header.length))) {
                throw new java.security.GeneralSecurityException("not sealed data");
            }
            s.cipher = gcm(Cipher.DECRYPT_MODE, s.context, s.key, Arrays.copyOfRange(pending, header.length, header.length + NONCE));
            return orEmpty(s.cipher.update(pending, header.length + NONCE, pending.length - header.length - NONCE));
        });
    }

    @Implementation
    protected static JniResult _85ea65e6ec88a7d31bac2a6dd85b84a4723aba73ad865f65c0899b18ef7c9472(long handle, long stream) {
        return bytes(() -> {
            Stream s = stream(stream);
            if (s.cipher == null) {
                throw new java.security.GeneralSecurityException("truncated data");
            }
            return s.cipher.doFinal();
        });
    }

    @Implementation
    protected static JniResult def9cd399c50e208cc28c35c676a888eb842ed4033e38386f3965382f3a79518(long handle, long stream) {
        streams.remove(stream);
        return new JniResult(0, 0, null);
    }
}
