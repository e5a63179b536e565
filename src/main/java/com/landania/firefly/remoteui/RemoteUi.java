/*
 * Base for remote UI items passed between components as Parcelables, carrying their raw JSON and a
 * public or private permission. It also holds helpers for text stored either as a plain string or
 * as a JSON object keyed by language code. parseLanguage and languageMapToJson convert between
 * stored text and a language map, and getLanguageVariable picks one entry for display.
 */
package com.landania.firefly.remoteui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteUi implements Parcelable {

    private static final String TAG = "RemoteUi";

    public static final int PERMISSION_PUBLIC = 1;
    public static final int PERMISSION_PRIVATE = 2;

    public String jsonStr;
    /**
     * private or public
     */
    public int permission = PERMISSION_PUBLIC;

    public RemoteUi() {

    }
    
    /**
     * Reads fields in the same order writeToParcel writes them, jsonStr and then permission.
     */
    public RemoteUi(Parcel source) {
        jsonStr = source.readString();
        permission = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsonStr);
        dest.writeInt(permission);
    }

    /**
     * Never returns an empty map. A JSON object such as {"zh_CN":"A","en":"B"} yields two entries,
     * while plain text like Home fails to parse and becomes {zh_CN=Home]. Null or empty input also
     * ends up under zh_CN.
     */
    public static HashMap<String, String> parseLanguage(String jsonStr) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                Iterator<String> iters = json.keys();
                if (iters != null) {
                    while (iters.hasNext()) {
                        String language = iters.next();
                        if (!TextUtils.isEmpty(language)) {
                            result.put(language, json.optString(language));
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        if (result.size() == 0) {
            result.put("zh_CN", jsonStr);
        }
        return result;
    }

    public abstract void switchLanguage(String language);

    /**
     * Inner, non-static class, so it is created through an instance. RemoteTabDbHandler reads its
     * package-private fields directly.
     */
    public class LanguageItem {
        HashMap<String, String> nameMap;
        String name;
    }

    public LanguageItem setLanguageVariable(String jsonStr, String language) {
        LanguageItem item = new LanguageItem();
        if (!TextUtils.isEmpty(jsonStr)) {
            item.nameMap = parseLanguage(jsonStr);
            if (item.nameMap == null || item.nameMap.size() == 0) {
                item.name = jsonStr;
            } else {
                item.name = getLanguageVariable(item.nameMap, jsonStr, language);
            }
        }
        return item;
    }

    /**
     * Inverse of parseLanguage. A null or empty map stores the plain name; otherwise the map is
     * written as a JSON object.
     */
    public static String languageMapToJson(HashMap<String, String> nameMap, String name) {
        if (nameMap == null || nameMap.size() == 0) {
            return name;
        } else {
            JSONObject json = new JSONObject();
            Iterator<Map.Entry<String, String>> iter = nameMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String language = entry.getKey();
                String value = entry.getValue();
                try {
                    json.put(language, value);
                } catch (JSONException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
            return json.toString();
        }
    }

    /**
     * With one entry, its value is returned whatever language is asked for. With several, the
     * requested language wins and anything else falls back to zh_CN, which may be null. For
     * {zh_CN=A, en=B}, en gives B and fr gives A.
     */
    public static String getLanguageVariable(HashMap<String, String> strMap, String original, String language) {
        if (strMap == null || strMap.size() == 0) {
            return original;
        } else if (strMap.size() == 1) {
            Iterator<Map.Entry<String, String>> iter = strMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                return entry.getValue();
            }
            return original;
        } else {
            String result;
            if (TextUtils.isEmpty(language) || !strMap.containsKey(language)) {
                result = strMap.get("zh_CN");
            } else {
                result = strMap.get(language);
            }
            return result;
        }
    }
}
