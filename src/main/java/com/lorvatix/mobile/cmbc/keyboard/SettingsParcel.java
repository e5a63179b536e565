/*
 * Holds the settings for a keyboard session and carries them across an Android Parcel so they can
 * be passed between components. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order with the same encodings, because a Parcel has no field names. CREATOR
 * is how Android rebuilds an instance on the receiving side, and resolveMode turns one of the
 * flags into an int mode.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.os.Parcel;
import android.os.Parcelable;

public final class SettingsParcel implements Parcelable {
  /**
   * Android finds this public static field by the name CREATOR when it unparcels; createFromParcel
   * defers to the Parcel constructor, and newArray only allocates an empty array.
   */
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

  /**
   * These defaults apply only to the no-argument constructor, because the Parcel constructor
   * overwrites every field.
   */
  public boolean encryptState = true;

  public boolean keyAnimation = false;

  public boolean inputDisplayAnimation = false;

  public boolean watchOutside = false;

  public boolean blankSpace = false;

  public boolean symbolKeyboardDisplay = true;

  public boolean keyboardTypeFlag = false;

  public String serverRandom;

  public String signature;

  public String inputRegex;

  public String publicKey;

  public String matchRegex;

  public int maxLength = 100;

  public int keyType = 0;

  public boolean supportExternalKeyboard = false;

  public SettingsParcel() {
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Any nonzero byte counts as true,
   * and the strings can come back null if they were null when written.
   */
  protected SettingsParcel(Parcel in) {
    encryptState = in.readByte() != 0;
    keyAnimation = in.readByte() != 0;
    inputDisplayAnimation = in.readByte() != 0;
    watchOutside = in.readByte() != 0;
    blankSpace = in.readByte() != 0;
    symbolKeyboardDisplay = in.readByte() != 0;
    keyboardTypeFlag = in.readByte() != 0;
    serverRandom = in.readString();
    // publicKey is read before signature to match the write order, not the order in which the
    // fields are declared.
    publicKey = in.readString();
    signature = in.readString();
    inputRegex = in.readString();
    matchRegex = in.readString();
    maxLength = in.readInt();
    keyType = in.readInt();
    supportExternalKeyboard = in.readByte() != 0;
  }

  /**
   * Maps keyboardTypeFlag to a mode: true gives 0, and false (the default) gives 1.
   */
  public final int resolveMode() {
    if (this.keyboardTypeFlag) {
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
    // Booleans are written as the bytes 1 and 0, which the Parcel constructor reads back with !=
    // 0.
    dest.writeByte(this.encryptState ? (byte) 1 : 0);
    dest.writeByte(this.keyAnimation ? (byte) 1 : 0);
    dest.writeByte(this.inputDisplayAnimation ? (byte) 1 : 0);
    dest.writeByte(this.watchOutside ? (byte) 1 : 0);
    dest.writeByte(this.blankSpace ? (byte) 1 : 0);
    dest.writeByte(this.symbolKeyboardDisplay ? (byte) 1 : 0);
    dest.writeByte(this.keyboardTypeFlag ? (byte) 1 : 0);
    dest.writeString(this.serverRandom);
    dest.writeString(this.publicKey);
    dest.writeString(this.signature);
    dest.writeString(this.inputRegex);
    dest.writeString(this.matchRegex);
    dest.writeInt(this.maxLength);
    dest.writeInt(this.keyType);
    // This is the last field in the stream, so a new field has to be added at the same position
    // here and in the Parcel constructor.
    dest.writeByte(this.supportExternalKeyboard ? (byte) 1 : 0);
  }
}
