/*
 * Holds an inventory item's identity, ownership, creation time, type and five permission values,
 * and copies them to and from an Android Parcel or through Java serialization. A Parcel stores
 * values by position with no names, so writeToParcel and readFromParcel must keep the same field
 * order. The private constructor used by CREATOR only calls readFromParcel. Each UUID is stored as
 * two longs, most significant half first.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.UUID;

public class SLDOInventoryProperties implements Parcelable, Serializable {

	/**
	 * Pins the serialization version, so recompiling without changing the fields does not make
	 * earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 6242807915740208256L;

	public UUID itemId = null;
	public String itemName = null;
	public String description = null;
	
	public UUID ownerId = null;
	public String ownerName = null;
	public UUID lastOwnerId = null;
	public String lastOwnerName = null;
	public UUID creatorId = null;
	public String creatorName = null;
	
	/**
	 * -1 is the value when no creation time was set, and it is written to the Parcel unchanged.
	 */
	public long creationDate = -1;
	
	public int itemType = 0;
	
	public int permBase = 0;
	public int permEveryone = 0;
	public int permOwner = 0;
	public int permNextOwner = 0;
	public int permGroup = 0;
	

	public SLDOInventoryProperties() {
	}

	private SLDOInventoryProperties(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		itemId = new UUID(parcel.readLong(), parcel.readLong());
		itemName = parcel.readString();
		description = parcel.readString();
		ownerId = new UUID(parcel.readLong(), parcel.readLong());
		ownerName = parcel.readString();
		lastOwnerId = new UUID(parcel.readLong(), parcel.readLong());
		lastOwnerName = parcel.readString();
		creatorId = new UUID(parcel.readLong(), parcel.readLong());
		creatorName = parcel.readString();
		creationDate = parcel.readLong();
		itemType = parcel.readInt();
		permBase = parcel.readInt();
		permEveryone = parcel.readInt();
		permOwner = parcel.readInt();
		permNextOwner = parcel.readInt();
		permGroup = parcel.readInt();
	}

	public void writeToParcel(Parcel par, int flags) {
		// A null ID is replaced in the object itself by a UUID with both halves zero before
		// writing, so the field is non-null after this call and after a round trip.
		if (itemId == null)
			itemId = new UUID(0L, 0L);
		
		par.writeLong(itemId.getMostSignificantBits());
		par.writeLong(itemId.getLeastSignificantBits());
		par.writeString(itemName);
		par.writeString(description);
		
		if (ownerId == null)
			ownerId = new UUID(0L, 0L);
		
		par.writeLong(ownerId.getMostSignificantBits());
		par.writeLong(ownerId.getLeastSignificantBits());
		par.writeString(ownerName);
		
		if (lastOwnerId == null)
			lastOwnerId = new UUID(0L, 0L);
		
		par.writeLong(lastOwnerId.getMostSignificantBits());
		par.writeLong(lastOwnerId.getLeastSignificantBits());
		par.writeString(lastOwnerName);
		
		if (creatorId == null)
			creatorId = new UUID(0L, 0L);
		
		par.writeLong(creatorId.getMostSignificantBits());
		par.writeLong(creatorId.getLeastSignificantBits());
		par.writeString(creatorName);
		
		par.writeLong(creationDate);
		
		par.writeInt(itemType);
		par.writeInt(permBase);
		par.writeInt(permEveryone);
		par.writeInt(permOwner);
		par.writeInt(permNextOwner);
		par.writeInt(permGroup);

	}

	public static final Parcelable.Creator<SLDOInventoryProperties> CREATOR = new Parcelable.Creator<SLDOInventoryProperties>() {
		public SLDOInventoryProperties createFromParcel(Parcel par) {
			return new SLDOInventoryProperties(par);
		}

		public SLDOInventoryProperties[] newArray(int size) {
			return new SLDOInventoryProperties[size];
		}
	};

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

}
