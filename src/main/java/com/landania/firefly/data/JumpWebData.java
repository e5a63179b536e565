/*
 * Parcelable carrier for a web page to open: title, title flag, URL, login flag, and an optional
 * menu and banner that are nested as Parcelables.
 */
package com.landania.firefly.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.landania.firefly.remoteui.RemoteBanner;
import com.landania.firefly.remoteui.RemoteMenu;

public class JumpWebData implements Parcelable {
    public String title;
    public boolean titleFlag;
    public String url;
    public String loginFlag;
    public RemoteMenu remoteMenu;
    public RemoteBanner remoteBanner;

    public static final Parcelable.Creator<JumpWebData> CREATOR = new Creator<JumpWebData>() {
        @Override
        public JumpWebData[] newArray(int size) {
            return new JumpWebData[size];
        }

        @Override
        public JumpWebData createFromParcel(Parcel source) {
            return new JumpWebData(source);
        }
    };

    public JumpWebData() {

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    public JumpWebData(Parcel parcel){
        title = parcel.readString();
        // The boolean travels as an int, 1 for true and 0 for false; any positive value read back
        // counts as true.
        titleFlag = parcel.readInt()>0;
        url = parcel.readString();
        loginFlag = parcel.readString();
        // The concrete classes' loaders are needed to rebuild the nested objects; a null menu or
        // banner is written as null and read back as null.
        remoteMenu = parcel.readParcelable(RemoteMenu.class.getClassLoader());
        remoteBanner = parcel.readParcelable(RemoteBanner.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(titleFlag?1:0);
        dest.writeString(url);
        dest.writeString(loginFlag);
        dest.writeParcelable(remoteMenu,flags);
        dest.writeParcelable(remoteBanner,flags);
    }
}
