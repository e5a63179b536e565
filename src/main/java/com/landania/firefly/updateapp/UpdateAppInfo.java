/*
 * Holds the version record from the update check and carries it between threads as a Parcelable.
 * parse reads it from the nested "version" object of the response JSON. The Parcel constructor and
 * writeToParcel must keep the same field order: newVer, updateType, url, desc, incrFlag, incrUrl,
 * incrMD5.
 */
package com.landania.firefly.updateapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppInfo implements Parcelable {
	private final static String TAG = UpdateAppInfo.class.getSimpleName();

	public String newVer;
	public int updateType;
	public String url;
	public String desc;
	public int incrFlag;
	public String incrUrl;
	public String incrMD5;

	public UpdateAppInfo() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	public UpdateAppInfo(Parcel in) {
		newVer = in.readString();
		updateType = in.readInt();
		url = in.readString();
		desc = in.readString();
		incrFlag = in.readInt();
		incrUrl = in.readString();
		incrMD5 = in.readString();
	}

	/**
	 * When incrFlag equals this value, UpdateAppManager may download the patch at incrUrl instead
	 * of the full package at url.
	 */
	public static final int INCR_FLAG_OPEN = 1;

	/**
	 * Returns null for an empty string, malformed JSON or JSON without a "version" object. Missing
	 * fields inside it fall back to the opt defaults, "" for strings and 0 for ints, so
	 * {"version":{"updateType":3}} gives updateType 3, url "" and incrFlag 0.
	 */
	public static UpdateAppInfo parse(String json) {

		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject jb = new JSONObject(json);
			JSONObject version = jb.optJSONObject("version");
			if (version != null) {
				UpdateAppInfo info = new UpdateAppInfo();
				info.newVer = version.optString("newVer");
				info.updateType = version.optInt("updateType");
				info.url = version.optString("url");
				info.desc = version.optString("desc");
				info.incrFlag = version.optInt("incrFlag");
				info.incrUrl = version.optString("incrUrl");
				info.incrMD5 = version.optString("incrMD5");
				return info;
			}
		} catch (JSONException e) {
			CMBCLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * UPDATE_TYPE_MUST is 3, so only updateType 3 counts as mandatory.
	 */
	public boolean isMandatoryUpdate() {
		return updateType == UpdateAppManager.UPDATE_TYPE_MUST;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(newVer);
		dest.writeInt(updateType);
		dest.writeString(url);
		dest.writeString(desc);
		dest.writeInt(incrFlag);
		dest.writeString(incrUrl);
		dest.writeString(incrMD5);
	}

	public static final Parcelable.Creator<UpdateAppInfo> CREATOR = new Creator<UpdateAppInfo>() {

		@Override
		public UpdateAppInfo[] newArray(int size) {
			return new UpdateAppInfo[size];
		}

		@Override
		public UpdateAppInfo createFromParcel(Parcel source) {
			return new UpdateAppInfo(source);
		}
	};
}
