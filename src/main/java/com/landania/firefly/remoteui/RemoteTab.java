/*
 * RemoteTab models one remotely configured tab: it is built or updated from JSON, merged into tabs
 * already held, and carried between Android components as a Parcelable. The static array parse
 * takes a copy of the existing tabs and, for each incoming object, removes any tab with the same
 * id. It then rebuilds or updates that tab through the per-object parse and finally orders all
 * tabs by sort. Menus and banners are merged by weight: existing ids weigh their list index,
 * incoming entries set their own sort, a sort of -1 removes an id, and sort() turns the weights
 * back into an ordered id list. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * compareTo orders tabs by ascending sort, while equals and hashCode go by id, so two tabs can be
 * equal yet compare unequal.
 */
public class RemoteTab extends RemoteUi implements Parcelable,Comparable<RemoteTab>{
	private static final String TAG = "RemoteTab";
	public static final String DEFAULT_MENU_GROUP = "default";
	
	public String id;
	/** 菜单名称 */
	public String name;
	public HashMap<String, String> nameMap;
	/** 排序 */
	public int sort;
	/** 状态 */
	public boolean status;
	/** 按钮图片 */
	public String tabImageNormal;
	public String tabImageSelected;
	public String layout;
	/** 菜单排序 */
	public List<String> menus;
	/**
	 * Menu id lists keyed by group name; entries sent without a group land under
	 * DEFAULT_MENU_GROUP.
	 */
	public HashMap<String,List<String>> menuGroupMap;
	/** 轮播 */
	public List<String> banners;
	/** 角标信息 */
	public String badge;
	/** 卡片列表 */
	public List<RemoteSection> sections;


	public RemoteTab(){}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other makes every later field read the wrong data.
	 */
	public RemoteTab(Parcel source){
		super(source);
		this.id = source.readString();
		this.nameMap = source.readHashMap(new ClassLoader(){});
		this.name = source.readString();
		this.sort = source.readInt();
		this.status = source.readInt() > 0;
		this.tabImageNormal = source.readString();
		this.tabImageSelected = source.readString();
		this.layout = source.readString();
		this.menus = source.readArrayList(String.class.getClassLoader());
		this.menuGroupMap = source.readHashMap(new ClassLoader(){});
		this.banners = source.readArrayList(String.class.getClassLoader());
		this.badge = source.readString();
		this.sections = source.readArrayList(RemoteSection.class.getClassLoader());
	}

