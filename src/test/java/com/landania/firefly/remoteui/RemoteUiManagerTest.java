package com.landania.firefly.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landania.firefly.login.LoginManager;
import com.landania.firefly.network.TeslaResponseWithJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.bank.BankServer;
import host.bank.RemoteUiArea;

@RunWith(RobolectricTestRunner.class)
public class RemoteUiManagerTest {
    /**
     * One area per test, shared by every BankServer the test creates, so later servers see changes
     * such as a menu taken offline.
     */
    private final RemoteUiArea area = new RemoteUiArea();
    private BankServer bank;

    @After
    public void stop() {
        // Stops the last server; a test that stops one part way through replaces it before it
        // ends.
        bank.stop();
    }

    /**
     * Ids in list order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<RemoteMenu> menus) {
        List<String> ids = new ArrayList<>();
        for (RemoteMenu menu : menus) {
            ids.add(menu.getMenuId());
        }
        return ids;
    }

    /** Asset on first run, then the server's changes; stored in the four tables and reloaded at the next start. */
    @Test
    public void loadsAssetThenServerStoresAndReloads() throws Exception {
        bank = new BankServer(0, area);
        // menuName holds a JSON map from language to name; switchLanguage below is expected to
        // pick the matching entry.
        area.put("menus", new JSONObject().put("menuId", "loans").put("menuName", "{\"zh_CN\":\"贷款\",\"en_US\":\"Loans\"}")
                .put("menuStus", 1).put("urlType", 2).put("menuUrl", "https://bank.example/m/loans.html").put("menuSort", 3));
        // The tab lists its menus by id with a sort value; the expected order after loading is
        // transfer, accounts, loans.
        area.put("tabs", new JSONObject().put("id", "home").put("name", "Home").put("sort", 1).put("stus", 1)
                .put("menus", new JSONArray().put(new JSONObject().put("id", "transfer").put("sort", 1))
                        .put(new JSONObject().put("id", "accounts").put("sort", 2)).put(new JSONObject().put("id", "loans").put("sort", 3))));
        // The trailing count is expected back from getWidgetNewCount.
        area.putWidget(new JSONObject().put("widgetId", "fx").put("widgetName", "FX"), 1);
        RemoteUiTestSupport.Recorder first = new RemoteUiTestSupport.Recorder();
        Application app = RemoteUiTestSupport.start(bank, first);
        // The asset model is reported first, with four menus, then the server's update adds loans
        // and finish ends the run.
        assertEquals(Arrays.asList("update[balance, transfer, accounts, statement]",
                "localSuc[balance, transfer, accounts, statement]", "localFinish",
                "update[balance, transfer, accounts, statement, loans]", "finish[balance, transfer, accounts, statement, loans]"),
                first.events);
        RemoteUiManager manager = RemoteUiManager.getInstance(app);
        assertEquals(Arrays.asList("transfer", "accounts", "loans"), manager.getAllTabs().get(0).menus);
        assertEquals("fx", manager.getWidgets().get(0).widgetId);
        assertEquals(1, manager.getWidgetNewCount());

        // the load thread writes the tables after its last message
        RemoteUiTestSupport.await(() -> ids(new RemoteMenuDbHandler(app, "en_US").query()).contains("loans"));
        assertEquals(2, new RemoteTabDbHandler(app, "en_US").query().size());
        assertEquals(2, new RemoteBannerDbHandler(app, "en_US").query().size());
        assertEquals("fx", new WidgetDbHandler(app).query().get(0).widgetId);

        // next start, the bank unreachable: the model comes from the tables, then the error
        area.takeOffline("loans");
        // With the bank down, the second start must build the model from the tables alone and then
        // report the error.
        bank.stop();
        RemoteUiTestSupport.Recorder second = new RemoteUiTestSupport.Recorder();
        manager = RemoteUiManager.getInstance(RemoteUiTestSupport.start(bank, second));
        // Same order as the first start: update, localSuc, localFinish, then the error at index 3
        // instead of the server's update.
        assertEquals("localSuc[balance, transfer, accounts, statement, loans]", second.events.get(1));
        assertEquals("error 100005", second.events.get(3));
        assertEquals("Loans", manager.getMenu("loans").getMenuName());

        // Switching language re-reads names from the stored maps and fires another update, event
        // 4.
        manager.switchLanguage("zh_CN");
        assertEquals("贷款", manager.getMenu("loans").getMenuName());
        assertEquals("余额", manager.getMenu("balance").getMenuName());
        assertEquals("我的", manager.getAllTabs().get(1).name);
        assertEquals("update[balance, transfer, accounts, statement, loans]", second.events.get(4));

        // bank back: the menu it took offline leaves the model and the table
        bank = new BankServer(0, area);
        RemoteUiTestSupport.Recorder third = new RemoteUiTestSupport.Recorder();
        manager = RemoteUiManager.getInstance(RemoteUiTestSupport.start(bank, third));
        // Event 4 is the finish after the three local events and the server's update; loans is
        // gone from the ids.
        assertEquals("finish[balance, transfer, accounts, statement]", third.events.get(4));
        assertNull(manager.getMenu("loans"));
    }

