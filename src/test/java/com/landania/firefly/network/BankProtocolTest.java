package com.landania.firefly.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.login.LoginManager;
import com.landania.firefly.login.SecurityManager;
import com.landania.firefly.network.sm.SMProvider;
import com.landania.firefly.plugin.FwPluginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.bank.BankServer;
import okhttp3.Headers;

@RunWith(RobolectricTestRunner.class)
public class BankProtocolTest {
    private Application app;
    private BankServer server;
    private String tesla;

    /** A caller's reply type for getObjectFromJsonWeb. */
    public static class EchoReply extends CMBCResponseBase {
        String method;
        Map<String, String> form;
    }

    @Before
    public void setUp() throws Exception {
        app = NetTestSupport.setUp();
        server = NetTestSupport.server();
        tesla = server.url() + "/tesla";
    }

    @Test
    public void plainHelpersSendAndRead() throws Exception {
        String echo = server.url() + "/echo";
        // The echo endpoint returns the query parameters as JSON.
        assertTrue(NetClient.getStringFromWeb(app, echo + "?a=1", NetClient.HttpType.HTTP_GET).contains("\"a\":\"1\""));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("city", "Nanjing");
        CMBCResponseWithJson post = NetClient.getJsonFromWeb(app, echo, form, NetClient.HttpType.HTTP_POST);
        assertEquals(200, post.getErrorCode());
        assertEquals("Nanjing", post.getJsonResult().getJSONObject("form").getString("city"));
        // The cast selects the Map overload. A null form must still go out as a POST.
        assertEquals("POST", NetClient.getJsonFromWeb(app, echo, (Map<String, String>) null,
                NetClient.HttpType.HTTP_POST).getJsonResult().getString("method"));
        JSONObject sent = new JSONObject().put("n", 7);
        assertEquals(7, NetClient.getJsonFromWeb(app, echo, sent).getJsonResult().getJSONObject("json").getInt("n"));
        assertEquals("hi", NetClient.getJsonFromWebUsingString(app, echo, "hi", NetClient.HttpType.HTTP_POST)
                .getJsonResult().getString("text"));
        // With the ".xml" suffix, the echo answers in XML, read through getXmlStr.
        assertTrue(NetClient.getXMLFromWeb(app, echo + ".xml", null, NetClient.HttpType.HTTP_POST)
                .getXmlStr().contains("<method>POST</method>"));
        EchoReply reply = NetClient.getObjectFromJsonWeb(app, echo, form, NetClient.HttpType.HTTP_POST, EchoReply.class);
        assertEquals("POST", reply.method);
        assertEquals("Nanjing", reply.form.get("city"));

        // The fixed seed 3 gives the same 5000 bytes on every run.
        byte[] file = new byte[5000];
        new java.util.Random(3).nextBytes(file);
        server.putFile("plain.bin", file);
        CMBCResponseWithStream whole = NetClient.getStreamFromWeb(app, server.url() + "/files/plain.bin", NetClient.HttpType.HTTP_GET, 0);
        assertEquals(5000, whole.getStreamSize());
        whole.getStream().close();
        // Starting at offset 4000 of 5000 must return exactly the last 1000 bytes. Comparing the
        // Arrays.toString forms shows the contents on a mismatch.
        CMBCResponseWithStream rest = NetClient.getStreamFromWeb(app, server.url() + "/files/plain.bin", NetClient.HttpType.HTTP_GET, 4000);
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        rest.getStream().transferTo(tail);
        assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOfRange(file, 4000, 5000)), java.util.Arrays.toString(tail.toByteArray()));
    }

    @Test
    public void doPostBuildsEnvelopeAndReadsCodes() throws Exception {
        // doPost wraps the body in an envelope whose header carries transId, appId (the package
        // name) and device.osType. The echo trans returns the whole envelope as its output.
        TeslaResponseWithJson ok = NetClient.doPost(app, tesla, "echo", new JSONObject().put("q", "rates"));
        assertTrue(ok.isSuccess());
        JSONObject echoed = new JSONObject(ok.getOutput());
        assertEquals("echo", echoed.getJSONObject("header").getString("transId"));
        assertEquals(app.getPackageName(), echoed.getJSONObject("header").getString("appId"));
        assertEquals("android", echoed.getJSONObject("header").getJSONObject("device").getString("osType"));
        assertEquals("rates", echoed.getJSONObject("body").getString("q"));

        // For doGet, the query parameter q arrives in the envelope body.
        TeslaResponseWithJson got = NetClient.doGet(app, tesla + "/echo?q=fx", "echo");
        assertEquals("fx", new JSONObject(got.getOutput()).getJSONObject("body").getString("q"));

        // Failures are reported by the string code, not by isSuccess alone.
        TeslaResponseWithJson unknown = NetClient.doPost(app, tesla, "noSuchTrans", "x");
        assertFalse(unknown.isSuccess());
        assertEquals("EBK404", unknown.getErrorCodeStr());
        // an encrypted trans-id before any key agreement
        TeslaResponseWithJson noKey = NetClient.doPost(app, tesla, "userInfo", "{}");
        assertFalse(noKey.isSuccess());
        assertEquals("EBK402", noKey.getErrorCodeStr());
    }

    @Test
    public void asyncClientAnswersOnMainThread() throws Exception {
        AtomicReference<CMBCResponseBase> result = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        // The request runs off the main thread, but the callback must arrive on the main looper.
        AsyncNetClient.doPost(app, tesla, "echo", "hello", response -> {
            looper.set(Looper.myLooper());
            result.set(response);
        });
        NetTestSupport.await(() -> result.get() != null);
        assertSame(Looper.getMainLooper(), looper.get());
        TeslaResponseWithJson reply = (TeslaResponseWithJson) result.get();
        assertTrue(reply.isSuccess());
        assertEquals("hello", new JSONObject(reply.getOutput()).getString("body"));
    }

    /**
     * Strategy 2 pairs loginNew with getRandomNew; the other pairs login with getRandom. Both pass
     * the login trans and the JSON credentials.
     */
    private TeslaResponseWithJson login(boolean strategy2, String password) throws Exception {
        AtomicReference<TeslaResponseWithJson> result = new AtomicReference<>();
        String params = new JSONObject().put("loginName", "alice").put("password", password).toString();
        if (strategy2) {
            LoginManager.getInstance(app).loginNew(tesla, "getRandomNew", "login", params, result::set);
        } else {
            LoginManager.getInstance(app).login(tesla, "getRandom", "login", params, result::set);
        }
        NetTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void loginEncryptedCallsAndLogout() throws Exception {
        TeslaResponseWithJson reply = login(false, "alice-pass");
        assertTrue(reply.isSuccess());
        assertEquals("Alice Example", new JSONObject(reply.getOutput()).getString("name"));
        // The session cookie must also reach the WebView CookieManager for the server URL.
        String cookie = CookieManager.getInstance().getCookie(server.url());
        assertTrue(cookie, cookie.contains("BKSESSION="));

        TeslaResponseWithJson info = NetClient.doPost(app, tesla, "userInfo", "{}");
        assertTrue(info.isSuccess());
        assertEquals("alice", new JSONObject(info.getOutput()).getString("loginName"));

        // doEncryptGet uses the session established by login.
        TeslaResponseWithJson viaGet = SecurityManager.getInstance(app).doEncryptGet(tesla + "/userInfo");
        assertEquals("Alice Example", new JSONObject(viaGet.getOutput()).getString("name"));

        // Logout must clear the OkHttp cookies and make encrypt return null. The server must then
        // refuse userInfo.
        LoginManager.getInstance(app).logout();
        assertTrue(OkHttpClientFactory.getInstance(app).getAllCookies().isEmpty());
        assertNull(SecurityManager.getInstance(app).encrypt("after logout"));
        assertFalse(NetClient.doPost(app, tesla, "userInfo", "{}").isSuccess());
    }

    @Test
    public void keyAgreementStrategy2AndWrongPassword() throws Exception {
        AtomicReference<Headers> headers = new AtomicReference<>();
        LoginManager.getInstance(app).getRandomNew(tesla, "getRandomNew", LoginManager.FLAG_KEY_AGREEMENT,
                new LoginManager.GetRandomListener() {
                    public void onSuccess(Headers h) {
                        headers.set(h);
                    }

                    public void onError(String code, String msg) {
                        throw new AssertionError(code + " " + msg);
                    }
                });
        NetTestSupport.await(() -> headers.get() != null);
        // Key agreement alone must set a new BKSESSION cookie and leave a 16-character passguard
        // key.
        assertTrue(headers.get().get("Set-Cookie").startsWith("BKSESSION="));
        assertEquals(16, LoginManager.getInstance(app).getPassguardKey().length());

        // A wrong password gives EBK001, and a following login with the right password still
        // succeeds.
        TeslaResponseWithJson wrong = login(true, "nope");
        assertFalse(wrong.isSuccess());
        assertEquals("EBK001", wrong.getErrorCodeStr());
        assertTrue(login(true, "alice-pass").isSuccess());
        assertTrue(NetClient.doPost(app, tesla, "userInfo", "{}").isSuccess());
    }

    @Test
    public void pinnedTlsAndNoVerifyUrls() throws Exception {
        // The HTTPS certificate is neither pinned nor on the no-verify list, so the handshake is
        // refused and the error message comes from NetError.
        String httpsEcho = server.startHttps(0) + "/echo";
        CMBCResponseWithJson refused = NetClient.getJsonFromWeb(app, httpsEcho, NetClient.HttpType.HTTP_GET);
        assertEquals(NetError.SSL_HANDSHAKE_EXCEPTION, refused.getErrorCode());
        assertEquals(NetError.getErrorMsg(app, NetError.SSL_HANDSHAKE_EXCEPTION), refused.getErrorMsg());

        AppConfigManager.sNoVerifyUrlSet.add(httpsEcho);
        assertEquals(200, NetClient.getJsonFromWeb(app, httpsEcho, NetClient.HttpType.HTTP_GET).getErrorCode());
        AppConfigManager.sNoVerifyUrlSet.clear();

        // The pin is the hex form of the server certificate's signature.
        FwPluginManager.getInstance(app).addSigns(Collections.singletonList(
                BankServer.hex(server.certificate().getSignature())));
        assertEquals(200, NetClient.getJsonFromWeb(app, httpsEcho, NetClient.HttpType.HTTP_GET).getErrorCode());

        // SM mode: the CFCA provider registers, but GM-TLS itself is not there (see README)
        SMProvider.init(app);
        assertTrue(java.security.Security.getProvider("CFCA_SM") != null);
    }

    @Test
    public void netErrorsForHttpAndNetworkFailures() throws Exception {
        // An HTTP status becomes the error code, and the message ends with the status in brackets.
        CMBCResponseWithJson missing = NetClient.getJsonFromWeb(app, server.url() + "/files/none", NetClient.HttpType.HTTP_GET);
        assertEquals(404, missing.getErrorCode());
        assertTrue(missing.getErrorMsg().endsWith("[404]"));
        int port;
        // A port is taken and released at once, so that the connect below is refused with nothing
        // listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CMBCResponseWithJson down = NetClient.getJsonFromWeb(app, "http://127.0.0.1:" + port + "/x", NetClient.HttpType.HTTP_GET);
        assertEquals(NetError.SOCKET_EXCEPTION, down.getErrorCode());
        assertEquals(app.getString(com.landania.firefly.R.string.fw_neterror_socket_exception), down.getErrorMsg());
        // A malformed URL is reported as URL_IS_ILLEGAL instead of a network error.
        assertEquals(NetError.URL_IS_ILLEGAL, NetClient.doPost(app, "not a url", "echo", "x").getErrorCode());
        // The prefix is followed by the code inside brackets.
        assertEquals("[B1006]", NetError.getErrorMsg("B1", NetError.SOCKET_EXCEPTION));
    }
}
