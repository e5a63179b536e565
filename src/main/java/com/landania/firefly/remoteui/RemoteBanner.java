/*
 * Banner carousel item from the remote configuration: built from JSON by the static parse methods,
 * passed around as a Parcelable and persisted by RemoteBannerDbHandler. Identity is the id string
 * alone, which equals, hashCode, getBanner and the merge in parse all rely on. desc holds the text
 * for the current language and descMap its per-language variants, from which switchLanguage
 * re-selects desc.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远端Banner轮播项对象(图片等)
 */
public class RemoteBanner extends RemoteUi implements Parcelable {
    private static final String TAG = "RemoteBanner";

    //跳转类型：1：H5链接；2：Native；3：远端菜单
    public static final String TYPE_WEB = "1";
    public static final String TYPE_NATIVE = "2";
    public static final String TYPE_REMOTE_MENU = "3";

    public String id;
    /**
     * 图片URL
     */
    public String image;
    /**
     * 类型：1：H5链接；2：Native；3：远端菜单
     */
    public String type;
    /**
     * 跳转地址，支持URL及Native跳转
     */
    public String url;
    /**
     * 标题
     */
    public String title;
    /**
     * 标题标志
     */
    public boolean titleFlag;
    /**
     * 登录标志
     */
    public String loginFlag;
    /**
     * 状态是否有效
     */
    public boolean status;
    /**
     * 描述
     */
    public String desc;

    public HashMap<String, String> descMap;
    /**
     * H5跳转URL的参数
     */
    public String urlParams;

