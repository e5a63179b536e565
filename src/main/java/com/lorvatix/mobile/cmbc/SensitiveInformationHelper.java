/*
 * Wraps the native crypto functions in checked Java calls that encrypt and decrypt byte arrays,
 * files and streams under a caller-supplied key. createInstance opens a native handle with a log
 * file path, registers a device identity built from the app's install time and Installation.id,
 * and sets a fixed file header; every later native call passes that handle. In the public methods
 * each native result is checked, and a nonzero error code is thrown as a CodeException. Stream
 * calls run init, one update per chunk, final and release through the shared streamHandle field,
 * so one instance should not run two streams at once.
 */
package com.lorvatix.mobile.cmbc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.lorvatix.mobile.cmbc.log.MLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * 本类提供敏感信息相关的加解密功能
 */
public class SensitiveInformationHelper implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * Set once in createInstance from the native long result; every native call in this class
     * passes it back, and finalize hands it to native code one last time.
     */
    private long handle;//内部使用
    /**
     * Overwritten by each stream init and read by the update, final and release calls that follow
     * it, so two stream calls running at once on one instance would share and clobber it.
     */
    private long streamHandle;
    /**
     * Static, so every createInstance call replaces it and the last caller's context wins for all
     * instances; getDeviceIdenfify reads it and needs it set first.
     */
    private static Context mContext;

    private SensitiveInformationHelper() {
        //不允许外部创建
    }

    /**
     * 本方法是SensitiveInformationHelper类的唯一实例化入口
     *
     * @throws CodeException 异常
     */
    public static SensitiveInformationHelper createInstance(
            Context mAContext)
            throws CodeException {
        // Checked before anything is stored, so mContext is never set to null here.
        if (mAContext == null) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.createInstance()");
        }
        // Must be stored before getDeviceIdenfify runs below, since that method reads it.
        mContext = mAContext;
        // The log path is the external storage root plus the fixed suffix: a root of /sdcard gives
        // /sdcard/CryptoHelper/mlog.txt.
        JniResult mJniResult = NativeCryptoHelper
                .ad5f8e737e6beecc7182d9f205c068ca0360506fd7955bebaf0b49f1f634217d(Environment.getExternalStorageDirectory().getPath() + "/CryptoHelper/mlog.txt");
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.createInstance()");
        }
        SensitiveInformationHelper mSensitiveInformationHelper = new SensitiveInformationHelper();
        mSensitiveInformationHelper.handle = mJniResult.getlongResult();
        // getDeviceIdenfify is called here and again at the next step; each call queries
        // PackageManager, and null maps to its own fixed error code.
        if (getDeviceIdenfify() == null) {
            throw new CodeException(
                    -1342111736L,
                    "error in SensitiveInformationHelper.SetDeviceInfo()");
        }
        // String.getBytes() with no argument encodes with the platform default charset.
        mJniResult = NativeCryptoHelper._7a38e8f3b163a6bacdd3511c96427096ffc38cab0ce4d227d55ea23ecff1a4cb(
                mSensitiveInformationHelper.handle, getDeviceIdenfify()
                        .getBytes());
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.pbyDeviceInfo()");
        }
        // Fixed header bytes, set once per instance after the device identity.
        mJniResult = NativeCryptoHelper.bf65e87d7de7acb4fac4a903e3ed688d1b2ce66c2bebefc46501c7dde0cabe49(
                mSensitiveInformationHelper.handle, "ADCA3001".getBytes());
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.SetFileHeaderInfo()");
        }
        // Returned only after all three native steps succeed; on failure the half-set-up object is
        // dropped, and its finalize still passes its handle to native code when it is collected.
        return mSensitiveInformationHelper;
    }

    /**
     * 加密数据
     *
     * @param pbySrc 待加密的数据
     * @param pbyKey 密钥
     * @return 返回是密文结果
     * @throws CodeException 异常
     */
    public byte[] MessageEncrypt(byte[] pbySrc, byte[] pbyKey)
            throws CodeException {
        // The key is checked first, then the source; null or zero length in either throws the
        // argument error before any native call.
        if (byteisNull(pbyKey) || byteisNull(pbySrc)) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.MessageEncrypt()");
        }
        JniResult mJniResult = NativeCryptoHelper._2dce900364ad0f8480f5f9a99b00dc1b5eff54cb39bb94b1977b8cee91f5be90(handle,
                pbySrc, pbyKey);
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.MessageEncrypt()");

        }
        return mJniResult.getByteResult();
    }

    /**
     * 解密数据
     *
     * @param pbySrc 待解密的数据
     * @param pbyKey 密钥
     * @return 返回明文结果
     * @throws CodeException 异常
     */
    public byte[] MessageDecrypt(byte[] pbySrc, byte[] pbyKey)
            throws CodeException {
        if (byteisNull(pbyKey) || byteisNull(pbySrc)) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.MessageDecrypt()");
        }
        JniResult mJniResult = NativeCryptoHelper._7e55a857d1d305e8970f6a4a1b870055f50cea7c0bd87d8ac8d93b07b8b00399(handle,
                pbySrc, pbyKey);
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.MessageDecrypt()");
        }
        return mJniResult.getByteResult();
    }

    /**
     * 加密文件
     *
     * @param pbySrcFilePath 待加密的文件所在路径
     * @param pbyDestName    加密后的文件路径和名
     * @param pbyKey         密钥
     * @throws CodeException 异常
     * @throws IOException   异常
     */
    public void FileEncrypt(byte[] pbySrcFilePath, byte[] pbyDestName,
                            byte[] pbyKey) throws CodeException, IOException {
        // All three byte arrays must be non-empty, or the argument error is thrown before any file
        // is touched.
        if (byteisNull(pbySrcFilePath) || byteisNull(pbyDestName)
                || byteisNull(pbyKey)) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.FileEncrypt()");
        }
        // The destination is created empty before the native call, so it exists even if encryption
        // then fails; createNewFile throws IOException when the parent directory is missing.
        File mFile = new File(new String(pbyDestName, "UTF-8"));
        if (!mFile.exists()) {
            mFile.createNewFile();
        }
        JniResult mJniResult = NativeCryptoHelper._32c13f746994594aeb52015b7734adce1abd34a2beaf132d21b3e891ada3f44f(handle,
                new String(pbySrcFilePath, "UTF-8"), new String(pbyDestName,
                        "UTF-8"), pbyKey);
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.FileEncrypt()");
        }
    }


    /**
     * 解密文件
     *
     * @param pbySrcFilePath 待解密文件路径
     * @param pbyDestName    解密后文件的路径和名
     * @param pbyKey         密钥
     * @throws CodeException 异常
     * @throws IOException   异常
     */
    public void FileDecrypt(byte[] pbySrcFilePath, byte[] pbyDestName,
                            byte[] pbyKey) throws CodeException, IOException {
        if (byteisNull(pbyDestName) || byteisNull(pbySrcFilePath)
                || byteisNull(pbyKey)) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.FileDecrypt()");
        }
        // Same as FileEncrypt: an empty destination file is created before the native call.
        File mFile = new File(new String(pbyDestName, "UTF-8"));
        if (!mFile.exists()) {
            mFile.createNewFile();
        }
        JniResult mJniResult = NativeCryptoHelper._9d1bd65b616c9ccb269e1c1e501e86b3c48ab8551a20dc1d3f13a4e3f167f5eb(handle,
                new String(pbySrcFilePath, "UTF-8"), new String(pbyDestName,
                        "UTF-8"), pbyKey);
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.FileDecrypt()");
        }
    }


    /**
     * 1、该函数非线程安全；
     * <p>
     * 2、加密流数据并写入文件。
     *
     * @param inputStream 要加密的流
     * @param save        加密后存放路径
     * @param mKey        对称密钥
     * @throws CodeException    异常
     * @throws IOException 异常
     */
    public void StreamDataEncrypt(InputStream inputStream, String save,
                                  byte[] mKey) throws CodeException, IOException {
        // TextUtils.isEmpty is true for both null and "", so a missing or blank save path fails
        // here.
        if (inputStream == null || TextUtils.isEmpty(save) || byteisNull(mKey)) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.pbyDeviceInfo()");
        }
        // The device identity is sent to the handle again before each stream encryption.
        JniResult mJniResult = NativeCryptoHelper._7a38e8f3b163a6bacdd3511c96427096ffc38cab0ce4d227d55ea23ecff1a4cb(handle,
                getDeviceIdenfify().getBytes());
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.pbyDeviceInfo()");
        }
        FileOutputStream mFileOutputStream = null;
        int k;
        byte[] c_sBuffer = new byte[1024];
        ByteArrayOutputStream out = null;

        try {
            out = new ByteArrayOutputStream();
            // Init must come first; its long result is the streamHandle that each later stream
            // call uses.
            mJniResult = NativeCryptoHelper.f7e3a7208c01f3f8439283b8ce2345ef9f492092cdf2b5afa1c5773d251b2ed7(handle, mKey);
            if (mJniResult.getErrorCode() != 0) {
                throw new CodeException(mJniResult.getErrorCode(),
                        "error in SensitiveInformationHelper.StreamDataEncryptInitialize()");

            }
            streamHandle = mJniResult.getlongResult();
            while ((k = inputStream.read(c_sBuffer)) != -1) {
                //更新
                if (k < 1024) {
                    // Only the first k bytes of a short read are valid, so they are copied out:
                    // reads of 1024, 1024 and 452 bytes send the buffer itself twice, then a
                    // 452-byte copy.
                    byte[] end = new byte[k];
                    for (int i = 0; i < k; i++) {
                        end[i] = c_sBuffer[i];
                    }
                    mJniResult = NativeCryptoHelper.c2e13dd5cbfbab40044acc0a8e862f615e54cbf841e10e38422caa138425b331(handle,
                            streamHandle, end);
                } else {
                    // A full read is passed as the shared buffer itself, with no copy.
                    mJniResult = NativeCryptoHelper.c2e13dd5cbfbab40044acc0a8e862f615e54cbf841e10e38422caa138425b331(handle,
                            streamHandle, c_sBuffer);
                }
                if (mJniResult.getErrorCode() != 0) {
                    throw new CodeException(mJniResult.getErrorCode(),
                            "error in SensitiveInformationHelper.StreamDataEncryptUpdate()");
                }
                // All ciphertext is kept in memory until the end, so memory use grows with the
                // input size.
                byte[] mQByte = mJniResult.getByteResult();
                out.write(mQByte, 0, mQByte.length);
            }
            //收尾
            mJniResult = NativeCryptoHelper.ffdfd7867baea29f7c0674a430a51a0178571271eac03bcff6aaf8d56cae62b6(handle,
                    streamHandle);
            if (mJniResult.getErrorCode() != 0) {
                throw new CodeException(mJniResult.getErrorCode(),
                        "error in SensitiveInformationHelper.StreamDataEncryptFinal()");
            }
            // The final call's trailing bytes must be appended after every update's output.
            byte[] mQByte = mJniResult.getByteResult();
            out.write(mQByte, 0, mQByte.length);
            // Release follows final, completing the init, update, final, release order on this
            // streamHandle.
            mJniResult = NativeCryptoHelper.c307d3712a12b67b4864d3b370a8834b262df9d6c2ffebde310bab3c56f6e33e(handle,
                    streamHandle);
            if (mJniResult.getErrorCode() != 0) {
                throw new CodeException(mJniResult.getErrorCode(),
                        "error in SensitiveInformationHelper.StreamDataEncryptHandleRelease()");
            }

            // 最后 需要操作文件写入
            File mFile = new File(save);
            // The file is only created and written after the whole stream has been encrypted and
            // released, so a failure before this point writes nothing to save.
            if (!mFile.exists()) {
                mFile.createNewFile();
            }
            // FileOutputStream truncates an existing file, so earlier contents are replaced.
            mFileOutputStream = new FileOutputStream(mFile);
            out.writeTo(mFileOutputStream);

        } finally {
            // Runs on success and on any exception, closing the file first and then the memory
            // buffer.
            if (mFileOutputStream != null) {
                mFileOutputStream.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }  

    /**
     * 1、该函数非线程安全；
     * <p>
     * 2、解密文件并将结果写入输出流。
     *
     * @param pbySrcFilePath 待解密的文件所在路径
     * @param save           解密结果写入的输出流
     * @param pbyKey         密钥
     * @throws CodeException 异常
     * @throws IOException   异常
     */
    public void StreamDataDecrypt(String pbySrcFilePath, OutputStream save,
                                  byte[] pbyKey) throws CodeException, IOException {
        // The output stream, a non-empty path and a non-empty key are all required.
        if (save == null || TextUtils.isEmpty(pbySrcFilePath)
                || byteisNull(pbyKey)) {
            throw new CodeException(-2147024809L,
                    "error in SensitiveInformationHelper.StreamDataEncryptInitialize()");
        }
        JniResult mJniResult;
        BufferedInputStream bis = null;
        int k;

        // Init runs before the source file is opened, so streamHandle is set even when opening the
        // file throws.
        mJniResult = NativeCryptoHelper._916f63816339b52144bdf2f078dee78c1ebce87a28b19068b02b50b1694bd40c(handle, pbyKey);
        byte[] c_sBuffer = new byte[1024];
        if (mJniResult.getErrorCode() != 0) {
            throw new CodeException(mJniResult.getErrorCode(),
                    "error in SensitiveInformationHelper.StreamDataEncryptInitialize()");
        }
        streamHandle = mJniResult.getlongResult();

        try {
            // 操作流
            bis = new BufferedInputStream(new FileInputStream(pbySrcFilePath));
            // Unlike encryption, each decrypted chunk goes straight to the caller's stream rather
            // than into memory.
            while ((k = bis.read(c_sBuffer)) != -1) {

                //更新
                if (k < 1024) {
                    // Short reads are trimmed to k bytes, as in StreamDataEncrypt.
                    byte[] end = new byte[k];
                    for (int i = 0; i < k; i++) {
                        end[i] = c_sBuffer[i];
                    }
                    mJniResult = NativeCryptoHelper._0e8181523d709b69ca5ea3320bd83d23c7858b86dedfb34455052cf8b4908de4(handle,
                            streamHandle, end);
                } else {
                    mJniResult = NativeCryptoHelper._0e8181523d709b69ca5ea3320bd83d23c7858b86dedfb34455052cf8b4908de4(handle,
                            streamHandle, c_sBuffer);
                }
                if (mJniResult.getErrorCode() != 0) {
                    throw new CodeException(mJniResult.getErrorCode(),
                            "error in SensitiveInformationHelper.StreamDataDecryptUpdate()");
                }
                byte[] mQByte = mJniResult.getByteResult();
                save.write(mQByte,0,mQByte.length);
            }
            //收尾
            mJniResult = NativeCryptoHelper._85ea65e6ec88a7d31bac2a6dd85b84a4723aba73ad865f65c0899b18ef7c9472(handle,
                    streamHandle);
            if (mJniResult.getErrorCode() != 0) {
                throw new CodeException(mJniResult.getErrorCode(),
                        "error in SensitiveInformationHelper.StreamDataDecryptFinal()");
            }
            // The final bytes are written after all update output, as the last part of the
            // plaintext.
            byte[] mQByte = mJniResult.getByteResult();
            save.write(mQByte,0,mQByte.length);
            // Release follows final on the same streamHandle.
            mJniResult = NativeCryptoHelper.def9cd399c50e208cc28c35c676a888eb842ed4033e38386f3965382f3a79518(handle,
                    streamHandle);
            if (mJniResult.getErrorCode() != 0) {
                throw new CodeException(mJniResult.getErrorCode(),
                        "error in SensitiveInformationHelper.StreamDataDecryptHandleRelease()");
            }
        } finally {
            // Only the file input is closed; save is left open and unflushed for the caller, who
            // owns it.
            if (bis != null)
                bis.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs when the collector finalizes the object, which also covers instances dropped after
        // a failed createInstance.
        NativeCryptoHelper._712ba9ce202fe46f19078b89c843ce863f7690064a00dd399a850a1639eb0231(handle);
    }

    /**
     * 获取公共库版本号
     *
     * @return SDK版本号
     */
    public static String getVersion() {
        return "v3.1.0.1";
    }

    /**
     * 获取设备ID
     *
     * @return 设备ID
     */
    private static String getDeviceIdenfify() {
        // Relies on mContext, which createInstance sets before its first call here.
        PackageManager mPackageManager = mContext.getPackageManager();
        PackageInfo mPackageInfo;
        try {
            mPackageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), 0);
            // The install time is joined to the Installation id as text: a firstInstallTime of
            // 1234 and an id of xyz give 1234xyz.
            return mPackageInfo.firstInstallTime + Installation.id(mContext);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and turned into null, which createInstance reports as
            // its own error code.
            MLog.traceError(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 判断byte是否为空、零长度
     *
     * @return true 为空或零长度，false 不为空 ；
     */
    private boolean byteisNull(byte[] mbyte) {
        // An array length can't be negative, so this is true only for null or an empty array.
        return mbyte == null || mbyte.length <= 0;
    }
}
