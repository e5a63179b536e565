/*
 * Stand-in for the bank backend that the firefly framework talks to (the bank's own server can't be had here).
 * Plain HTTP on 127.0.0.1, plus one HTTPS port whose certificate is made for the run by the JDK's keytool
 * (for the certificate pinning of firefly's SecureX509TrustManager). Endpoints:
 *  - POST /tesla   the JSON envelope {"request":{"header":{..,"transId"},"body":..}}, answered
 *                  {"code":"AAAAAA"|error,"msg","response"}. Trans-ids come from a registry filled by areas
 *                  (one class per area, see Area; SessionArea has key agreement and login). An encrypted trans-id
 *                  has its body and its response in AES with the session key (session = cookie BKSESSION).
 *                  GET /tesla/TRANSID?k=v runs the same trans-id with the query as its body (a page's ajax GET).
 *  - GET  /files/NAME   a stored file, with Range (206) and Content-MD5 (hex);  POST /upload  multipart, stored
 *                  under /files/ and reported;  GET|POST /echo and /echo.xml  report the request they got.
 * Run alone: java ... host.bank.BankServer [port [httpsPort]] (or -Dport= -DhttpsPort=)
 */
package host.bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BankServer {
    public static final String OK = "AAAAAA";
    static final String COOKIE = "BKSESSION";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One trans-id's work: returns the "response" value (JSONObject, JSONArray or String); BankError = error reply. */
    public interface Trans {
        Object handle(Call call) throws Exception;
    }

    /** A group of trans-ids; later areas add theirs with register(...) and are listed in main(). */
    public interface Area {
        void install(BankServer server);
    }

    public static class BankError extends Exception {
        final String code;

        public BankError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The key agreement's result, kept per cookie. */
    public static class Session {
        public final String id = token();
        public byte[] key;
        public String passguard;
        public String user;
    }

    public static class Call {
        public final String transId;
        public final JSONObject header;
        /** The body as sent (String or JSONObject), decrypted for an encrypted trans-id. */
        public final Object body;
        public Session session;
        final HttpExchange exchange;

        Call(String transId, JSONObject header, Object body, Session session, HttpExchange exchange) {
            this.transId = transId;
            this.header = header;
            this.body = body;
            this.session = session;
            this.exchange = exchange;
        }

        public JSONObject json() throws Exception {
            return body instanceof JSONObject ? (JSONObject) body : new JSONObject(String.valueOf(body));
        }

        /** Gives the call a (new) session and sends its cookie. */
        public Session newSession(BankServer server) {
            session = new Session();
            server.sessions.put(session.id, session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/; HttpOnly");
            return session;
        }

        public Session loggedIn() throws BankError {
            if (session == null || session.user == null) {
                throw new BankError("EBK401", "not logged in");
            }
            return session;
        }
    }

    private final Map<String, Trans> trans = new ConcurrentHashMap<>();
    private final Set<String> encrypted = ConcurrentHashMap.newKeySet();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final HttpServer http;
    private HttpsServer https;
    private X509Certificate certificate;

    public BankServer(int port, Area... areas) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route(http);
        http.start();
        new SessionArea().install(this);
        for (Area area : areas) {
            area.install(this);
        }
    }

    public void register(String transId, boolean isEncrypted, Trans handler) {
        trans.put(transId, handler);
        if (isEncrypted) {
            encrypted.add(transId);
        }
    }

    public void addUser(String loginName, String password, String name) {
        users.put(loginName, new String[]{hex(digest("SHA-256", password.getBytes(StandardCharsets.UTF_8))), name});
    }

    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the HTTPS port with a certificate for 127.0.0.1 made now; returns its base URL. */
    public synchronized String startHttps(int port) throws Exception {
        if (https == null) {
            File dir = java.nio.file.Files.createTempDirectory("bank-tls").toFile();
            File store = new File(dir, "server.p12");
            char[] pass = "changeit".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "bank", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            certificate = (X509Certificate) ks.getCertificate("bank");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            route(https);
            https.start();
        }
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** The HTTPS certificate (to pin its signature). */
    public X509Certificate certificate() {
        return certificate;
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    private void route(HttpServer server) {
        server.createContext("/tesla", ex -> serve(ex, () -> tesla(ex)));
        server.createContext("/files/", ex -> serve(ex, () -> download(ex)));
        server.createContext("/upload", ex -> serve(ex, () -> upload(ex)));
        server.createContext("/echo", ex -> serve(ex, () -> echo(ex)));
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void serve(HttpExchange ex, Work work) {
        try {
            work.run();
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private void tesla(HttpExchange ex) throws Exception {
        JSONObject out = new JSONObject();
        String code = OK;
        String msg = "success";
        Object response = "";
        try {
            boolean get = "GET".equals(ex.getRequestMethod());
            String path = ex.getRequestURI().getPath();
            JSONObject request = get ? new JSONObject().put("body", form(ex.getRequestURI().getRawQuery()))
                    .put("header", new JSONObject().put("transId", path.substring(path.lastIndexOf('/') + 1)))
                    : new JSONObject(new String(read(ex), StandardCharsets.UTF_8)).getJSONObject("request");
            JSONObject header = request.getJSONObject("header");
            String transId = header.optString("transId");
            Trans handler = trans.get(transId);
            if (handler == null) {
                throw new BankError("EBK404", "unknown transId " + transId);
            }
            Session session = sessions.get(cookie(ex));
            Object body = request.opt("body");
            boolean isEncrypted = encrypted.contains(transId);
            if (isEncrypted && !get) {
                if (session == null || session.key == null) {
                    throw new BankError("EBK402", "no session key");
                }
                try {
                    body = aes(Cipher.DECRYPT_MODE, (String) body, session.key);
                } catch (Exception e) {
                    throw new BankError("EBK400", "cannot decrypt body");
                }
            }
            Call call = new Call(transId, header, body, session, ex);
            response = handler.handle(call);
            if (isEncrypted && call.session != null && call.session.key != null) {
                response = aes(Cipher.ENCRYPT_MODE, String.valueOf(response), call.session.key);
            }
        } catch (BankError e) {
            code = e.code;
            msg = e.getMessage();
        }
        out.put("code", code).put("msg", msg).put("response", response == null ? "" : response);
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        byte[] file = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (file == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        ex.getResponseHeaders().add("Content-MD5", hex(digest("MD5", file)));
        if (from > 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(file, Math.min(from, file.length), file.length);
        send(ex, from > 0 ? 206 : 200, "application/octet-stream", part);
    }

    /** multipart/form-data: file parts are stored, text fields reported. */
    private void upload(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            send(ex, 400, "text/plain", "multipart expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = read(ex);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        JSONArray stored = new JSONArray();
        JSONObject fields = new JSONObject();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String field = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName == null) {
                fields.put(field, new String(content, StandardCharsets.UTF_8));
            } else {
                files.put(fileName, content);
                stored.put(new JSONObject().put("field", field).put("name", fileName).put("size", content.length)
                        .put("md5", hex(digest("MD5", content))));
            }
        }
        JSONObject out = new JSONObject().put("code", OK).put("files", stored).put("fields", fields);
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** Reports the request: method, query and form fields, JSON or text body; as XML under /echo.xml. */
    private void echo(HttpExchange ex) throws Exception {
        JSONObject out = new JSONObject().put("method", ex.getRequestMethod());
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(read(ex), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        out.put("query", form(query));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            out.put("form", form(body));
        } else if (type.startsWith("application/json")) {
            out.put("json", new JSONObject(body));
        } else if (!body.isEmpty()) {
            out.put("text", body);
        }
        if (ex.getRequestURI().getPath().endsWith(".xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<echo>\n");
            for (String key : new java.util.TreeSet<>(out.keySet())) {
                xml.append("  <").append(key).append('>').append(out.get(key)).append("</").append(key).append(">\n");
            }
            send(ex, 200, "text/xml; charset=utf-8", xml.append("</echo>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject form(String encoded) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return new JSONObject(map);
    }

    private static String cookie(HttpExchange ex) {
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String c : line.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && COOKIE.equals(kv[0])) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** AES/ECB/PKCS5 with Base64 text, as the client's AESSecurity (16-byte key AES-128, 32-byte key AES-256). */
    public static String aes(int mode, String text, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String token() {
        return randomChars(24);
    }

    static String randomChars(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        PluginArea plugins = new PluginArea();
        ContentArea content = new ContentArea();
        BankServer server = new BankServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 0),
                plugins, content, new RemoteUiArea(), new WebArea());
        plugins.samples();
        content.samples();
        String httpsUrl = server.startHttps(args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("httpsPort", 0));
        plugins.sign(hex(server.certificate().getSignature()), true);
        server.addUser("alice", "alice-pass", "Alice Example");
        byte[] sample = new byte[64 * 1024];
        new java.util.Random(1).nextBytes(sample);
        server.putFile("sample.bin", sample);
        System.out.println("bank server: " + server.url() + "/tesla (HTTPS " + httpsUrl + "/tesla); user alice/alice-pass; "
                + "file " + server.url() + "/files/sample.bin md5 " + hex(digest("MD5", sample))
                + "; HTTPS certificate signature (to pin): " + hex(server.certificate().getSignature())
                + "; plugin home " + server.url() + "/home/index.html, splash images (splashImages), banners (banner)");
    }
}
