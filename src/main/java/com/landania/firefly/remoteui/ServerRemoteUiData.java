/*
 * Plain holder for a list of remote menus, with no behaviour.
 */
package com.landania.firefly.remoteui;

import java.util.List;

public class ServerRemoteUiData {
    public List<RemoteMenu> menuList;
}
