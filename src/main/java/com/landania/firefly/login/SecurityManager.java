/*
 * Keeps one process-wide instance that handles two kinds of cryptography: a session key for
 * network traffic, and local protection of sensitive strings and files. A key exchange (initAesKey
 * or initAesKeyNew) sends a random client key to the server, RSA-encrypted. It decrypts the reply
 * with that client key and combines it with the server's random factor into mAesKey. mAesKey then
 * backs the DataProcessStrategy that encrypt, decrypt and the doEncrypt request helpers use. The
 * outcome of each exchange is stored in mErrorCodeStr and mErrorStr rather than thrown, so callers
 * read those fields afterwards. Local data and files go through SensitiveInformationHelper keyed
 * with mLocalSaltKey, and most failures are logged, reported to BehavioralStatistics and surface
 * as null or false.
 */
package com.landania.firefly.login;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.landania.mbank.security.AESSecurity;
import cn.com.landania.mbank.security.CmbcSecurity;
import cn.com.landania.mbank.security.ConvertUtil;
import cn.com.landania.mbank.security.MD5Utils;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;
import com.lorvatix.mobile.cmbc.CodeException;
import com.lorvatix.mobile.cmbc.CryptoHelperUtil;
import com.lorvatix.mobile.cmbc.SensitiveInformationHelper;
import com.landania.firefly.AppConfigManager;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.network.CMBCResponseWithEncryptJson;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.NetError;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;

import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 网络数据加解密
 */
public class SecurityManager {

    private static final String TAG = SecurityManager.class.getSimpleName();
    /**
     * Created once in the constructor; stays null if createInstance throws a CodeException, which
     * is only logged.
     */
    private SensitiveInformationHelper mSensitiveInformationHelper;
    /**
     * Strategy that encrypt and decrypt delegate to; replaced after each successful exchange with
     * flag "0", and reset when setAesKey receives null.
     */
    private DataProcessStrategy mDataProcessStrategy;
    /**
     * Session key derived from the client key and the server's random value; null until a flag "0"
     * exchange succeeds, so the constructor's default strategy is built with a null key.
     */
    private String mAesKey;

    // 本地盐值
    private String mLocalSaltKey = "lxygwqfQsgct1s";
    /**
     * Set from the "secRan" field of the latest successful exchange, whether flag is "0" or "1".
     */
    private String mPassguardKey;

    /**
     * Code of the last key exchange: "200" on success, the server's code on a server error, 100008
     * for a null response, or a code mapped from an exception; unchanged when the server succeeds
     * but flag is neither "0" nor "1".
     */
    private String mErrorCodeStr;
    private String mErrorStr;

    // 核心业务上下文.
    private Context mContext;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static SecurityManager sInstance;

    /**
     * 获取单例
     * 
     * @param context
     * @return
     */
    public static SecurityManager getInstance(Context context) {
        // A null context yields null. After the first successful call the context argument is
        // ignored, because the instance keeps the context it was created with.
        if (context == null)
            return null;
        if (sInstance == null) {
            synchronized (SecurityManager.class) {
                // Checked again under the lock so two threads that both passed the first check
                // create only one instance.
                if (sInstance == null) {
                    sInstance = new SecurityManager(context);
                }
            }
        }
        return sInstance;
    }

