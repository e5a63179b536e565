/*
 * Default request and response rules for the network client. genParameters wraps a body and a
 * fresh header from genDataHeaders into {"request":{"header":...,"body":...}}. The header carries
 * app, network and device details plus an encrypted timestamp. On the response side,
 * parseJsonResponseToJson maps a JSON reply into a TeslaResponseWithJson, checkResponseCode
 * decides success, and isNeedUploadError decides which error codes are reported. No mutable state
 * is kept, so instances can be shared and every call rebuilds its header from scratch.
 */
package com.landania.firefly.network;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.AppManager;
import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.login.SecurityManager;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.ToastMsgUtil;
import com.landania.firefly.utils.security.ProtectorLib;

import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类描述: 包括错误嘛的定义等统一流程
 * <br>功能详细描述:
 */
public class FfDefaultNetClientStrategy implements NetClientStrategy {
    private static final String TAG = FfDefaultNetClientStrategy.class.getSimpleName();
    /**
     * json格式的时候必须包含的
     */
    protected static final String JSON_RESPONSE = "response";
    protected static final String JSON_CODE = "code";
    /**
     * JSON_CODE is the response key read into the error-code string; JSON_SUC is the only value of
     * that string that checkResponseCode accepts as success.
     */
    protected static final String JSON_SUC = "AAAAAA";

