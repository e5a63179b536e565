/*
 * Bank backend stand-in, content area: splash images, app releases and marketing banners, with a server clock the
 * operator can move (times are yyyyMMddHHmmss).
 *  - splashImages, plain: answers {"currentTime", "splashInfo":[campaigns not yet ended]}; images under /files/.
 *  - appUpdate, plain (firefly's updateapp.UpdateAppManager; the caller names the trans-id): for the header's appVersion
 *    {"version":{newVer, updateType 1 none / 2 suggested / 3 forced, url, desc, incrFlag, incrUrl, incrMD5}}.
 *  - updateapp, plain (paas.updateapp.UpdateAppManager), body {"appId"}: {newVersion, updateType "1"/"2"/"3", desc,
 *    appMD5, url, deltaUpdateUrl, deltaUpdateMD5, deltaUpdateFlag}. A delta (bsdiff patch) is offered to the version
 *    the release was published from.
 *  - banner, plain: body {"bannerTypes":[..], "loadTime", ..}; answers {"loadTime", "<type>":[banners showing now]}.
 */
package host.bank;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ContentArea implements BankServer.Area {
    private BankServer server;
    private long clockOffset;
    private final List<JSONObject> splashes = new ArrayList<>();
    private final List<JSONObject> banners = new ArrayList<>();
    private String[] release; // from version, version, desc, forced

    @Override
    public void install(BankServer server) {
        this.server = server;
        server.register("splashImages", false, call -> splash());
        server.register("appUpdate", false, call -> update(call, false));
        server.register("updateapp", false, call -> update(call, true));
        server.register("banner", false, this::banner);
    }

    /** Moves the server clock (e.g. past a campaign's end). */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public synchronized String now() {
        return time(System.currentTimeMillis() + clockOffset);
    }

    public static String time(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }

    /** Publishes a splash campaign (image shown from start to end, server time); pubDate is now. */
    public synchronized void publishSplash(String imgId, byte[] image, String start, String end, String loadUrl) throws Exception {
        String name = "splash-" + imgId + ".png";
        server.putFile(name, image);
        splashes.removeIf(s -> imgId.equals(s.optString("imgId")));
        splashes.add(new JSONObject().put("imgId", imgId).put("imgUrl", server.url() + "/files/" + name)
                .put("imgMd5", PluginArea.md5(image)).put("splashStart", start).put("splashEnd", end).put("pubDate", now())
                .put("jumpFlag", 1).put("urlType", "1").put("loadUrl", loadUrl).put("urlParam", "").put("loginFlag", "0")
                .put("titleFlag", 1).put("titleName", imgId).put("needReq", 0).put("reqUrl", "").put("reqParam", "")
                .put("waitFlag", 1).put("waitTime", "3"));
    }

    /** Sample content: a splash image shown for a day and two banners of the "home" area. */
    public void samples() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(72, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(8, 8, 56, 112);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        long now = System.currentTimeMillis() + clockOffset;
        publishSplash("welcome", png.toByteArray(), time(now - 3600_000L), time(now + 86400_000L), server.url() + "/echo");
        publishBanner("home", "mk-save", "Savings plan", 1, time(now - 3600_000L), time(now + 86400_000L), server.url() + "/echo");
        publishBanner("home", "mk-loan", "Home loans", 2, time(now - 3600_000L), time(now + 86400_000L), server.url() + "/echo");
    }

    /** Publishes an app release made from the release fromVersion (both APKs given); forced: older clients must update. */
    public synchronized void publishApp(String fromVersion, byte[] fromApk, String version, byte[] apk, String desc,
                                        boolean forced) throws Exception {
        server.putFile("app-" + version + ".apk", apk);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        io.sigpipe.jbsdiff.Diff.diff(fromApk, apk, patch);
        server.putFile("app-" + fromVersion + "-" + version + ".patch", patch.toByteArray());
        release = new String[]{fromVersion, version, desc, forced ? "3" : "2"};
    }

    /** Publishes a marketing banner of a type (area), shown from start to end (server time). */
    public synchronized void publishBanner(String type, String mkId, String name, int sort, String start, String end,
                                           String url) throws Exception {
        banners.add(new JSONObject().put("funcType", type).put("mkArea", type).put("mkId", mkId).put("mkName", name)
                .put("urlType", "1").put("mkUrl", url).put("mkSort", String.valueOf(sort)).put("imgName", mkId + ".png")
                .put("imgSize", "750*300").put("imgUrl", server.url() + "/files/" + mkId + ".png").put("titleName", name)
                .put("sign", "").put("startTime", start).put("endTime", end).put("urlParam", "").put("paramList", "")
                .put("loginFlag", "0").put("titleFlag", "1").put("needReq", "0").put("reqUrl", "").put("reqParam", "")
                .put("oldParam", ""));
    }

    /** The bank's build of a next release: the APK's entries plus assets/release.txt naming the version. */
    public static byte[] release(byte[] apk, String version) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(apk)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(zip);
            }
            ZipEntry note = new ZipEntry("assets/release.txt");
            zip.putNextEntry(note);
            zip.write(version.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private synchronized Object splash() throws Exception {
        String now = now();
        JSONArray info = new JSONArray();
        for (JSONObject s : splashes) {
            if (s.getString("splashEnd").compareTo(now) >= 0) {
                info.put(s);
            }
        }
        return new JSONObject().put("currentTime", now).put("splashInfo", info);
    }

    private synchronized Object update(BankServer.Call call, boolean paas) throws Exception {
        String current = call.header.optString("appVersion");
        boolean latest = release == null || release[1].equals(current);
        boolean delta = !latest && release[0].equals(current);
        String type = latest ? "1" : release[3];
        String url = latest ? "" : server.url() + "/files/app-" + release[1] + ".apk";
        String patch = delta ? "app-" + release[0] + "-" + release[1] + ".patch" : null;
        String patchUrl = delta ? server.url() + "/files/" + patch : "";
        String patchMd5 = delta ? PluginArea.md5(server.files.get(patch)) : "";
        String version = latest ? current : release[1];
        String desc = latest ? "" : release[2];
        if (paas) {
            return new JSONObject().put("newVersion", version).put("updateType", type).put("desc", desc)
                    .put("appMD5", latest ? "" : PluginArea.md5(server.files.get("app-" + release[1] + ".apk")))
                    .put("url", url).put("deltaUpdateUrl", patchUrl).put("deltaUpdateMD5", patchMd5)
                    .put("deltaUpdateFlag", delta ? "1" : "0");
        }
        return new JSONObject().put("version", new JSONObject().put("newVer", version).put("updateType", Integer.parseInt(type))
                .put("url", url).put("desc", desc).put("incrFlag", delta ? 1 : 0).put("incrUrl", patchUrl).put("incrMD5", patchMd5));
    }

    private synchronized Object banner(BankServer.Call call) throws Exception {
        String now = now();
        JSONArray types = call.json().optJSONArray("bannerTypes");
        JSONObject out = new JSONObject().put("loadTime", now);
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONArray list = new JSONArray();
            for (JSONObject b : banners) {
                if (b.getString("funcType").equals(types.getString(i)) && b.getString("startTime").compareTo(now) <= 0
                        && b.getString("endTime").compareTo(now) >= 0) {
                    list.put(b);
                }
            }
            out.put(types.getString(i), list);
        }
        return out;
    }
}
