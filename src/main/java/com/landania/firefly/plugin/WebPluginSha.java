/*
 * Carries a mini-app id and its shaList string as a Parcelable, and is stored by
 * WebPluginShaDbHandler.
 */
package com.landania.firefly.plugin;

import android.os.Parcel;
import android.os.Parcelable;

public class WebPluginSha implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.miniAppId);
        dest.writeString(this.shaList);
    }

    public String miniAppId;
    public String shaList;

    public WebPluginSha() {
    }

    /**
     * Reads miniAppId and then shaList, matching the order used in writeToParcel; both must change
     * together.
     */
    protected WebPluginSha(Parcel in) {
        this.miniAppId = in.readString();
        this.shaList = in.readString();
    }

    public static final Parcelable.Creator<WebPluginSha> CREATOR = new Parcelable.Creator<WebPluginSha>() {
        @Override
        public WebPluginSha createFromParcel(Parcel source) {
            return new WebPluginSha(source);
        }

        @Override
        public WebPluginSha[] newArray(int size) {
            return new WebPluginSha[size];
        }
    };
}
