package com.landania.firefly.webview;

import static com.landania.firefly.webview.WebTestSupport.bank;
import static com.landania.firefly.webview.WebTestSupport.engine;
import static com.landania.firefly.webview.WebTestSupport.idle;
import static com.landania.firefly.webview.WebTestSupport.openStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.view.KeyEvent;
import android.view.View;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.data.JumpWebData;
import com.landania.firefly.plugin.FwPluginManager;
import com.landania.firefly.remoteui.RemoteUiJump;
import com.landania.firefly.sensor.ShakeListener;
import com.landania.firefly.webview.engine.FfWebChromeClient;
import com.landania.firefly.webview.engine.FfWebViewClient;
import com.landania.firefly.webview.plugin.WebPluginConfigXmlParser;
import com.landania.firefly.webview.plugin.WebPluginEntry;
import com.landania.firefly.webview.plugin.WebPluginInterfaceImpl;
import com.landania.firefly.webview.plugin.WebPluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.net.ServerSocket;
import java.util.Collections;

import start.FireflyExample;

/** Jobs 1-3, 5, 6: pages in WebviewActivity, set up by FfWebViewManager, served by the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = WebTestSupport.setUp();
        // Files put here are served under /files/. The link in home.html is relative, so it
        // resolves to /files/rates.html.
        bank.putFile("home.html", "<html><head><title>Bank home</title></head><body><a href=\"rates.html\">Rates</a></body></html>"
                .getBytes());
        bank.putFile("rates.html", "<html><head><title>Rates</title></head><body>USD 7.1</body></html>".getBytes());
    }

    /**
     * The title bar takes its text from the loaded page's title.
     */
    private static String title(WebviewActivity act) {
        return act.getTitleBar().getTitleName();
    }

    private static void tap(WebviewActivity act, String id) {
        act.getTitleBar().findViewById(act.getResources().getIdentifier(id, "id", act.getPackageName())).performClick();
    }

    @Test
    public void pageLoadsWithTitleProgressHistoryAndClose() {
        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/home.html");
        WebviewActivity act = openStarted(app);
        assertEquals("Bank home", title(act));
        // After a finished load the progress bar reads 100 and is hidden.
        assertEquals(100, act.mProgressbar.getProgress());
        assertEquals(View.GONE, act.mProgressbar.getVisibility());

        engine(act).clickLink(bank.url() + "/files/rates.html");
        // Navigation completes only once the main looper has run.
        idle();
        assertEquals("Rates", title(act));
        // Back with history goes back a page instead of closing the screen.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Bank home", title(act));
        assertFalse(act.isFinishing());
        tap(act, "btn_back"); // no history left: the screen closes
        assertTrue(act.isFinishing());

        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/rates.html");
        WebviewActivity second = openStarted(app);
        engine(second).clickLink(bank.url() + "/files/home.html");
        idle();
        // Close finishes the screen even though there is history to go back to.
        tap(second, "btn_close");
        assertTrue(second.isFinishing());
    }

    @Test
    public void relativeUrlJoinsTheHostAndBlockedOrFailedPagesShowLocalPages() throws Exception {
        JumpWebData data = new JumpWebData();
        // A relative URL is joined to the bank's host and the /files/ path, as the assert below
        // shows.
        data.url = "rates.html";
        data.titleFlag = true;
        data.title = "Today's rates";
        RemoteUiJump.gotoWebviewActivity(app, data);
        WebviewActivity act = openStarted(app);
        assertEquals(bank.url() + "/files/rates.html", act.mWebView.getUrl());
        // The loaded page's own title replaces the title passed in the jump data.
        assertEquals("Rates", title(act));

        engine(act).clickLink(bank.url() + "/echo"); // the bank's host, but not a whitelisted path
        idle();
        assertEquals("file:///android_asset/page/web_security.html", act.mWebView.getUrl());
        assertEquals("安全提示", title(act));

        // Binding port 0 and then closing the socket leaves a port on which nothing listens.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The port is whitelisted first, so the load passes the whitelist and fails at the
        // connection, which leads to the 404 page rather than the security page.
        FwPluginManager.getInstance(app).addWhiteList("http", "127.0.0.1", String.valueOf(closed), "*", "*", "*", "*", "*");
        engine(act).clickLink("http://127.0.0.1:" + closed + "/files/home.html");
        idle();
        assertEquals("file:///android_asset/page/web_404.html", act.mWebView.getUrl());
        assertEquals("页面无法打开", title(act));
    }

    @Test
    public void webViewIsSetUpWithSettingsBridgesPluginRegistryAndOfflinePages() throws Exception {
        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/home.html");
        WebviewActivity act = openStarted(app);
        WebSettings settings = act.mWebView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // The user agent is the default one with two spaces and the language tag appended. en_US
        // is the test locale here.
        assertTrue(settings.getUserAgentString().endsWith("  language:en_US"));
        assertTrue(engine(act).getWebViewClient() instanceof FfWebViewClient);
        assertTrue(engine(act).getWebChromeClient() instanceof FfWebChromeClient);
        assertTrue(engine(act).getJavascriptInterface("InteractJsForComm") instanceof FireflyExample.CommBridge);
        // The plugin manager is registered itself under JS_NAME, not wrapped.
        assertSame(act.getWebViewManager().getWebPluginManager(), engine(act).getJavascriptInterface(WebPluginManager.JS_NAME));

        FireflyExample.device(app);
        FireflyExample.configureFeatures(app, bank.url()); // the bank's offline package "home" (/home/*) turns local web on
        FwPluginManager.getInstance(app).init();
        // Local web, the "home" plugin and its whitelist rule are all set up asynchronously, so
        // the test waits for all three.
        WebTestSupport.await(() -> AppConfigManager.sIsUseLocalWeb  // and the bank's whitelist rule for /home/*
                && FwPluginManager.getInstance(app).getAllWebPluginInfo().containsKey("home")
                && FwPluginManager.getInstance(app).checkWhiteList(bank.url() + "/home/index.html"));
        engine(act).clickLink(bank.url() + "/home/index.html"); // the bank itself serves no /home/
        idle();
        assertTrue(engine(act).getPage().contains("served from the home plugin, v1"));
    }

    @Test
    public void jsDialogsFileChooserAndAppLinks() {
        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/home.html");
        WebviewActivity act = openStarted(app);
        // The alert is shown as an AlertDialog, and its JsResult is settled only when a button is
        // pressed.
        JsResult alert = engine(act).alert("Saved");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result is checked only after idle() has run the posted click.
        idle(); // the dialog hands the click on through its handler
        assertTrue(alert.getResult());
        JsResult yes = engine(act).confirm("Transfer 100?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(yes.getResult());
        JsResult no = engine(act).confirm("Transfer 200?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(no.getResult());

        // A one-element array lets the lambda store the chosen URIs.
        Uri[][] picked = new Uri[1][];
        // true means this code took the chooser request and will answer the callback later.
        assertTrue(engine(act).chooseFile("image/*", uris -> picked[0] = uris));
        ShadowActivity.IntentForResult chooser = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // The activity result is routed back to the chooser's callback as an array holding the
        // picked URI.
        shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);

        // Links with these non-web schemes open as ACTION_VIEW intents carrying the same URI, and
        // the page stays as it was.
        for (String link : new String[]{"tel:95568", "mailto:service@bank.example", "geo:32.06,118.79"}) {
            engine(act).clickLink(link);
            Intent opened = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        }
        idle();
        assertEquals("Bank home", title(act));
    }

    /** A caller's web plugin: starts the camera and reports the result it gets back. */
    public static class CameraPlugin {
        /**
         * Given by WebPluginManager when it creates the plugin by class name.
         */
        private final WebPluginInterfaceImpl iface;
        int resultCode;

        public CameraPlugin(WebPluginInterfaceImpl iface) {
            this.iface = iface;
        }

        public String execute(String action, String args) {
            // Request code 7 must come back unchanged for the result to reach this plugin.
            iface.startActivityForResult(this, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 7);
            return action + " started";
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
        }
    }

    @Test
    public void webPluginRegistryAnswersServicesAndRoutesResults() {
        WebPluginConfigXmlParser parser = new WebPluginConfigXmlParser();
        parser.parse(app, "webview_config");
        // The bundled config lists no plugin, so only services added in code exist.
        assertTrue(parser.getWebPluginEntries().isEmpty()); // shipped with no plugin
        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/home.html");
        WebviewActivity act = openStarted(app);
        ((WebPluginManager) engine(act).getJavascriptInterface(WebPluginManager.JS_NAME)).exec("NFCPlugin", "read", "{}", "cb");
        idle();
        assertEquals("javascript:cb(false,\"no such service: NFCPlugin\")", engine(act).getLastEvaluatedJavascript());

        WebPluginInterfaceImpl iface = act.getWebViewManager().getWebPluginInterface();
        // The result is not kept. The next line reads the manager the page sees, and it must hold
        // Camera, so constructing it takes over the JS_NAME registration.
        new WebPluginManager(iface, act.mWebView, Collections.singletonList(
                new WebPluginEntry("Camera", CameraPlugin.class.getName(), false)));
        WebPluginManager pageSees = (WebPluginManager) engine(act).getJavascriptInterface(WebPluginManager.JS_NAME);
        pageSees.exec("Camera", "photo", "{}", "done");
        idle();
        // The callback gets true and execute's return value.
        assertEquals("javascript:done(true,\"photo started\")", engine(act).getLastEvaluatedJavascript());
        ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(7, camera.requestCode);
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // getPlugin returns the same instance that started the camera and received its result.
        assertEquals(Activity.RESULT_OK, ((CameraPlugin) pageSees.getPlugin("Camera")).resultCode);
    }

    @Test
    public void shakeReachesThePageUntilItCloses() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer there is nothing for the shake listener to register with.
        shadowOf(sensors).addSensor(accelerometer);
        WebviewActivity.startWebviewActivity(app, bank.url() + "/files/home.html");
        ActivityController<WebviewActivity> page = WebTestSupport.startedController(app);
        int[] shakes = new int[1];
        page.get().getWebViewManager().setShakeListener(() -> shakes[0]++);
        ShakeListener shaker = page.get().getWebViewManager().getShakeListener();
        // The first two readings are near rest, about 9.8 on z. The third is a large jump and
        // counts as exactly one shake.
        for (float[] values : new float[][]{{0, 0, 9.8f}, {0.3f, 0.2f, 9.6f}, {14, 9, 2}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        assertEquals(1, shakes[0]);
        page.pause().stop().destroy();
        // Destroying the screen unregisters the listener from the sensor manager.
        assertFalse(shadowOf(sensors).hasListener(shaker));
    }
}
