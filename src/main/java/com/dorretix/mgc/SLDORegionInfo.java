/*
 * Holds a region's UUID, region and parcel names, simulator version, an int position array and the
 * parcelMusicUrl string. It copies them through an Android Parcel in one order shared by both
 * directions.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SLDORegionInfo implements Parcelable {

	public UUID regionUuid = null;
	public String regionName = null;
	public String parcelName = null;
	public String simulatorVersion = null;
	public int position[] = null;
	public String parcelMusicUrl = null;

	public SLDORegionInfo() {
	}

	private SLDORegionInfo(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		this.regionUuid = new UUID(parcel.readLong(), parcel.readLong());
		this.regionName = parcel.readString();
		this.parcelName = parcel.readString();
		this.simulatorVersion = parcel.readString();
		// The count written before the array sizes it here, because readIntArray fills an existing
		// array and fails if the stored length differs. For a three-element position the Parcel
		// holds 3, then 3 again from writeIntArray, then the three values.
		this.position = new int[parcel.readInt()];
		parcel.readIntArray(this.position);
		this.parcelMusicUrl = parcel.readString();
	}

	public void writeToParcel(Parcel par, int flags) {
		if (regionUuid == null)
			regionUuid = new UUID(0L, 0L);

		if (position == null)
			position = new int[0];

		par.writeLong(regionUuid.getMostSignificantBits());
		par.writeLong(regionUuid.getLeastSignificantBits());
		par.writeString(regionName);
		par.writeString(parcelName);
		par.writeString(simulatorVersion);
		par.writeInt(position.length);
		par.writeIntArray(position);
		par.writeString(parcelMusicUrl);

	}

	public static final Parcelable.Creator<SLDORegionInfo> CREATOR = new Parcelable.Creator<SLDORegionInfo>() {
		public SLDORegionInfo createFromParcel(Parcel par) {
			return new SLDORegionInfo(par);
		}

		public SLDORegionInfo[] newArray(int size) {
			return new SLDORegionInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

}
