/*
 * Describes a web plugin: its domain, name, timestamp, version, protocol version, rewrite rules
 * and the deprecated URL mapping and delete list. parseJson reads this from a JSON object. The
 * static helpers come in pairs: one parses a JSON array or string into a list or map, the other
 * turns it back into a JSON string. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.landania.firefly.plugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPluginInfo implements Parcelable {

    private static final String TAG = "WebPluginInfo";

    private static final String JSON_DOMAIN = "domain";
    private static final String JSON_NAME = "name";
    private static final String JSON_TIMESTAMP = "timestamp";
    private static final String JSON_VERSION = "version";
    private static final String JSON_MAPPING = "mapping";
    private static final String JSON_DETELE_LIST = "deleteList";
    private static final String JSON_PROTOCOL_VERSION = "protocolVersion";
    private static final String JSON_URL = "url";
    private static final String JSON_PATH = "path";
    private static final String JSON_REWRITE = "rewrite";

    /**
     * id, size and shaList are never set by parseJson; they are filled only by other code or from
     * a Parcel.
     */
    public String id;
    public String domain;
    public String name;
    public String timestamp;
    public String size;
    public int version;
    @Deprecated
    public HashMap<String, String> mapping;
    @Deprecated
    public ArrayList<String> deleteList;
    public int protocolVersion;
    public List<WebPluginRewriteInfo> rewrite;
    public String shaList;
    /**
     * Not written to the Parcel, so any copy rebuilt from a Parcel starts as true again.
     */
    public boolean invalid = true;

    public WebPluginInfo() {
    }

    /**
     * Field order must mirror writeToParcel exactly (id, domain, name, timestamp, size, version,
     * mapping, deleteList, protocolVersion, rewrite, shaList). Inserting a field in only one of
     * the two shifts every later read.
     */
    public WebPluginInfo(Parcel source) {
        id = source.readString();
        domain = source.readString();
        name = source.readString();
        timestamp = source.readString();
        size = source.readString();
        version = source.readInt();
        mapping = source.readHashMap(new ClassLoader() {
        });
        deleteList = source.readArrayList(String.class.getClassLoader());
        protocolVersion = source.readInt();
        rewrite = source.readArrayList(WebPluginRewriteInfo.class.getClassLoader());
        shaList = source.readString();
    }

    /**
     * Missing keys give an empty string for text fields and 0 for version and protocolVersion.
     * mapping, deleteList and rewrite become null when their array is absent, and empty
     * collections when the array is present but has nothing usable. The whole input JSON is logged
     * at debug level.
     */
    public static WebPluginInfo parseJson(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        WebPluginInfo info = new WebPluginInfo();
        info.domain = jsonObject.optString(JSON_DOMAIN);
        info.name = jsonObject.optString(JSON_NAME);
        info.timestamp = jsonObject.optString(JSON_TIMESTAMP);
        info.version = jsonObject.optInt(JSON_VERSION);
        JSONArray mapArray = jsonObject.optJSONArray(JSON_MAPPING);
        info.mapping = getMapping(mapArray);
        JSONArray deleteArray = jsonObject.optJSONArray(JSON_DETELE_LIST);
        info.deleteList = getDeleteList(deleteArray);
        info.protocolVersion = jsonObject.optInt(JSON_PROTOCOL_VERSION);
        info.rewrite = getWebPluginRewriteInfo(jsonObject.optJSONArray(JSON_REWRITE));
        CMBCLog.d(TAG, "info is  " + jsonObject.toString());
        CMBCLog.d(TAG, "info parse " + info.domain);
        return info;
    }

    @Deprecated
    public static HashMap<String, String> getMapping(String jsonStr) {
        try {
            return getMapping(new JSONArray(jsonStr));
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Deprecated
    public static HashMap<String, String> getMapping(JSONArray mapArray) {
        if (mapArray == null) {
            return null;
        }
        HashMap<String, String> mapping = new HashMap<String, String>();
        for (int i = 0; i < mapArray.length(); i++) {
            try {
                JSONObject item = mapArray.getJSONObject(i);
                String src = item.optString(JSON_URL);
                String dest = item.optString(JSON_PATH);
                if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(dest)) {
                    mapping.put(checkMappingUrl(src), checkMappingUrl(dest));
                }
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        return mapping;
    }

    /**
     * Returns null instead of throwing for any string that fails to parse as a JSON array.
     */
    public static List<WebPluginRewriteInfo> getRewrite(String jsonStr) {
        try {
            return getWebPluginRewriteInfo(new JSONArray(jsonStr));
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Skips elements that aren't objects and drops any that WebPluginRewriteInfo.parseJson returns
     * as null, so the list can be shorter than the array.
     */
    private static List<WebPluginRewriteInfo> getWebPluginRewriteInfo(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        List<WebPluginRewriteInfo> list = new ArrayList<WebPluginRewriteInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                WebPluginRewriteInfo webPluginRewriteInfo = WebPluginRewriteInfo.parseJson(item);
                if (webPluginRewriteInfo != null) {
                    list.add(webPluginRewriteInfo);
                }
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * Null or empty input is returned unchanged. Example: "index.html" becomes "/index.html",
     * while "/x" stays as it is.
     */
    private static String checkMappingUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("/")) {
                return "/" + url;
            }
        }
        return url;
    }

    /**
     * Writes the url/path pairs that getMapping reads, without normalizing them again. A null map
     * gives null, an empty map gives "[]", and pair order follows HashMap iteration.
     */
    public static String mappingToJson(HashMap<String, String> mapping) {
        if (mapping == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        Iterator<Map.Entry<String, String>> iter = mapping.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if (entry != null) {
                JSONObject object = new JSONObject();
                try {
                    object.put(JSON_URL, entry.getKey());
                    object.put(JSON_PATH, entry.getValue());
                    array.put(object);
                } catch (JSONException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
        }
        return array.toString();
    }

    /**
     * Null, empty or malformed text gives null, not an empty list.
     */
    @Deprecated
    public static ArrayList<String> getDeleteList(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return getDeleteList(new JSONArray(jsonStr));
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Values are read with optString, so empty entries are dropped. Example: ["a",""] gives ["a"].
     * A null array gives null.
     */
    public static ArrayList<String> getDeleteList(JSONArray deleteArray) {
        if (deleteArray != null) {
            ArrayList<String> deleteList = new ArrayList<String>();
            for (int i = 0; i < deleteArray.length(); i++) {
                String item = deleteArray.optString(i);
                if (!TextUtils.isEmpty(item)) {
                    deleteList.add(item);
                }
            }
            return deleteList;
        }
        return null;
    }

    /**
     * Skips empty entries, so getDeleteList on the result gives back the same non-empty items. A
     * null list gives null.
     */
    public static String deleteListToJson(ArrayList<String> deleteList) {
        if (deleteList == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        Iterator<String> iter = deleteList.iterator();
        while (iter.hasNext()) {
            String item = iter.next();
            if (!TextUtils.isEmpty(item)) {
                array.put(item);
            }
        }
        return array.toString();
    }

    /**
     * Each non-null rule is written through its own toJson, in list order; a null list gives null.
     */
    public static String rewriteToJson(List<WebPluginRewriteInfo> rewrite) {
        if (rewrite == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        Iterator<WebPluginRewriteInfo> iter = rewrite.iterator();
        while (iter.hasNext()) {
            WebPluginRewriteInfo item = iter.next();
            if (item != null) {
                array.put(item.toJson());
            }
        }
        return array.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(domain);
        dest.writeString(name);
        dest.writeString(timestamp);
        dest.writeString(size);
        dest.writeInt(version);
        dest.writeMap(mapping);
        dest.writeList(deleteList);
        dest.writeInt(protocolVersion);
        dest.writeList(rewrite);
        dest.writeString(shaList);
    }

    public static final Creator<WebPluginInfo> CREATOR = new Creator<WebPluginInfo>() {

        @Override
        public WebPluginInfo[] newArray(int size) {
            return new WebPluginInfo[size];
        }

        @Override
        public WebPluginInfo createFromParcel(Parcel source) {
            return new WebPluginInfo(source);
        }
    };

    public String getMappingJsonStr(HashMap<String, String> mapping) {
        if (mapping == null) {
            return null;
        }
        JSONArray mapArray = new JSONArray();
        return mapArray.toString();
    }
}
