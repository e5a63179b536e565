package cn.com.landania.mbank.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.lorvatix.mobile.cmbc.CryptoHelperUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import host.lorvatix.BankServerKey;

/** The bank's security helpers over CryptoKit: RSA, SHA, AES with the server, hex, MD5, APK signature. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * JSON used as the plaintext in every round trip below.
     */
    private static final String TEXT = "{\"ckey\":\"Ab3dEf7hIj1lMn5p\",\"flag\":\"0\"}";

    @Test
    public void rsaEncryptDecryptAndVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit pair is made on each run, so the helpers are tested against keys they
        // have never seen.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicB64 = RSASecurity.getKeyString(pair.getPublic());
        String privateB64 = RSASecurity.getKeyString(pair.getPrivate());

        assertEquals(TEXT, RSASecurity.decrypt(privateB64, RSASecurity.encrypt(TEXT, publicB64)));
        assertEquals(TEXT, RSASecurity.decrypt(RSASecurity.getPrivateKey(privateB64), RSASecurity.encrypt(TEXT, RSASecurity.getPublicKey(publicB64))));
        // Decrypting with the wrong private key yields null instead of throwing.
        assertNull(RSASecurity.decrypt(privateB64, RSASecurity.encrypt("other", RSASecurity.getKeyString(generator.generateKeyPair().getPublic()))));

        // The signature is made with the standard JCA SHA1withRSA, so RSAVerify must accept
        // ordinary signatures.
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(TEXT.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        assertTrue(RSASecurity.RSAVerify(TEXT, publicB64, signature, CryptoHelperUtil.HashType.CRYPTOKIT_HASH_TYPE_SHA1));
        // Adding a single trailing space to the text must make verification fail.
        assertFalse(RSASecurity.RSAVerify(TEXT + " ", publicB64, signature, CryptoHelperUtil.HashType.CRYPTOKIT_HASH_TYPE_SHA1));
        try {
            // An unusable public key throws a SecurityException instead of returning false.
            RSASecurity.RSAVerify(TEXT, "", signature, CryptoHelperUtil.HashType.CRYPTOKIT_HASH_TYPE_SHA1);
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void shaDigests() throws Exception {
        // These are the standard SHA-1 and SHA-256 test vectors for "abc". byte2hex gives
        // lowercase.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ConvertUtil.byte2hex(SHAUtils.getSHA1("abc")));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ConvertUtil.byte2hex(SHAUtils.getSHA256("abc")));
        // Empty input yields null rather than a digest.
        assertNull(SHAUtils.getSHA256(""));
    }

    @Test
    public void cmbcSecurityEncryptsForTheBankServerKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String wrapped = CmbcSecurity.getRsaEncrypt(context, TEXT);
        // Whatever getRsaEncrypt produces must be readable with the server's key and return the
        // same UTF-8 text.
        assertEquals(TEXT, new String(BankServerKey.decrypt(wrapped), StandardCharsets.UTF_8));
    }

    @Test
    public void aesIsEcbPkcs7Base64WithTheServer() throws Exception {
        String key16 = "Ab3dEf7hIj1lMn5p";
        String key32 = key16 + "Qr9tUv3xYz5bCd7f";
        String cipher = AESSecurity.encrypt(TEXT, key16);
        // For AES's 16-byte blocks, JCA's PKCS5Padding is the same padding as PKCS7. A plain ECB
        // decrypt on the other side must therefore read the output.
        Cipher server = Cipher.getInstance("AES/ECB/PKCS5Padding");
        server.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key16.getBytes(), "AES"));
        assertEquals(TEXT, new String(server.doFinal(java.util.Base64.getDecoder().decode(cipher)), StandardCharsets.UTF_8));
        assertEquals(TEXT, AESSecurity.decrypt(cipher, key16));
        assertEquals("账户", AESSecurity.decrypt256(AESSecurity.encrypt256("账户", key32), key32));
        byte[] raw = key32.getBytes();
        assertEquals(TEXT, AESSecurity.decrypt256(AESSecurity.encrypt256(TEXT, raw), raw));
        // A 32-character key for the 128-bit call and a 17-character key must both throw.
        for (String[] bad : new String[][]{{TEXT, key32}, {cipher, key16 + "x"}}) {
            try {
                AESSecurity.encrypt(bad[0], bad[1]);
                fail("AES-128 takes a 16-character key");
            } catch (Exception expected) {
            }
        }
        try {
            // Decrypting with a different key must throw, not return garbled text.
            AESSecurity.decrypt(cipher, "0000000000000000");
            fail("wrong key");
        } catch (Exception expected) {
        }
    }

    @Test
    public void hexAndMd5() throws Exception {
        // Includes 0, 15, -1 and 127 to check leading zeros and bytes with the sign bit set.
        byte[] bytes = {0, 15, -1, 127};
        assertEquals("000fff7f", ConvertUtil.byte2hex(bytes));
        // hex2byte accepts uppercase input.
        assertArrayEquals(bytes, ConvertUtil.hex2byte("000FFF7F"));
        // A non-hex character and an odd length both give null.
        assertNull(ConvertUtil.hex2byte("0g"));
        assertNull(ConvertUtil.hex2byte("abc"));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getMD5("abc"));
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "plugin.zip");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getFileMD5(file.getPath()));
        // The expected MD5 is compared without regard to case.
        assertTrue(MD5Utils.checkFileMD5(file.getPath(), "900150983CD24FB0D6963F7D28E17F72"));
        // A missing file makes the check false instead of throwing.
        assertFalse(MD5Utils.checkFileMD5(file.getPath() + ".missing", "900150983cd24fb0d6963f7d28e17f72"));
        String asset = CmbcSecurity.PUBLIC_KEY_ASSET;
        // The bundled public-key asset must exist and give a 32-character hex MD5.
        String md5 = MD5Utils.getAssetFileMD5(context, asset);
        assertEquals(32, md5.length());
        assertTrue(MD5Utils.checkAssetFileMD5(context, asset, md5));
        assertFalse(MD5Utils.checkAssetFileMD5(context, asset, MD5Utils.getMD5("abc")));
        // A missing asset gives null.
        assertNull(MD5Utils.getAssetFileMD5(context, "missing.zip"));
    }

    @Test
    public void signatureMd5IsReadAndCompared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Robolectric installs a package whose signature bytes are "abc".
        info.signatures = new Signature[]{new Signature("abc".getBytes())};
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        // The result is the MD5 of the signature bytes as uppercase hex pairs joined with colons.
        assertEquals("90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72", SigntureUtil.getPublicKey(context));
        // The fake signature must not pass the check against the expected value.
        assertFalse(SigntureUtil.checkPublicKey(context));
    }
}
