/*
 * Wraps the uni mini-program SDK behind one shared instance. initialize configures the capsule
 * button and menu and hands the caller's pre-init callback to the SDK. Both startApp overloads
 * first ask DownloadOperateHelper to update the named package, and only launch it from that
 * helper's callback. receiveUniAppEvent registers a handler that sends mini-program event types to
 * QR scanning, OCR or the login-token reply. Each of those handlers gets the SDK's JS callback so
 * the result can go back to the mini-program.
 */
package com.obnoza.client.work.uniApp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.work.bdOcr.BdOcrHelper;
import com.obnoza.client.work.helper.downloadOperate.DownloadOperateHelper;
import com.obnoza.client.work.helper.downloadOperate.IDownloadWgtCallback;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.zxing.ScanQRCodeHelper;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPJSCallback;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.MenuActionSheetItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UniApp管理类
 */
public class UniAppSDKManager {
    private static final String TAG = "UniAppSDKManager";

    private static UniAppSDKManager mInstance;
    private String mUniAppLocalFilePath;

    /**
     * Creates the instance on the first call; the re-check inside the lock stops two threads that
     * both saw null from each creating one.
     */
    public static UniAppSDKManager getIns() {
        if (mInstance == null) {
            synchronized (UniAppSDKManager.class) {
                if (mInstance == null) {
                    mInstance = new UniAppSDKManager();
                }
            }
        }
        return mInstance;
    }

    public void initialize(Context context, DCUniMPSDK.IDCUNIMPPreInitCallback preInitCallback) {
        // The action sheet gets one extra item, shown with the text "关于" and keyed "gy".
        MenuActionSheetItem item = new MenuActionSheetItem("关于", "gy");
        List<MenuActionSheetItem> items = new ArrayList<>();
        items.add(item);

        DCSDKInitConfig config = new DCSDKInitConfig.Builder()
                .setCapsule(true)//是否显示右上角胶囊按钮
                .setMenuDefFontSize("16px")
                .setMenuDefFontColor("#ff00ff")
                .setMenuDefFontWeight("normal")
                .setMenuActionSheetItems(items)//自定义底部弹出菜单
                .setEnableBackground(false)//底部菜单遮罩层是否启用背景色
                .build();
        // The preInitCallback is passed straight to the SDK, so the caller learns about
        // initialization through it and not from this method.
        DCUniMPSDK.getInstance().initialize(context, config, preInitCallback);
    }

    public void startApp(FragmentActivity context, String uniAppName, String pagePath) {
        // The launch waits for the upgrade helper's onCall. If onCall never fires, the
        // mini-program does not open.
        DownloadOperateHelper.getIns().uniAppUpgrade(context, uniAppName, new IDownloadWgtCallback() {
            @Override
            public void onCall() {
                try {
                    DCUniMPSDK.getInstance().startApp(context, uniAppName, pagePath);
                } catch (Exception e) {
                    // SDK launch failures are only printed, and the caller gets no error back.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Chooses the launch form from the param. Example: page path "" and JSON args set take the
     * first branch, because "" is not null. Page path null with JSON args set skips the first
     * branch, so the args are dropped. Page path "" with no args reaches the last branch, which
     * opens the default entry page.
     */
    public void startApp(UniAppStartParam uniAppStartParam) {
        DownloadOperateHelper.getIns().uniAppUpgrade(uniAppStartParam.getContext(), uniAppStartParam.getUniAppName(), new IDownloadWgtCallback() {
            @Override
            public void onCall() {
                try {
                    if (uniAppStartParam.getPagePath() != null && uniAppStartParam.getUniAppParamJObject() != null) {
                        // Only this branch uses CusUniAppSplashView and passes the JSON args.
                        DCUniMPSDK.getInstance().startApp(uniAppStartParam.getContext(), uniAppStartParam.getUniAppName(), CusUniAppSplashView.class, uniAppStartParam.getPagePath(), uniAppStartParam.getUniAppParamJObject());
                    } else {
                        if (!TextUtils.isEmpty(uniAppStartParam.getPagePath())){
                            DCUniMPSDK.getInstance().startApp(uniAppStartParam.getContext(), uniAppStartParam.getUniAppName(), uniAppStartParam.getPagePath());
                        } else {
                            DCUniMPSDK.getInstance().startApp(uniAppStartParam.getContext(), uniAppStartParam.getUniAppName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 释放.wgt文件到运行目录
     */
    public void releaseWgtFile(String uniAppName, String uniAppLocalPath, ICallBack iCallBack) {
        // Hands the package name, local file path and completion callback straight to the SDK,
        // which reports the result through iCallBack.
        DCUniMPSDK.getInstance().releaseWgtToRunPathFromePath(uniAppName, uniAppLocalPath, iCallBack);
    }

    //接收来自UniApp的事件
    public void receiveUniAppEvent(FragmentActivity context) {
        // The lambda keeps the given activity, and scanner and OCR screens are later opened from
        // it. Event types that match no case are dropped, and the callback is not invoked for
        // them.
        DCUniMPSDK.getInstance().setOnUniMPEventCallBack((type, data, callback) -> {
            switch (type) {
                case UniAppConstant.EVENT_FROM_UNI_SCAN:
                    toScanQRCodeAT(callback, context);
                    break;
                case UniAppConstant.EVENT_FROM_UNI_LOGIN_INFO:
                    getLoginToken(callback);
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_ID_CARD: //身份证正面
                    toBdOcr(callback, context, "IDCardFront");
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_ID_CARD_BACK: //身份证反面
                    toBdOcr(callback, context, "IDCardBack");
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_BANK: //银行卡
                    toBdOcr(callback, context, "bankCard");
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_BUD_LICENSE: //营业执照
                    toBdOcr(callback, context, "general");
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_VEHICLE_REG_CARD: //行驶证
                    toBdOcr(callback, context, "reg");
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_VEHICLE_CERT: //车辆合格证
                // Vehicle and product certificates fall through to the same OCR type code
                // "certificate".
                case UniAppConstant.EVENT_FROM_UNI_OCR_CERTIFICATE://产品合格证
                    toBdOcr(callback, context, "certificate");
                    break;
                case UniAppConstant.EVENT_FROM_UNI_OCR_BUSINESS_CARD://名片
                    toBdOcr(callback, context, "business");
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * typeCode picks the recognition kind. The JS callback goes to the OCR helper so that the
     * helper can return the result to the mini-program.
     */
    private void toBdOcr(DCUniMPJSCallback callback, FragmentActivity context, String typeCode) {
        BdOcrHelper.getIns().toBdOcrCode(context, typeCode, callback);
    }

    private void toScanQRCodeAT(DCUniMPJSCallback callback, FragmentActivity context) {
        // The fixed tag "TYPE_FROM_UNI_APP" is given to the scanner helper along with the JS
        // callback.
        ScanQRCodeHelper.getIns().toScanQRCode(context, "TYPE_FROM_UNI_APP", callback);
    }

    /**
     * 获取当前登录令牌并回传给UniApp
     */
    private void getLoginToken(DCUniMPJSCallback callback) {
        try {
            LoginData loginData = UserDataManager.getIns().getLoginData();
            JSONObject jsonObject = new JSONObject();
            // Without login data the mini-program receives "{}" and not an error.
            if (loginData != null) {
                jsonObject.put("accessToken", loginData.getAccess_token());
                jsonObject.put("refreshToken", loginData.getRefresh_token());
            }
            callback.invoke(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
