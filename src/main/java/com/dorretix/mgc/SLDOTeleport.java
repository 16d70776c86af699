/*
 * Carries a name, two UUIDs, a message, a boolean result and an int coordinate array through an
 * Android Parcel. readFromParcel reads in exactly the order writeToParcel writes, starting with
 * the name.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SLDOTeleport implements Parcelable {

	public String name = null;
	public UUID uuid = null;
	public UUID sessionUuid = null;
	public String message = null;
	public boolean result = false;
	public int[] coordinates = null;

	public SLDOTeleport() {
	}

	private SLDOTeleport(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		this.name = parcel.readString();
		this.uuid = new UUID(parcel.readLong(), parcel.readLong());
		this.sessionUuid = new UUID(parcel.readLong(), parcel.readLong());
		this.message = parcel.readString();
		this.result = (parcel.readByte() > 0);
		// The explicit count sizes the array that readIntArray then fills, and readIntArray
		// requires that size to match the length it stored.
		this.coordinates = new int[parcel.readInt()];
		parcel.readIntArray(this.coordinates);
	}

	public void writeToParcel(Parcel par, int flags) {
		// Null UUIDs and a null coordinate array are replaced in the object with zero-valued UUIDs
		// and an empty array before writing, so the reader always rebuilds non-null values.
		if (uuid == null)
			uuid = new UUID(0L, 0L);
		if (sessionUuid == null)
			sessionUuid = new UUID(0L, 0L);
		if (coordinates == null)
			coordinates = new int[0];

		par.writeString(name);
		par.writeLong(uuid.getMostSignificantBits());
		par.writeLong(uuid.getLeastSignificantBits());
		par.writeLong(sessionUuid.getMostSignificantBits());
		par.writeLong(sessionUuid.getLeastSignificantBits());
		par.writeString(message);
		par.writeByte((byte) (result ? 1 : 0));
		par.writeInt(coordinates.length);
		par.writeIntArray(coordinates);
	}

	public static final Parcelable.Creator<SLDOTeleport> CREATOR = new Parcelable.Creator<SLDOTeleport>() {
		public SLDOTeleport createFromParcel(Parcel par) {
			return new SLDOTeleport(par);
		}

		public SLDOTeleport[] newArray(int size) {
			return new SLDOTeleport[size];
		}
	};

	public int describeContents() {
		return 0;
	}

}
