/*
 * Checks for an update on a pool thread. It posts to mUrl through NetClient.doPost with the
 * transaction id and a JSON body, parses the output with UpdateAppInfo.parse, and sends the result
 * under WORKER_LOAD_UPDATE_APP with msg_what MSG_UPDATE_APP.
 */
package com.landania.firefly.updateapp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.work.WorkManager;

import org.json.JSONObject;

public class UpdateAppThread extends Thread {
    private final static String TAG = UpdateAppThread.class.getSimpleName();
    private Context mContext;
    private String mUrl;
    private String mUpdateTransId;
    private String mUpdateParams;

    public UpdateAppThread(Context context, String url, String updateTransId,
            String updateParams) {
        // Stores the application context, so the thread does not hold on to a caller's Activity.
        mContext = context.getApplicationContext();
        mUrl = url;
        mUpdateTransId = updateTransId;
        mUpdateParams = updateParams;
    }

    @Override
    public void run() {
        try {
            TeslaResponseWithJson json;
            // Empty or null params become an empty JSON object. Any other params must be valid
            // JSON object text, otherwise the JSONException ends up in the catch below.
            if (TextUtils.isEmpty(mUpdateParams)) {
                json = NetClient.doPost(mContext, mUrl, mUpdateTransId,
                        new JSONObject());
            } else {
                json = NetClient.doPost(mContext, mUrl, mUpdateTransId,
                        new JSONObject(mUpdateParams));
            }
            UpdateAppInfo mAppInfo = UpdateAppInfo.parse(json.getOutput());
            Bundle d = new Bundle();
            d.putInt("msg_what", UpdateAppManager.MSG_UPDATE_APP);
            // The info may be null when parse rejects the output, and the message is still sent;
            // the manager then reports UPDATE_TYPE_NO_NEED.
            d.putParcelable(UpdateAppManager.BUNDLE_INFO_KEY, mAppInfo);
            WorkManager.getInstance(mContext).sendMessageToHost(
                    UpdateAppManager.WORKER_LOAD_UPDATE_APP, d);
        } catch (Exception e) {
            // A failed request, bad params or any other exception is only logged, and no message
            // reaches the host in that case.
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

}
