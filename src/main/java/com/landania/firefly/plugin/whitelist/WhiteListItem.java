/*
 * Holds one whitelist entry: a URL target (scheme, host, port, path), issuer and subject
 * certificate names, an active flag and an extra string. Entries come from JSON through parseJson,
 * from the database through WhiteListDbHandler, or through a Parcel via CREATOR, with
 * writeToParcel as the matching writer. equals and hashCode judge identity by scheme, host and the
 * four certificate names only. These are the same fields the database handler matches on, so port,
 * path, isActive and extra never affect identity.
 */
package com.landania.firefly.plugin.whitelist;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;

import org.json.JSONObject;

/**
 * class represent a whitelist item
 */
public class WhiteListItem implements Parcelable {
	private static final String TAG = "WhiteListItem";
	
	/**
	 * Upper-case keys that parseJson reads from each JSON object.
	 */
	private static final String JSON_SCHEME = "SCHEME";
	private static final String JSON_HOST = "HOST";
	private static final String JSON_PORT = "PORT";
	private static final String JSON_PATH = "PATH";
	private static final String JSON_IS_ACTIVE = "IS_ACTIVE";
	private static final String JSON_ISSUEDBY_CNAME = "ISSUEDBY_CNAME";
	private static final String JSON_ISSUEDBY_ONAME = "ISSUEDBY_ONAME";
	private static final String JSON_ISSUEDTO_CNAME = "ISSUEDTO_CNAME";
	private static final String JSON_ISSUEDTO_ONAME = "ISSUEDTO_ONAME";
	private static final String JSON_EXTRA = "EXTRA";

	/**
	 * Only scheme, host and the four certificate names take part in equals, hashCode and toString;
	 * the other fields are carried data.
	 */
	public String scheme;
	public String host;
	public String port;
	public String path;
	public boolean isActive;
	public String issuedBy_CName;
	public String issuedBy_OName;
	public String issuedTo_CName;
	public String issuedTo_OName;
	public String extra;
	
	
	public WhiteListItem() {
	}
	
	/**
	 * Leaves isActive false and sets extra to an empty string instead of null.
	 */
	public WhiteListItem(String scheme, String host, String port, String path,
			String issuedBy_CName, String issuedBy_OName, String issuedTo_CName,
			String issuedTo_OName) {
		this(scheme, host, port, path, issuedBy_CName, issuedBy_OName, issuedTo_CName, issuedTo_OName, "");
	}

