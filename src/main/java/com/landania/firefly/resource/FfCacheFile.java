/*
 * Parcelable record that pairs a cached file path with the absolute time in milliseconds up to
 * which it stays valid; lists of these travel inside a Bundle between the cache worker and its
 * manager.
 */
package com.landania.firefly.resource;

import android.os.Parcel;
import android.os.Parcelable;

public class FfCacheFile implements Parcelable {
    public String     path;
    public long       validTime;

    public FfCacheFile() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, path first and then validTime;
     * changing one order without the other corrupts the record.
     */
    protected FfCacheFile(Parcel in) {
        path = in.readString();
        validTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(validTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FfCacheFile> CREATOR = new Creator<FfCacheFile>() {
        @Override
        public FfCacheFile createFromParcel(Parcel in) {
            return new FfCacheFile(in);
        }

        @Override
        public FfCacheFile[] newArray(int size) {
            return new FfCacheFile[size];
        }
    };

    /**
     * Compares against the device clock only, unlike the manager's validity check, which uses its
     * estimated server time.
     */
    public boolean isOverdue() {
        return validTime < System.currentTimeMillis();
    }
}
