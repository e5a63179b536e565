package com.landania.firefly.network;

import okhttp3.Response;

/**
 * 原始 HTTP 结果（OkHttp Response 与错误码）
 */
public class CMBCResponse extends CMBCResponseBase {
    /**
     * Raw OkHttp response; success is judged by errorCode, not by this field.
     */
    public Response response;

    public Response getResponse() {
        return response;
    }
}
