/*
 * A certificate sign record that can be built from server JSON with parse, or passed between
 * Android components as a Parcelable. Identity rests on sign alone: equals, hashCode and toString
 * all look only at that field, matching the database handler, which also looks rows up by sign.
 */
package com.landania.firefly.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * 拓展证书
 */
public class HttpsSignInfo implements Parcelable {

    public static final String JSON_ISACTIVE = "IS_ACTIVE";
    public static final String JSON_SIGN = "SIGN";
    public static final String JSON_ID = "ID";
    private static final String TAG = HttpsSignInfo.class.getSimpleName();

    public HttpsSignInfo() {
    }

    /**
     * 当前证书版本标记
     */
    @SerializedName(JSON_SIGN)
    public String sign;
    /**
     * true：当前使用的证书
     */
    @SerializedName(JSON_ISACTIVE)
    public boolean isActive;
    @SerializedName(JSON_ID)
    public String id;

    /**
     * The read order must mirror writeToParcel: sign, then the active flag as an int, then id.
     */
    public HttpsSignInfo(Parcel in) {
        sign = in.readString();
        isActive = in.readInt() == 1;
        id = in.readString();
    }

    /**
     * 解析证书信息
     */
    public static HttpsSignInfo parse(JSONObject jsonobj) {
        if (jsonobj == null) {
            return null;
        }
        HttpsSignInfo config = new HttpsSignInfo();
        // Missing keys become "" through optString.
        config.sign = jsonobj.optString(JSON_SIGN);
        // optInt yields 0 when the key is missing or not numeric, so the record is then inactive.
        config.isActive = jsonobj.optInt(JSON_ISACTIVE) == 1;
        config.id = jsonobj.optString(JSON_ID);
        return config;
    }

    public static final Parcelable.Creator<HttpsSignInfo> CREATOR = new Parcelable.Creator<HttpsSignInfo>() {
        public HttpsSignInfo createFromParcel(Parcel source) {
            return new HttpsSignInfo(source);
        }

        public HttpsSignInfo[] newArray(int size) {
            return new HttpsSignInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sign);
        dest.writeInt(isActive ? 1 : 0);
        dest.writeString(id);
    }

    @Override
    public String toString() {
        // Returns only the sign, which may be null.
        return sign;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof HttpsSignInfo) {
            HttpsSignInfo temp = (HttpsSignInfo) o;
            // Two null signs count as equal, and null against non-null as unequal. id and isActive
            // are ignored, so records with the same sign but different ids are equal.
            if (this.sign == null && temp.sign == null) {
                return true;
            } else if (this.sign != null && temp.sign != null) {
                return this.sign.equals(temp.sign);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // null and "" both hash to 0, which keeps hashCode consistent with equals.
        if (TextUtils.isEmpty(sign)) {
            return 0;
        } else {
            return sign.hashCode();
        }
    }
}
