// Part of the app backend stand-in (AppBackend): the work platform's micro-apps (uni-app mini-programs) and the app's
// own releases. The catalogue (microapps.txt, or -Dmicroapps=FILE) lists each micro-app with the roles that see it, its
// category, name, wgt code, start page and package version, and the APK's version. The stand-in makes the files it
// serves: per micro-app an icon (PNG) and its package (a real .wgt zip: manifest.json with id, name and version, and the
// start page), and the APK (a zip naming its version). publishWgt / publishApk put out a new version (a new file);
// removeFile takes a file away (its URL then answers 404); fileDelayMs makes files slow to come (a slow network).
package appbackend;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MicroAppRoutes {
    public static final String DEFAULT_CATALOGUE = "stubs/host/appbackend/microapps.txt";
    private static final String APP_CODE = "msjz";
    private static final String FILES = "/mobile/pub/file/";

    static class MicroApp {
        String id, category, name, wgtCode, wgtBusPath;
        List<String> roles;
        volatile String version;
    }

    private final AppBackend b;
    private final List<MicroApp> apps = new ArrayList<>();
    /** file name -> bytes, served at /mobile/pub/file/NAME */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> icons = new ConcurrentHashMap<>();
    private volatile String apkVersion;
    private volatile String apkMessage;
    /** Names of the files served, oldest first. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());
    public volatile long fileDelayMs;

    MicroAppRoutes(AppBackend b) {
        this.b = b;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("microapps", DEFAULT_CATALOGUE)), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\|");
                if (f[0].equals("app") && f.length == 8) {
                    MicroApp a = new MicroApp();
                    a.id = f[1];
                    a.roles = List.of(f[2].split(","));
                    a.category = f[3];
                    a.name = f[4];
                    a.wgtCode = f[5];
                    a.wgtBusPath = f[6];
                    apps.add(a);
                    icons.put(a.id, icon(apps.size()));
                    publishWgt(a.wgtCode, f[7]);
                } else if (f[0].equals("apk") && f.length == 3) {
                    publishApk(f[1], f[2]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("micro-app catalogue: " + e.getMessage(), e);
        }

        // the micro-apps of the caller's roles: [{"category":[{id,name,wgtCode,wgtBusPath,...}]},...] in catalogue order
        b.secured("GET", "/mobile/api/microapp/role", call -> {
            Map<String, List<Map<String, String>>> categories = new LinkedHashMap<>();
            for (MicroApp a : apps) {
                if (!Collections.disjoint(a.roles, call.user.roles)) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("id", a.id);
                    item.put("name", a.name);
                    item.put("wgtCode", a.wgtCode);
                    item.put("wgtBusPath", a.wgtBusPath);
                    item.put("businessTitle", a.category);
                    item.put("type", "wgt");
                    categories.computeIfAbsent(a.category, k -> new ArrayList<>()).add(item);
                }
            }
            List<Object> out = new ArrayList<>();
            categories.forEach((k, v) -> out.add(Collections.singletonMap(k, v)));
            call.reply(200, out);
        });
        b.open("GET", "/mobile/pub/microapp/icon/*", call -> {
            byte[] png = icons.get(call.exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
            if (png == null) {
                call.reply(404, Call.error("no such micro-app"));
            } else {
                call.reply(200, "image/png", png);
            }
        });
        // {appCode,wgtCode,version} -> {wgtUrl,version} of the newest package (the same version: nothing to download)
        b.open("POST", "/mobile/pub/wgt/upgrade", call -> {
            JsonObject body = call.json();
            MicroApp a = app(Call.str(body, "wgtCode"));
            if (!APP_CODE.equals(Call.str(body, "appCode")) || a == null) {
                call.reply(404, Call.error("no micro-app " + Call.str(body, "wgtCode") + " in app " + Call.str(body, "appCode")));
                return;
            }
            Map<String, String> m = new LinkedHashMap<>();
            m.put("wgtUrl", b.url() + FILES + wgtFile(a.wgtCode, a.version));
            m.put("version", a.version);
            call.reply(200, m);
        });
        // {appCode,version,os} -> {version,url,message} of the newest release
        b.open("POST", "/mobile/pub/app/upgrade", call -> {
            JsonObject body = call.json();
            if (!APP_CODE.equals(Call.str(body, "appCode")) || !"android".equals(Call.str(body, "os")) || apkVersion == null) {
                call.reply(404, Call.error("no release for " + Call.str(body, "appCode") + " on " + Call.str(body, "os")));
                return;
            }
            Map<String, String> m = new LinkedHashMap<>();
            m.put("version", apkVersion);
            m.put("url", b.url() + FILES + apkFile(apkVersion));
            m.put("message", apkMessage);
            call.reply(200, m);
        });
        b.open("GET", FILES + "*", call -> {
            String name = call.exchange.getRequestURI().getPath().substring(FILES.length());
            byte[] bytes = files.get(name);
            if (fileDelayMs > 0) {
                try {
                    Thread.sleep(fileDelayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (bytes == null) {
                call.reply(404, Call.error("no file " + name));
                return;
            }
            served.add(name);
            System.out.println("[files] sent " + name);
            call.reply(200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", bytes);
        });
    }

    /** Puts out version of the micro-app's package: a .wgt (zip) with manifest.json and its start page. */
    public void publishWgt(String wgtCode, String version) throws IOException {
        MicroApp a = app(wgtCode);
        String manifest = "{\"id\":\"" + a.wgtCode + "\",\"name\":\"" + a.name + "\",\"version\":{\"name\":\"" + version + "\"}}";
        files.put(wgtFile(wgtCode, version), zip("manifest.json", manifest,
                a.wgtBusPath + ".js", "// " + a.name + " " + version + ": start page " + a.wgtBusPath + "\n"));
        a.version = version;
    }

    /** Puts out version of the app: an APK (zip) naming its package and version (a stand-in for a release build). */
    public void publishApk(String version, String message) throws IOException {
        files.put(apkFile(version), zip("AndroidManifest.xml", "<manifest package=\"com.obnoza.client\" versionName=\""
                + version + "\"/>\n", "classes.dex", "(release " + version + ")\n"));
        apkVersion = version;
        apkMessage = message;
    }

    /** The URL of a file answers 404 from now on. */
    public void removeFile(String name) {
        files.remove(name);
    }

    public static String wgtFile(String wgtCode, String version) {
        return wgtCode + "-" + version + ".wgt";
    }

    public static String apkFile(String version) {
        return "obnoza-" + version + ".apk";
    }

    private MicroApp app(String wgtCode) {
        for (MicroApp a : apps) {
            if (a.wgtCode.equals(wgtCode)) {
                return a;
            }
        }
        return null;
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A 96x96 icon: a white disc on a colour of its own. */
    private static byte[] icon(int n) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n * 0.27f) % 1, 0.6f, 0.9f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 28, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
