/*
 * Carries image bytes keyed by a UUID across a Parcel, with a length prefix so the reader can size
 * the byte array.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SLDOImage implements Parcelable {

	public UUID uuid = null;
	public byte[] data = null;
	
	private SLDOImage(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<SLDOImage> CREATOR = new Parcelable.Creator<SLDOImage>() {
		public SLDOImage createFromParcel(Parcel in) {
			return new SLDOImage(in);
		}
		public SLDOImage[] newArray(int size) {
			return new SLDOImage[size];
		}
	};
	
	/**
	 * The length written ahead of the bytes sizes the array, and readByteArray needs that size to
	 * match the stored count.
	 */
	public void readFromParcel(Parcel in) {
		uuid = new UUID(in.readLong(), in.readLong());
		int data_len = in.readInt();
		data = new byte[data_len];
		in.readByteArray(data);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null uuid becomes new UUID(0, 0) and null data an empty array, set on the object
		// itself, so an image without data arrives as an empty array.
		if (uuid == null) {
			uuid = new UUID(0, 0);
		}
		if (data == null) {
			data = new byte[0];
		}
		dest.writeLong(uuid.getMostSignificantBits());
		dest.writeLong(uuid.getLeastSignificantBits());
		dest.writeInt(data.length);
		dest.writeByteArray(data);
	}
	
	public SLDOImage(UUID uid, byte[] data) {
		this.uuid = uid;
		this.data = data;
	}
	
}
