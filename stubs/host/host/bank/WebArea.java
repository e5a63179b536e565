/*
 * Bank backend stand-in, web area (firefly's pages, secure edits and PassGuard input). Pages are stored files, served
 * under /files/ (putFile("home.html", ...); firefly's FwConstants.sHostUrl = url() + "/files").
 *  - customTransId, plain (FireflySafeEditText.init): body {"sceneId"}; answers the scene's keyboard settings the
 *    operator put (putScene) and a new serial {"jnlno","data":{settings}}; an unknown scene is EBK404.
 *  - checkPassword, plain, logged in: body {"password": PassGuard output}; the output is opened with the session's
 *    passguard random (AES-256 with SHA-256(random) as its key, Base64, as the PassGuard stand-in makes it) and compared
 *    with the user's password: {"match":true|false}; a text that can't be opened is EBK400.
 */
package host.bank;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class WebArea implements BankServer.Area {
    private final Map<String, JSONObject> scenes = new ConcurrentHashMap<>();

    public WebArea putScene(String sceneId, JSONObject settings) {
        scenes.put(sceneId, settings);
        return this;
    }

    @Override
    public void install(BankServer server) {
        server.register("customTransId", false, call -> {
            String sceneId = call.json().optString("sceneId");
            JSONObject settings = scenes.get(sceneId);
            if (settings == null) {
                throw new BankServer.BankError("EBK404", "unknown scene " + sceneId);
            }
            return new JSONObject().put("jnlno", BankServer.randomChars(20)).put("data", settings);
        });
        server.register("checkPassword", false, call -> {
            BankServer.Session session = call.loggedIn();
            String typed;
            try {
                byte[] key = BankServer.digest("SHA-256", session.passguard.getBytes(StandardCharsets.UTF_8));
                typed = BankServer.aes(Cipher.DECRYPT_MODE, call.json().getString("password"), key);
            } catch (Exception e) {
                throw new BankServer.BankError("EBK400", "cannot open the password");
            }
            String hash = BankServer.hex(BankServer.digest("SHA-256", typed.getBytes(StandardCharsets.UTF_8)));
            return new JSONObject().put("match", server.users.get(session.user)[0].equals(hash));
        });
    }
}
