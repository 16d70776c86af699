/*
 * Holds the details of one inventory item (ids, name, type code, string data and any embedded
 * InventoryFolderEntry rows) for transfer as a Parcel. Its TYPE_ constants also classify
 * InventoryFolderEntry.itemType, and the comparators there treat TYPE_PARENT and TYPE_FOLDER
 * specially. readFromParcel must read in the order writeToParcel writes.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorretix.utils.UUIDTools;

import java.util.UUID;

public class SLDOInventoryItem implements Parcelable {
	
	/**
	 * InventoryFolderEntry.itemType uses the same codes: 1 for the parent, 10 for a folder, 100 for
	 * an item, and 101 to 103 for landmarks, calling cards and notecards.
	 */
	public static final int TYPE_FOLDER = 10;
	public static final int TYPE_ITEM = 100;
	public static final int TYPE_PARENT = 1;
	public static final int TYPE_LANDMARK = 101;
	public static final int TYPE_CALLINGCARD = 102;
	public static final int TYPE_NOTECARD = 103;
	
	public UUID id = null;
	public UUID assetId = null;
	public UUID ownerId = null;
	public String name = null;
	/**
	 * One of the TYPE_ codes above.
	 */
	public int type = 0;
	/**
	 * Free-form strings attached to the item. The code here stores and transfers them without
	 * interpreting them.
	 */
	public String[] data = null;
	public InventoryFolderEntry[] embeddedEntries = null;
	
	public SLDOInventoryItem() {}
	
	private SLDOInventoryItem(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<SLDOInventoryItem> CREATOR = new Parcelable.Creator<SLDOInventoryItem>() {
		public SLDOInventoryItem createFromParcel(Parcel in) {
			return new SLDOInventoryItem(in);
		}
		public SLDOInventoryItem[] newArray(int size) {
			return new SLDOInventoryItem[size];
		}
	};
	
	/**
	 * Each array is preceded by its count so it can be allocated before readStringArray and
	 * readTypedArray fill it. Both require that size to match the stored count.
	 */
	private void readFromParcel(Parcel in) {
		id = new UUID(in.readLong(), in.readLong());
		assetId = new UUID(in.readLong(), in.readLong());
		ownerId = new UUID(in.readLong(), in.readLong());
		name = in.readString();
		type = in.readInt();
		int len = in.readInt();
		data = new String[len];
		in.readStringArray(data);
		len = in.readInt();
		embeddedEntries = new InventoryFolderEntry[len];
		in.readTypedArray(embeddedEntries, InventoryFolderEntry.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each null array or id is replaced on the object, arrays with empty ones and ids with
		// UUIDTools.UUID_ZERO. This way the writes below never meet null and the receiver always
		// gets non-null arrays and ids.
		if (embeddedEntries == null) {
			embeddedEntries = new InventoryFolderEntry[0];
		}
		if (data == null) {
			data = new String[0];
		}
		if (id == null) {
			id = UUIDTools.UUID_ZERO;
		}
		if (assetId == null) {
			assetId = UUIDTools.UUID_ZERO;
		}
		if (ownerId == null) {
			ownerId = UUIDTools.UUID_ZERO;
		}
		dest.writeLong(id.getMostSignificantBits());
		dest.writeLong(id.getLeastSignificantBits());
		dest.writeLong(assetId.getMostSignificantBits());
		dest.writeLong(assetId.getLeastSignificantBits());
		dest.writeLong(ownerId.getMostSignificantBits());
		dest.writeLong(ownerId.getLeastSignificantBits());
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(data.length);
		dest.writeStringArray(data);
		dest.writeInt(embeddedEntries.length);
		dest.writeTypedArray(embeddedEntries, flags);
	}
}
