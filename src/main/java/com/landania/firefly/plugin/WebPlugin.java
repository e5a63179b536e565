/*
 * Holds one web plugin record as an FwPlugin whose default constructor sets its type to web. It
 * can be built from JSON through the inherited parse. It crosses Parcels by handing all field
 * reading and writing to the superclass.
 */
package com.landania.firefly.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WebPlugin extends FwPlugin implements Parcelable {

    private static final String TAG = "WebPlugin";

    public static final String SUFFIX = ".zip";

    public WebPlugin() {
        this.fwPluginType = FwPluginType.TYPE_WEB;
    }

    /**
     * Leaves every field to the FwPlugin parcel constructor, so writeToParcel below must stay a
     * plain delegation to keep read and write order matched.
     */
    public WebPlugin(Parcel source) {
        super(source);
    }

    /**
     * A null object gives null rather than an empty plugin; otherwise the web type is set by the
     * constructor before parse fills the fields.
     */
    public static WebPlugin parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        WebPlugin fwPlugin = new WebPlugin();
        fwPlugin.parse(jsonObject);
        return fwPlugin;
    }

    @Override
    public int describeContents() {
        super.describeContents();
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<WebPlugin> CREATOR = new Creator<WebPlugin>() {

        @Override
        public WebPlugin[] newArray(int size) {
            return new WebPlugin[size];
        }

        @Override
        public WebPlugin createFromParcel(Parcel source) {
            return new WebPlugin(source);
        }
    };

}
