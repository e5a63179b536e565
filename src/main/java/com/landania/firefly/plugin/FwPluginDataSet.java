/*
 * Holds a downloaded plugin list response: its metadata strings plus the web and inner plugin
 * lists, carried between components as a Parcelable.
 */
package com.landania.firefly.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 用于保存下载下来的插件列表数据
 */
class FwPluginDataSet implements Parcelable {

    public String available;
    public String timeStamp;
    public String protocolVersion;
    public  String requestByNative;
    @Deprecated
    public int version;
    public ArrayList<WebPlugin> webPluginList;
    public ArrayList<InnerPlugin> innerPluginList;

    public FwPluginDataSet() {
    }

    /**
     * Reads in the writeToParcel order, which differs from the field order: timeStamp, version,
     * protocolVersion, the two lists, available, requestByNative.
     */
    public FwPluginDataSet(Parcel in) {
        timeStamp = in.readString();
        version = in.readInt();
        protocolVersion = in.readString();
        // The WebPlugin and InnerPlugin class loaders let the list elements be rebuilt. The lists
        // are unchecked, so their elements are of whatever types were written.
        webPluginList = in.readArrayList(WebPlugin.class.getClassLoader());
        innerPluginList = in.readArrayList(InnerPlugin.class.getClassLoader());
        available = in.readString();
        requestByNative = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.timeStamp);
        dest.writeInt(this.version);
        dest.writeString(this.protocolVersion);
        dest.writeList(this.webPluginList);
        dest.writeList(this.innerPluginList);
        dest.writeString(this.available);
        dest.writeString(this.requestByNative);

    }

    public static final Parcelable.Creator<FwPluginDataSet> CREATOR = new Parcelable.Creator<FwPluginDataSet>() {
        @Override
        public FwPluginDataSet[] newArray(int size) {
            return new FwPluginDataSet[size];
        }

        @Override
        public FwPluginDataSet createFromParcel(Parcel source) {
            return new FwPluginDataSet(source);
        }
    };
}