    /**
     * <br>功能简述:生成 header，遵循指定协议
     * <br>功能详细描述:
     * <br>注意:
     */
    @Override
    public JSONObject genDataHeaders(Context context, String transId) {
        JSONObject header = new JSONObject();
        try {
            header.put("appId", AppManager.getInstance(context).getAppId());
            header.put("appVersion", AppManager.getInstance(context).getAppVersion());
            header.put("transId", transId);
            header.put("ffVersion", "4.0");

            // lac and cid are ints converted with Integer.toString, so the server receives them as
            // JSON strings rather than numbers.
            JSONObject net = new JSONObject();
            net.put("ip", AndroidUtil.getIp(context));
            net.put("netType", AndroidUtil.getNetworkTypeName(context));
            net.put("isp", AndroidUtil.getOperateName(context));
            net.put("ssid", AndroidUtil.getSSID(context));
            net.put("lac", Integer.toString(AndroidUtil.getLac(context)));
            net.put("cid", Integer.toString(AndroidUtil.getCid(context)));
            header.put("net", net);

            // nfc and isRoot are likewise sent as the strings "1" or "0", not as booleans.
            JSONObject device = new JSONObject();
            device.put("osType", AppConfigManager.sOsType);
            device.put("osVersion", AndroidUtil.getOsVersion());
            device.put("brand", AndroidUtil.getDeviceBrand());
            device.put("model", AndroidUtil.getDeviceModel());
            device.put("uuid", AndroidUtil.getUUID(context));
            device.put("imei", AndroidUtil.getDeviceId(context));
            device.put("mac", AndroidUtil.getMAC(context));
            device.put("nfc", Integer.toString(isNFCAvailable(context) ? 1 : 0));
            device.put("isRoot", Integer.toString(ProtectorLib.checkIsRoot() ? 1 : 0));
            device.put("imsi",  AndroidUtil.getSimSerialNumber(context));
            header.put("device", device);

            // reqSeq is the current epoch milliseconds run through SecurityManager.encrypt, so
            // each request gets a new value; a null or empty result falls back to "0".
            String stamp = SecurityManager.getInstance(context)
                    .encrypt(Long.toString(System.currentTimeMillis()));
            if (TextUtils.isEmpty(stamp)) {
                stamp = "0";
            }
            header.put("reqSeq", stamp);
        } catch (final Exception e) {
            // Any exception from any getter abandons the whole header: it is reported and logged,
            // and null is returned instead of a partial object.
            BehavioralStatistics.uploadErrorMessage(context, getClass(), e, "Netclient.getHeader--->");
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        return header;
    }

    /**
     * <br>功能简述:生成遵循指定协议的HTTP 请求的内容体（包含 头和body）
     * <br>功能详细描述:
     *
     * @param strParams body的内容，json形式
     *                  <br>注意:
     */

    @Override
    public JSONObject genParameters(Context context, String transId, String strParams) {
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            // If genDataHeaders returned null, org.json's put with a null value removes the key,
            // so the envelope is sent with no "header" entry.
            request.put("header", genDataHeaders(context, transId));
			// The body goes in as a String, so it serializes as a quoted JSON string; the overload
			// below nests a real object. On a JSONException the partly filled envelope is still
			// returned.
			request.put("body", strParams);
            data.put("request", request);
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return data;
    }

    /**
     * <br>功能简述:生成遵循指定协议的HTTP 请求的内容体（包含 头和body）
     * <br>功能详细描述:
     *
     * @param jsonParams body的内容，json形式
     *                   <br>注意:
     */
    @Override
    public JSONObject genParameters(Context context, String transId, JSONObject jsonParams) {
        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            request.put("header", genDataHeaders(context, transId));
            request.put("body", jsonParams);
            data.put("request", request);
        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return data;
    }

    @Override
    public java.util.Map<String, String> genHttpHeaders() {
        // No extra HTTP headers are supplied; the result is null rather than an empty map.
        return null;
    }

    @Override
    public void onSecurityException(Context context, String errorMsg) {
        try {
            // Only a non-empty message containing that exact text raises a toast; every other
            // message is ignored.
            if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("missing INTERNET permission")) {
                ToastMsgUtil.showToast(context, "网络权限丢失", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * <br>功能简述: 需要通知服务器端的错误代码
     * <br>功能详细描述:
     */
    @Override
    public boolean isNeedUploadError(int code) {
        // Exactly the nine listed codes return false; every other code returns true. For example,
        // 100004 gives false and 100001 gives true.
        switch (code) {
            case 100003:
            case 100004:
            case 100005:
            case 100006:
            case 100007:
            case 100010:
            case 100015:
            case 100022:
            case 100024:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * application/json类型响应结果
     */
    @Override
    public TeslaResponseWithJson parseJsonResponseToJson(Request httpRequest, JSONObject jsonObject) {
        TeslaResponseWithJson responseWithJson = new TeslaResponseWithJson();
        // The error code is fixed at 200 whatever the body says. A null jsonObject therefore
        // yields code 200, a null message and no output.
        responseWithJson.setErrorCode(200);
        responseWithJson.setErrorMsg(null);
        if (jsonObject != null) {
            // optString returns "" for a missing key, so an absent "msg" or "code" becomes an
            // empty string, not null.
            responseWithJson.setErrorCodeStr(jsonObject.optString(JSON_CODE));
            responseWithJson.setErrorMsg(jsonObject.optString("msg"));
            responseWithJson.setJsonResult(jsonObject);
            responseWithJson.setJsonStr(jsonObject.toString());
            // optString turns a nested "response" object or array into its JSON text, so output is
            // always a string.
            responseWithJson.setOutput(jsonObject.optString(JSON_RESPONSE));
        }
        return responseWithJson;
    }

    /**
     * 根据json格式的code来判断
     */
    @Override
    public boolean checkResponseCode(int code, String msg) {
        // Both conditions must hold. For example, (200, JSON_SUC) is true, (200, any other text)
        // is false, and (500, JSON_SUC) is false.
        return JSON_SUC.equals(msg)
                && 200 == code;
    }

    @Override
    public List<Interceptor> getInterceptors() {
        // No application interceptors are supplied; null is returned rather than an empty list.
        return null;
    }

    @Override
    public List<Interceptor> getNetworkInterceptors() {
        // No network interceptors are supplied either, again as null.
        return null;
    }

    /**
     * 是否有NFC功能
     *
     * @param context 上下文
     * @return true表示支持NFC
     */
    protected boolean isNFCAvailable(Context context) {
        boolean result = false;
        // Below SDK level 10 the adapter is never queried and the result stays false.
        if (Build.VERSION.SDK_INT >= 10) {
            try {
                // A non-null default adapter is enough for true, whether or not NFC is switched
                // on. Any Throwable from the lookup leaves the result false.
                android.nfc.NfcAdapter localNfcAdapter = android.nfc.NfcAdapter.getDefaultAdapter(context);
                if (localNfcAdapter != null) {
                    result = true;
                }
            } catch (Throwable localThrowable) {
                //ignore
            }
        }
        return result;
    }
}
