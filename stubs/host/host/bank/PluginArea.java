/*
 * Bank backend stand-in, plugin area (firefly's FwPluginManager): web-plugin catalogue, whitelist, HTTPS signs.
 *  - pluginInfo, plain: body {"webPlugins":[{"pluginId","pluginVersion"}]} (what the client has). Answers each published
 *    plugin: updateType 0 (full zip) for a client without it or on another version, or, for a client on the release
 *    before, the delta the operator published: 3 (bsdiff patch of the zip) or 1 (zip of the changed files, info.json
 *    deleteList); 2 for a withdrawn plugin the client has. Zips are AES-encrypted (zip4j) with the framework's plugin
 *    password, info.json at the root, served under /files/.
 *  - getWhiteList, plain: body {"updateTime"}; answers the rules changed since then (withdrawn ones IS_ACTIVE 0), all
 *    signs (revoked ones IS_ACTIVE 0) and the new updateTime.
 *  - GET /files/sign.html: the active signs as [{"SIGN":hex}] (firefly's HTTPS signs list).
 */
package host.bank;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginArea implements BankServer.Area {
    /** The framework's plugin zip password (com.landania.firefly.plugin.PluginSecurityManager). */
    static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

    private BankServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, JSONObject> rules = new LinkedHashMap<>();
    private final Map<String, Boolean> signs = new LinkedHashMap<>();
    private int catalogueVersion;

    private static class Plugin {
        String id;
        String name;
        String urlPrefix;
        boolean instant;
        boolean withdrawn;
        String version;
        String previous;
        int deltaType;
        Map<String, byte[]> files;
    }

    @Override
    public void install(BankServer server) {
        this.server = server;
        server.register("pluginInfo", false, this::catalogue);
        server.register("getWhiteList", false, this::whiteListReply);
        server.putFile("sign.html", "[]".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Publishes a release of a web plugin: files by their path under urlPrefix (host[:port]). Clients on the release
     * before get it as deltaType (0 full, 1 changed files, 3 patch); instantDownload: clients fetch it at once.
     */
    public synchronized void publishPlugin(String pluginId, String name, String urlPrefix, String version,
                                           boolean instantDownload, int deltaType, Map<String, byte[]> files) throws Exception {
        Plugin old = plugins.get(name);
        Plugin p = new Plugin();
        p.id = pluginId;
        p.name = name;
        p.urlPrefix = urlPrefix;
        p.instant = instantDownload;
        p.version = version;
        p.files = new LinkedHashMap<>(files);
        byte[] zip = zip(info(p, new JSONArray()), p.files);
        server.putFile(fullName(p), zip);
        if (old != null && deltaType != 0) {
            p.previous = old.version;
            p.deltaType = deltaType;
            byte[] delta;
            if (deltaType == 3) {
                ByteArrayOutputStream patch = new ByteArrayOutputStream();
                io.sigpipe.jbsdiff.Diff.diff(server.files.get(fullName(old)), zip, patch);
                delta = patch.toByteArray();
            } else {
                Map<String, byte[]> changed = new LinkedHashMap<>();
                JSONArray deleted = new JSONArray();
                for (Map.Entry<String, byte[]> e : p.files.entrySet()) {
                    if (!java.util.Arrays.equals(e.getValue(), old.files.get(e.getKey()))) {
                        changed.put(e.getKey(), e.getValue());
                    }
                }
                for (String path : old.files.keySet()) {
                    if (!p.files.containsKey(path)) {
                        deleted.put(path);
                    }
                }
                delta = zip(info(p, deleted), changed);
            }
            server.putFile(deltaName(p), delta);
        }
        plugins.put(name, p);
        catalogueVersion++;
    }

    /** Sample content: the web plugin "home" for this server's host (/home/index.html) and the whitelist rule for it. */
    public void samples() throws Exception {
        String host = server.url().substring("http://".length());
        publishPlugin("P-home", "home", host, "1", true, 0, java.util.Collections.singletonMap("home/index.html",
                "<html><body><h1>Home</h1><p>served from the home plugin, v1</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        whitelist(true, "http", "127.0.0.1", "*", "/home/*", "home pages");
    }

    /** Withdraws a plugin: clients that have it are told to delete it. */
    public synchronized void withdrawPlugin(String name) {
        plugins.get(name).withdrawn = true;
        catalogueVersion++;
    }

    /** Allows (active) or withdraws a whitelist rule; keyed by scheme, host, port and path. */
    public synchronized void whitelist(boolean active, String scheme, String host, String port, String path, String extra)
            throws Exception {
        rules.put(scheme + "|" + host + "|" + port + "|" + path, new JSONObject().put("SCHEME", scheme).put("HOST", host)
                .put("PORT", port).put("PATH", path).put("IS_ACTIVE", active ? 1 : 0).put("EXTRA", extra)
                .put("changed", now()));
    }

    /** Adds (active) or revokes an HTTPS certificate signature (hex) to pin. */
    public synchronized void sign(String hex, boolean active) throws Exception {
        signs.put(hex, active);
        JSONArray page = new JSONArray();
        for (Map.Entry<String, Boolean> s : signs.entrySet()) {
            if (s.getValue()) {
                page.put(new JSONObject().put("SIGN", s.getKey()));
            }
        }
        server.putFile("sign.html", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Object catalogue(BankServer.Call call) throws Exception {
        Map<String, String> has = new LinkedHashMap<>();
        JSONArray reported = call.json().optJSONArray("webPlugins");
        for (int i = 0; reported != null && i < reported.length(); i++) {
            has.put(reported.getJSONObject(i).optString("pluginId"), reported.getJSONObject(i).optString("pluginVersion"));
        }
        JSONArray web = new JSONArray();
        for (Plugin p : plugins.values()) {
            String version = has.get(p.id);
            JSONObject entry = new JSONObject().put("pluginId", p.id).put("name", p.name).put("urlPrefix", p.urlPrefix);
            if (p.withdrawn) {
                if (version != null) {
                    web.put(entry.put("pluginVersion", version).put("updateType", 2));
                }
                continue;
            }
            byte[] zip = server.files.get(fullName(p));
            entry.put("pluginVersion", p.version).put("timestamp", now()).put("instantDownload", p.instant ? "1" : "0")
                    .put("size", String.valueOf(zip.length)).put("fullDownloadUrl", server.url() + "/files/" + fullName(p))
                    .put("fullMd5", md5(zip)).put("updateType", 0);
            if (p.previous != null && p.previous.equals(version)) {
                entry.put("updateType", p.deltaType).put("patchDownloadUrl", server.url() + "/files/" + deltaName(p))
                        .put("patchMd5", md5(server.files.get(deltaName(p))));
            }
            web.put(entry);
        }
        return new JSONObject().put("timestamp", now()).put("version", catalogueVersion).put("protocolVersion", "1")
                .put("available", "1").put("webPlugins", web).put("innerPlugins", new JSONArray());
    }

    private synchronized Object whiteListReply(BankServer.Call call) throws Exception {
        String since = call.json().optString("updateTime", "00000000000000");
        JSONArray changed = new JSONArray();
        for (JSONObject rule : rules.values()) {
            if (rule.getString("changed").compareTo(since) >= 0) {
                changed.put(rule);
            }
        }
        JSONArray signList = new JSONArray();
        int id = 1;
        for (Map.Entry<String, Boolean> s : signs.entrySet()) {
            signList.put(new JSONObject().put("ID", String.valueOf(id++)).put("SIGN", s.getKey())
                    .put("IS_ACTIVE", s.getValue() ? 1 : 0));
        }
        return new JSONObject().put("updateTime", now()).put("whiteLists", changed).put("signs", signList);
    }

    private static JSONObject info(Plugin p, JSONArray deleteList) throws Exception {
        return new JSONObject().put("domain", "http://" + p.urlPrefix).put("name", p.name).put("timestamp", now())
                .put("version", Integer.parseInt(p.version)).put("protocolVersion", 1).put("deleteList", deleteList)
                .put("rewrite", new JSONArray());
    }

    private static byte[] zip(JSONObject info, Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Map.Entry<String, byte[]>> entries = new ArrayList<>(files.entrySet());
        entries.add(0, Map.entry("info.json", info.toString().getBytes(StandardCharsets.UTF_8)));
        try (ZipOutputStream zip = new ZipOutputStream(out, ZIP_PASSWORD.toCharArray())) {
            for (Map.Entry<String, byte[]> e : entries) {
                ZipParameters params = new ZipParameters();
                params.setEncryptFiles(true);
                params.setEncryptionMethod(EncryptionMethod.AES);
                params.setFileNameInZip(e.getKey());
                zip.putNextEntry(params);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String fullName(Plugin p) {
        return "plugin-" + p.name + "-" + p.version + ".zip";
    }

    private static String deltaName(Plugin p) {
        return "plugin-" + p.name + "-" + p.previous + "-" + p.version + (p.deltaType == 3 ? ".patch" : ".zip");
    }

    static String md5(byte[] data) {
        return BankServer.hex(BankServer.digest("MD5", data));
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
