// Part of the app backend stand-in (AppBackend): the logged-in user's account and its password.
package appbackend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class AccountRoutes {
    AccountRoutes(AppBackend b) {
        b.secured("GET", "/uaa/api/account", call -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("login", call.user.username);
            m.put("name", call.user.name);
            m.put("mobile", call.user.mobile);
            call.reply(200, m);
        });
        // {currentPassword,newPassword} as SHA-256 hex: an empty 200 on success, 400 with a message otherwise
        b.secured("POST", "/uaa/api/account/change-password", call -> {
            JsonObject body = call.json();
            String newPassword = Call.str(body, "newPassword");
            if (!call.user.passwordSha256.equals(Call.str(body, "currentPassword"))) {
                call.reply(400, Call.error("Incorrect password"));
            } else if (newPassword == null || !newPassword.matches("[0-9a-f]{64}")) {
                call.reply(400, Call.error("newPassword must be SHA-256 hex"));
            } else {
                call.user.passwordSha256 = newPassword;
                call.reply(200, null);
            }
        });
    }
}
