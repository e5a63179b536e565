/*
 * Wraps PassGuardEdit so its keyboard settings come only from a server reply. init adds a guard on
 * text changes and starts a background request built from a Config. The request posts the sceneId
 * to Config.requestUrl. When the reply carries a data object, it applies the Config public key and
 * the server flags through super calls, then reports the top-level jnlno to the InitCallback. The
 * public setters are overridden to only log, so callers cannot change these settings afterwards.
 * The initFinished flag, written inside the request and read by the text watcher, makes any text
 * change before a successful init throw.
 */
package com.landania.firefly.passguard;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import cn.cmbc.passguard.PassGuardEdit;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.CMBCLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FireflySafeEditText extends PassGuardEdit {

    private static final String TAG = FireflySafeEditText.class.getSimpleName();

    /**
     * Set to true only on the success path of request, just before onSuccess. It is volatile so
     * the watcher, run on the UI thread, sees the write made inside the Runnable. A failed init
     * leaves it false, so later input still throws.
     */
    private volatile boolean initFinished = false;

    private static final String CANT_SET_PARAMS_WITH_METHOD = "设置无效，密码键盘参数仅可通过初始化下发";

    public FireflySafeEditText(Context context) {
        super(context);
    }

    public FireflySafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fails fast on a null callback before any work starts. Config fields are read only inside the
     * Runnable, so they must all be set before calling. The outcome arrives through callback,
     * invoked from inside the Runnable and not from this method.
     */
    public void init(Context context, InitCallback callback, Config config) {
        if (callback == null) {
            throw new RuntimeException("InitCallback不能为空");
        }

        setListener();
        request(context, callback, config);
    }

    private void setListener() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Throwing here rejects every edit, typed or programmatic, until a request has
                // succeeded.
                if (!initFinished) {
                    throw new RuntimeException("输入文本之前请先完成初始化");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void request(Context context, InitCallback callback, Config config) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                JSONObject jsonObject = new JSONObject();
                try {
                    // If sceneId was never set, put receives null, which in Android's org.json
                    // removes the key, so the body goes out as an empty object.
                    jsonObject.put("sceneId", config.sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TeslaResponseWithJson teslaResponseWithJson =
                        NetClient.doPost(context, config.requestUrl, "customTransId", jsonObject);

                // There are three outcomes: a successful reply is parsed below, an unsuccessful
                // one passes its errorMsg to onFailure, and a null reply gives a generic failure
                // message.
                if (teslaResponseWithJson != null && teslaResponseWithJson.isSuccess()) {
                    String output = teslaResponseWithJson.getOutput();
                    try {
                        JSONObject response = new JSONObject(output);
                        JSONObject data = response.optJSONObject("data");

                        if (data != null) {
                            // Calls go through super because the overrides in this class only log.
                            // The key and signature come from Config, not from the reply.
                            FireflySafeEditText.super.setPublicKey(
                                    config.encryptType, config.publicKey, config.publicKeySig);

                            String showPassword = data.optString("showPassword");
                            // optString yields an empty string for a missing key, so each flag
                            // compared with "1" is true only for exactly "1". A value of "0" or
                            // "true", or an absent key, turns it off.
                            FireflySafeEditText.super.setShowPassword("1".equals(showPassword));

                            String logOpened = data.optString("logOpened");
                            // setLogOpened is called on the class, not on this view, so the switch
                            // is not limited to this instance.
                            PassGuardEdit.setLogOpened("1".equals(logOpened));

                            String inputRegex = data.optString("inputRegex");
                            // Regex values are applied only when non-empty, so an absent key keeps
                            // whatever the base class already has.
                            if (!TextUtils.isEmpty(inputRegex)) {
                                FireflySafeEditText.super.setInputRegex(inputRegex);
                            }

                            String watchOutside = data.optString("watchOutside");
                            FireflySafeEditText.super.setWatchOutside("1".equals(watchOutside));

                            String isBlankspace = data.optString("isBlankspace");
                            FireflySafeEditText.super.setIsBlankSpace("1".equals(isBlankspace));

                            String symbolKeyboardDisplay = data.optString("symbolKeyboardDisplay");
                            FireflySafeEditText.super.setSymbolKeyboardDisplay("1".equals(symbolKeyboardDisplay));

                            String encrypt = data.optString("encrypt");
                            FireflySafeEditText.super.setEncrypt("1".equals(encrypt));

                            String matchRegex = data.optString("matchRegex");
                            if (!TextUtils.isEmpty(matchRegex)) {
                                FireflySafeEditText.super.setMatchRegex(matchRegex);
                            }
                            // Unlike showPassword or encrypt, buttonPress and useNumberPad are
                            // skipped when absent, keeping the base default instead of forcing
                            // false.
                            String buttonPress = data.optString("buttonPress");
                            if (!TextUtils.isEmpty(buttonPress)) {
                                FireflySafeEditText.super.setButtonPress("1".equals(buttonPress));
                            }
                            String useNumberPad = data.optString("useNumberPad");
                            if (!TextUtils.isEmpty(useNumberPad)) {
                                FireflySafeEditText.super.useNumberPad("1".equals(useNumberPad));
                            }

                            String maxLength = data.optString("maxLength");
                            // A value of "12" sets a maximum of 12. A value of "12a" throws
                            // NumberFormatException, which is printed; the length stays unchanged
                            // and setup continues.
                            if (!TextUtils.isEmpty(maxLength)) {
                                try {
                                    int length = Integer.parseInt(maxLength);
                                    FireflySafeEditText.super.setMaxLength(length);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // jnlno is read from the top level of the reply, beside data, not
                            // inside it. When it is empty, all settings above are already applied
                            // but initFinished stays false and onFailure is called.
                            String jnlno = response.optString("jnlno");
                            if (!TextUtils.isEmpty(jnlno)) {
                                // Set before onSuccess so the callback can already accept input.
                                initFinished = true;
                                callback.onSuccess(jnlno);
                            } else {
                                callback.onFailure("流水号为空");
                            }
                        } else {
                            callback.onFailure("返回数据为空");
                        }

                    } catch (JSONException e) {
                        // Only the JSONObject constructor can throw here, since the opt methods do
                        // not, so invalid output fails before any setting is applied.
                        e.printStackTrace();
                        callback.onFailure("json数据解析失败");
                    }

                } else if (teslaResponseWithJson != null) {
                    callback.onFailure(teslaResponseWithJson.errorMsg);

                } else {
                    callback.onFailure("请求失败");
                }
            }
        });
    }

    /**
     * 以下方法无效，密码键盘参数仅可通过初始化下发
     */

    @Override
    public void setShowPassword(boolean isShowPassword) {
        // Each override replaces the base setter with an error log, so only the super calls in
        // request change these settings.
        cantSetParamsLog();
    }

    @Override
    public void setPublicKey(int type, String key, String sign) {
        cantSetParamsLog();
    }

    @Override
    public void setPublicKeyAndSignature(int type, String key, String sign) {
        cantSetParamsLog();
    }

    @Override
    public void setInputRegex(String inputRegex) {
        cantSetParamsLog();
    }

    @Override
    public void setWatchOutside(boolean watchOutside) {
        cantSetParamsLog();
    }

    @Override
    public void setIsBlankSpace(boolean isBlankSpace) {
        cantSetParamsLog();
    }

    @Override
    public void setSymbolKeyboardDisplay(boolean symbolKeyboardDisplay) {
        cantSetParamsLog();
    }

    @Override
    public void setEncrypt(boolean encrypt) {
        cantSetParamsLog();
    }

    @Override
    public void setEncryptState(boolean encryptState) {
        cantSetParamsLog();
    }

    @Override
    public void setMatchRegex(String matchRegex) {
        cantSetParamsLog();
    }

    @Override
    public void setButtonPress(boolean buttonPress) {
        cantSetParamsLog();
    }

    @Override
    public void useNumberPad(boolean use) {
        cantSetParamsLog();
    }

    @Override
    public void setMaxLength(int maxLength) {
        cantSetParamsLog();
    }

    private void cantSetParamsLog() {
        CMBCLog.e(TAG, CANT_SET_PARAMS_WITH_METHOD);
    }

    /**
     * Builder whose setters return this for chaining. Unset fields stay null or 0 and are passed
     * on as they are to the request and to setPublicKey.
     */
    public static class Config {
        private String requestUrl; //POST 请求服务
        private int encryptType;
        private String publicKey;
        private String publicKeySig;
        private String sceneId;

        public Config requestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
            return this;
        }

        public Config encryptType(int encryptType) {
            this.encryptType = encryptType;
            return this;
        }

        public Config publicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public Config publicKeySig(String publicKeySig) {
            this.publicKeySig = publicKeySig;
            return this;
        }

        public Config sceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }
    }

    /**
     * Each branch of request ends in one call to either method, made from the background Runnable.
     */
    public interface InitCallback {
        void onSuccess(String jnlno);

        void onFailure(String errorMsg);
    }

}