    private SecurityManager(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to a shorter-lived context.
        mContext = context.getApplicationContext();
        try {
            mSensitiveInformationHelper = SensitiveInformationHelper.createInstance(context);
        } catch (CodeException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        // 默认是使用 {@link RandomDataStrategy}; 如果需要使用 AES加密,则可以调用
        // {@setDataProcessStrategy} 方法进行设置.
        mDataProcessStrategy = new RandomDataStrategy(mAesKey);
    }

    /**
     * 设置交互数据加密方式
     * 
     * @param strategy
     */
    @Deprecated
    public void setDataProcessStrategy(DataProcessStrategy strategy) {
        this.mDataProcessStrategy = strategy;
    }

    /**
     * 获取交互加解密方案.
     * 
     * @return
     */
    @Deprecated
    public DataProcessStrategy getDataProcessStrategy() {
        return mDataProcessStrategy;
    }

    /**
     * 获取AESKey
     * @param serverUrl
     * @param operationType
     * 
     */
    public void initAesKey(String serverUrl, String operationType) {
        // Runs a full exchange with flag "0" and discards the returned headers.
        initAesKey(serverUrl, operationType, "0");
    }

    /**
     * 
     * @param serverUrl
     * @param operationType
     * @param flag
     *            0=生成密钥,1=重新获取AES
     * 
     */
    public Headers initAesKey(String serverUrl, String operationType, String flag) {
        Headers headers = null;
        String tempKey;
        // sAESType 10 selects a 16-character client key with AESSecurity.decrypt; any other value
        // selects 32 characters with decrypt256. The same test is repeated when decrypting and
        // when building mAesKey, so all three places must agree.
        if (AppConfigManager.sAESType == 10) {
            tempKey = Utility.generateString(16);
        } else {
            tempKey = Utility.generateString(32);
        }
        JSONObject ckeyJsonRaw = new JSONObject();
        TeslaResponseWithJson jsonWeb;
        try {
            ckeyJsonRaw.put("ckey", tempKey);
            ckeyJsonRaw.put("flag", flag);
            // The JSON {ckey, flag} is RSA-encrypted before sending, and the server's reply is
            // then AES-encrypted with ckey.
            String ckeyJsonRaw_cmbc = CmbcSecurity.getRsaEncrypt(mContext, ckeyJsonRaw.toString());
            JSONObject postParamsOfPublicKey = NetClient.genParameters(mContext, operationType,
                    ckeyJsonRaw_cmbc);
            jsonWeb = NetClient.getJsonFromTeslaWeb(mContext, serverUrl, postParamsOfPublicKey,
                    NetClient.HttpType.HTTP_POST);
            // A null response records 100008 and returns null headers.
            if (jsonWeb == null) {
                mErrorCodeStr = String.valueOf(100008);
                mErrorStr = "Respone is null";
            } else if (jsonWeb.isSuccess()) {
                // Headers are read before decryption, so they are still returned if a later step
                // throws.
                Response response = jsonWeb.getResponse();
                if (response != null) {
                    headers = response.headers();
                }

                String output = jsonWeb.getOutput();
                String decodeStr;
                if (AppConfigManager.sAESType == 10) {
                    // The reply is decrypted with the full client key that was sent, not with the
                    // derived session key.
                    decodeStr = AESSecurity.decrypt(output, tempKey);
                } else {
                    decodeStr = AESSecurity.decrypt256(output, tempKey);
                }
                JSONObject jsonAll = new JSONObject(decodeStr);
                // Flag "0" derives a new session key and replaces the strategy; flag "1" only
                // refreshes mPassguardKey and keeps the current mAesKey.
                if("0".equals(flag)){
                    String random = jsonAll.optString("random");
                    mPassguardKey = jsonAll.optString("secRan");

                    // Example with sAESType 10: tempKey "ABCDEFGHIJKLMNOP" and random "r1" give
                    // mAesKey "ABCDEFGHr1"; with 32 characters, the first 16 are kept instead.
                    if (AppConfigManager.sAESType == 10) {
                        // 这里需要注意的是 原版的AES 是 前8位 + 服务端提供的随机因子key
                        mAesKey = tempKey.substring(0, 8) + random;
                    } else {
                        // 这里需要注意的是 AES256 是 前16位 + 服务端提供的随机因子key
                        mAesKey = tempKey.substring(0, 16) + random;
                    }
                    // 设置为原版AES加密
                    setDataProcessStrategy(new RandomDataStrategy(mAesKey));
                    mErrorCodeStr = String.valueOf(200);
                }else if("1".equals(flag)){
                    mPassguardKey = jsonAll.optString("secRan");
                    mErrorCodeStr = String.valueOf(200);
                }

            } else {
                mErrorCodeStr = jsonWeb.getErrorCodeStr();
                mErrorStr = jsonWeb.getErrorMsg();
            }
        } catch (Exception e) {
            // Any failure in JSON building, RSA, the network call, decryption or parsing lands
            // here; NetError maps the exception to the stored code.
            BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.initAesKey--->");
            mErrorCodeStr = String.valueOf(NetError.getErrorCode(e));
            mErrorStr = e.getMessage();
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return headers;
    }

    /**
     * 获取AESKey
     * @param serverUrl
     * @param operationType
     * 
     */
    public void initAesKeyNew(String serverUrl, String operationType) {
        // Runs a full exchange with flag "0" and discards the returned headers.
        initAesKeyNew(serverUrl, operationType, "0");
    }
    
    /**
     * 
     * @param serverUrl
     * @param operationType
     * @param flag
     *            0=生成密钥,1=重新获取AES
     * 
     */
    public Headers initAesKeyNew(String serverUrl, String operationType, String flag) {
        Headers headers = null;
        // Always uses a 32-character client key and decrypt256, unlike initAesKey, which checks
        // sAESType.
        String tmpKey = Utility.generateString(32);
        JSONObject ckeyJsonRaw = new JSONObject();
        try {
            ckeyJsonRaw.put("ckey", tmpKey);
            ckeyJsonRaw.put("flag", flag);
            String ckeyJsonRaw_cmbc = CmbcSecurity.getRsaEncrypt(mContext, ckeyJsonRaw.toString());
            JSONObject postParamsOfPublicKey = NetClient.genParameters(mContext, operationType,
                    ckeyJsonRaw_cmbc);
            TeslaResponseWithJson jsonWeb = NetClient.getJsonFromTeslaWeb(mContext,
                    serverUrl, postParamsOfPublicKey, NetClient.HttpType.HTTP_POST);
            if (jsonWeb == null) {
                mErrorCodeStr = String.valueOf(100008);
                mErrorStr = "response is null";
            } else if (jsonWeb.isSuccess()) {
                headers = jsonWeb.getResponse().headers();
                String output = jsonWeb.getOutput();
                String decodeStr = AESSecurity.decrypt256(output, tmpKey);
                JSONObject jsonAll = new JSONObject(decodeStr);
                if("0".equals(flag)){
                    mPassguardKey = jsonAll.optString("secRan");
                    String random = jsonAll.optString("random");
                    // Session key is the Base64 of the SHA-256 digest of random followed by
                    // tmpKey. The 32-byte digest encodes to 44 characters, and Base64.DEFAULT adds
                    // a trailing line break.
                    mAesKey = Base64.encodeToString(BasicAlgorithmHelper.createInstance().MessageDigest(
                            CryptoHelperUtil.HashType.CRYPTOKIT_HASH_TYPE_SHA256, (random + tmpKey).getBytes()),
                                                    Base64.DEFAULT);
                    // Uses AesDataStrategy here, whereas initAesKey installs RandomDataStrategy.
                    setDataProcessStrategy(new AesDataStrategy(mAesKey));
                    mErrorCodeStr = String.valueOf(200);
                }else if("1".equals(flag)){
                    mPassguardKey = jsonAll.optString("secRan");
                    mErrorCodeStr = String.valueOf(200);
                }
            } else {
                mErrorCodeStr = jsonWeb.getErrorCodeStr();
                mErrorStr = jsonWeb.getErrorMsg();
            }
        } catch (Exception e) {
            BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.initAesKeyNew--->");
            mErrorCodeStr = String.valueOf(NetError.getErrorCode(e));
            mErrorStr = e.getMessage();
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return headers;
    }

    public String getAesKey() {
        return mAesKey;
    }

    /**
     * A null key also resets the strategy to a keyless RandomDataStrategy. A non-null key leaves
     * the current strategy untouched, so that strategy keeps the key it was built with.
     */
    void setAesKey(String key) {
        // Logs only that a key was set, never its value.
        CMBCLog.d(TAG, "key is set");
        this.mAesKey = key;
        if (key == null) {
            mDataProcessStrategy = new RandomDataStrategy(null);
        }
    }

    String getPassguardKey() {
        return mPassguardKey;
    }

    void setPassguardKey(String passguardKey) {
        this.mPassguardKey = passguardKey;
    }

    String getErrorCodeStr() {
        return mErrorCodeStr;
    }

    String getErrorStr() {
        return mErrorStr;
    }

    /**
     * 交互数据加密
     * 
     * @param src
     * @return
     */
    @Deprecated
    public String encrypt(String src) {
        // Delegates to the current strategy. Any exception is logged and reported and null is
        // returned, so callers see failure only as null.
        try {
            return mDataProcessStrategy.encryptData(src);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.encrypt--->");
            if (e instanceof CodeException) {
                CMBCLog.e(TAG, "CodeException : " + ((CodeException) e).getCode());
            }
        }

        return null;
    }

    /**
     * 交互数据解密
     * 
     * @param src
     * @return
     */
    @Deprecated
    public String decrypt(String src) {
        try {
            // Mirrors encrypt: a failure in the strategy produces null after logging and
            // reporting.
            return mDataProcessStrategy.decryptData(src);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.decypt--->");
            if (e instanceof CodeException) {
                CMBCLog.e(TAG, "CodeException : " + ((CodeException) e).getCode());
            }
        }

        return null;
    }

    /**
     * 利用Get方式,操作并返回加解密Json
     * 
     * @param url
     *            请求地址
     * @return 加解密JSON
     */
    public TeslaResponseWithJson doEncryptGet(String url) {
        // A null network result passes through as null; otherwise the raw response is wrapped in
        // CMBCResponseWithEncryptJson together with the context.
        TeslaResponseWithJson teslaResponseWithJson = NetClient.getJsonFromTeslaWeb(mContext,
                url, NetClient.HttpType.HTTP_GET);
        if (teslaResponseWithJson == null) {
            return null;
        }
        return new CMBCResponseWithEncryptJson(mContext, teslaResponseWithJson);
    }

    /**
     * 利用Post方式,操作并返回加解密Json
     * 
     * @param url
     *            请求地址
     * @param controllerM
     *            交易码
     * @param src
     *            明文数据
     * @return 加解密JSON
     */
    public TeslaResponseWithJson doEncryptPost(String url, String controllerM, String src) {
        JSONObject postParams = null;
        try {
            // The plaintext is first encrypted with the session strategy, and a failed encrypt
            // hands null to genParameters. A SecurityException leaves postParams null, and the
            // request below is still made.
            postParams = NetClient.genParameters(mContext, controllerM, encrypt(src));
        } catch (SecurityException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        TeslaResponseWithJson teslaResponseWithJson = NetClient.getJsonFromTeslaWeb(mContext,
                url, postParams, NetClient.HttpType.HTTP_POST);
        if (teslaResponseWithJson == null) {
            return null;
        }
        return new CMBCResponseWithEncryptJson(mContext, teslaResponseWithJson);
    }

    /**
     * 利用Post方式对JSON加密，并返回加解密Json
     * 
     * @param url
     *            请求地址
     * @param controllerM
     *            交易码
     * @param srcJson
     *            明文数据
     * @return 加解密JSON
     */
    public TeslaResponseWithJson doEncryptPost(String url, String controllerM,
                                               JSONObject srcJson) {
        String str = null;
        // A null JSON becomes a null plaintext rather than the text "null".
        if (srcJson != null) {
            str = srcJson.toString();
        }
        return doEncryptPost(url, controllerM, str);
    }

    /**
     * 本地敏感数据加密
     * 
     * @param str
     *            待加密的数据
     * @return 密文
     */
    public String safeEncrypt(String str) {
        // Null or empty input is returned unchanged; otherwise the result is the hex of the
        // ciphertext, or null if any step throws.
        if (!TextUtils.isEmpty(str)) {
            String resStr = null;
            try {
                // Plaintext bytes use the platform default charset, while safeDecrypt decodes as
                // UTF-8; on Android the default is UTF-8, so the two agree.
                resStr = ConvertUtil.byte2hex(mSensitiveInformationHelper.MessageEncrypt(
                                                                                         str.getBytes(),
                                                                                         mLocalSaltKey.getBytes()));
            } catch (CodeException e) {
                BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.safeEncrypt--->","errorCode--->" + e.getCode());
                CMBCLog.e(TAG, "errorCode : " + e.getCode() + "errorMsg : " + e.getMessage(), e);
            } catch (Exception e) {
                BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.safeEncrypt--->");
                CMBCLog.e(TAG, e.getMessage(), e);
            }

            return resStr;
        }
        return str;

    }

    /**
     * 本地敏感数据解密
     * 
     * @param content
     * @param defaultContent
     *            解密Null时返回的数据
     * @return 明文
     */
    public String safeDecrypt(String content, String defaultContent) {
        // defaultContent replaces only a null result, so empty content comes back as the empty
        // string and null content yields defaultContent.
        String str = safeDecrypt(content);
        if (str != null)
            return str;
        return defaultContent;
    }

    /**
     * 本地敏感数据解密
     * 
     * @param content
     *            加密的数据密文
     * @return 明文
     */
    public String safeDecrypt(String content) {
        // Null or empty content is returned unchanged; null is returned when hex2byte gives null
        // or any step throws.
        if (!TextUtils.isEmpty(content)) {
            String resStr = null;
            try {
                byte[] hex2byte = ConvertUtil.hex2byte(content);
                if (hex2byte != null) {
                    byte[] decryptRes = mSensitiveInformationHelper.MessageDecrypt(
                                                                                   hex2byte,
                                                                                   mLocalSaltKey.getBytes());
                    resStr = new String(decryptRes, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.safeDecrypt--->");
                CMBCLog.e(TAG, e.getMessage(), e);
            } catch (CodeException e) {
                BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.safeDecrypt--->","errorCode--->" + e.getCode());
                CMBCLog.e(TAG, "errorCode : " + e.getCode() + "errorMsg : " + e.getMessage(), e);
            } catch (Exception e) {
                BehavioralStatistics.uploadErrorMessage(mContext,SecurityManager.class,e,"SecurityManager.safeDecrypt--->");
                CMBCLog.e(TAG, e.getMessage(), e);
            }

            return resStr;
        }
        return content;
    }

    /**
     * 本地敏感文件加密
     * 
     * @param srcFilePath
     *            待加密的文件路径
     * @param destFilePath
     *            加密文件生成的路径
     * @return 是否加密成功
     */
    public boolean fileEncrypt(String srcFilePath, String destFilePath) {
        // Both paths must be non-empty. To encrypt in place, the source is first moved to a
        // uniquely named file in the cache directory, so the helper reads and writes different
        // files.
        if (!TextUtils.isEmpty(srcFilePath) && !TextUtils.isEmpty(destFilePath)) {
            File tmpFile = null;
            try {
                if (srcFilePath.equals(destFilePath)) {
                    File srcFile = new File(srcFilePath);
                    if (!srcFile.exists()) {
                        CMBCLog.e(TAG, srcFilePath + " : 文件不存在！");
                        return false;
                    }
                    // The temporary name is the MD5 of the path plus the current time in
                    // milliseconds, so repeated calls on one path get different names.
                    srcFilePath = getCacheDir() + "/" + MD5Utils.getMD5(srcFilePath + System.currentTimeMillis());
                    // renameTo returns false rather than throwing, for example when source and
                    // cache directory are on different file systems; the original then stays in
                    // place.
                    boolean res = srcFile.renameTo(new File(srcFilePath));
                    if (!res) {
                        CMBCLog.e(TAG, "文件加密失败，临时文件创建失败！");
                        return false;
                    }
                    tmpFile = new File(srcFilePath);

                }
                // The helper receives the file paths as bytes, not the file contents.
                mSensitiveInformationHelper.FileEncrypt(srcFilePath.getBytes(),
                                                        destFilePath.getBytes(),
                                                        mLocalSaltKey.getBytes());
                if (tmpFile != null) {
                    // The moved plaintext is removed only after encryption has succeeded.
                    tmpFile.delete();
                }
                return true;
            } catch (CodeException e) {
                CMBCLog.e(TAG, "errorCode : " + e.getCode() + "errorMsg : " + e.getMessage(), e);
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }

            // After a failed in-place encryption, any partial destination is deleted and the moved
            // original is renamed back to its first path.
            if (tmpFile != null) {
                File origFile = new File(destFilePath);
                origFile.delete();
                tmpFile.renameTo(origFile);
            }
            return false;
        } else {
            CMBCLog.e(TAG, "srcFilePath is null");
        }
        return false;
    }

    /**
     * 本地敏感(文件)内容解密
     * 
     * @param srcFilePath
     *            待解密的文件路径
     * @param destFilePath
     *            解密后生成的文件路径
     * @return 是否解密成功
     */
    public boolean fileDecrypt(String srcFilePath, String destFilePath) {
        if (!TextUtils.isEmpty(srcFilePath) && !TextUtils.isEmpty(destFilePath)) {
            File tmpFile = null;
            try {
                // Decrypting in place uses the same move-to-cache step as fileEncrypt.
                if (srcFilePath.equals(destFilePath) || destFilePath == null) {
                    File srcFile = new File(srcFilePath);
                    if (!srcFile.exists()) {
                        CMBCLog.e(TAG, srcFilePath + " : 文件不存在！");
                        return false;
                    }
                    srcFilePath = getCacheDir() + "/" + MD5Utils.getMD5(srcFilePath + System.currentTimeMillis());
                    boolean res = srcFile.renameTo(new File(srcFilePath));
                    if (!res) {
                        CMBCLog.e(TAG, "文件加密失败，临时文件创建失败！");
                        return false;
                    }
                    tmpFile = new File(srcFilePath);
                }
                mSensitiveInformationHelper.FileDecrypt(srcFilePath.getBytes(),
                                                        destFilePath.getBytes(),
                                                        mLocalSaltKey.getBytes());
                return true;
            } catch (CodeException e) {
                CMBCLog.e(TAG, "errorCode : " + e.getCode() + "errorMsg : " + e.getMessage(), e);
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }

            // After a failed in-place decryption, the destination is deleted and the moved
            // ciphertext is renamed back to its first path.
            if (tmpFile != null) {
                File origFile = new File(destFilePath);
                origFile.delete();
                tmpFile.renameTo(origFile);
            }
            return false;
        } else {
            CMBCLog.e(TAG, "srcFilePath is null");
        }
        return false;
    }

    /**
     * 设置本地敏感数据盐值
     * <p>
     * <b>默认为：lxygwqfQsgct1s</b>
     * 
     * @param key
     *            盐值
     */
    public void setLocalSaltKey(String key) {
        // Every local method reads this field at call time, so later safeEncrypt, safeDecrypt,
        // fileEncrypt and fileDecrypt calls use the new value.
        mLocalSaltKey = key;
    }

    private String getCacheDir() {
        String cachePath = null;
        // External cache is used when external storage is mounted or is not removable; otherwise
        // the internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            || !Environment.isExternalStorageRemovable()) {
            cachePath = mContext.getExternalCacheDir().getAbsolutePath();
        } else {
            cachePath = mContext.getCacheDir().getAbsolutePath();
        }

        File cacheDir = new File(cachePath);
        // Ensures the directory exists before a file is renamed into it.
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            cacheDir.mkdirs();
        }

        return cachePath;
    }

}
