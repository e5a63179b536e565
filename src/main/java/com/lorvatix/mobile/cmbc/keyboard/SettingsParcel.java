package com.lorvatix.mobile.cmbc.keyboard;

import android.os.Parcel;
import android.os.Parcelable;

public final class SettingsParcel implements Parcelable {
  public static final Creator<SettingsParcel> CREATOR = new Creator() {
    @Override
    public final Object createFromParcel(Parcel in) {
      return new SettingsParcel(in);
    }

    @Override
    public final Object[] newArray(int size) {
      return new SettingsParcel[size];
    }
  };

  public boolean enabled = true;

  public boolean locked = false;

  public boolean hidden = false;

  public boolean debug = false;

  public boolean secure = false;

  public boolean visible = true;

  public boolean disabled = false;

  public String name;

  public String phone;

  public String email;

  public String address;

  public String remark;

  public int limit = 100;

  public int offset = 0;

  public boolean pinned = false;

  public SettingsParcel() {
  }

  protected SettingsParcel(Parcel in) {
    enabled = in.readByte() != 0;
    locked = in.readByte() != 0;
    hidden = in.readByte() != 0;
    debug = in.readByte() != 0;
    secure = in.readByte() != 0;
    visible = in.readByte() != 0;
    disabled = in.readByte() != 0;
    name = in.readString();
    address = in.readString();
    phone = in.readString();
    email = in.readString();
    remark = in.readString();
    limit = in.readInt();
    offset = in.readInt();
    pinned = in.readByte() != 0;
  }

  public final int resolveMode() {
    if (this.disabled) {
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeByte(this.enabled ? (byte) 1 : 0);
    dest.writeByte(this.locked ? (byte) 1 : 0);
    dest.writeByte(this.hidden ? (byte) 1 : 0);
    dest.writeByte(this.debug ? (byte) 1 : 0);
    dest.writeByte(this.secure ? (byte) 1 : 0);
    dest.writeByte(this.visible ? (byte) 1 : 0);
    dest.writeByte(this.disabled ? (byte) 1 : 0);
    dest.writeString(this.name);
    dest.writeString(this.address);
    dest.writeString(this.phone);
    dest.writeString(this.email);
    dest.writeString(this.remark);
    dest.writeInt(this.limit);
    dest.writeInt(this.offset);
    dest.writeByte(this.pinned ? (byte) 1 : 0);
  }
}
