/*
 * Opens the screen for a tapped banner or menu. A RemoteUiJumpInterface registered on AppManager
 * gets the first chance. Only when it is absent or returns false does this class route by type to
 * a web view, a native template activity or a sub-menu list, and then record a UmsAgent event with
 * the item's id. Every launch goes through Utility.startActivity, with FLAG_ACTIVITY_NEW_TASK
 * added when the context is not an Activity.
 */
package com.landania.firefly.remoteui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landania.firefly.AppManager;
import com.landania.firefly.activity.RemoteMenuListViewActivity;
import com.landania.firefly.data.JumpWebData;
import com.landania.firefly.gd.tmd.UmsAgent;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.Utility;
import com.landania.firefly.webview.WebviewActivity;

import java.util.HashMap;

public class RemoteUiJump {

    private static final String TAG = "RemoteUiJump";

    /**
     * Banner types: "1" opens banner.url in the web view, "2" treats banner.url as a UI template
     * key, and "3" treats banner.url as a menu id. Any other type opens nothing, but the event is
     * still recorded. When the registered interface handles the banner, no event is recorded here.
     */
    public static void jump(Context context, RemoteBanner banner) {
        if (context == null || banner == null || TextUtils.isEmpty(banner.type)) {
            return;
        }
        CMBCLog.d(TAG, "jump banner type is " + banner.type);
        if (null == AppManager.getInstance(context).getRemoteUiJumpInterface()
                || !AppManager.getInstance(context).getRemoteUiJumpInterface().jump(context, banner)) {
            if ("1".equals(banner.type)) {
                gotoWebviewActivity(context, banner);
            } else if ("2".equals(banner.type)) {
                gotoNative(context, banner);
            } else if ("3".equals(banner.type)) {
                // The menu is routed through jump(Context, RemoteMenu), so a type 3 banner records
                // both the menu's event and the banner's event.
                gotoMenu(context, banner.url);
            }
            UmsAgent.onEvent(context, banner.id);
        }
    }

    public static void jump(Context context, RemoteMenu menu) {
        if (context == null || menu == null) {
            return;
        }
        if (null == AppManager.getInstance(context).getRemoteUiJumpInterface()
                || !AppManager.getInstance(context).getRemoteUiJumpInterface().jump(context, menu)) {
            // Menu url types: 1 opens the sub-menu list, 2 the web view and 3 a native template.
            // Other values only record the event.
            switch (menu.getUrlType())
            {
                case 2:
                    gotoWebviewActivity(context, menu);
                    break;
                case 3:
                    gotoNative(context, menu);
                    break;
                case 1:
                    gotoSubMenuActivity(context, menu);
                    break;
                default:
                    break;
            }
            UmsAgent.onEvent(context, menu.getMenuId());
        }
    }

    /**
     * Does nothing if RemoteUiManager has no menu for this id.
     */
    public static void gotoMenu(Context context, String menuId) {
        if (context != null  && !TextUtils.isEmpty(menuId)) {
            RemoteMenu menu = RemoteUiManager.getInstance(context).getMenu(menuId);
            if (menu != null) {
                jump(context, menu);
            }
        }
    }

    public static void gotoSubMenuActivity(Context context, RemoteMenu menu) {
        if (context != null && menu != null) {
            Intent intent = new Intent();
            intent.setClass(context, RemoteMenuListViewActivity.class);
            intent.putExtra("remote_menu", menu);
            intent.setPackage(context.getPackageName());
            // Starting an activity from a non-Activity context, such as an Application, needs a
            // new task, so the flag is set only in that case.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Utility.startActivity(context, intent);
        }
    }

