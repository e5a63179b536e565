/*
 * Holds one rewrite rule as three strings (regex, replacement, matchrule) and converts it to and
 * from a Parcel and a JSONObject. In toJson, null or empty fields are left out, and in parseJson,
 * missing keys are read by optString as empty strings. So a field that starts as null comes back
 * as an empty string after a JSON round trip.
 */
package com.landania.firefly.plugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPluginRewriteInfo implements Parcelable {

    private static final String TAG = "WebPluginRewriteInfo";
    private static final String JSON_REGEX = "regex";
    private static final String JSON_REPLACEMENT = "replacement";
    private static final String JSON_MATCHRULE = "matchrule";

    public static final String FLAG_LAST_MATCH_RULE = "0";

    public String regex;
    public String replacement;
    public String matchrule;

    public WebPluginRewriteInfo() {
    }

    /**
     * The fields are read in the same order writeToParcel writes them: regex, replacement,
     * matchrule. Changing either order alone would shift the values into the wrong fields.
     */
    public WebPluginRewriteInfo(Parcel in) {
        regex = in.readString();
        replacement = in.readString();
        matchrule = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regex);
        dest.writeString(replacement);
        dest.writeString(matchrule);
    }

    public static final Creator<WebPluginRewriteInfo> CREATOR = new Creator<WebPluginRewriteInfo>() {

        @Override
        public WebPluginRewriteInfo createFromParcel(Parcel in) {
            return new WebPluginRewriteInfo(in);
        }

        @Override
        public WebPluginRewriteInfo[] newArray(int size) {
            return new WebPluginRewriteInfo[size];
        }
    };

    /**
     * Returns null only when the object itself is null. Absent keys do not cause an error and are
     * read with optString.
     */
    public static WebPluginRewriteInfo parseJson(JSONObject jsonObject) {
        if(jsonObject == null)
            return null;

        WebPluginRewriteInfo info = new WebPluginRewriteInfo();
        info.regex = jsonObject.optString(JSON_REGEX);
        info.replacement = jsonObject.optString(JSON_REPLACEMENT);
        info.matchrule = jsonObject.optString(JSON_MATCHRULE);

        return info;
    }

    /**
     * Each field is added only when non-empty. A JSONException on put is logged, that key is
     * skipped, and the object is still returned. For example, regex "a" with replacement and
     * matchrule null gives an object whose only key is regex.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(regex)) {
            try {
                json.put(JSON_REGEX, regex);
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }

        if (!TextUtils.isEmpty(replacement)) {
            try {
                json.put(JSON_REPLACEMENT, replacement);
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }

        if(!TextUtils.isEmpty(matchrule)) {
            try {
                json.put(JSON_MATCHRULE, matchrule);
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }

        return json;
    }
}
