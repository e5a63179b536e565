/*
 * Turns server JSON into RemoteMenu lists. parseFromServer reads a whole response text into a
 * timestamp and a flat menu list. parse handles a menus array: it filters out entries without a
 * usable id or name, merges in older menus the new data does not replace, and tags each new menu
 * with a permission value. It can also publish the online ones over EventBus. Both build each
 * entry with parseMenu, which copies known keys into a RemoteMenu and keeps the raw object text.
 */
package com.landania.firefly.remoteui;

import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMenuCollection {

	private static final String TAG = "RemoteMenuCollection";
	
	public String timeStamp;
	
	public ArrayList<RemoteMenu> menuList;
	
	/***
	 * 将字符串解析成菜单对象数组
	 * @param result 字符串
	 * @param language 语言地区（语言匹配）
	 */
	static RemoteMenuCollection parseFromServer(String result , String language )
	{
		RemoteMenuCollection listBean = null ;
		
		JSONObject resultJSon; 
		
		// Empty text yields null without any parsing.
		if(TextUtils.isEmpty(result)){
			return listBean;
		} else {
			try {
				resultJSon = new JSONObject(result);
				listBean=new RemoteMenuCollection();
				listBean.timeStamp = resultJSon.optString("timestamp");
				JSONArray menuList=resultJSon.optJSONArray("menus") ;
				// Without a menus array the method falls through to return null, even though the
				// text parsed.
				if(menuList!=null)
				{
					listBean.menuList=new  ArrayList<RemoteMenu>();
					for (int i = 0, len = menuList.length(); i < len; i++) {
						JSONObject msg;
						try {
							// A non-object element aborts the whole parse with null rather than
							// being skipped; only entries that parseMenu rejects are skipped.
							msg = menuList.getJSONObject(i);
							RemoteMenu bean = parseMenu(msg, language);
							if(bean !=null)
							{
								listBean.menuList.add(bean);
							}
							
						} catch (JSONException e) {
							CMBCLog.e(TAG, e.getMessage(), e);
							return null;
						}
					}
					return listBean;
				}
				
			} catch (JSONException e1) {
				CMBCLog.e(TAG, e1.getMessage(), e1);
				return null;
			}
		}
		
		return null;
	}
	
	/***
	 * 将JSONArray解析成菜单对象数组
	 * @param jsonArray 菜单数据
	 * @param originalItems 原始数据，存在时会追加到返回列表末尾
	 * @param language 语言地区（语言匹配）
	 * @param permission 菜单权限
	 * @param needPost 是否通过EventBus发送有效菜单
	 */
	static ArrayList<RemoteMenu> parse(JSONArray jsonArray , 
			ArrayList<RemoteMenu> originalItems, 
			String language,
			int permission,
			boolean needPost)
	{
		// A null array leaves originalItems untouched and returns that same list.
		if(jsonArray == null){
			return originalItems;
		} else {
			List<RemoteMenu> outUseList = new ArrayList<RemoteMenu>();
			ArrayList<RemoteMenu> menuList =new  ArrayList<RemoteMenu>();
			for (int i = 0, len = jsonArray.length(); i < len; i++) {
				JSONObject msg;
				try {
					msg = jsonArray.getJSONObject(i);
					RemoteMenu bean = parseMenu(msg, language);
					// Entries need a non-empty id and name that are not the word null in any
					// letter case or padding, e.g. " NULL " is dropped.
					if (bean != null
							&& !TextUtils.isEmpty(bean.getMenuId())
							&& !"null".equals(bean.getMenuId().trim().toLowerCase())
							&& !TextUtils.isEmpty(bean.getMenuName())
							&& !"null".equals(bean.getMenuName().trim().toLowerCase())) {
						if (needPost) {
							// Only online menus (menuStus true) go into the EventBus payload;
							// offline ones are still returned.
							if (bean.getMenuStus()) {
								outUseList.add(bean);
							}
						}
						
						// Removes the old entry with the same id from the caller's list, so
						// originalItems ends up holding only menus absent from the new data. When
						// no id matches, getMenu returns null and that null is what remove
						// receives.
						if (originalItems != null) {
							RemoteMenu menu = RemoteMenu.getMenu(originalItems, bean.getMenuId());
							originalItems.remove(menu);
						}
						menuList.add(bean);
						bean.permission = permission;
					}
					
				} catch (JSONException e) {
					CMBCLog.e(TAG, e.getMessage(), e);
					// Returns null here, but removals already made on originalItems stay in place.
					return null;
				}
			}
			
			if (menuList != null && originalItems != null) {
				// Leftover old menus go after the new ones, e.g. old [A, B] with new [B', C] gives
				// [B', C, A].
				menuList.addAll(originalItems);
			}
			
			if (needPost) {
				ServerRemoteUiData eventBusItem = new ServerRemoteUiData();
				eventBusItem.menuList = outUseList;
				// Posted whenever needPost is set, even if the list is empty.
				EventBus.getDefault().post(eventBusItem);
			}
			
			return menuList;
		}

	}
	
	/**
	 * Returns null if reading any present key throws, and the callers then skip that entry or
	 * abort as described above.
	 */
	private static RemoteMenu parseMenu(JSONObject msg,String language) {
		RemoteMenu bean = new RemoteMenu();
		try {
		
			// 地区编号，null到表示不区分
			if (msg.has("areaNum")) {
				bean.setAreaNum(msg.getString("areaNum"));
				
			}
			// 图片名字
			if (msg.has("imgName")) {
				bean.setImgName(msg.getString("imgName"));
				
			}
			// 图片校验码，长整型
			bean.setImgSize(msg.optLong("imgSize"));
			
			// 登录标志，1为需要登录，0表示不需要，2表示企业云已登录
			bean.setLoginFlag(msg.optString("loginFlag"));
			
			// 描述
			if (msg.has("menuDesc")) {
				bean.setMenuDesc(msg.getString("menuDesc"),language);
			}
			
			// 菜单id
			if (msg.has("menuId")) {
				bean.setMenuId(msg.getString("menuId"));
				
			}
			
			// 名字
			if (msg.has("menuName")) {
				bean.setMenuName(msg.getString("menuName"),language);
			}
			
			// 父id
			if (msg.has("menuParent")) {
				bean.setMenuParent(msg.getString("menuParent"));
			}
			// 在线标志，0表示下线，1表示上线，默认0
			bean.setMenuStus(msg.optInt("menuStus") > 0);
			
			// 菜单UI模板
			if (msg.has("clientTpl")) {
				bean.setUiTemplate(msg.getString("clientTpl"));
			}
			
			// 地址或应用名
			if (msg.has("menuUrl")) {
				bean.setMenuUrl(msg.getString("menuUrl"));
			}
			
			// url签名值
			if (msg.has("sign")) {
				bean.setMenuUrlSign(msg.getString("sign"));
			}
			
			// 扩展字段1
			if (msg.has("menuExtra1")) {
				bean.setMenuMark1(msg.getString("menuExtra1"));
			}
			
			// 扩展字段2,appMark={“eadurl”:”打开应用”，”eadparam”:”应用id”},webMark={“eadurl”:”调用分享”,”eadparam”:”true”};
			if (msg.has("menuExtra2")) {
				bean.setMenuMark2(msg.getString("menuExtra2"));
			}
			
			// 备用，阅信类型，yx，代表阅信菜单，
			if (msg.has("menuExtra3")) {
				bean.setMenuMark3(msg.getString("menuExtra3"));
			}
			
			// 菜单排序
			bean.setMenuSort(msg.optInt("menuSort"));
			
			// 是否启用标题栏
			bean.setTitleFlag(msg.optInt("titleFlag") > 0);
			
			// url参数
			if (msg.has("urlParam")) {
				bean.setUrlParam(msg.getString("urlParam"));
			}
			
			
			// 类型
			bean.setUrlType(msg.optInt("urlType"));
			
			// 子菜单状态
			if (msg.has("verStus")) {
				bean.setVerStus(msg.getString("verStus"));
			}
			
			if (msg.has("extend")) {
				bean.setExtend(msg.getString("extend"));
			}
			// Keeps the complete source object as text in the base class field.
			bean.jsonStr = msg.toString();
			
		} catch (JSONException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
			return null;
		}
		return bean;
	}

}