	public WhiteListItem(String scheme, String host, String port, String path,
			String issuedBy_CName, String issuedBy_OName, String issuedTo_CName,
			String issuedTo_OName, String extra) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.path = path;
		this.issuedBy_CName = issuedBy_CName;
		this.issuedBy_OName = issuedBy_OName;
		this.issuedTo_CName = issuedTo_CName;
		this.issuedTo_OName = issuedTo_OName;
		this.extra = extra;
	}

	/**
	 * Missing keys become empty strings, not null, because optString returns "" for them. A
	 * missing or empty SCHEME falls back to "http". IS_ACTIVE must be exactly 1 to mark the item
	 * active; a missing key gives 0. Because the certificate names arrive as "" and not null, the
	 * database handler matches them with =? '', and equals treats them as different from null
	 * names.
	 */
	public static WhiteListItem parseJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		WhiteListItem item = new WhiteListItem();
		String tempScheme = jsonObject.optString(JSON_SCHEME);
		if(TextUtils.isEmpty(tempScheme)){
			item.scheme = "http";
		}else{
			item.scheme = tempScheme;
		}
		item.host = jsonObject.optString(JSON_HOST);
		item.port = jsonObject.optString(JSON_PORT);
		item.path = jsonObject.optString(JSON_PATH);
		item.isActive = jsonObject.optInt(JSON_IS_ACTIVE) == 1;
		item.issuedBy_CName = jsonObject.optString(JSON_ISSUEDBY_CNAME);
		item.issuedBy_OName = jsonObject.optString(JSON_ISSUEDBY_ONAME);
		item.issuedTo_CName = jsonObject.optString(JSON_ISSUEDTO_CNAME);
		item.issuedTo_OName = jsonObject.optString(JSON_ISSUEDTO_ONAME);
		item.extra = jsonObject.optString(JSON_EXTRA);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one without the other
	 * shifts every later field.
	 */
	public WhiteListItem(Parcel source) {
		scheme = source.readString();
		host = source.readString();
		port = source.readString();
		path = source.readString();
		isActive = source.readInt() == 1;
		issuedBy_CName = source.readString();
		issuedBy_OName = source.readString();
		issuedTo_CName = source.readString();
		issuedTo_OName = source.readString();
		extra = source.readString();
	}

	public static final Parcelable.Creator<WhiteListItem> CREATOR = new Parcelable.Creator<WhiteListItem>() {

		@Override
		public WhiteListItem[] newArray(int size) {
			return new WhiteListItem[size];
		}

		@Override
		public WhiteListItem createFromParcel(Parcel source) {
			return new WhiteListItem(source);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(scheme);
		dest.writeString(host);
		dest.writeString(port);
		dest.writeString(path);
		// isActive is written as 1 or 0, and the Parcel constructor decodes it by comparing with
		// 1.
		dest.writeInt(isActive ? 1 : 0);
		dest.writeString(issuedBy_CName);
		dest.writeString(issuedBy_OName);
		dest.writeString(issuedTo_CName);
		dest.writeString(issuedTo_OName);
		dest.writeString(extra);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}

		try {
			WhiteListItem tmpWhiteList = (WhiteListItem) o;
			// Two items whose six identity fields are all null count as equal.
			if (tmpWhiteList.scheme == null && this.scheme == null
					&& tmpWhiteList.host == null && this.host == null
					&& tmpWhiteList.issuedBy_CName == null
					&& this.issuedBy_CName == null
					&& tmpWhiteList.issuedBy_OName == null
					&& this.issuedBy_OName == null
					&& tmpWhiteList.issuedTo_CName == null
					&& this.issuedTo_CName == null
					&& tmpWhiteList.issuedTo_OName == null
					&& this.issuedTo_OName == null) {
				return true;
			}

			// Unlike the certificate names, a null scheme or host on this item fails the match
			// unless the all-null case above applied.
			boolean scheme = this.scheme != null
					&& this.scheme.equals(tmpWhiteList.scheme);

			boolean host = this.host != null && this.host.equals(tmpWhiteList.host);

			boolean bycn = (this.issuedBy_CName != null 
					&& this.issuedBy_CName
							.equals(tmpWhiteList.issuedBy_CName)) 
					|| (this.issuedBy_CName == null && tmpWhiteList.issuedBy_CName == null);

			boolean byon = (this.issuedBy_OName != null
					&& this.issuedBy_OName
							.equals(tmpWhiteList.issuedBy_OName)) 
					|| (this.issuedBy_OName == null && tmpWhiteList.issuedBy_OName == null);

			boolean tocn = (this.issuedTo_CName != null
					&& this.issuedTo_CName
							.equals(tmpWhiteList.issuedTo_CName)) 
					|| (this.issuedTo_CName == null && tmpWhiteList.issuedTo_CName == null);

			boolean toon = (this.issuedTo_OName != null
					&& this.issuedTo_OName
							.equals(tmpWhiteList.issuedTo_OName)) 
					|| (this.issuedTo_OName == null && tmpWhiteList.issuedTo_OName == null);

			// scheme and host must be set and equal; certificate names may both be null
			return scheme && host && bycn && byon && tocn && toon;

		} catch (Exception e) {
			// An argument that is not a WhiteListItem makes the cast throw; the exception is
			// logged and the items are treated as unequal.
			CMBCLog.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Sums the hash codes of the same six fields equals compares, with null adding 0, then
		// multiplies by 39; int overflow simply wraps. Because the sum ignores order, swapping
		// values between two fields, such as the issuer and subject names, gives the same hash.
		int res = 0;
		if (this.scheme != null) {
			res += this.scheme.hashCode();
		}
		if (this.host != null) {
			res += this.host.hashCode();
		}
		if (this.issuedBy_CName != null) {
			res += this.issuedBy_CName.hashCode();
		}
		if (this.issuedBy_OName != null) {
			res += this.issuedBy_OName.hashCode();
		}
		if (this.issuedTo_CName != null) {
			res += this.issuedTo_CName.hashCode();
		}
		if (this.issuedTo_OName != null) {
			res += this.issuedTo_OName.hashCode();
		}

		int prime = 39;
		res = res * prime;
		return res;
	}

	@Override
	public String toString() {
		// Lists only the non-null identity fields, each followed by a space; an item with all six
		// null yields an empty string.
		StringBuilder str = new StringBuilder();

		if (this.scheme != null) {
			str.append("scheme is: " + this.scheme + " ");
		}
		if (this.host != null) {
			str.append("host is: " + this.host + " ");
		}
		if (this.issuedBy_CName != null) {
			str.append("issuedBy_CName is: " + this.issuedBy_CName + " ");
		}
		if (this.issuedBy_OName != null) {
			str.append("issuedBy_OName is: " + this.issuedBy_OName + " ");
		}
		if (this.issuedTo_CName != null) {
			str.append("issuedTo_CName is: " + this.issuedTo_CName + " ");
		}
		if (this.issuedTo_OName != null) {
			str.append("issuedTo_OName is: " + this.issuedTo_OName + " ");
		}

		return str.toString();
	}
}
