/*
 * Bank backend stand-in, remote-UI area (what firefly's RemoteUiManager loads: tabs, menus, banners, widgets).
 *  - remoteUi, plain: body {"loadTime","widgetUpdateTime",..}; answers {"timestamp", "menus", "whiteMenus", "banners",
 *    "tabs"} with the items changed after loadTime (a menu taken offline is sent with menuStus 0), and "widgets"
 *    {"widgetData","widgetNewCount","widgetUpdateTime"} when they changed after widgetUpdateTime.
 *  - privateMenus, encrypted, logged in: the user's own menus and the tab entries that place them.
 *  - menu icons are files of the server (GET /files/NAME): the caller's imageUrl is url() + "/files".
 * Times are yyyyMMddHHmmss, one second apart at least, so that each change is newer than the last answer.
 */
package host.bank;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteUiArea implements BankServer.Area {
    public static final String TRANS_ID = "remoteUi";
    public static final String PRIVATE_TRANS_ID = "privateMenus";

    private final Map<String, Map<String, JSONObject>> items = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> privateMenus = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONArray>> privateTabs = new LinkedHashMap<>();
    private final Map<String, JSONObject> widgets = new LinkedHashMap<>();
    private String widgetTime = "00000000000000";
    private int widgetNewCount;
    private long clock;

    public RemoteUiArea() {
        for (String kind : new String[]{"menus", "whiteMenus", "banners", "tabs"}) {
            items.put(kind, new LinkedHashMap<>());
        }
    }

    @Override
    public void install(BankServer server) {
        server.register(TRANS_ID, false, call -> changes(call.json()));
        server.register(PRIVATE_TRANS_ID, true, call -> {
            String user = call.loggedIn().user;
            synchronized (this) {
                JSONArray tabs = new JSONArray();
                for (Map.Entry<String, JSONArray> tab : privateTabs.getOrDefault(user, Map.of()).entrySet()) {
                    tabs.put(new JSONObject().put("id", tab.getKey()).put("menus", tab.getValue()));
                }
                return new JSONObject().put("menus", new JSONArray(privateMenus.getOrDefault(user, Map.of()).values()))
                        .put("tabs", tabs);
            }
        });
    }

    /** Adds or changes an item; kind is "menus", "whiteMenus", "banners" or "tabs" (key menuId, else id). */
    public synchronized void put(String kind, JSONObject item) throws Exception {
        String id = item.has("menuId") ? item.getString("menuId") : item.getString("id");
        items.get(kind).put(id, copy(item).put("changed", tick()));
    }

    /** Takes a menu offline: it is sent once more with menuStus 0. */
    public synchronized void takeOffline(String menuId) throws Exception {
        JSONObject menu = items.get("menus").get(menuId);
        put("menus", copy(menu).put("menuStus", 0));
    }

    public synchronized void putWidget(JSONObject widget, int newCount) throws Exception {
        widgets.put(widget.getString("widgetId"), widget);
        widgetNewCount = newCount;
        widgetTime = tick();
    }

    /** A menu only this user gets, placed in the tab tabId at the given sort. */
    public synchronized void putPrivateMenu(String user, String tabId, int sort, JSONObject menu) throws Exception {
        privateMenus.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(menu.getString("menuId"), menu);
        privateTabs.computeIfAbsent(user, u -> new LinkedHashMap<>())
                .computeIfAbsent(tabId, t -> new JSONArray())
                .put(new JSONObject().put("id", menu.getString("menuId")).put("sort", sort));
    }

    private synchronized JSONObject changes(JSONObject request) throws Exception {
        String loadTime = request.optString("loadTime", "00000000000000");
        JSONObject out = new JSONObject().put("timestamp", stamp(clock));
        for (Map.Entry<String, Map<String, JSONObject>> kind : items.entrySet()) {
            JSONArray changed = new JSONArray();
            for (JSONObject item : kind.getValue().values()) {
                if (item.getString("changed").compareTo(loadTime) > 0) {
                    JSONObject sent = copy(item);
                    sent.remove("changed");
                    changed.put(sent);
                }
            }
            out.put(kind.getKey(), changed);
        }
        if (widgetTime.compareTo(request.optString("widgetUpdateTime", "00000000000000")) > 0) {
            out.put("widgets", new JSONObject().put("widgetData", new JSONArray(widgets.values()))
                    .put("widgetNewCount", widgetNewCount).put("widgetUpdateTime", widgetTime));
        }
        return out;
    }

    private static JSONObject copy(JSONObject item) throws Exception {
        return new JSONObject(item.toString());
    }

    private String tick() {
        clock = Math.max(System.currentTimeMillis() / 1000 * 1000, clock + 1000);
        return stamp(clock);
    }

    private static String stamp(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }
}
