package com.landania.firefly.activity;

import android.os.Bundle;

import com.landania.firefly.R;
import com.landania.firefly.fragment.ListViewFragment;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.remoteui.RemoteUiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 子菜单列表页：列出菜单（extra "remote_menu"）的子菜单，点击后继续跳转
 */
public class RemoteMenuListViewActivity extends RemoteMenuBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fw_activity_remote_menu_list);
        RemoteMenu menu = getIntent().getParcelableExtra("remote_menu");
        List<RemoteMenu> children = null;
        if (menu != null) {
            setTitle(menu.getMenuName());
            // Children from RemoteUiManager take precedence. The children carried in the parcel
            // are used only when the manager returns none.
            children = RemoteUiManager.getInstance(this).getChildMenuList(menu.getMenuId());
            if (children == null || children.isEmpty()) {
                children = menu.getChildMenus();
            }
        }
        // On recreation the fragment manager restores the existing fragment; adding another here
        // would stack a second list.
        if (savedInstanceState == null) {
            ListViewFragment fragment = new ListViewFragment();
            // A missing extra or a menu with no children gives an empty list, never null.
            fragment.init(children != null ? children : new ArrayList<RemoteMenu>(), null, true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fw_menu_list_container, fragment).commit();
        }
    }
}
