/*
 * Abstract base that wraps one private SharedPreferences file and offers typed getters and
 * putters, in plain and encrypted forms. Encrypted values are always stored as strings, even ints
 * and floats, through either SecurityManager's safeEncrypt and safeDecrypt or AESSecurity with a
 * caller-supplied key. An empty key makes reads return the default and writes do nothing. Most
 * writes use apply, which is asynchronous; putString, remove and commit use commit and return its
 * result.
 */
package com.landania.firefly.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landania.firefly.login.SecurityManager;

import cn.com.landania.mbank.security.AESSecurity;

/**
 * 配置文件管理模块
 */
public abstract class Config {

    private SharedPreferences mPref = null;
    protected SharedPreferences.Editor mEditor = null;
    private Context mContext;

    protected Config() {
    }

    /**
     * With a null context or an empty file name, the preferences and editor stay null; then only
     * remove and commit, which check the editor, can be called without a NullPointerException.
     */
    protected Config(Context context, String configFileName) {
        if (context == null || TextUtils.isEmpty(configFileName)) {
            return;
        }
        mContext = context;
        mPref = context.getSharedPreferences(configFileName,
                Context.MODE_PRIVATE);
        // A single editor is created here and shared by every put method.
        mEditor = mPref.edit();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // After this call, any getter or putter other than remove and commit dereferences null.
        this.mPref = null;
        this.mEditor = null;
    }

    public String getString(String key, String defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        return mPref.getString(key, defValue);
    }

    public String getStringDecrypt(String key, String defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        // defValue serves twice: as the value when the key is absent, and as safeDecrypt's
        // fallback.
        return SecurityManager.getInstance(mContext).
                safeDecrypt(mPref.getString(key, defValue), defValue);
    }

    public void putStringEncypt(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putString(key, SecurityManager.getInstance(mContext).safeEncrypt(value)).apply();
    }

    public void putIntEncypt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putString(key, SecurityManager.getInstance(mContext).safeEncrypt(Integer.toString(value))).apply();
    }


    public int getIntDecrypt(String key, int defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        // When the key is absent, the default's decimal text is passed through safeDecrypt, with
        // that same text as its fallback.
        String spString = mPref.getString(key, String.valueOf(defValue));
        if (TextUtils.isEmpty(spString)) {
            return defValue;
        }
        String decryptString = SecurityManager.getInstance(mContext).
                safeDecrypt(spString, String.valueOf(defValue));
        if (TextUtils.isEmpty(decryptString)) {
            return defValue;
        } else {
            // Integer.valueOf throws NumberFormatException if the decrypted text is not a decimal
            // integer.
            return Integer.valueOf(decryptString);
        }
    }

    public String getStringDecrypt(String key, String defValue, String mAesKey) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        // If decryption fails, the stored text is returned unchanged; an empty stored value yields
        // null even when a default was given.
        return decrypt(mPref.getString(key, defValue), mAesKey);
    }

    /**
     * 加密; 失败时返回null
     */
    private String encypt(String data, String mAesKey) {
        // Returns null for empty data, an empty key or any AES failure. Callers store that null
        // with putString, and SharedPreferences treats a null value as removing the key.
        String result = null;
        if (TextUtils.isEmpty(data)) {
            return result;
        }
        try {
            if (TextUtils.isEmpty(mAesKey)) {
                throw new Exception("请初始化密钥");
            }
            result = AESSecurity.encrypt(data, mAesKey);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * 解密; 失败时返回原数据
     */
    private String decrypt(String data, String mAesKey) {
        // Returns null for empty input. On a missing key or AES failure it returns the input
        // unchanged, so plaintext values are read back as they are.
        String result = null;
        if (TextUtils.isEmpty(data)) {
            return result;
        }
        try {
            if (TextUtils.isEmpty(mAesKey)) {
                throw new Exception("请初始化密钥");
            }
            result = AESSecurity.decrypt(data, mAesKey);
        } catch (Exception e) {
            e.printStackTrace();
            result = data;
        }
        return result;
    }

    public boolean putString(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // commit is synchronous and reports whether the write reached disk.
        return mEditor.putString(key, value).commit();
    }

    public void putStringEncypt(String key, String value, String mAesKey) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putString(key, encypt(value, mAesKey)).apply();
    }

    public int getInt(String key, int defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        return mPref.getInt(key, defValue);
    }

    public int getIntDecrypt(String key, int defValue, String mAesKey) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        String spString = mPref.getString(key, null);
        // decrypt returns its input on failure, so with an empty key a stored "42" parses to 42,
        // while undecryptable ciphertext throws NumberFormatException here.
        return spString == null ? defValue : Integer.valueOf(decrypt(spString, mAesKey));
    }

    public void putInt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putInt(key, value).apply();
    }

    public void putIntEncypt(String key, int value, String mAesKey) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putString(key, encypt(String.valueOf(value), mAesKey)).apply();
    }

    /**
     * Returns a boxed Boolean, autoboxed from the primitive read.
     */
    public Boolean getBoolean(String key, boolean defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        return mPref.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putBoolean(key, value).apply();
    }

    public void putFloat(String key, float value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putFloat(key, value).apply();
    }


    public void putFloatEncrypt(String key, float value, String mAesKey) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEditor.putString(key, encypt(String.valueOf(value), mAesKey)).apply();
    }

    public float getFloat(String key, float defValue) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        return mPref.getFloat(key, defValue);
    }


    public float getFloatDecrypt(String key, float defValue, String mAesKey) {
        if (TextUtils.isEmpty(key)) {
            return defValue;
        }
        String spString = mPref.getString(key, null);
        // Has the same failure behaviour as getIntDecrypt: text that decrypt could not decode
        // throws NumberFormatException.
        return spString == null ? defValue : Float.valueOf(decrypt(spString, mAesKey));
    }

    /**
     * Removes the key synchronously. Returns false when the editor is null or the key is empty.
     */
    public boolean remove(String key) {
        if (mEditor != null) {
            if (!TextUtils.isEmpty(key)) {
                return mEditor.remove(key).commit();
            }
        }
        return false;
    }


    /**
     * Returns false after destroy, or when the constructor received no context or file name.
     */
    public boolean commit() {
        if (mEditor != null) {
            return mEditor.commit();
        }
        return false;
    }
}