    public static void gotoWebviewActivity(Context context, RemoteMenu menu) {
        if (context != null && menu != null) {
            JumpWebData data = new JumpWebData();
            data.title = menu.getMenuName();
            data.titleFlag = menu.getTitleFlag();
            data.remoteMenu = menu;
            // The registered interface turns the menu's raw url parameter string into a map, which
            // Utility.addUrlValue combines with the url. Without an interface, the url is used
            // unchanged.
            if (null != AppManager.getInstance(context).getRemoteUiJumpInterface()) {
                HashMap<String,String> paramsMap = AppManager.getInstance(context).getRemoteUiJumpInterface().genUrlParams(menu.getUrlParam());
                data.url = Utility.addUrlValue(menu.getMenuUrl(), paramsMap);
            } else {
                data.url = menu.getMenuUrl();
            }
            data.loginFlag = menu.getLoginFlag();
            RemoteUiJump.gotoWebviewActivity(context, data);
        }
    }

    public static void gotoWebviewActivity(Context context, RemoteBanner banner) {
        if (context != null && banner != null) {
            JumpWebData data = new JumpWebData();
            data.title = banner.title;
            data.titleFlag = banner.titleFlag;
            data.remoteBanner = banner;
            if (null != AppManager.getInstance(context).getRemoteUiJumpInterface()) {
                HashMap<String,String> paramsMap = AppManager.getInstance(context).getRemoteUiJumpInterface().genUrlParams(banner.urlParams);
                data.url = Utility.addUrlValue(banner.url, paramsMap);
            } else {
                data.url = banner.url;
            }
            data.loginFlag = banner.loginFlag;
            gotoWebviewActivity(context, data);
        }
    }

    public static void gotoWebviewActivity(Context context, JumpWebData data) {
        if (context != null && data != null) {
            Intent intent = new Intent();
            intent.setClass(context, WebviewActivity.class);
            intent.putExtra("jump_web_data", data);
            intent.setPackage(context.getPackageName());
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Utility.startActivity(context, intent);
        }
    }

    /**
     * Looks up the activity class name registered for the menu's UI template key and loads it by
     * reflection. If no class is found, nothing is launched. The remote_ui_type extra tells the
     * receiving activity which extra holds the item.
     */
    public static void gotoNative(Context context, RemoteMenu menu) {
        if (context != null && menu != null && !TextUtils.isEmpty(menu.getUiTemplate())) {
            String uiTemplateKey = menu.getUiTemplate();
            String className = RemoteUiManager.getInstance(context).getUiTemplateClassName(uiTemplateKey);
            Class clz = Utility.reflectClass(className);
            if (clz != null) {
                Intent intent = new Intent(context, clz);
                intent.putExtra("remote_ui_type", "remote_menu");
                intent.putExtra("remote_menu", menu);
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Utility.startActivity(context, intent);
            }
        }
    }

    /**
     * Works like the menu version, except that the template key comes from banner.url.
     */
    public static void gotoNative(Context context, RemoteBanner banner) {
        if (context != null && banner != null && !TextUtils.isEmpty(banner.url)) {
            String uiTemplateKey = banner.url;
            String className = RemoteUiManager.getInstance(context).getUiTemplateClassName(uiTemplateKey);
            Class clz = Utility.reflectClass(className);
            if (clz != null) {
                Intent intent = new Intent(context, clz);
                intent.putExtra("remote_ui_type", "remote_banner");
                intent.putExtra("remote_banner", banner);
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Utility.startActivity(context, intent);
            }
        }
    }

    /**
     * Host hook checked before the built-in routing. Returning true from either jump skips the
     * default navigation and its event.
     */
    public interface RemoteUiJumpInterface {
        /**
         * if you don't handle jump , please return false
         * @param context
         * @param banner RemoteBanner
         * @return true if handled
         */
        boolean jump(Context context, RemoteBanner banner);

        /**
         * if you don't handle jump , please return false
         * @param context
         * @param menu RemoteMenu
         * @return true if handled
         */
        boolean jump(Context context, RemoteMenu menu);

        /**
         * Receives the item's raw url parameter string and returns the key-value pairs to attach
         * to its url.
         */
        HashMap<String,String> genUrlParams(String paramMap);
    }
}
