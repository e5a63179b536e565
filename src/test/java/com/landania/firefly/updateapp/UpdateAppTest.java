package com.landania.firefly.updateapp;

import static start.FireflyExample.await;
import static com.landania.firefly.FeatureTestSupport.bank;
import static com.landania.firefly.FeatureTestSupport.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.landania.firefly.FeatureTestSupport;
import com.landania.firefly.download.DownloadListener;
import com.landania.firefly.paas.updateapp.GetUpdateAppInfoListener;
import com.landania.firefly.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.landania.mbank.security.MD5Utils;
import host.bank.BankServer;
import host.bank.ContentArea;
import okhttp3.Headers;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {

    /** Records a download's end: "success PATH" or "failed CODE". */
    private static class Result implements DownloadListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onSuccess(String url, String filePath, Headers headers) {
            events.add("success " + filePath);
        }

        public void onFailed(String url, int code) {
            events.add("failed " + code);
        }

        public void onPaused(String url) {
        }

        public void onProgress(String url, int progress) {
        }

        public void onMultipled(String url) {
        }
    }

    /** The installed APK (the host's) and a next release made from it, published from version 1.0.0. */
    private static byte[] publish(Application app, String from, String version, boolean forced) throws Exception {
        byte[] installed = Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath());
        byte[] next = ContentArea.release(installed, version);
        content.publishApp(from, installed, version, next, "release " + version, forced);
        return next;
    }

    private static String md5(byte[] b) {
        return BankServer.hex(BankServer.digest("MD5", b));
    }

    @Test
    public void legacyUpdaterMergesPatchOrDownloadsApk() throws Exception {
        Application app = FeatureTestSupport.setUp();
        FeatureTestSupport.restart("updateapp.UpdateAppManager"); // (its merged APK path is fixed when it is made)
        byte[] next = publish(app, "1.0.0", "1.1.0", true);
        List<String> info = new CopyOnWriteArrayList<>();
        UpdateAppManager manager = UpdateAppManager.getInstance(app);
        manager.init(bank.url() + "/tesla", "appUpdate", (type, desc) -> info.add(type + " " + desc));
        await(() -> info.size() == 1);
        assertEquals(UpdateAppManager.UPDATE_TYPE_MUST + " release 1.1.0", info.get(0));

        // first the patch, merged with the installed APK; the caller gets the merged APK
        Result patch = new Result();
        manager.startUpdate(patch);
        await(() -> !patch.events.isEmpty());
        assertEquals(1, patch.events.size());
        String merged = patch.events.get(0).substring("success ".length());
        assertEquals(md5(next), MD5Utils.getFileMD5(merged));
        assertTrue(merged, merged.startsWith(FileUtil.getCacheDir(app) + "/")); // in the app's own folder
        // a second try for this version downloads the whole APK
        Result full = new Result();
        manager.startUpdate(full);
        await(() -> !full.events.isEmpty());
        assertEquals(md5(next), MD5Utils.getFileMD5(full.events.get(0).substring("success ".length())));
    }

    @Test
    public void paasUpdaterInstallsThroughFileProvider() throws Exception {
        Application app = FeatureTestSupport.setUp();
        com.landania.firefly.paas.updateapp.UpdateAppManager manager =
                com.landania.firefly.paas.updateapp.UpdateAppManager.Companion.getInstance();
        List<String> info = new CopyOnWriteArrayList<>();
        GetUpdateAppInfoListener listener = (type, version, desc) -> info.add(type + " " + version + " " + desc);
        for (String from : new String[]{"1.0.0", "0.9.0"}) { // a delta for 1.0.0; for another version the whole APK
            byte[] next = publish(app, from, "1.2.0", false);
            info.clear();
            manager.init(app, bank.url() + "/tesla", listener);
            await(() -> info.size() == 1);
            assertEquals("2 1.2.0 release 1.2.0", info.get(0));
            Result result = new Result();
            manager.registerUpateAppListener(result);
            manager.startUpdateApp(app);
            Intent[] install = new Intent[1];
            await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            String name = from.equals("1.0.0") ? "cmbc_merged.apk" : "cmbc.apk";
            assertTrue(install[0].getData().toString(), install[0].getData().toString()
                    .startsWith("content://com.obnoza.client.fileprovider/") && install[0].getData().toString().endsWith(name));
            assertEquals(md5(next), MD5Utils.getFileMD5(FileUtil.getCacheDir(app) + "/" + name));
            new File(FileUtil.getCacheDir(app) + "/" + name).delete();
        }
        // no newer release: nothing to do
        content.publishApp("0.9.0", new byte[]{1}, "1.0.0", new byte[]{2}, "", false);
        info.clear();
        manager.init(app, bank.url() + "/tesla", listener);
        await(() -> info.size() == 1);
        assertEquals("1 1.0.0 ", info.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