    /**
     * The Parcel is read back by position, so this order must match the Parcel constructor
     * exactly, with RemoteUi's fields written first by super on both sides; booleans travel as
     * ints, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(image);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(titleFlag ? 1 : 0);
        dest.writeString(loginFlag);
        dest.writeInt(status ? 1 : 0);
        dest.writeMap(descMap);
        dest.writeString(desc);
        dest.writeString(urlParams);
    }

    public static final Creator<RemoteBanner> CREATOR = new Creator<RemoteBanner>() {

        @Override
        public RemoteBanner[] newArray(int size) {
            return new RemoteBanner[size];
        }

        @Override
        public RemoteBanner createFromParcel(Parcel source) {
            return new RemoteBanner(source);
        }

    };

    public RemoteBanner() {
    }

    public RemoteBanner(Parcel source) {
        super(source);
        id = source.readString();
        image = source.readString();
        type = source.readString();
        url = source.readString();
        title = source.readString();
        titleFlag = source.readInt() > 0;
        loginFlag = source.readString();
        status = source.readInt() > 0;
        descMap = source.readHashMap(new ClassLoader() {
        });
        desc = source.readString();
        urlParams = source.readString();
    }

    /**
     * Order-sensitive and compares ids only through equals: [a, b] and [b, a] differ, while lists
     * with the same ids in the same order match even if images changed. The same list or two nulls
     * are equal; one null is not.
     */
    public static boolean equalList(List<RemoteBanner> list1, List<RemoteBanner> list2) {
        CMBCLog.d(TAG, TAG);
        if (list2 == list1) {
            CMBCLog.d(TAG, "list2 == list1");
            return true;
        }
        if (list2 == null || list1 == null)
            return false;
        if (list2.size() != list1.size())
            return false;
        for (int i = 0; i < list2.size(); i++) {
            if (!list1.get(i).equals(list2.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Merges a JSON array into an existing list. The result starts as a copy of banners; for each
     * entry with a usable id, an existing banner with that id is removed and the newly parsed one
     * appended with permission and its raw JSON. Example: existing [A1, B1] and array [B2, C2]
     * give [A1, B2, C2]. If a matching entry fails to parse, the old banner is still removed. A
     * null array or JSONException returns null.
     */
    static ArrayList<RemoteBanner> parse(JSONArray array, ArrayList<RemoteBanner> banners
            , String language, int permission) {
        int len;
        if (array == null)
            return null;
        ArrayList<RemoteBanner> list = new ArrayList<RemoteBanner>();
        if (banners != null)
            list.addAll(banners);

        len = array.length();
        JSONObject jsonObject;
        RemoteBanner remoteBanner;
        try {
            for (int i = 0; i < len; i++) {
                jsonObject = array.getJSONObject(i);
                String id = jsonObject.optString("id");
                // optString gives "" for a missing key and the text "null" for a JSON null, so
                // both count as no id and the entry is skipped.
                if (TextUtils.isEmpty(id) || "null".equals(id))
                    continue;
                RemoteBanner temp = getBanner(banners, id);
                if (temp != null)
                    list.remove(temp);
                remoteBanner = parse(jsonObject, language);
                if (remoteBanner != null) {
                    remoteBanner.permission = permission;
                    remoteBanner.jsonStr = jsonObject.toString();
                    list.add(remoteBanner);
                }
            }

        } catch (JSONException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        return list;
    }

    /**
     * Each field is set only when its key is present, so absent keys leave null strings and false
     * flags; titleFlag and stus count as true above zero. Any exception returns null, which the
     * array parse skips.
     */
    private static RemoteBanner parse(JSONObject jsonObject, String language) {
        RemoteBanner remoteBanner = null;
        try {
            String id = jsonObject.optString("id");
            if (TextUtils.isEmpty(id) || "null".equals(id))
                return remoteBanner;
            remoteBanner = new RemoteBanner();
            remoteBanner.id = id;
            if (jsonObject.has("img")) {
                remoteBanner.image = jsonObject.optString("img");
            }
            if (jsonObject.has("type")) {
                remoteBanner.type = jsonObject.optString("type");
            }
            if (jsonObject.has("url")) {
                remoteBanner.url = jsonObject.optString("url");
            }
            if (jsonObject.has("title")) {
                remoteBanner.title = jsonObject.optString("title");
            }
            if (jsonObject.has("titleFlag")) {
                remoteBanner.titleFlag = jsonObject.optInt("titleFlag") > 0;
            }
            if (jsonObject.has("loginFlag")) {
                remoteBanner.loginFlag = jsonObject.optString("loginFlag");
            }
            if (jsonObject.has("stus")) {
                remoteBanner.status = jsonObject.optInt("stus") > 0;
            }
            if (jsonObject.has("desc")) {
                // When setLanguageVariable returns an item, its name becomes desc and its nameMap
                // becomes descMap; when it returns null the raw string is kept and descMap stays
                // null.
                LanguageItem item = remoteBanner.setLanguageVariable(jsonObject.optString("desc"), language);
                if(item != null){
                    remoteBanner.desc = item.name;
                    remoteBanner.descMap = item.nameMap;
                }else{
                    remoteBanner.desc = jsonObject.optString("desc");
                }
            }
            if (jsonObject.has(RemoteBannerDbHandler.COLUM_URL_PARAMS)) {
                remoteBanner.urlParams = jsonObject.optString(RemoteBannerDbHandler.COLUM_URL_PARAMS);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        return remoteBanner;
    }


    /**
     * Linear search returning the first banner with this id; null for an empty id or a null or
     * empty list.
     */
    public static RemoteBanner getBanner(List<RemoteBanner> list, String id) {
        if (TextUtils.isEmpty(id) || list == null || list.size() <= 0)
            return null;
        for (RemoteBanner remoteMenu : list) {
            if (id.equals(remoteMenu.id))
                return remoteMenu;
        }
        return null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality by id only. A non-RemoteBanner argument fails the cast, which is caught and gives
     * false; an argument with a null id is never equal unless it is this same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        try {
            RemoteBanner tmpBanner = (RemoteBanner) obj;
            if (tmpBanner.id != null)
                return tmpBanner.id.equals(id);
            else
                return false;
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Built from id alone, so banners that are equal share a hash; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() * 39 : 0;
    }

    @Override
    public void switchLanguage(String language) {
        desc = RemoteUi.getLanguageVariable(descMap, desc, language);
    }
}
