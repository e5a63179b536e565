package host.lorvatix;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the bank server's RSA key (host side). The key pair was generated for this
 * project (RSA 2048); its public half ships as the app asset
 * src/main/assets/cmbc_server_public_key.txt, which CmbcSecurity (and SipEditText callers)
 * encrypt with. A bank-server stand-in decrypts with {@link #privateKey()}.
 */
public final class BankServerKey {
    /** PKCS#8 DER, Base64. */
    public static final String PRIVATE_KEY_PKCS8 =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCymT2eq8bKp/bOYB02jN83iq47rDp6e85/RUQHCi/3B98Sj865" +
            "aKUFaYV3ivGtFv170gA7JoYHRtMP7F2C257VvdFCpX7gFp+/CnWZ3Xkhwzx+B4HSFheQ/zuO0/RaHiYFmIjcO4liUxv3by+BqsDk" +
            "e/7nZckqkRc/vHYyxuTKqUcDYzhcXga5Wo9pZyf02039y0iC0poxfxYzzSZBW7OYJFelw2rUIHOjh4GusdAGfHDYQk4BjS+LogH8" +
            "HpYw6xJqts9YdpcaBZn4R0NL2nBnaFOKLScotZLchLnkWAcssREQDmWxWgaQpbWihHgqtyzVLErBkP/Ipb9tDuOo822JAgMBAAEC" +
            "ggEALklq3+mTDsizPU9Jou6ll0Z423xKd54IqZFxDQYF4lcG6E+e+wx04E81yQKYmgyAS4vkhW/5gn9HijPvFFAI/UpBpq0vkbIr" +
            "Wp7CVctBbo+j6OHXMnSJTQnpDJ5AEO8JWZ/rsHA5reLuN5V4UXnIni7IpH4Lwd1ykhEs7QIBH8iJVZVFkFZ0Zae80bsvzrFv4EQ0" +
            "dmJeeCNApfrCBSLGaiCf+CfzzTmwlfXMjJ3F1M76oH/HEq/ixJL9ScLwAEXq2vXM0HM/y1Kqyq3C2DHAX5Ys1Wl0txV+uHNq9qzj" +
            "VdrBPpi69SjczGttT9mxch4kGZt/vXIPuRhQUYwHrpUddQKBgQD3yW5kiTj0yO/eqE7dT1BlMqB88CzaFUd4fYZpUAe/sUbGEbte" +
            "pD4CXgQGZCvX569+BkKfuUSB1TYkNkUY0V8ja2LOtxN0nWr8LwYgbK8WiOIyJ6/7qnSBUOoPKE4WwqTTt/loGNdKlxoKb+EmxDd1" +
            "4vKLygM+Wq5CLQaLMiTjzwKBgQC4hLhTYtO61e7ZyeHApepticxTxU6yMOaASakVaur3lLTuyZ0v2FK7jV8mbcWsHi97xgKkMS3Q" +
            "LPPCNa5qzRtrEqu9nbGQ/KZXOnPr3873KCSbgVovgmF5/vbPx8hBMIvakjcuT30sXQSoHnD1IbdIQqQx8/wQ31LZqM8Js/j3JwKB" +
            "gExMRiXG6zbUuKfDA6W5ynOexzQxcF4mtz8ux7id4ATyvWw4AY3+3Ok1sd+V8LomqS8RFmrATYv87xLvcw9VSQpLAr3MOb1qy4qj" +
            "oCtTzAYQWDZBajsAHafEFo5cRs9TWBWpTK71FzXsmSQllxqsyLcQDsdkiOMmYQoXezBZXGqZAoGAfJRfPy2CdqrqUPEVEtTyqnJX" +
            "GlglAfoyJnuVRXiim/YzEuXc0ujjMu4ISBHlXIgk1xShw+nQXLV8/qrvz/wbfvdkLOnDcXijdlFo4uCBBC5+SN/U3C7TUWLrkO36" +
            "LslwI2qFByd0A/fppPiom1jgPlGAOpnYniup7HslDhANEBECgYEAwYULY8IbEtv+mqW5z+t8YKqXHI2ouNC+JPCRpkmuZ19RiaU6" +
            "yvI9lsuVyi2t78bQ+h1zGG8Xc1hvu66evr0HtSCmRftC+yj6U10oxuz1Y3Q6TVcFmZGUgj+N5SZZt78m3hy7S4aDRlY2XLOWvqO6" +
            "hiQqrDthzRLw470ArBSHLwM=";

    private BankServerKey() {
    }

    public static PrivateKey privateKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_PKCS8)));
    }

    /** RSA/ECB/PKCS1Padding decryption of Base64 text (CmbcSecurity.getRsaEncrypt output). */
    public static byte[] decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey());
        return cipher.doFinal(Base64.getMimeDecoder().decode(base64));
    }
}
