/*
 * Wraps a UUID, an array of Parcelable objects and an extra string for a Parcel, always in that
 * order: UUID halves, then array, then string.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SLDOList implements Parcelable {

	public UUID uuid = null;
	public Parcelable[] data = null;
	public String extra = null;

	public SLDOList() {
	}

	private SLDOList(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		this.uuid = new UUID(parcel.readLong(), parcel.readLong());
		// Each element is rebuilt with this class's class loader, so element classes must be
		// loadable by it.
		this.data = parcel.readParcelableArray(getClass().getClassLoader());
		this.extra = parcel.readString();
	}

	public void writeToParcel(Parcel par, int flags) {
		if (uuid == null)
			uuid = new UUID(0L, 0L);

		// A null array is written as an empty one, so a reader gets a zero-length array rather
		// than null.
		if (data == null)
			data = new AvatarInfo[0];

		par.writeLong(uuid.getMostSignificantBits());
		par.writeLong(uuid.getLeastSignificantBits());
		par.writeParcelableArray(data, 0);
		par.writeString(extra);

	}

	public static final Parcelable.Creator<SLDOList> CREATOR = new Parcelable.Creator<SLDOList>() {
		public SLDOList createFromParcel(Parcel par) {
			return new SLDOList(par);
		}

		public SLDOList[] newArray(int size) {
			return new SLDOList[size];
		}
	};

	public int describeContents() {
		return 0;
	}

}
