// Part of the app backend stand-in (AppBackend): one HTTP request and its reply, JSON in and out.
package appbackend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class Call {
    private static final Gson GSON = new Gson();
    public final HttpExchange exchange;
    /** The caller, set for secured endpoints. */
    public AppBackend.User user;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
    }

    /** The request body as a JSON object (empty when there is none). */
    public JsonObject json() throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A string field of a JSON body, or null. */
    public static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** The raw query string (e.g. "13800000000" for a bare name), or "". */
    public String query() {
        String q = exchange.getRequestURI().getRawQuery();
        return q == null ? "" : q;
    }

    public String cookie(String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    public static Map<String, String> error(String message) {
        return Collections.singletonMap("message", message);
    }

    /** Replies with status and a JSON body (none when body is null). */
    public void reply(int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
