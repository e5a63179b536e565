/*
 * Bank backend stand-in, session area: key agreement, login and the trans-ids of a logged-in user.
 *  - getRandom (strategy 1) / getRandomNew (strategy 2), plain: body = RSA({"ckey","flag"}) with the bank key
 *    (host.lorvatix.BankServerKey); response = AES(ckey)({"random","secRan"}), AES-128 for a 16-char ckey, else AES-256.
 *    flag "0" keeps the session key: strategy 1 ckey[0..len/2] + random, strategy 2 SHA-256(random + ckey).
 *  - login, encrypted: {"loginName","password"} checked against the stored users; success moves the session to a new
 *    cookie and answers {"loginName","name"}; else EBK001.
 *  - userInfo, encrypted, logged in: the user's data.   echo, plain: the header and body it got.
 */
package host.bank;

import host.lorvatix.BankServerKey;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SessionArea implements BankServer.Area {

    @Override
    public void install(BankServer server) {
        server.register("getRandom", false, call -> agree(server, call, false));
        server.register("getRandomNew", false, call -> agree(server, call, true));
        server.register("login", true, call -> login(server, call));
        server.register("userInfo", true, call -> {
            BankServer.Session session = call.loggedIn();
            String[] user = server.users.get(session.user);
            return new JSONObject().put("loginName", session.user).put("name", user[1]);
        });
        server.register("echo", false, call -> new JSONObject().put("header", call.header).put("body", call.body));
    }

    private static Object agree(BankServer server, BankServer.Call call, boolean strategy2) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(new String(BankServerKey.decrypt(String.valueOf(call.body)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new BankServer.BankError("EBK400", "cannot decrypt key request");
        }
        String ckey = request.getString("ckey");
        if (ckey.length() != 16 && ckey.length() != 32) {
            throw new BankServer.BankError("EBK400", "bad ckey");
        }
        String random = BankServer.randomChars(ckey.length() / 2);
        String secRan = BankServer.randomChars(16);
        BankServer.Session session = call.session != null ? call.session : call.newSession(server);
        if ("0".equals(request.optString("flag", "0"))) {
            session.key = strategy2
                    ? BankServer.digest("SHA-256", (random + ckey).getBytes(StandardCharsets.UTF_8))
                    : (ckey.substring(0, ckey.length() / 2) + random).getBytes(StandardCharsets.UTF_8);
            session.user = null;
        }
        session.passguard = secRan;
        String reply = new JSONObject().put("random", random).put("secRan", secRan).toString();
        return BankServer.aes(javax.crypto.Cipher.ENCRYPT_MODE, reply, ckey.getBytes(StandardCharsets.UTF_8));
    }

    private static Object login(BankServer server, BankServer.Call call) throws Exception {
        JSONObject params = call.json();
        String loginName = params.optString("loginName");
        String[] user = server.users.get(loginName);
        String hash = BankServer.hex(BankServer.digest("SHA-256", params.optString("password").getBytes(StandardCharsets.UTF_8)));
        if (user == null || !user[0].equals(hash)) {
            throw new BankServer.BankError("EBK001", "wrong login name or password");
        }
        BankServer.Session old = call.session;
        server.sessions.remove(old.id);
        BankServer.Session session = call.newSession(server);
        session.key = old.key;
        session.passguard = old.passguard;
        session.user = loginName;
        return new JSONObject().put("loginName", loginName).put("name", user[1]);
    }
}
