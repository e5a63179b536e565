/*
 * Extends CMBCResponseWithJson with a raw output string and the OkHttp Response, and judges
 * success through NetClient.checkResponse on both error codes instead of the parent's rule.
 */
package com.landania.firefly.network;

import okhttp3.Response;

public class TeslaResponseWithJson extends CMBCResponseWithJson {
    private String output;
    private Response response;

    public TeslaResponseWithJson(){
        super();
    }

    /**
     * Copies the references, so the copy shares the same Response object as the source.
     */
    public TeslaResponseWithJson(TeslaResponseWithJson responseWithJson) {
        super(responseWithJson);
        this.output = responseWithJson.getOutput();
        this.response = responseWithJson.getResponse();
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
    @Override
    public boolean isSuccess()
    {
        // Both the numeric and the string error code are passed, and NetClient.checkResponse alone
        // decides.
        int errorCode = getErrorCode();
        String errorCodeStr = getErrorCodeStr();    
        return NetClient.checkResponse(errorCode, errorCodeStr) ;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