    /** A logged-in user's private menus, fetched encrypted, join the model and their tab. */
    @Test
    public void privateMenusAfterLogin() throws Exception {
        bank = new BankServer(0, area);
        bank.addUser("alice", "alice-pass", "Alice Example");
        // The private menu is tied to the user and to tab "mine", which is expected at index 1 of
        // getAllTabs.
        area.putPrivateMenu("alice", "mine", 5, new JSONObject().put("menuId", "vip").put("menuName", "VIP desk")
                .put("menuStus", 1).put("urlType", 2).put("menuUrl", "https://bank.example/m/vip.html"));
        RemoteUiTestSupport.Recorder recorder = new RemoteUiTestSupport.Recorder();
        Application app = RemoteUiTestSupport.start(bank, recorder);
        RemoteUiManager manager = RemoteUiManager.getInstance(app);

        // Before login there is no session key, so this request is expected to end in error 200.
        manager.getPrivateMenus(RemoteUiArea.PRIVATE_TRANS_ID); // no session key yet: refused
        // Start left five events, so the sixth is this call's answer.
        RemoteUiTestSupport.await(() -> recorder.events.size() == 6);
        assertEquals("error 200", recorder.events.get(5));

        AtomicReference<TeslaResponseWithJson> login = new AtomicReference<>();
        // Login stores the session key that the next private-menu request uses.
        LoginManager.getInstance(app).login(bank.url() + "/tesla", "getRandom", "login",
                new JSONObject().put("loginName", "alice").put("password", "alice-pass").toString(), login::set);
        RemoteUiTestSupport.await(() -> login.get() != null);
        assertTrue(login.get().isSuccess());
        manager.getPrivateMenus(RemoteUiArea.PRIVATE_TRANS_ID);
        // Two more events are expected: an update and a finish whose ids include vip.
        RemoteUiTestSupport.await(() -> recorder.events.size() == 8);
        assertTrue(recorder.events.get(7), recorder.events.get(7).startsWith("finish[") && recorder.events.get(7).contains("vip"));
        assertEquals("VIP desk", manager.getMenu("vip").getMenuName());
        // Tab 1's menus become just the private one.
        assertEquals(Arrays.asList("vip"), manager.getAllTabs().get(1).menus);
    }

    /** Queries of the loaded model. */
    @Test
    public void queriesTheModel() throws Exception {
        bank = new BankServer(0, area);
        area.putWidget(new JSONObject().put("widgetId", "rates").put("widgetName", "Rates today"), 2);
        RemoteUiManager m = RemoteUiManager.getInstance(RemoteUiTestSupport.start(bank, new RemoteUiTestSupport.Recorder()));
        // getMenu is expected to search child menus as well as top-level ones.
        assertEquals("Balance", m.getMenu("balance").getMenuName()); // a child, found under its parent
        assertNull(m.getMenu("lottery")); // offline
        assertEquals(Arrays.asList("balance", "statement"), ids(m.getMenu("accounts").getChildMenus()));
        assertEquals(Arrays.asList("balance", "statement"), ids(m.getChildMenuList("accounts")));
        // Unknown or offline ids are dropped, and the rest keep the requested order.
        assertEquals(Arrays.asList("transfer", "balance"), ids(m.getMenuList(Arrays.asList("transfer", "lottery", "balance"))));
        // Statement is expected for code 3201 and not for 1100; transfer, with no area, matches
        // any code.
        assertEquals("statement", m.getMenu("statement", "3201").getMenuId());
        assertNull(m.getMenu("statement", "1100"));
        assertEquals("transfer", m.getMenu("transfer", "1100").getMenuId()); // no area: everywhere

        assertEquals("home", m.getAllTabs().get(0).id);
        Map<String, List<RemoteMenu>> groups = m.getMenuGroupMap(m.getAllTabs().get(1).menuGroupMap);
        assertEquals(Arrays.asList("balance", "statement"), ids(groups.get("money")));
        assertEquals(Arrays.asList("transfer"), ids(groups.get("pay")));
        List<RemoteBanner> banners = m.getBannerList(m.getAllTabs().get(0).banners);
        assertEquals(Arrays.asList("spring", "to-transfer"), Arrays.asList(banners.get(0).id, banners.get(1).id));
        assertEquals("Spring offer", m.getBanner("spring").title);
        // Static lookup; these are the same three menus that componentFragmentsBuildSections
        // shows.
        assertEquals(Arrays.asList("transfer", "accounts", "balance"), RemoteUiManager.getMenusByComponentId("GridViewComponent"));
        assertEquals("Rates today", m.getWidgets().get(0).widgetName);
        assertEquals(2, m.getWidgetNewCount());
        // Image names resolve against the bank's /files path.
        assertEquals(bank.url() + "/files/transfer.png", m.genRemoteMenuImgUrl("transfer.png"));
    }
}
