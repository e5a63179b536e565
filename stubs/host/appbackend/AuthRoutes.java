// Part of the app backend stand-in (AppBackend): the UAA login endpoints (SMS codes and tokens).
package appbackend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class AuthRoutes {
    AuthRoutes(AppBackend b) {
        // password checked, then a code is sent to the user's phone
        b.open("POST", "/uaa/login-psms-code", call -> {
            JsonObject body = call.json();
            AppBackend.User user = b.users.get(String.valueOf(Call.str(body, "username")));
            if (user == null || !user.passwordSha256.equals(Call.str(body, "password"))) {
                call.reply(400, Call.error("bad username or password"));
                return;
            }
            b.sendCode(user);
            call.reply(200, null);
        });
        // a code sent to a mobile number (bare query: /uaa/login-sms-code?13800000000, or phone=...)
        b.open("GET", "/uaa/login-sms-code", call -> {
            String q = call.query();
            String phone = q.contains("=") ? q.substring(q.indexOf('=') + 1) : q;
            AppBackend.User user = b.find(phone);
            if (user == null || !phone.equals(user.mobile)) {
                call.reply(400, Call.error("unknown mobile number"));
                return;
            }
            b.sendCode(user);
            call.reply(200, new JsonObject());
        });
        b.open("POST", "/auth/login-sms", call -> {
            JsonObject body = call.json();
            AppBackend.User user = b.find(Call.str(body, "username"));
            if (user == null || !b.useCode(user, Call.str(body, "code"))) {
                call.reply(401, Call.error("bad or used code"));
                return;
            }
            call.reply(200, tokens(b, user));
        });
        b.open("POST", "/auth/login", call -> {
            JsonObject body = call.json();
            AppBackend.User user = b.users.get(String.valueOf(Call.str(body, "username")));
            if (user == null || !user.passwordSha256.equals(Call.str(body, "password"))) {
                call.reply(401, Call.error("bad username or password"));
                return;
            }
            call.reply(200, tokens(b, user));
        });
    }

    /** OAuth2 access token JSON (as the UAA gateway returns it). */
    private static Map<String, Object> tokens(AppBackend b, AppBackend.User user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", b.newToken(b.accessTokens, user));
        m.put("token_type", "bearer");
        m.put("refresh_token", b.newToken(b.refreshTokens, user));
        m.put("expires_in", b.tokenSeconds);
        m.put("scope", "openid");
        return m;
    }
}
