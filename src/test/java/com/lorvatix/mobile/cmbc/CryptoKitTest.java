package com.lorvatix.mobile.cmbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;


import com.lorvatix.mobile.cmbc.CryptoHelperUtil.HashType;
import com.lorvatix.mobile.cmbc.CryptoHelperUtil.SM2Type;
import com.lorvatix.mobile.cmbc.CryptoHelperUtil.SymmetryType;
import com.lorvatix.mobile.cmbc.log.MLog;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** CryptoKit (BasicAlgorithmHelper, SensitiveInformationHelper, Installation, MLog) through its natives' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CryptoKitTest {
    private static final byte[] PLAIN = "转账 100.00 to 6222".getBytes(StandardCharsets.UTF_8);
    private static KeyPair rsa;
    private static X509Certificate certificate;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits keeps key generation quick. PKCS#1 v1.5 with this key fits PLAIN easily.
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        certificate = selfSigned(rsa, 1);
    }

    /**
     * Issuer equals subject and the certificate is signed with the pair's own key. Valid from a
     * day before now to a day after, so it is valid while the tests run.
     */
    static X509Certificate selfSigned(KeyPair pair, int serial) throws Exception {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        // A different serial gives a different body and therefore a different signature.
        tbs.setSerialNumber(new ASN1Integer(serial));
        tbs.setIssuer(new X500Name("CN=bank"));
        tbs.setSubject(new X500Name("CN=bank"));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        // The same AlgorithmIdentifier goes inside the signed body and in the outer certificate,
        // as X.509 requires.
        tbs.setSignature(algorithm);
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(body.getEncoded());
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(body);
        cert.add(algorithm);
        cert.add(new DERBitString(signer.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
    }

    private static byte[] rsaDecrypt(byte[] cipher) throws Exception {
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        return rsaCipher.doFinal(cipher);
    }

    /**
     * Each call must throw a RuntimeException whose cause is a CodeException with exactly this
     * code. fail() throws an AssertionError, so the catch cannot swallow it.
     */
    private static void assertCode(long code, Runnable... calls) {
        for (Runnable call : calls) {
            try {
                call.run();
                fail("expected CodeException " + Long.toHexString(code));
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof CodeException);
                assertEquals(code, ((CodeException) e.getCause()).getCode());
            }
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Wraps checked exceptions so a thrown CodeException becomes the cause assertCode looks for.
     */
    private static Runnable call(Call call) {
        return () -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void digestsRsaAndVerify() throws Exception {
        BasicAlgorithmHelper helper = BasicAlgorithmHelper.createInstance();
        byte[] abc = "abc".getBytes();
        // These are the standard digests of "abc" for MD5, SHA-1 and SHA-256.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BasicAlgorithmHelper.byte2hex(helper.MessageDigest(HashType.CRYPTOKIT_HASH_TYPE_MD5, abc)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", BasicAlgorithmHelper.byte2hex(helper.MessageDigest(HashType.CRYPTOKIT_HASH_TYPE_SHA1, abc)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                BasicAlgorithmHelper.byte2hex(helper.MessageDigest(HashType.CRYPTOKIT_HASH_TYPE_SHA256, abc)));

        assertArrayEquals(PLAIN, rsaDecrypt(helper.RSAEncrypt(PLAIN, rsa.getPublic().getEncoded())));
        String certB64 = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        // This overload takes the base64 certificate first and encrypts to the certificate's
        // public key.
        assertArrayEquals(PLAIN, rsaDecrypt(helper.RSAEncrypt(certB64, PLAIN)));

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(rsa.getPrivate());
        signer.update(PLAIN);
        byte[] signature = signer.sign();
        byte[] key = rsa.getPublic().getEncoded();
        assertTrue(helper.RSAVerifyByPublicKey(PLAIN, key, signature, HashType.CRYPTOKIT_HASH_TYPE_SHA256));
        assertFalse(helper.RSAVerifyByPublicKey("other".getBytes(), key, signature, HashType.CRYPTOKIT_HASH_TYPE_SHA256));
        // The signature was made over SHA-256, so checking it as SHA-1 must fail.
        assertFalse(helper.RSAVerifyByPublicKey(PLAIN, key, signature, HashType.CRYPTOKIT_HASH_TYPE_SHA1));
    }

    @Test
    public void symmetricCiphersRoundTripAndRejectBadKeys() throws Exception {
        BasicAlgorithmHelper helper = BasicAlgorithmHelper.createInstance();
        // Indexed by SymmetryType's ordinal, so it must follow the enum's declaration order.
        int[] keyLengths = {8, 24, 16, 32, 16, 16, 32};
        for (SymmetryType type : SymmetryType.values()) {
            byte[] key = new byte[keyLengths[type.ordinal()]];
            new SecureRandom().nextBytes(key);
            // The first two types take an 8-byte IV and the rest take 16.
            byte[] iv = Arrays.copyOf("0123456789abcdef".getBytes(), type.ordinal() < 2 ? 8 : 16);
            byte[] cipher = helper.SymmetryEncrypt(PLAIN, key, iv, type);
            // The ciphertext's prefix must differ from the plaintext, which rules out a
            // pass-through.
            assertFalse(type.name(), Arrays.equals(PLAIN, Arrays.copyOf(cipher, PLAIN.length)));
            assertArrayEquals(type.name(), PLAIN, helper.SymmetryDecrypt(cipher, key, iv, type));
        }
        byte[] key = "0123456789abcdef".getBytes();
        byte[] ecb = helper.SymmetryEncryptByAES_ECB(PLAIN, key, SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_ECB);
        Cipher jce = Cipher.getInstance("AES/ECB/PKCS5Padding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // ECB output must match the JCE's AES/ECB/PKCS5Padding byte for byte.
        assertArrayEquals(jce.doFinal(PLAIN), ecb);
        assertArrayEquals(PLAIN, helper.SymmetryDecryptByAES_ECB(ecb, key, SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_ECB));

        byte[] iv = new byte[16];
        // These are rejected before encrypting: a 16-byte key for the 256-bit types, and empty
        // input.
        assertCode(CodeException.ERROR_INVALID_PARAMETER,
                call(() -> helper.SymmetryEncrypt(PLAIN, key, iv, SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_256_CBC)),
                call(() -> helper.SymmetryEncryptByAES_ECB(PLAIN, key, SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_256_ECB)),
                call(() -> helper.SymmetryEncrypt(new byte[0], key, iv, SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_CBC)));
        byte[] cipher = helper.SymmetryEncrypt(PLAIN, key, iv, SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_SM4_CBC);
        // A wrong key must give this code rather than garbage output.
        assertCode(0x80090005, call(() -> helper.SymmetryDecrypt(cipher, "fedcba9876543210".getBytes(), iv,
                SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_SM4_CBC)));
    }

    @Test
    public void sm2EncryptsForTheKeyHolderAndSm3Hashes() throws Exception {
        BasicAlgorithmHelper helper = BasicAlgorithmHelper.createInstance();
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // The uncompressed point encoding is passed as the public key.
        byte[] point = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);

        for (SM2Type type : new SM2Type[]{SM2Type.CRYPTOKIT_SM2_TYPE_C1C3C2, SM2Type.CRYPTOKIT_SM2_TYPE_C1C2C3}) {
            byte[] cipher = helper.SM2Encrypt(PLAIN, point, new byte[]{0}, type);
            // The library engine must use the same component order as the type under test, or
            // decryption fails.
            SM2Engine engine = new SM2Engine(type == SM2Type.CRYPTOKIT_SM2_TYPE_C1C2C3 ? SM2Engine.Mode.C1C2C3 : SM2Engine.Mode.C1C3C2);
            engine.init(false, pair.getPrivate());
            assertArrayEquals(PLAIN, engine.processBlock(cipher, 0, cipher.length));
        }

        byte[] userId = "1234567812345678".getBytes();
        // Without the Z step, the result is the standard SM3 digest of "abc".
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                BasicAlgorithmHelper.byte2hex(helper.SM3Hash("abc".getBytes(), userId, point, false)));
        // With the Z step, the user id and key are hashed in, so a different id gives a different
        // digest.
        byte[] withZ = helper.SM3Hash("abc".getBytes(), userId, point, true);
        assertEquals(32, withZ.length);
        assertNotEquals(BasicAlgorithmHelper.byte2hex(withZ), BasicAlgorithmHelper.byte2hex(helper.SM3Hash("abc".getBytes(), "other".getBytes(), point, true)));
    }

    @Test
    public void envelopeOpensWithThePasswordProtectedKey() throws Exception {
        BasicAlgorithmHelper helper = BasicAlgorithmHelper.createInstance();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("bank", rsa.getPrivate(), "secret".toCharArray(), new Certificate[]{certificate});
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        store.store(pfx, "secret".toCharArray());
        String pfxB64 = Base64.encodeToString(pfx.toByteArray(), Base64.NO_WRAP);

        // Both padding modes must open with the key held in the PKCS#12 file.
        for (int padding : new int[]{0, 1}) {
            String envelope = Base64.encodeToString(helper.EnvelopeEncrypt(PLAIN, rsa.getPublic().getEncoded(), padding), Base64.NO_WRAP);
            assertArrayEquals(PLAIN, helper.EnvelopeDecrypt(envelope, pfxB64, "secret"));
            // A wrong PKCS#12 password must give this code.
            assertCode(0x80090005, call(() -> helper.EnvelopeDecrypt(envelope, pfxB64, "wrong")));
        }
    }

    @Test
    public void verifyCmbcSignaturePinsTheCertificateSignature() throws Exception {
        BasicAlgorithmHelper helper = BasicAlgorithmHelper.createInstance();
        String cert = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        // True only when the given signature equals the certificate's own signature.
        assertTrue(helper.VerifyCMBCSignature(0, Base64.encodeToString(certificate.getSignature(), Base64.NO_WRAP), cert));
        X509Certificate other = selfSigned(rsa, 2); // another body, so another signature
        assertFalse(helper.VerifyCMBCSignature(0, Base64.encodeToString(other.getSignature(), Base64.NO_WRAP), cert));
    }

    @Test
    public void sensitiveDataRoundTripsOnThisDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensitiveInformationHelper helper = SensitiveInformationHelper.createInstance(context);
        byte[] salt = "lxygwqfQsgct1s".getBytes();

        byte[] sealed = helper.MessageEncrypt(PLAIN, salt);
        // ISO-8859-1 maps each byte to one char, so any plaintext run would show up in the string.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("6222"));
        assertArrayEquals(PLAIN, helper.MessageDecrypt(sealed, salt));
        // A fresh instance on the same context can still open the data, so the key does not belong
        // to one helper instance.
        assertArrayEquals(PLAIN, SensitiveInformationHelper.createInstance(context).MessageDecrypt(sealed, salt));
        assertCode(0x80090005, call(() -> helper.MessageDecrypt(sealed, "other".getBytes())));

        byte[] content = new byte[5000];
        new SecureRandom().nextBytes(content);
        File src = new File(context.getCacheDir(), "statement.pdf");
        File enc = new File(context.getCacheDir(), "statement.enc");
        File dec = new File(context.getCacheDir(), "statement.dec");
        Files.write(src.toPath(), content);
        helper.FileEncrypt(src.getPath().getBytes(), enc.getPath().getBytes(), salt);
        // An encrypted file starts with these 8 ASCII bytes.
        assertEquals("ADCA3001", new String(Arrays.copyOf(Files.readAllBytes(enc.toPath()), 8), StandardCharsets.US_ASCII));
        helper.FileDecrypt(enc.getPath().getBytes(), dec.getPath().getBytes(), salt);
        assertArrayEquals(content, Files.readAllBytes(dec.toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        helper.StreamDataDecrypt(enc.getPath(), out, salt);
        assertArrayEquals(content, out.toByteArray());
        File streamed = new File(context.getCacheDir(), "streamed.enc");
        helper.StreamDataEncrypt(new FileInputStream(src), streamed.getPath(), salt);
        helper.FileDecrypt(streamed.getPath().getBytes(), dec.getPath().getBytes(), salt);
        assertArrayEquals(content, Files.readAllBytes(dec.toPath()));

        // Decrypting a file that was never encrypted fails with the same code as a wrong salt.
        assertCode(0x80090005, call(() -> helper.FileDecrypt(src.getPath().getBytes(), dec.getPath().getBytes(), salt)),
                call(() -> helper.StreamDataDecrypt(streamed.getPath(), new ByteArrayOutputStream(), "other".getBytes())));
    }

    @Test
    public void installationIdIsStableAndStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field cached = Installation.class.getDeclaredField("sID");
        cached.setAccessible(true);
        // Clearing the cached id makes id() read the stored file again.
        cached.set(null, null); // a new process of this install (each test has its own files dir)
        String id = Installation.id(context);
        // The stored id is 36 characters and makes up the whole INSTALLATION file.
        assertEquals(36, id.length());
        assertEquals(id, new String(Files.readAllBytes(new File(context.getFilesDir(), "INSTALLATION").toPath())));
        cached.set(null, null);
        assertEquals(id, Installation.id(context));
    }

    @Test
    public void mlogWritesTracesToItsFile() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mlog.txt");
        MLog.init(log.getPath(), MLog.CFCALOG_STRATEGY_DEFAULT);
        MLog.traceError("device id missing");
        // While disabled, traces are dropped, not queued for later.
        MLog.setStrategy(MLog.CFCALOG_STRATEGY_DISABLE);
        MLog.traceError("hidden");
        MLog.setStrategy(MLog.CFCALOG_STRATEGY_DEFAULT);
        String text = MLog.getAllLog(MLog.class);
        assertTrue(text, text.startsWith(MLog.class.getName() + " 3.0") && text.contains(" E device id missing"));
        assertFalse(text.contains("hidden"));
    }
}
