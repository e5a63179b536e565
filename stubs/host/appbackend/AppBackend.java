// Stand-in for the app's backend (a JHipster-UAA-like gateway; the real one can't be had here): a small HTTP server
// on 127.0.0.1 with real state: users (SHA-256 hex passwords), SMS codes it issues and prints on its console (the SMS
// gateway's part), access/refresh tokens, and the access_token cookie check. Endpoints live in small route classes
// (AuthRoutes, AccountRoutes, ...) that register themselves here; later ones add their own class to ROUTES. An access
// token is good for tokenSeconds (-DtokenSeconds, default 1799, the expires_in it reports), then refused (401).
//   main: AppBackend [port] [--users FILE] [--user username:password:name:mobile]...   (port 0 = any free port;
//   -Dport, -Dusers, -Duser do the same, for mvn exec:java)
package appbackend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AppBackend {
    public static final String DEFAULT_USERS = "stubs/host/appbackend/users.txt";
    /** The route classes: each adds its endpoints in its constructor. */
    static final List<java.util.function.Consumer<AppBackend>> ROUTES = List.of(AuthRoutes::new, AccountRoutes::new);
    static final long CODE_VALID_MS = 5 * 60 * 1000;

    public static class User {
        public final String username;
        public volatile String passwordSha256;
        public final String name;
        public final String mobile;

        User(String username, String passwordSha256, String name, String mobile) {
            this.username = username;
            this.passwordSha256 = passwordSha256;
            this.name = name;
            this.mobile = mobile;
        }
    }

    static class Code {
        final String value;
        final long issuedAt = System.currentTimeMillis();
        boolean used;

        Code(String value) {
            this.value = value;
        }
    }

    public interface Handler {
        void handle(Call call) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** access token -> username, refresh token -> username */
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** token -> when it was issued; an access token is refused tokenSeconds after that (-DtokenSeconds, 1799) */
    final Map<String, Long> issuedAt = new ConcurrentHashMap<>();
    public volatile long tokenSeconds = Long.getLong("tokenSeconds", 1799);
    private final SecureRandom random = new SecureRandom();
    private volatile String lastCode;

    public AppBackend(int port, List<String> userLines) throws IOException {
        for (String line : userLines) {
            addUser(line);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "app-backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            Call call = new Call(exchange);
            try {
                String path = exchange.getRequestURI().getPath();
                Handler handler = routes.get(exchange.getRequestMethod() + " " + path);
                for (int i = path.lastIndexOf('/'); handler == null && i > 0; i = path.lastIndexOf('/', i - 1)) {
                    handler = routes.get(exchange.getRequestMethod() + " " + path.substring(0, i + 1) + "*");
                }
                if (handler == null) {
                    call.reply(404, Call.error("not found: " + path));
                } else {
                    handler.handle(call);
                }
            } catch (RuntimeException e) {
                call.reply(400, Call.error(String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
        for (java.util.function.Consumer<AppBackend> routeClass : ROUTES) {
            routeClass.accept(this);
        }
        server.start();
        System.out.println("app backend stand-in on " + url() + " with users " + users.keySet());
    }

    /** An endpoint anyone may call. path may end in "/*" (any rest). */
    public void open(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** An endpoint that accepts only a known access_token cookie (else 401); call.user is the caller. */
    public void secured(String method, String path, Handler handler) {
        open(method, path, call -> {
            String token = String.valueOf(call.cookie("access_token"));
            String username = accessTokens.get(token);
            if (username == null || !users.containsKey(username)) {
                call.reply(401, Call.error("no valid access_token cookie"));
                return;
            }
            if (System.currentTimeMillis() - issuedAt.get(token) > tokenSeconds * 1000) {
                call.reply(401, Call.error("access token expired"));
                return;
            }
            call.user = users.get(username);
            handler.handle(call);
        });
    }

    /** username:password:name:mobile (plain password; kept as its SHA-256 hex). */
    public void addUser(String line) {
        String[] f = line.trim().split(":", 4);
        if (f.length < 2 || f[0].isEmpty()) {
            throw new IllegalArgumentException("user must be username:password[:name:mobile], got " + line);
        }
        users.put(f[0], new User(f[0], sha256(f[1]), f.length > 2 ? f[2] : f[0], f.length > 3 ? f[3] : ""));
    }

    /** The user by username or by mobile number. */
    User find(String usernameOrMobile) {
        User u = users.get(String.valueOf(usernameOrMobile));
        if (u == null) {
            for (User x : users.values()) {
                if (!x.mobile.isEmpty() && x.mobile.equals(usernameOrMobile)) {
                    return x;
                }
            }
        }
        return u;
    }

    /** Issues a fresh 6-digit code for the user and "sends" it: prints it on the console. */
    void sendCode(User user) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(user.username, new Code(code));
        lastCode = code;
        System.out.println("[SMS to " + user.mobile + "] login code for " + user.username + ": " + code);
    }

    /** Takes the user's latest code if it matches, is unused and not expired. */
    boolean useCode(User user, String code) {
        Code c = codes.get(user.username);
        synchronized (this) {
            if (c == null || c.used || !c.value.equals(code) || System.currentTimeMillis() - c.issuedAt > CODE_VALID_MS) {
                return false;
            }
            c.used = true;
            return true;
        }
    }

    String newToken(Map<String, String> store, User user) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = hex(b);
        store.put(token, user.username);
        issuedAt.put(token, System.currentTimeMillis());
        return token;
    }

    /** The last code printed (what a person reads off the console). */
    public String lastCode() {
        return lastCode;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Users of the default file (stubs/host/appbackend/users.txt), skipping blank and # lines. */
    public static List<String> readUsers(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 0);
        List<String> users = new ArrayList<>();
        if (System.getProperty("user") != null) {
            users.add(System.getProperty("user"));
        }
        String usersFile = System.getProperty("users");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--users")) {
                usersFile = args[++i];
            } else if (args[i].equals("--user")) {
                users.add(args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        if (usersFile != null || users.isEmpty()) {
            users.addAll(readUsers(usersFile != null ? usersFile : DEFAULT_USERS));
        }
        new AppBackend(port, users);
    }
}
