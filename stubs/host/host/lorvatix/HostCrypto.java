package host.lorvatix;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Host-side crypto shared by the Robolectric shadows that stand in for the vendor's native
 * libraries (cmbcCryptoHelperKit, cmbcSipCryptor): BouncyCastle as "BC", RSA PKCS#1 v1.5,
 * SM2 encryption and SM3 (GM/T 0003/0004) on the sm2p256v1 curve.
 */
public final class HostCrypto {
    static final SecureRandom RANDOM = new SecureRandom();
    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters SM2_DOMAIN =
            new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

    private HostCrypto() {
    }

    /** Registers BouncyCastle as "BC", the provider a device has and RSASecurity asks for. */
    public static void installBouncyCastle() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    static PublicKey rsaPublicKey(byte[] x509) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
    }

    static byte[] rsaEncrypt(PublicKey key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plain);
    }

    /** An SM2 public key given as X||Y (64 bytes), 04||X||Y (65 bytes) or X.509 DER. */
    static ECPublicKeyParameters sm2PublicKey(byte[] key) {
        byte[] point = key;
        if (key.length == 64) {
            point = new byte[65];
            point[0] = 4;
            System.arraycopy(key, 0, point, 1, 64);
        } else if (key.length != 65) {
            point = SubjectPublicKeyInfo.getInstance(key).getPublicKeyData().getBytes();
        }
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2_DOMAIN);
    }

    /** SM2 encryption; type 0 C1C3C2, 1 C1C2C3, 2 DER SM2Cipher (x, y, hash, ciphertext). */
    static byte[] sm2Encrypt(ECPublicKeyParameters key, byte[] plain, int type) throws Exception {
        SM2Engine engine = new SM2Engine(type == 1 ? SM2Engine.Mode.C1C2C3 : SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, RANDOM));
        byte[] out = engine.processBlock(plain, 0, plain.length);
        if (type != 2) {
            return out;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(out, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(out, 33, 65))));
        v.add(new DEROctetString(Arrays.copyOfRange(out, 65, 97)));
        v.add(new DEROctetString(Arrays.copyOfRange(out, 97, out.length)));
        return new DERSequence(v).getEncoded();
    }

    /** SM3 of the message; with withZ, of Z(userId, key) || message as SM2 signing does. */
    static byte[] sm3(byte[] userId, ECPublicKeyParameters key, byte[] message, boolean withZ) {
        SM3Digest digest = new SM3Digest();
        if (withZ) {
            SM3Digest z = new SM3Digest();
            int bits = userId.length * 8;
            z.update((byte) (bits >> 8));
            z.update((byte) bits);
            z.update(userId, 0, userId.length);
            for (BigInteger value : new BigInteger[]{SM2.getCurve().getA().toBigInteger(),
                    SM2.getCurve().getB().toBigInteger(), SM2.getG().getAffineXCoord().toBigInteger(),
                    SM2.getG().getAffineYCoord().toBigInteger(), key.getQ().getAffineXCoord().toBigInteger(),
                    key.getQ().getAffineYCoord().toBigInteger()}) {
                byte[] b = fixed32(value);
                z.update(b, 0, b.length);
            }
            byte[] zValue = new byte[32];
            z.doFinal(zValue, 0);
            digest.update(zValue, 0, zValue.length);
        }
        digest.update(message, 0, message.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] fixed32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int copy = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - copy, out, 32 - copy, copy);
        return out;
    }
}
