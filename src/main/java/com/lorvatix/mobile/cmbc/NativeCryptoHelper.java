/*
 * Declares the native crypto entry points as static methods; the static block loads the three
 * shared libraries in the listed order when the class is first initialized, and a missing library
 * fails that initialization with UnsatisfiedLinkError. Apart from the call that takes a log path,
 * each method takes the instance handle first. Two return a plain boolean; the rest return a
 * JniResult whose error code, long result and byte result callers read.
 */
package com.lorvatix.mobile.cmbc;

public class NativeCryptoHelper {
    static {
        System.loadLibrary("cmbcMLog");
        System.loadLibrary("cmbcSmkernel");
        System.loadLibrary("cmbcCryptoHelperKit");
    }

    public static native JniResult _04702e515fad7b7d29c41810600d1e281efe9790aa395aeee471eeb937ce5a20(long handle, byte[] source,
            byte[] key, byte[] iv, int type);

    /**
     * Stream-decrypt update: StreamDataDecrypt calls it once per chunk read and writes its byte
     * result to the caller's stream.
     */
    public static native JniResult _0e8181523d709b69ca5ea3320bd83d23c7858b86dedfb34455052cf8b4908de4(long handle, long streamHandle,
            byte[] source);

    public static native boolean _1709ca5e12776d2eea736cf3308dd87e60254dbd99bb1a0765409a7dd73c48b1(long handle, byte[] source,
            byte[] signature, int type, byte[] key);

    public static native JniResult _24bf4985b05317740713a2a86c67e036d2d065baa924b7234730d22d1896dffe(long handle, int type,
            byte[] input, byte[] outKey, byte[] extra);

    public static native JniResult _28e0e37967603d2ba61dc78d4241b834fa76b44c78ec5f1e517add5d3c61d4cc(long handle, byte[] source,
            byte[] key, byte[] iv, int type);

    /**
     * MessageEncrypt calls this; the byte result is handed back as the ciphertext.
     */
    public static native JniResult _2dce900364ad0f8480f5f9a99b00dc1b5eff54cb39bb94b1977b8cee91f5be90(long handle, byte[] source,
            byte[] key);

    /**
     * FileEncrypt calls this with both paths decoded from UTF-8 bytes.
     */
    public static native JniResult _32c13f746994594aeb52015b7734adce1abd34a2beaf132d21b3e891ada3f44f(long handle, String srcPath,
            String destPath, byte[] key);

    public static native JniResult _49e40dded2f343052b3426ace052e4d4f642d85e3fb6ee3aeb2b591a48e9863e(long handle, byte[] source,
            byte[] key);

    public static native JniResult _4e28a09a52750fef59ad65e864b83d5bbb1427a7cad4ae4961a2ba864d1b3e36(long handle, byte[] data,
            byte[] key, int type);

    public static native boolean _610468fd53ebcfca8c81dba833f8dfbadd579003c5a1b7e45b27b8bcb914396e(long handle, int type,
            String srcPath, String encPath, int flag);

    /**
     * Called only from SensitiveInformationHelper.finalize, with the instance handle.
     */
    public static native JniResult _712ba9ce202fe46f19078b89c843ce863f7690064a00dd399a850a1639eb0231(long handle);

    /**
     * Takes the device identity bytes; it is sent once in createInstance and again at the start of
     * every StreamDataEncrypt.
     */
    public static native JniResult _7a38e8f3b163a6bacdd3511c96427096ffc38cab0ce4d227d55ea23ecff1a4cb(long handle, byte[] deviceInfo);

    public static native JniResult _7a7e7a359c2242d255f2ea7e21a7c94855ef0cbfe6b587920ef60a17c864247b(long handle, int id,
            byte[] asn);

    /**
     * MessageDecrypt calls this; the byte result is handed back as the plaintext.
     */
    public static native JniResult _7e55a857d1d305e8970f6a4a1b870055f50cea7c0bd87d8ac8d93b07b8b00399(long handle, byte[] source,
            byte[] key);

    /**
     * Stream-decrypt final, called after the last update; its trailing bytes go to the output.
     */
    public static native JniResult _85ea65e6ec88a7d31bac2a6dd85b84a4723aba73ad865f65c0899b18ef7c9472(long handle, long streamHandle);

    /**
     * Stream-decrypt init with the key; its long result becomes streamHandle.
     */
    public static native JniResult _916f63816339b52144bdf2f078dee78c1ebce87a28b19068b02b50b1694bd40c(long handle, byte[] key);

    /**
     * FileDecrypt calls this with both paths decoded from UTF-8 bytes.
     */
    public static native JniResult _9d1bd65b616c9ccb269e1c1e501e86b3c48ab8551a20dc1d3f13a4e3f167f5eb(long handle, String srcPath,
            String destPath, byte[] key);

    public static native JniResult _9dcf6cf25be22a8fd949a2de2e2b17d9f59c6221aaea933e2cd557129d6bc918(long handle, byte[] data,
            byte[] key, byte[] iv, boolean encrypt);

    /**
     * The only call without a handle; createInstance passes the log file path and keeps the long
     * result as the instance handle.
     */
    public static native JniResult ad5f8e737e6beecc7182d9f205c068ca0360506fd7955bebaf0b49f1f634217d(String logPath);

    public static native JniResult b743e9f8671514bdfda460f5d66d42d5c597d33997e40ceaf2229285b5cf59f6(long handle, String srcPath,
            String destPath, String key);

    /**
     * createInstance passes fixed header bytes here once per instance.
     */
    public static native JniResult bf65e87d7de7acb4fac4a903e3ed688d1b2ce66c2bebefc46501c7dde0cabe49(long handle, byte[] fileHeaderInfo);

    /**
     * Stream-encrypt update, called once per chunk; the ciphertext is buffered in memory.
     */
    public static native JniResult c2e13dd5cbfbab40044acc0a8e862f615e54cbf841e10e38422caa138425b331(long handle, long streamHandle,
            byte[] source);

    /**
     * Stream-encrypt release, called after final.
     */
    public static native JniResult c307d3712a12b67b4864d3b370a8834b262df9d6c2ffebde310bab3c56f6e33e(long handle, long streamHandle);

    public static native JniResult d73260fa74ea6039fc86b8b9a60639c38888ae772c6bcd65c9efc8ae3c0fae8e(long handle, int flag,
            byte[] data, byte[] key, int type);

    /**
     * Stream-decrypt release, called after final.
     */
    public static native JniResult def9cd399c50e208cc28c35c676a888eb842ed4033e38386f3965382f3a79518(long handle, long streamHandle);

    public static native JniResult f0036d8241e48895751a8d4520fbc03322420da2bf7c69d36c398d595307aed5(long handle, String destName,
            byte[] data);

    /**
     * Stream-encrypt init with the key; its long result becomes streamHandle.
     */
    public static native JniResult f7e3a7208c01f3f8439283b8ce2345ef9f492092cdf2b5afa1c5773d251b2ed7(long handle, byte[] key);

    /**
     * Stream-encrypt final, returning the trailing ciphertext bytes.
     */
    public static native JniResult ffdfd7867baea29f7c0674a430a51a0178571271eac03bcff6aaf8d56cae62b6(long handle, long streamHandle);
}
