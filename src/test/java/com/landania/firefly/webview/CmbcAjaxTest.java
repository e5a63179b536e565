package com.landania.firefly.webview;

import static com.landania.firefly.webview.WebTestSupport.bank;
import static com.landania.firefly.webview.WebTestSupport.engine;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.FireflyExample;

/** A page's ajax through the JS bridge and CmbcAjaxRunnable, plain and encrypted, GET and POST. */
@RunWith(RobolectricTestRunner.class)
public class CmbcAjaxTest {
    /**
     * Set by the test before ajax() reads it.
     */
    private WebviewActivity page;

    /** The page's script calls InteractJsForComm.ajax(request); returns the argument its callback got. */
    private JSONObject ajax(JSONObject request) throws Exception {
        // Remembered so the wait below ends only when the bridge has evaluated something new.
        String before = engine(page).getLastEvaluatedJavascript();
        ((FireflyExample.CommBridge) engine(page).getJavascriptInterface("InteractJsForComm")).ajax(
                request.put("success", "done").put("fail", "failed").toString());
        WebTestSupport.await(() -> engine(page).getLastEvaluatedJavascript() != before);
        String js = engine(page).getLastEvaluatedJavascript();
        // The callback name sits between "javascript:" and the first '('. Example:
        // javascript:done("{\"code\":...}") gives "done".
        String call = js.substring("javascript:".length(), js.indexOf('('));
        // The argument is a JSON string literal. nextValue unquotes it, and the text is then
        // parsed as the reply object.
        String arg = (String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue();
        // The callback's name is added so a test can tell the success path from the fail path.
        return new JSONObject(arg).put("callback", call);
    }

    @Test
    public void pageAjaxReachesTheBankPlainAndEncrypted() throws Exception {
        Application app = WebTestSupport.setUp();
        bank.putFile("pay.html", "<html><head><title>Pay</title></head></html>".getBytes());
        // Login runs key agreement first, and the encrypted requests below depend on that session
        // key.
        WebTestSupport.login(app);
        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/pay.html");
        page = WebTestSupport.openStarted(app);
        String tesla = bank.url() + "/tesla";

        // POST with a transId: the data goes out as the request body and comes back under
        // response.body.
        JSONObject post = ajax(new JSONObject().put("url", tesla).put("transId", "echo")
                .put("data", new JSONObject().put("amount", "100")));
        assertEquals("done", post.getString("callback"));
        assertEquals("AAAAAA", post.getString("code"));
        assertEquals("100", post.getJSONObject("response").getJSONObject("body").getString("amount"));

        // GET carries its data in the query, which comes back as fields of response.body.
        JSONObject get = ajax(new JSONObject().put("url", tesla + "/echo?city=Nanjing").put("method", "get"));
        assertEquals("Nanjing", get.getJSONObject("response").getJSONObject("body").getString("city"));

        // With encrypted set, the reply is decrypted before the callback runs. Its fields sit
        // directly under response, not under response.body.
        JSONObject secretPost = ajax(new JSONObject().put("url", tesla).put("transId", "userInfo").put("encrypted", 1)
                .put("data", new JSONObject()));
        assertEquals("Alice Example", secretPost.getJSONObject("response").getString("name"));
        JSONObject secretGet = ajax(new JSONObject().put("url", tesla + "/userInfo").put("method", "GET").put("encrypted", 1));
        assertEquals("alice", secretGet.getJSONObject("response").getString("loginName"));

        // An unknown transId reaches the page's fail callback, carrying the server's message in
        // msg.
        JSONObject failed = ajax(new JSONObject().put("url", tesla).put("transId", "noSuchTrans"));
        assertEquals("failed", failed.getString("callback"));
        assertEquals("unknown transId noSuchTrans", failed.getString("msg"));
    }
}
