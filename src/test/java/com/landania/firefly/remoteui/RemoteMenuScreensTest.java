package com.landania.firefly.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.landania.firefly.activity.RemoteMenuListViewActivity;
import com.landania.firefly.data.JumpWebData;
import com.landania.firefly.fragment.ComponentFragment;
import com.landania.firefly.fragment.FwRemoteUiBaseFragment;
import com.landania.firefly.fragment.GridViewFragment;
import com.landania.firefly.fragment.LinearComponentFragment;
import com.landania.firefly.fragment.ListViewFragment;
import com.landania.firefly.view.ScrollGridView;
import com.landania.firefly.webview.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.bank.BankServer;
import host.bank.RemoteUiArea;

/**
 * Every test starts its own bank and a fresh remote UI, then stops the bank, so no test depends on
 * menus another one loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMenuScreensTest {
    private BankServer bank;
    private Application app;
    private RemoteUiManager manager;

    @Before
    public void start() throws Exception {
        // Created first because RemoteUiTestSupport.start points the remote UI at bank.url() and
        // waits for the first load to end.
        bank = new BankServer(0, new RemoteUiArea());
        app = RemoteUiTestSupport.start(bank, new RemoteUiTestSupport.Recorder());
        // Taken only after start, which clears the previous singleton; an instance taken earlier
        // would be a stale one.
        manager = RemoteUiManager.getInstance(app);
    }

    @After
    public void stop() {
        bank.stop();
    }

    /** The framework's own RemoteMenuBaseActivity, showing a menu's children. */
    private RemoteMenuListViewActivity host(String menuId) {
        // The menu travels as a Parcelable extra under "remote_menu", the same key native screens
        // receive in jumpNavigates.
        Intent intent = new Intent(app, RemoteMenuListViewActivity.class).putExtra("remote_menu", manager.getMenu(menuId));
        // setup() runs create, start and resume, so the fragment container exists before show()
        // replaces into it.
        return Robolectric.buildActivity(RemoteMenuListViewActivity.class, intent).setup().get();
    }

    private static <T extends Fragment> T show(RemoteMenuListViewActivity host, T fragment) {
        // commitNow makes the fragment's view exist on return; idling the looper then runs posted
        // work such as adapter updates.
        host.getSupportFragmentManager().beginTransaction().replace(com.landania.firefly.R.id.fw_menu_list_container, fragment).commitNow();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Reads only attached child views, so these assertions assume every row fits on screen.
     */
    private static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // TextViews with empty text fall through and are skipped, so blank labels never shift the
        // expected lists.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void tap(AdapterView<?> list, int position) {
        // The position doubles as the id, and the child at that index is taken as the row, which
        // holds only while the list is unscrolled.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private Intent next(RemoteMenuListViewActivity host) {
        // Each call consumes one started intent, so the checks must follow the order of the jumps.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** A tab's menus in the grid and list fragments, icons from the disk cache, a tap to the listener or a jump. */
    @Test
    public void gridAndListFragmentsShowMenus() throws Exception {
        RemoteMenuListViewActivity host = host("accounts");
        GridViewFragment grid = new GridViewFragment();
        // Tab 0 of the default area; its grid is expected to list Transfer and then Accounts.
        grid.init(app, manager.getAllTabs().get(0));
        AdapterView<?> gridView = show(host, grid).getView().findViewById(com.landania.firefly.R.id.gv_remotemenu);
        assertEquals(List.of("Transfer", "Accounts"), texts(gridView));
        ImageView icon = gridView.getChildAt(0).findViewById(com.landania.firefly.R.id.bar_image);
        // The icon arrives after the row is shown, so this polls the main looper until a bitmap is
        // set.
        RemoteUiTestSupport.await(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // transfer.png, seeded from the assets
        // Transfer is a web menu, so a tap in the grid starts a web screen carrying JumpWebData.
        tap(gridView, 0);
        assertEquals("https://bank.example/m/transfer.html",
                next(host).<JumpWebData>getParcelableExtra("jump_web_data").url);

        List<RemoteMenu> tapped = new ArrayList<>();
        // The layouts with and without images must show the same rows and route taps the same way.
        for (boolean withImages : new boolean[]{true, false}) {
            ListViewFragment list = new ListViewFragment();
            // The listener collects the tapped menu instead of jumping, so no activity starts
            // here.
            list.init(manager.getMenu("accounts").getChildMenus(), tapped::add, withImages);
            AdapterView<?> listView = show(host, list).getView().findViewById(com.landania.firefly.R.id.lv_remotemenu);
            assertEquals(List.of("Balance", "Statement"), texts(listView));
            // Position 1 is Statement; each of the two passes adds it once.
            tap(listView, 1);
        }
        assertEquals(List.of(manager.getMenu("statement"), manager.getMenu("statement")), tapped);
    }

    /** Web menus and banners open the WebviewActivity, template menus their native screen, a parent its sub-menu list. */
    @Test
    public void jumpNavigates() throws Exception {
        RemoteMenuListViewActivity host = host("accounts");
        // Balance is a template menu: the expected target is a native function screen carrying the
        // menu, not a web page.
        RemoteUiJump.jump(host, manager.getMenu("balance"));
        Intent nativeScreen = next(host);
        assertEquals("com.obnoza.client.work.function.FunctionActivity", nativeScreen.getComponent().getClassName());
        // This type extra tells the native screen that its extra holds a menu.
        assertEquals("remote_menu", nativeScreen.getStringExtra("remote_ui_type"));
        assertEquals("balance", nativeScreen.<RemoteMenu>getParcelableExtra("remote_menu").getMenuId());

        RemoteUiJump.jump(host, manager.getBanner("spring"));
        Intent web = next(host);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://bank.example/m/spring.html", web.<JumpWebData>getParcelableExtra("jump_web_data").url);
        // Without an activity to start from, the intent must carry FLAG_ACTIVITY_NEW_TASK, as
        // asserted below.
        RemoteUiJump.jump(app, manager.getBanner("to-transfer")); // banner to a menu, from a non-activity context
        // Started on the application rather than the host, so it is read from the application's
        // shadow.
        Intent toMenu = shadowOf(app).getNextStartedActivity();
        // The banner targets Transfer, a web menu, so the menu's title arrives in JumpWebData.
        assertEquals("Transfer", toMenu.<JumpWebData>getParcelableExtra("jump_web_data").title);
        assertTrue((toMenu.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Accounts has children, so the jump opens another menu list instead of a screen.
        RemoteUiJump.jump(host, manager.getMenu("accounts"));
        Intent sub = next(host);
        assertEquals(RemoteMenuListViewActivity.class.getName(), sub.getComponent().getClassName());
        // The started intent is replayed into a real activity to check that the list is rebuilt
        // from its extra alone.
        RemoteMenuListViewActivity subList = Robolectric.buildActivity(RemoteMenuListViewActivity.class, sub).setup().get();
        assertEquals("Accounts", subList.getTitle().toString());
        AdapterView<?> listView = subList.findViewById(com.landania.firefly.R.id.lv_remotemenu);
        assertEquals(List.of("Balance", "Statement"), texts(listView));
        tap(listView, 1);
        assertEquals("https://bank.example/m/statement.html",
                next(subList).<JumpWebData>getParcelableExtra("jump_web_data").url);
    }

    /** A tab's sections built by the section and component factories into a grid component. */
    @Test
    public void componentFragmentsBuildSections() throws Exception {
        RemoteMenuListViewActivity host = host("accounts");
        // Both component fragments must build the same sections from the same tab.
        for (FwRemoteUiBaseFragment fragment : new FwRemoteUiBaseFragment[]{new ComponentFragment(), new LinearComponentFragment()}) {
            fragment.init(app, manager.getAllTabs().get(0));
            ScrollGridView grid = show(host, fragment).getView().findViewById(com.landania.firefly.R.id.fw_gv_remotemenu);
            // Balance follows the tab's own two menus, added by the grid component.
            assertEquals(List.of("Transfer", "Accounts", "Balance"), texts(grid));
            // Position 2 is Balance, a template menu, so the jump carries the menu under
            // "remote_menu".
            tap(grid, 2);
            assertEquals("balance", next(host).<RemoteMenu>getParcelableExtra("remote_menu").getMenuId());
        }
    }
}
