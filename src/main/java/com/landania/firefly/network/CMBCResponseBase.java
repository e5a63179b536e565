package com.landania.firefly.network;

import java.net.HttpURLConnection;

/**
 * 请求结果：errorCode 为 HTTP 状态码或框架错误码（1000xx），errorMsg 为错误信息
 */
public class CMBCResponseBase {
    public int errorCode;
    public String errorMsg;

    public CMBCResponseBase() {
    }

    /**
     * Copies only the code and message; a null source leaves code 0 and message null.
     */
    public CMBCResponseBase(CMBCResponseBase src) {
        if (src != null) {
            errorCode = src.errorCode;
            errorMsg = src.errorMsg;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Only 200 counts as success; other 2xx codes and framework codes do not.
     */
    public boolean isSuccess() {
        return errorCode == HttpURLConnection.HTTP_OK;
    }
}
