/*
 * General message record (a name, avatar and group ids, a group name, a chat type, text, a boolean
 * result and a timestamp) sent as a Parcel or by Java serialization. writeToParcel fills gaps on
 * the object before writing, so the reader never sees null ids.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.UUID;

public class SLDOBasic implements Parcelable, Serializable {

	private static final long serialVersionUID = 3139293332713630454L;
	
	public String name = null;
	public UUID uuid = null;
	public UUID groupUuid = null;
	public String groupName = null;
	public int chatType = 0;
	public String message = null;
	public boolean result = false;
	/**
	 * -1 means unset, and writeToParcel replaces it with the current time in milliseconds.
	 */
	public long timestamp = -1;
	
	public SLDOBasic() {}
	
	private SLDOBasic(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<SLDOBasic> CREATOR = new Parcelable.Creator<SLDOBasic>() {
		public SLDOBasic createFromParcel(Parcel in) {
			return new SLDOBasic(in);
		}
		public SLDOBasic[] newArray(int size) {
			return new SLDOBasic[size];
		}
	};
	
	/**
	 * Field order must match writeToParcel. result travels as the byte 1 or 0.
	 */
	public void readFromParcel(Parcel in) {
		name = in.readString();
		uuid = new UUID(in.readLong(), in.readLong());
		groupUuid = new UUID(in.readLong(), in.readLong());
		groupName = in.readString();
		chatType = in.readInt();
		message = in.readString();
		result = (in.readByte() > 0);
		timestamp = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null ids become new UUID(0, 0) and an unset timestamp becomes the write time. These
		// changes stay on the sender's object, so a second write reuses the same timestamp.
		if (uuid == null) {
			uuid = new UUID(0, 0);
		}
		if (groupUuid == null) {
			groupUuid = new UUID(0, 0);
		}
		if (timestamp == -1) {
			timestamp = System.currentTimeMillis();
		}
		dest.writeString(name);
		dest.writeLong(uuid.getMostSignificantBits());
		dest.writeLong(uuid.getLeastSignificantBits());
		dest.writeLong(groupUuid.getMostSignificantBits());
		dest.writeLong(groupUuid.getLeastSignificantBits());
		dest.writeString(groupName);
		dest.writeInt(chatType);
		dest.writeString(message);
		dest.writeByte((byte)(result == true ? 0x01 : 0x00));
		dest.writeLong(timestamp);
	}

}