	public static final Parcelable.Creator<RemoteTab> CREATOR = new Parcelable.Creator<RemoteTab>() {
		public RemoteTab[] newArray(int size) {
			return new RemoteTab[size];
		}
		
		public RemoteTab createFromParcel(Parcel source) {
			return new RemoteTab(source);
		}
	};
	
    
	/**
	 * 消息解析
	 * @param jsonArray
	 * @param tabs
	 * @return
	 */
	static ArrayList<RemoteTab> parse(JSONArray jsonArray,ArrayList<RemoteTab> tabs,String language,int permission){
		// A null array hands back the caller's own list, not a copy.
		if(null == jsonArray)
			return tabs;
		// Works on a copy, so removals never touch the caller's list; tabs absent from the array
		// are carried over unchanged.
		ArrayList<RemoteTab> result = new ArrayList<RemoteTab>();
		
		if(null != tabs){
			result.addAll(tabs);
		}
		int len = jsonArray.length(); 
		for(int i = 0; i<len; i ++){
			try {
				JSONObject object = jsonArray.getJSONObject(i);
				RemoteTab tab = null;
				RemoteTab srcTab = null;
				if(null != object){
					String id = object.optString("id");
					if(!TextUtils.isEmpty(id))
						srcTab = getTab(result, id);
					if(null != srcTab)
						result.remove(srcTab);
					if(permission == 1){//该权限下的tab重新解析，不在已有tab上合并
						srcTab = null;
					}
				}
				// The matched tab was already removed above, so if this parse returns null (for
				// example an empty name) the tab drops out of the result entirely.
				tab = parse(object,srcTab,language);
				if(null != tab){
					tab.permission = permission;
					result.add(tab);
				}
			} catch (JSONException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
				// A single entry that is not a JSON object aborts the whole merge and returns null
				// rather than a partial list.
				return null;
			}			
		}
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Only keys present in the JSON overwrite fields, so with srcTab every other field keeps its
	 * old value. Without an id the tab is returned untouched, which for the array parse is a fresh
	 * empty tab because no srcTab was looked up.
	 */
	private static RemoteTab parse(JSONObject json,RemoteTab srcTab,String language){
		if(null == json)
			return null;
		RemoteTab tab = new RemoteTab();
		if(null != srcTab)
			tab = srcTab;
		
		try {
			String id = json.optString("id");
			if(TextUtils.isEmpty(id))
				return tab;
			tab.id = id;
			if(json.has("name")){
				// When setLanguageVariable yields an item, both the display name and the
				// per-language map come from it; otherwise the raw string becomes the name.
				LanguageItem item = tab.setLanguageVariable(json.optString("name"),language);
				if(null != item){
					tab.name = item.name;
					tab.nameMap = item.nameMap;
				}else{
					tab.name = json.optString("name");
				}
				// An empty name, or the literal text "null" in any letter case, rejects the whole
				// tab.
				if(TextUtils.isEmpty(tab.name) || "null".equals(tab.name.toLowerCase()))
					return null;
			}
			if(json.has("layout"))
				tab.layout = json.optString("layout");
			if(json.has("sort"))
				tab.sort = json.optInt("sort");
			if(json.has("stus"))
				tab.status = json.optInt("stus") > 0;
			if(json.has("img1"))
				tab.tabImageNormal = json.optString("img1");
			if(json.has("img2"))
				tab.tabImageSelected = json.optString("img2");
			if(json.has("menus")){
				// sortMenu may update and return the tab's existing map, so groups not mentioned
				// in this JSON survive.
				tab.menuGroupMap = sortMenu(tab.menuGroupMap,json.optJSONArray("menus"));
				if(null != tab.menuGroupMap){
					tab.menus = tab.menuGroupMap.get(DEFAULT_MENU_GROUP);
					// With no default group, menus falls back to whichever group the HashMap
					// iterates first.
					if(null == tab.menus && !tab.menuGroupMap.values().isEmpty())
						tab.menus = tab.menuGroupMap.values().iterator().next();
				}
			}
			if(json.has("banners")){
				// An empty banners array yields null here, so the previous banners are kept.
				List<String> temp = sortBanner(tab.banners, json.optJSONArray("banners"));
				if(null != temp)
					tab.banners = temp;
			}
			if(json.has("badge"))
				tab.badge = json.optString("badge");
			if(json.has("sections"))
				tab.sections = parseSections(json.optJSONArray("sections"));

			// Stores the JSON of this update only, not the merged state.
			tab.jsonStr = json.toString();
		} catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		
		return tab;
	}
	
	/**
	 * Returns null for a missing or empty array; entries that fail to parse are logged and
	 * skipped, and the rest are ordered by their sort value.
	 */
	static List<RemoteSection> parseSections(JSONArray array){
		if(null == array || array.length() <= 0){
			return null;
		}
		List<RemoteSection> groups = new ArrayList<RemoteSection>();
		for(int m = 0; m<array.length();m++){
			JSONObject object;
			try {
				object = array.getJSONObject(m);
				RemoteSection group = RemoteSection.parse(object);
				if(null != group)
					groups.add(group);
			} catch (JSONException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
		Collections.sort(groups, new Comparator<RemoteSection>(){

			@Override
			public int compare(RemoteSection o, RemoteSection t1) {
				if(null == o)
					return -1;
				if(null == t1)
					return 1;
				if(NumberUtil.isZero(o.sort,t1.sort))
					return 0;
				return (o.sort - t1.sort) > 0 ? 1 : -1;
			}
			
		});
		return groups;
	}
	
	/**
	 * Each group touched by the array is seeded with weights from its current list index, then
	 * updated by the incoming entries. Example: default [a,b,c] gives a=0,b=1,c=2; incoming
	 * {d,sort 5} and {a,sort -1} leave b=1,c=2,d=5, giving [b,c,d].
	 */
	private static HashMap<String,List<String>> sortMenu(HashMap<String,List<String>> srcMenuMap,JSONArray menusArray){
		//1.新增、删除和修改
		if(null == menusArray)
			return srcMenuMap;
		HashMap<String,HashMap<String,Integer>> menuGroup = new HashMap<String, HashMap<String,Integer>>();
		
		// An empty array leaves the source map unchanged, which may be null.
		if(menusArray.length() <= 0)
			return srcMenuMap;
		HashMap<String,Integer> map;
		for(int i = 0; i<menusArray.length(); i++){
			try {
				JSONObject object = menusArray.getJSONObject(i);
				if(null != object){
					String menuId = object.optString("id");
					int menuSort = object.optInt("sort");
					String group = object.optString("group");
					if(TextUtils.isEmpty(menuId))
						continue;
					if(TextUtils.isEmpty(group))
						group = DEFAULT_MENU_GROUP;
					map = menuGroup.get(group);
					if(null == map){
						map = new HashMap<String, Integer>();
						List<String> srcList = null == srcMenuMap ? null : srcMenuMap.get(group);
						if(null != srcList){
							int index = 0;
							for(String srcId : srcList){
								map.put(srcId, index++);
							}
						}
					}
					if(menuSort == -1){
						map.remove(menuId);
					}else{
						map.put(menuId, menuSort);
					}
					menuGroup.put(group, map);
				}
			} catch (JSONException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
		
		//2.排序
		if(null == srcMenuMap)
			srcMenuMap = new HashMap<String, List<String>>();
		Iterator<Map.Entry<String, HashMap<String, Integer>>> iter = menuGroup.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, HashMap<String, Integer>> entry = iter.next();
			if(TextUtils.isEmpty(entry.getKey()))
				continue;
			map = entry.getValue();
			if(null == map)
				map = new HashMap<String, Integer>();
			List<String> list = sort(map);
			if(null != list)
				srcMenuMap.put(entry.getKey(), list);
		}
		return srcMenuMap;
	}
	
	/**
	 * Merges into one list: an existing id is removed by sort -1 or given the new weight, and a
	 * new id is added with its sort.
	 */
	private static List<String> sortBanner(List<String> originalBanners,JSONArray bannersArray){
		if(null == bannersArray)
			return null;
		HashMap<String,Integer> bannerMap = new HashMap<String, Integer>();
		if(null != originalBanners){
			int i = 0;
			for(String item : originalBanners){
				bannerMap.put(item, i++);
			}
		}
		if(bannersArray.length() > 0){
			for(int i = 0; i<bannersArray.length(); i++){
				try {
					JSONObject object = bannersArray.getJSONObject(i);
					if(null != object){
						String id = object.optString("id");
						int sort = object.optInt("sort");
						if(TextUtils.isEmpty(id))
							continue;
						if(bannerMap.containsKey(id)){
							if(sort == -1)
								bannerMap.remove(id);
							else
								bannerMap.put(id, sort);
						}else{
							bannerMap.put(id, sort);
						}
					}
				} catch (JSONException e) {
					CMBCLog.e(TAG, e.getMessage(), e);
				}
			}
			return sort(bannerMap);
		}
		return null;
	}

    /**
     * Returns keys in ascending weight; Collections.sort is stable, so equal weights keep HashMap
     * iteration order. Null map yields null, and null keys are skipped.
     */
    private static List<String> sort(HashMap<String, Integer> map)
    {
    	if(null == map)
    		return null;
        List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>();
        list.addAll(map.entrySet());
        
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>(){
            public int compare(Map.Entry<String, Integer> lhs,
                               Map.Entry<String, Integer> rhs) {
                if (lhs.getValue() < rhs.getValue()) {
                    return -1;
                } else if (lhs.getValue() > rhs.getValue()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        List<String> result = new ArrayList<String>();
        if(list.size() > 0){
        	for(Map.Entry<String, Integer> item : list){
        		if(null == item || null == item.getKey())
        			continue;
        		result.add(item.getKey());
        	}
        }
        return result;
    }
    
    /**
     * Returns the first tab whose id equals id, or null for an empty id or an empty or null list.
     */
    public static RemoteTab getTab(ArrayList<RemoteTab> tabs,String id) {
    	if(TextUtils.isEmpty(id) || null == tabs || tabs.size() <= 0)
    		return null;
        for (RemoteTab tab : tabs) {
            if (id.equals(tab.id)) {
                return tab;
            }
        }
        return null;
    }


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor; status travels as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.id);
		dest.writeMap(this.nameMap);
		dest.writeString(this.name);
		dest.writeInt(this.sort);
		dest.writeInt(this.status ? 0x01 : 0x00);
		dest.writeString(this.tabImageNormal);
		dest.writeString(this.tabImageSelected);
		dest.writeString(this.layout);
		dest.writeList(this.menus);
		dest.writeMap(this.menuGroupMap);
		dest.writeList(this.banners);
		dest.writeString(this.badge);
		dest.writeList(sections);
	}

	@Override
	public int compareTo(RemoteTab o) {
		return sort - o.sort;
	}

	@Override
	public void switchLanguage(String language) {
		// Replaces name with what RemoteUi.getLanguageVariable returns for nameMap, the current
		// name and the requested language.
		name = RemoteUi.getLanguageVariable(nameMap, name, language);
	}

	@Override
	public String toString() {
		return name + "@" + hashCode();
	}

	/**
	 * When obj has a non-null id, equality is by id alone; a non-RemoteTab obj raises a
	 * ClassCastException, which is logged before falling back to super.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(this == obj)
			return true;
		try{
			RemoteTab tmpTab = (RemoteTab)obj;
			if(tmpTab.id != null)
				return tmpTab.id.equals(id);
		}catch (Exception e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Hash follows id to match equals; every tab without an id hashes to 0.
		if(id != null)
			return id.hashCode() * 39;
		return 0;
	}
}
