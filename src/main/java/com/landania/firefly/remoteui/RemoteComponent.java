/*
 * Holds one menu group read from a JSON object: an id string, an active flag, a numeric sort key,
 * an ordered list of menu ids and an extra string. parse reads the object and orders the embedded
 * menu entries by their own sort values through parseMenus. It then registers the resulting id
 * list with RemoteUiManager under the group id. genJSONObject writes the group back and renumbers
 * the menus by list position, so a later parse keeps the same order. compareTo orders groups by
 * sort, and the Parcel constructor and writeToParcel must handle the five fields in the same
 * sequence.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分组
 */

public class RemoteComponent implements Parcelable, Comparable<RemoteComponent> {
	

	private static final String TAG = "RemoteComponent";
	
	// key
	static final String NAME = "componentId";
	
	static final String STATUS = "stus";
	
	static final String SORT = "sort";
	
	static final String MENUS = "menus";
	
	static final String ID = "id";

	static final String EXTEND = "extend";
	
	// 分组名称
	public String name;
	
	// 是否有效
	public boolean status;
	
	// 排序
	public double sort;
	
	// 菜单
	public List<String> menus;

	public String extend;
	
	/**
	 * Pairs a menu id with its raw sort text just long enough for parseMenus to order the entries;
	 * the sort stays a string because it may not be numeric.
	 */
	private static class MenuSort {
		// 菜单id
		String id;
		
		// 菜单排序
		String sort;
	}
	
	/**
	 * Orders ascending by sort, and a null argument sorts before this one. When
	 * NumberUtil.isZero(this.sort, another.sort) holds, the two count as equal; otherwise the sign
	 * of the difference decides, e.g. 1.5 against 3.0 gives -1.
	 */
	@Override
	public int compareTo(RemoteComponent another) {
		if(another == null) {
			return 1;
		}
		
		if(NumberUtil.isZero(this.sort, another.sort)) {
			return 0;
		}
		if(this.sort - another.sort > 0) {
			return 1;
		} else {
			return -1;
		}
	}

	public RemoteComponent() {
		
	}

	/**
	 * 从JSONObject解析出RemoteComponent
	 */
	static RemoteComponent parse(JSONObject jsonObject){
		if(jsonObject == null){
			return null;
		}
		
		RemoteComponent component = new RemoteComponent();
		
		try {
			component.name = jsonObject.optString(NAME);
			// optInt yields 0 for a missing or non-numeric stus, so the group is inactive unless
			// the value is positive.
			component.status = jsonObject.optInt(STATUS) > 0;
			// optDouble yields NaN when sort is missing; a string such as "2.0" written by
			// genJSONObject is read back as 2.0.
			component.sort = jsonObject.optDouble(SORT);
			
			JSONArray array = jsonObject.optJSONArray(MENUS);
			component.menus = parseMenus(array);
			
			component.extend = jsonObject.optString(EXTEND);

			// Runs even when menus is null, so the manager receives null for a group without menu
			// entries.
			RemoteUiManager.putMenusByComponentId(component.name, component.menus);
		} catch (Exception e) {
			// A failure here keeps the fields set so far and still returns the partly filled
			// component.
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		
		return component;
	}
	
	/**
	 * 转为JSONObject对象
	 */
	JSONObject genJSONObject(){
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put(NAME, name);
			jsonObject.put(STATUS, status ? 1 : 0);
			// The sort is stored as text, e.g. 2.0 becomes "2.0".
			jsonObject.put(SORT, "" + sort);
			
			JSONArray menusArray = new JSONArray();
			if (menus != null) {
				int i = 0;
				for (String id : menus) {
					JSONObject menuObject = new JSONObject();
					// Sort values are the list positions 0, 1, 2 and so on, so parseMenus restores
					// exactly this order whatever sort values were first read.
					menuObject.put(SORT, i++);
					menuObject.put(ID, id);
					menusArray.put(menuObject);
				}
			}
			jsonObject.put(MENUS, menusArray);

			jsonObject.put(EXTEND, extend);
		} catch (JSONException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		
		return jsonObject;
	}
	
	/**
	 * 将JSONArray转为按排序值排好的菜单id列表
	 */
	private static ArrayList<String> parseMenus(JSONArray menuArray){
		// An absent or empty array gives null, not an empty list.
		if(menuArray == null || menuArray.length() <= 0){
			return null;
		}
		
		List<MenuSort> menuSorts = new ArrayList<MenuSort>();
		
		for (int i = 0; i < menuArray.length(); i++) {
			JSONObject itemObject;
			try {
				// An element that is not an object is logged and skipped, and the rest are still
				// collected.
				itemObject = menuArray.getJSONObject(i);
				MenuSort menuSort = new MenuSort();
				menuSort.id = itemObject.optString(ID);
				menuSort.sort = itemObject.optString(SORT);
				menuSorts.add(menuSort);
			} catch (JSONException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
		
		// Collections.sort is stable, so entries with equal sort keep their array order.
		Collections.sort(menuSorts, new Comparator<MenuSort>() {

			@Override
			public int compare(MenuSort lhs, MenuSort rhs) {
				if (lhs == null || lhs.sort == null) {
					return 0;
				}
				
				if (rhs == null || rhs.sort == null) {
					return 1;
				}
				
				// Sort texts are compared as floats first, so "9" precedes "10". If either fails
				// to parse (an absent sort reads as the empty string), the texts are compared
				// lexically, where "10" precedes "9" and "" precedes everything.
				try {
					float lSort = Float.parseFloat(lhs.sort);
					float rSort = Float.parseFloat(rhs.sort);
					if (lSort > rSort) {
						return 1;
					} else if(lSort < rSort) {
						return -1;
					} else {
						return 0;
					}
				} catch (Exception e) {
					return lhs.sort.compareTo(rhs.sort);
				}
			}});

		ArrayList<String> menus = new ArrayList<String>();
		for (MenuSort menuSort : menuSorts) {
			menus.add(menuSort.id);
		}
		
		return menus;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other.
	 */
	public RemoteComponent(Parcel in) {
		name = in.readString();
		status = in.readInt() > 0;
		sort = in.readDouble();
		menus = in.readArrayList(String.class.getClassLoader());
		extend = in.readString();
	}
	
	public static final Parcelable.Creator<RemoteComponent> CREATOR = new Parcelable.Creator<RemoteComponent>() {
        @Override
        public RemoteComponent createFromParcel(Parcel in) {
            return new RemoteComponent(in);
        }

        @Override
        public RemoteComponent[] newArray(int size) {
            return new RemoteComponent[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(status ? 1 : 0);
		dest.writeDouble(sort);
		dest.writeList(menus);
		dest.writeString(extend);
	}
}
