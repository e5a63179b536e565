/*
 * Models one remote menu entry, possibly with nested child menus, on top of the RemoteUi base.
 * Name and description can carry per-language variants. The language-aware setters take the text
 * and map that RemoteUi.setLanguageVariable returns, and switchLanguage later re-picks both for a
 * new language through the whole child tree. getNameJson and getDescJson serialize them back.
 * Identity is the menu id alone, which equals, hashCode, getMenu and the child-removal methods
 * rely on. Children are re-sorted by menuSort on every add, and the whole object, children
 * included, travels through a Parcel whose field order the constructor and writeToParcel share.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RemoteMenu extends RemoteUi  implements Parcelable{
	
	private static final String TAG = "RemoteMenu";

	/** 菜单ID */
	private String menuId;

	/** 菜单名称 */
	private String menuName;

	/** 菜单名称在不同语言下的表述. */
	private HashMap<String, String> nameMap;

	/** 该字段为菜单的在线标志，取值0-下线，1-上线 */
	private boolean menuStus = true;

	/** 该字段为菜单的描述信息 */
	private String menuDesc;

	/** 菜单描述在不同语言下的表述. */
	private HashMap<String, String> descMap;

	/** 该字段为菜单图标的名称 */
	private String imgName;

	/** 该字段为菜单图标的检验码 */
	private long imgSize;

	/** 该字段为菜单地区编码 */
	private String areaNum;

	/** 该字段为菜单的类型 0 H5， 1Native ，2 Native类型跳转H5 3 企业版跳转。 */
	private int urlType = -1;

	/** 该字段为菜单的访问地址 */
	private String menuUrl;

	/** 该字段为菜单访问地址的签名 */
	private String menuUrlSign;

	/**
	 * 该字段为菜单是否需要登录<br> 取值"1"--需要登录<br> 取值"0"--不需要登录<br> 取值"2"--企业云已登录
	 */
	private String loginFlag;

	/** 该字段表示父级菜单ID */
	private String menuParent;

	/** 该字段用来描述菜单下的子菜单是否有效 2-暂停，1-有效 */
	private String verStus;

	/** 是否启用标题栏。 */
	private boolean titleFlag = true;

	/** 菜单排序。 */
	private int menuSort;

	/** 企业云跳转。 */
	private String menuMark1;

	/** 固定类型json。
		web应用："webMark": {"eadurl":"openshare","eadparam":"true"},native应用："appMark": {"eadurl":"applink","eadparam":"appid"},
	 */
	private String menuMark2;

	/** 阅信菜单为"yx"。 */
	private String menuMark3;

	private String urlParam;
	/**
	 * 菜单UI模板
	 */
	private String uiTemplate;
	
	
	/**
	 * 未读消息数
	 */
	private int msgCount = 0;
	
	
	/**
	 * 子菜单列表
	 */
	private List<RemoteMenu> childMenus;
	
	/** 是否被选中 */
	public boolean isChecked = false;
	
	private String extend;

	public RemoteMenu() {

	}

	/**
	 * Starts with super(in) because writeToParcel writes the RemoteUi fields first. The remaining
	 * reads must follow writeToParcel one for one, so a new field goes at the same position in
	 * both.
	 */
	public RemoteMenu(Parcel in) {
		super(in);
		menuId = in.readString();
		nameMap = in.readHashMap(new ClassLoader() {});
		menuName = in.readString();
		menuStus = in.readInt() > 0;
		descMap = in.readHashMap(new ClassLoader() {});
		menuDesc = in.readString();
		imgName = in.readString();
		imgSize = in.readLong();
		areaNum = in.readString();
		urlType = in.readInt();
		menuUrl = in.readString();
		menuUrlSign = in.readString();
		loginFlag = in.readString();
		menuParent = in.readString();
		verStus = in.readString();
		titleFlag = in.readInt() > 0;
		menuSort = in.readInt();
		menuMark1 = in.readString();
		menuMark2 = in.readString();
		menuMark3 = in.readString();
		urlParam = in.readString();
		uiTemplate = in.readString();
		msgCount = in.readInt();
		// Children are read with this class's loader because the list holds RemoteMenu
		// parcelables, each rebuilt recursively through CREATOR.
		childMenus = in.readArrayList(RemoteMenu.class.getClassLoader());
		isChecked = in.readInt() > 0;
		extend = in.readString();
	}
	
	/**
	 * Linear search for the first entry whose id equals menuId; returns null for an empty id, a
	 * null or empty list, or no match.
	 */
	public static RemoteMenu getMenu(List<RemoteMenu> originalItems, String menuId) {
		if (!TextUtils.isEmpty(menuId)
				&& originalItems != null
				&& originalItems.size() > 0) {
			for (RemoteMenu remoteItem : originalItems) {
				if (menuId.equals(remoteItem.getMenuId())) {
					return remoteItem;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 获取未读消息数
	 */
	public int getMsgCount() {
		return msgCount;
	}
	
	/**
	 * 设置未读消息数
	 */
	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}
	
	public String getUiTemplate() {
		return uiTemplate;
	}
	
	public void setUiTemplate(String uiTemplate) {
		this.uiTemplate = uiTemplate;
	}
	
	public String getMenuId() {
		return menuId;
	}
	
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	
	public String getMenuName() {
		return menuName;
	}
	
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	
	/**
	 * When setLanguageVariable yields an item, both the display name and the per-language map come
	 * from it. Otherwise the raw text is kept and nameMap stays as it was.
	 */
	public void setMenuName(String menuName, String language) {
		RemoteUi.LanguageItem nameMapItemBean = setLanguageVariable(menuName, language);
		if(nameMapItemBean != null){
			this.menuName = nameMapItemBean.name;
			this.nameMap = nameMapItemBean.nameMap;
		} else {
			this.menuName = menuName;
		}
	}
	
	public boolean getMenuStus() {
		return menuStus;
	}
	
	public void setMenuStus(boolean menuStus) {
		this.menuStus = menuStus;
	}
	
	public String getMenuDesc() {
		return menuDesc;
	}
	
	/**
	 * Works like the language-aware setMenuName, but for the description and descMap.
	 */
	public void setMenuDesc(String menuDesc, String language) {
		RemoteUi.LanguageItem nameMapItemBean = setLanguageVariable(menuDesc, language);
		if(nameMapItemBean != null){
			this.menuDesc = nameMapItemBean.name;
			this.descMap = nameMapItemBean.nameMap;
		} else {
			this.menuDesc = menuDesc;
		}
	}
	
	public String getImgName() {
		return imgName;
	}
	
	public void setImgName(String imgName) {
		this.imgName = imgName;
	}
	
	public long getImgSize() {
		return imgSize;
	}
	
	public void setImgSize(long imgSize) {
		this.imgSize = imgSize;
	}
	
	public String getAreaNum() {
		return areaNum;
	}
	
	public void setAreaNum(String areaNum) {
		this.areaNum = areaNum;
	}
	
	public int getUrlType() {
		return urlType;
	}
	
	public void setUrlType(int urlType) {
		this.urlType = urlType;
	}
	
	public String getMenuUrl() {
		return menuUrl;
	}
	
	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}
	
	public String getMenuUrlSign() {
		return menuUrlSign;
	}
	
	public void setMenuUrlSign(String menuUrlSign) {
		this.menuUrlSign = menuUrlSign;
	}
	
	public String getLoginFlag() {
		return loginFlag;
	}
	
	public void setLoginFlag(String loginFlag) {
		this.loginFlag = loginFlag;
	}
	
	public String getMenuParent() {
		return menuParent;
	}
	
	public void setMenuParent(String menuParent) {
		this.menuParent = menuParent;
	}
	
	public String getVerStus() {
		return verStus;
	}
	
	public void setVerStus(String verStus) {
		this.verStus = verStus;
	}
	
	public boolean getTitleFlag() {
		return titleFlag;
	}
	
	public void setTitleFlag(boolean titleFlag) {
		this.titleFlag = titleFlag;
	}
	
	public int getMenuSort() {
		return menuSort;
	}
	
	public void setMenuSort(int menuSort) {
		this.menuSort = menuSort;
	}
	
	public String getMenuMark1() {
		return menuMark1;
	}
	
	public void setMenuMark1(String menuMark1) {
		this.menuMark1 = menuMark1;
	}
	
	public String getMenuMark2() {
		return menuMark2;
	}
	
	public void setMenuMark2(String menuMark2) {
		this.menuMark2 = menuMark2;
	}
	
	public String getMenuMark3() {
		return menuMark3;
	}
	
	public void setMenuMark3(String menuMark3) {
		this.menuMark3 = menuMark3;
	}
	
	public String getUrlParam() {
		return urlParam;
	}
	
	public void setUrlParam(String urlParam) {
		this.urlParam = urlParam;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 获取菜单的所有子菜单列表
	 */
	public List<RemoteMenu> getChildMenus() {
		return childMenus;
	}

	/**
	 * 设置菜单的子菜单列表
	 */
	public void setChildMenus(List<RemoteMenu> childMenus) {
		this.childMenus = childMenus;
	}

	/**
	 * 添加一个子菜单
	 */
	public void addChildMenu(RemoteMenu item) {
		// The list is created lazily, so after any add call childMenus is non-null even if item
		// was null.
		if (childMenus == null) {
			childMenus = new ArrayList<>();
		}
		if (item != null) {
			childMenus.add(item);
			// Re-sorts on each add with Sort, by ascending menuSort. The sort is stable, so adding
			// sorts 2, 1, 2 in that order ends as 1, 2, 2, with the two 2s in arrival order.
			Collections.sort(childMenus, new Sort());
		}
	}

	/**
	 * 添加多个子菜单
	 */
	public void addChildMenu(List<RemoteMenu> items) {
		if (childMenus == null) {
			childMenus = new ArrayList<>();
		}
		if (items != null && items.size() > 0) {
			childMenus.addAll(items);
			Collections.sort(childMenus, new Sort());
		}
	}
	
	/**
	 * 删除一个子菜单
	 */
	public void removeChildMenu(RemoteMenu item) {
		if (childMenus != null) {
			// remove goes through equals, so this drops the first child with the same menu id, not
			// necessarily the same instance.
			childMenus.remove(item);
		}
	}
	
	/**
	 * 删除多个子菜单
	 */
	public void removeChildMenu(List<RemoteMenu> items) {
		if (childMenus != null && items != null && items.size() > 0) {
			for (RemoteMenu item : items) {
				// Each item removes at most one matching child, so several children sharing an id
				// need as many entries in items.
				childMenus.remove(item);
			}
		}
	}

	
	public void setExtend(String extend){
		this.extend = extend;
	}
	
	public String getExtend(){
		return this.extend;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first so the Parcel constructor can call super(in) before reading these.
		super.writeToParcel(dest, flags);
		dest.writeString(menuId);
		dest.writeMap(nameMap);
		dest.writeString(menuName);
		dest.writeInt(menuStus ? 1 : 0);
		dest.writeMap(descMap);
		dest.writeString(menuDesc);
		dest.writeString(imgName);
		dest.writeLong(imgSize);
		dest.writeString(areaNum);
		dest.writeInt(urlType);
		dest.writeString(menuUrl);
		dest.writeString(menuUrlSign);
		dest.writeString(loginFlag);
		dest.writeString(menuParent);
		dest.writeString(verStus);
		dest.writeInt(titleFlag ? 1 : 0);
		dest.writeInt(menuSort);
		dest.writeString(menuMark1);
		dest.writeString(menuMark2);
		dest.writeString(menuMark3);
		dest.writeString(urlParam);
		dest.writeString(uiTemplate);
		dest.writeInt(msgCount);
		// Each child is written as a Parcelable through its own writeToParcel, so the whole
		// subtree is flattened recursively.
		dest.writeList(childMenus);
		dest.writeInt(isChecked ? 1 : 0);
		dest.writeString(extend);
	}
	
	public static final Parcelable.Creator<RemoteMenu> CREATOR = new Parcelable.Creator<RemoteMenu>() {
		
		@Override
		public RemoteMenu[] newArray(int size) {
			return new RemoteMenu[size];
		}
		
		@Override
		public RemoteMenu createFromParcel(Parcel source) {
            return new RemoteMenu(source);
		}
		
	};
	
	/**
	 * Two menus are equal when the argument is a RemoteMenu whose non-null id matches this one's.
	 * Any other type raises a ClassCastException, which is logged and gives false. Two distinct
	 * menus with null ids are never equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (this == o) {
			return true;
		}
		try {
			RemoteMenu cmp = (RemoteMenu) o;
			if (cmp.getMenuId() != null) {
				return cmp.getMenuId().equals(this.menuId);
			}
		} catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the id only, matching equals; a null id hashes to 0.
		return menuId != null ? menuId.hashCode() * 39 : 0;
	}
	
	/**
	 * Compares menuSort with explicit branches, e.g. 3 against 5 gives -1 and equal values give 0.
	 */
	class Sort implements Comparator<RemoteMenu>{
		@Override
		public int compare(RemoteMenu item1, RemoteMenu item2) {
			if (item1.getMenuSort() > item2.getMenuSort())
				return 1;
			else if (item1.getMenuSort() < item2.getMenuSort())
				return -1;
			else
				return 0;
		}

	}

	@Override
	public void switchLanguage(String language) {
		// Children switch first, so the whole subtree reflects the new language before this menu
		// updates its own name and description.
		if (this.childMenus != null && this.childMenus.size() > 0) {
			for (RemoteMenu item : childMenus) {
				item.switchLanguage(language);
			}
		}
		
		// Each text is re-chosen from its map for the new language, with the current value also
		// passed to RemoteUi.getLanguageVariable.
		this.menuName = RemoteUi.getLanguageVariable(this.nameMap, this.menuName, language);
		this.menuDesc = RemoteUi.getLanguageVariable(this.descMap, this.menuDesc, language);
	}
	
	public String getNameJson() {
		// Serializes nameMap together with the current name through RemoteUi.languageMapToJson;
		// getDescJson does the same for the description.
		return RemoteUi.languageMapToJson(this.nameMap, this.menuName);
	}
	
	public String getDescJson() {
		return RemoteUi.languageMapToJson(this.descMap, this.menuDesc);
	}
	
	@Override
	public String toString() {
		// Appends hashCode, so different objects with the same id print the same suffix.
		return menuName + "@" + hashCode();
	}

}
