/*
 * Plugin that adds a service class name and a list of supported actions to the shared FwPlugin
 * fields, and is built either from JSON or from a Parcel.
 */
package com.landania.firefly.plugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnerPlugin extends FwPlugin implements Parcelable {

    private static final String TAG = "InnerPlugin";

    public static final String SUFFIX = ".jar";

    public static final Parcelable.Creator<InnerPlugin> CREATOR = new Parcelable.Creator<InnerPlugin>() {

        @Override
        public InnerPlugin[] newArray(int size) {
            return new InnerPlugin[size];
        }

        @Override
        public InnerPlugin createFromParcel(Parcel source) {
            return new InnerPlugin(source);
        }
    };

    protected static final String JSON_CLZ_NAME = "clzName";
    protected static final String JSON_ACTIONS = "actions";
    public String clzName;// 服务类的全名
    public List<String> actions;// 支持的操作

    public InnerPlugin() {
        super();
        // Only this constructor sets the type to TYPE_INNER; the Parcel constructor sets nothing
        // type-specific itself.
        this.fwPluginType = FwPluginType.TYPE_INNER;
    }

    /**
     * Reads fields in the order writeToParcel writes them: the FwPlugin part first, then clzName,
     * then actions. Changing either side requires changing the other.
     */
    public InnerPlugin(Parcel source) {
        super(source);
        this.clzName = source.readString();
        this.actions = source.readArrayList(String.class.getClassLoader());
    }

    /**
     * Returns null for a null object. A missing clzName becomes an empty string through optString,
     * a missing actions array leaves actions null, and empty action strings are dropped.
     */
    public static InnerPlugin parseJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        InnerPlugin inn = new InnerPlugin();
        inn.parse(obj);
        inn.clzName = obj.optString(JSON_CLZ_NAME);
        // 解析actions
        JSONArray jsonArr = obj.optJSONArray(JSON_ACTIONS);
        if (jsonArr != null) {
            inn.actions = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                String action = jsonArr.optString(i);
                if (!TextUtils.isEmpty(action)) {
                    inn.actions.add(action);
                }
            }
        }
        return inn;
    }

    @Override
    public int describeContents() {
        // The parent's result is ignored and 0 is always returned.
        super.describeContents();
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.clzName);
        dest.writeList(this.actions);
    }
}
