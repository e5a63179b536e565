package com.landania.firefly.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.landania.firefly.download.DownloadBean;
import com.landania.firefly.download.DownloadDBHandler;
import com.landania.firefly.download.DownloadListener;
import com.landania.firefly.download.DownloadManager;
import com.landania.firefly.download.DownloadState;
import com.landania.firefly.patch.PatchClient;
import com.landania.firefly.upload.UploadListener;
import com.landania.firefly.upload.UploadManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import host.bank.BankServer;
import okhttp3.Headers;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private Application app;
    private BankServer server;

    @Before
    public void setUp() throws Exception {
        app = NetTestSupport.setUp();
        server = NetTestSupport.server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The same seed always gives the same bytes, so every run transfers identical content.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Records what a download reports; pauses or cancels it at its first progress when asked. */
    private static class Recorder implements DownloadListener {
        /**
         * Callbacks may come on worker threads while the test thread polls, hence the
         * copy-on-write list and volatile fields.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile String path;
        volatile int failure;
        volatile String stopWith;

        public void onSuccess(String url, String filePath, Headers headers) {
            path = filePath;
            events.add("success");
        }

        public void onFailed(String url, int code) {
            failure = code;
            events.add("failed");
        }

        public void onPaused(String url) {
            events.add("paused");
        }

        public void onProgress(String url, int progress) {
            events.add("progress " + progress);
            // Acts only on a progress strictly between 0 and 100, so part of the file is on disk
            // but not all of it. stopWith is cleared first so the pause or cancel is requested
            // once, however many progress reports follow.
            if (progress > 0 && progress < 100 && "pause".equals(stopWith)) {
                stopWith = null;
                DownloadManager.getInstance(RuntimeEnvironment.getApplication()).pause(url);
            } else if (progress > 0 && progress < 100 && "cancel".equals(stopWith)) {
                stopWith = null;
                DownloadManager.getInstance(RuntimeEnvironment.getApplication()).cancel(url);
            }
        }

        public void onMultipled(String url) {
            events.add("multipled");
        }
    }

    @Test
    public void downloadPauseResumeAndMd5() throws Exception {
        // 10 * 1024 = 10240 bytes.
        byte[] file = bytes(10 * 1024, 1);
        server.putFile("statement.pdf", file);
        String url = server.url() + "/files/statement.pdf";
        DownloadManager manager = DownloadManager.getInstance(app);
        Recorder first = new Recorder();
        first.stopWith = "pause";
        manager.start(url, first);
        NetTestSupport.await(() -> first.events.contains("paused"));
        DownloadBean bean = manager.getDownloadTaskInfo(url);
        assertEquals(DownloadState.PAUSE, bean.getDownloadState());
        // A partial size shows the pause kept the bytes already fetched; the second start goes on
        // from them.
        assertTrue(bean.getCurrentDownloadedSize() > 0 && bean.getCurrentDownloadedSize() < file.length);

        Recorder second = new Recorder();
        // A new listener on the same URL resumes the paused task. Success must be the last event,
        // because progress events also arrive in this list.
        manager.start(url, second);
        NetTestSupport.await(() -> !second.events.isEmpty() && second.events.get(second.events.size() - 1).equals("success"));
        assertArrayEquals(file, Files.readAllBytes(new File(second.path).toPath()));
        // The bean fetched before the resume is checked afterwards, so this relies on the manager
        // updating that same object.
        assertEquals(BankServer.hex(BankServer.digest("MD5", file)), bean.getMd5());
        DownloadBean row = new DownloadDBHandler(app).queryBean(url);
        assertEquals(DownloadState.SUCCESS, row.getDownloadState());
        assertEquals(file.length, row.getTotalSize());

        // into a chosen dir and name, with a wrong MD5: failed, file removed
        File dir = new File(app.getFilesDir(), "dl");
        dir.mkdirs();
        Recorder bad = new Recorder();
        // "?v=2" makes a different URL, so this is not the finished task above. The given MD5 does
        // not match the file.
        manager.start(url + "?v=2", "0123456789abcdef0123456789abcdef", dir.getPath(), "copy.pdf", bad);
        NetTestSupport.await(() -> bad.events.contains("failed"));
        // The failure code this test expects for the MD5 mismatch; the file must also be gone.
        assertEquals(100020, bad.failure);
        assertFalse(new File(dir, "copy.pdf").exists());
    }

    @Test
    public void downloadCancelAndMissingFile() throws Exception {
        server.putFile("big.bin", bytes(10 * 1024, 2));
        String url = server.url() + "/files/big.bin";
        Recorder cancelled = new Recorder();
        cancelled.stopWith = "cancel";
        DownloadManager.getInstance(app).start(url, cancelled);
        // Waits for a progress above 0, the point where the cancel has been requested.
        NetTestSupport.await(() -> cancelled.events.stream().anyMatch(e -> e.startsWith("progress") && !e.equals("progress 0")));
        // Leaves 300 ms for a late success to show up before asserting none came.
        Thread.sleep(300);
        assertFalse(cancelled.events.contains("success"));
        // A cancelled task is dropped from the manager, unlike a paused one.
        assertNull(DownloadManager.getInstance(app).getDownloadTaskInfo(url));

        Recorder missing = new Recorder();
        DownloadManager.getInstance(app).start(server.url() + "/files/none.bin", missing);
        NetTestSupport.await(() -> missing.events.contains("failed"));
        // The server's HTTP status comes back as the failure code.
        assertEquals(404, missing.failure);
    }

    private static class UploadRecorder implements UploadListener {
        volatile String body;
        volatile int failed;
        /**
         * -1 means no progress reported yet.
         */
        volatile int progress = -1;

        public void onFailed(int code, Exception e) {
            failed = code;
        }

        public void onProgress(int p) {
            progress = p;
        }

        public void onSuccess(String responseBody) {
            body = responseBody;
        }
    }

    @Test
    public void uploadOneAndSeveralFilesAndCancel() throws Exception {
        File one = new File(app.getFilesDir(), "id-card.jpg");
        Files.write(one.toPath(), bytes(20000, 3));
        UploadRecorder single = new UploadRecorder();
        // The JSON extra reaches the server as the form field "uploadInfo", as the reply's fields
        // show.
        UploadManager.getInstance(app).start("photo", "id-card.jpg", one.getPath(), server.url() + "/upload",
                new JSONObject().put("custId", "C01"), single);
        NetTestSupport.await(() -> single.body != null || single.failed != 0);
        JSONObject reply = new JSONObject(single.body);
        assertEquals("photo", reply.getJSONArray("files").getJSONObject(0).getString("field"));
        assertEquals(20000, reply.getJSONArray("files").getJSONObject(0).getInt("size"));
        assertEquals("C01", new JSONObject(reply.getJSONObject("fields").getString("uploadInfo")).getString("custId"));
        assertEquals(100, single.progress);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Reads the stored upload back from the server to prove the bytes arrived unchanged.
        NetClient.getStreamFromWeb(app, server.url() + "/files/id-card.jpg", NetClient.HttpType.HTTP_GET, 0).getStream().transferTo(stored);
        assertArrayEquals(Files.readAllBytes(one.toPath()), stored.toByteArray());
        UploadRecorder refused = new UploadRecorder();
        UploadManager.getInstance(app).start("photo", "id-card.jpg", one.getPath(), server.url() + "/nowhere", refused);
        NetTestSupport.await(() -> refused.body != null || refused.failed != 0);
        assertEquals(404, refused.failed);

        File two = new File(app.getFilesDir(), "two.txt");
        Files.write(two.toPath(), "second".getBytes());
        // LinkedHashMap keeps the files in insertion order.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("a.jpg", one.getPath());
        files.put("b.txt", two.getPath());
        UploadRecorder several = new UploadRecorder();
        UploadManager.getInstance(app).start("docs", files, server.url() + "/upload", several);
        NetTestSupport.await(() -> several.body != null || several.failed != 0);
        assertEquals(2, new JSONObject(several.body).getJSONArray("files").length());

        File big = new File(app.getFilesDir(), "big.bin");
        // 8 * 1024 * 1024 = 8388608 bytes. The cancel, keyed by the file path, is sent from the
        // first progress report while the upload is still under way.
        Files.write(big.toPath(), bytes(8 * 1024 * 1024, 4));
        UploadRecorder cancelled = new UploadRecorder() {
            @Override
            public void onProgress(int p) {
                UploadManager.getInstance(RuntimeEnvironment.getApplication()).cancel(big.getPath());
            }
        };
        UploadManager.getInstance(app).start("f", "big.bin", big.getPath(), server.url() + "/upload", cancelled);
        NetTestSupport.await(() -> cancelled.body != null || cancelled.failed != 0);
        assertNull(cancelled.body);
        // A cancelled upload gives no body and failure code -1.
        assertEquals(-1, cancelled.failed);
    }

    @Test
    public void patchMakesTheNewFile() throws Exception {
        byte[] old = bytes(50000, 5);
        byte[] target = old.clone();
        // The target differs from old only in bytes 20000 to 22999, so the patch has a small
        // change to carry.
        System.arraycopy(bytes(3000, 6), 0, target, 20000, 3000);
        File oldFile = new File(app.getFilesDir(), "old.apk");
        File patch = new File(app.getFilesDir(), "app.patch");
        File newFile = new File(app.getFilesDir(), "new.apk");
        Files.write(oldFile.toPath(), old);
        ByteArrayOutputStream diff = new ByteArrayOutputStream();
        // A bsdiff patch from jbsdiff, the format applyPatch has to read.
        io.sigpipe.jbsdiff.Diff.diff(old, target, diff);
        Files.write(patch.toPath(), diff.toByteArray());
        assertTrue(PatchClient.applyPatch(oldFile.getPath(), newFile.getPath(), patch.getPath()));
        assertArrayEquals(target, Files.readAllBytes(newFile.toPath()));

        Files.write(patch.toPath(), "not a patch".getBytes());
        // A malformed patch must return false, not throw. It writes to x.apk so new.apk stays as
        // checked above.
        assertFalse(PatchClient.applyPatch(oldFile.getPath(), new File(app.getFilesDir(), "x.apk").getPath(), patch.getPath()));
    }
}
