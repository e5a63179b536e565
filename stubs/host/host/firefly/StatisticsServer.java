/*
 * Stand-in for the behaviour-statistics server that firefly's gd.tmd.UmsAgent posts to (its own server can't be had
 * here). A plain HTTP server on 127.0.0.1: every POST under /ums/ is stored (path and JSON body) and answered
 * {"flag":1}; GET /ums/list lists what was received, as a JSON array of {"path","body"} (bodies as received).
 * Run alone (README): host.firefly.StatisticsServer [port], or -Dport=PORT
 */
package host.firefly;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StatisticsServer {
    private final HttpServer server;
    private final List<String[]> received = new ArrayList<>();

    public StatisticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ums/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What was received so far: {path, body} pairs. */
    public synchronized List<String[]> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/ums/list")) {
            StringBuilder list = new StringBuilder("[");
            for (String[] r : received()) {
                list.append(list.length() > 1 ? "," : "").append("{\"path\":\"").append(r[0])
                        .append("\",\"body\":").append(r[1]).append('}');
            }
            reply = list.append(']').toString();
        } else if ("POST".equals(ex.getRequestMethod())) {
            String body = read(ex.getRequestBody());
            synchronized (this) {
                received.add(new String[]{path, body});
                notifyAll();
            }
            reply = "{\"flag\":1}";
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Waits up to timeoutMs until a POST to path has arrived; returns its body or null. */
    public synchronized String await(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String[] r : received) {
                if (r[0].equals(path)) {
                    return r[1];
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StatisticsServer s = new StatisticsServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 0));
        System.out.println("statistics stand-in listening on " + s.url() + " (GET " + s.url() + "/ums/list)");
    }
}
