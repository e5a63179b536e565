/*
 * Builds or fills the JSON launch args with the isImmediateClosePage flag set to true.
 */
package com.obnoza.client.work.uniApp;

import org.json.JSONException;
import org.json.JSONObject;

public class UniAppStartParamUtil {
    private final static String IS_IMMEDIATE_CLOSE_PAGE = "isImmediateClosePage";

    /**
     * Returns a new object each call. If put throws, the object is returned without the flag.
     */
    public static JSONObject getImmediateCloseParam() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(IS_IMMEDIATE_CLOSE_PAGE, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Changes the given object in place and returns it. A null argument throws
     * NullPointerException, which is not caught here.
     */
    public static JSONObject putImmediateClosePageTrue(JSONObject jsonObject){
        try {
            jsonObject.put(IS_IMMEDIATE_CLOSE_PAGE, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
