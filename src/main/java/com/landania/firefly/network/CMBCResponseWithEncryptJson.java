package com.landania.firefly.network;

import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.login.DataProcessStrategy;
import com.landania.firefly.utils.CMBCLog;

/**
 * 返回结果已解密的json,不需要加密的可以直接使用本类的output
 */
public class CMBCResponseWithEncryptJson extends TeslaResponseWithJson {
    private static final String TAG = CMBCResponseWithEncryptJson.class.getSimpleName();
    private static final String JSON_SERVER_ENCRYPTDATA = "serverCfcaEncryData";

    private Context mContext;

    public CMBCResponseWithEncryptJson() {
    }

    /**
     * 明文数据会直接拷贝到本类的全局output
     *
     * @param response
     */
    public CMBCResponseWithEncryptJson(CMBCResponseWithEncryptJson response) {
        // Output is copied explicitly on top of what super copies.
        super(response);
        setOutput(response.getOutput());
    }

    /**
     * 使用当前安全策略解密返回数据
     *
     * @param context
     * @param response
     */
    public CMBCResponseWithEncryptJson(Context context, TeslaResponseWithJson response) {
        super(response);
        mContext = context;
        // A decryption failure is logged and swallowed, and the output then stays as received.
        try {
            decrypt(com.landania.firefly.login.SecurityManager.getInstance(context).getDataProcessStrategy());
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    public CMBCResponseWithEncryptJson(Context context, TeslaResponseWithJson response, DataProcessStrategy dataProcessStrategy) {
        super(response);
        mContext = context;
        try {
            decrypt(dataProcessStrategy);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    private void decrypt(DataProcessStrategy dataProcessStrategy) throws Exception {
        // Only successful responses are decrypted. Empty output, output starting with "{" (treated
        // as plain JSON) or a null strategy leave the output unchanged.
        if (isSuccess()) {
            String response = getOutput();
            if (!TextUtils.isEmpty(response) && !response.startsWith("{") && dataProcessStrategy != null) {
                setOutput(dataProcessStrategy.decryptData(response));
                setResponse(getResponse());
            }
        }
    }

}
