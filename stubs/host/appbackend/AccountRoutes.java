// Part of the app backend stand-in (AppBackend): the logged-in user's account.
package appbackend;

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
    }
}
