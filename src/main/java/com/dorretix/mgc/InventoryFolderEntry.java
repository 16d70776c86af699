/*
 * Represents one row of an inventory folder listing (the parent link, a subfolder or an item),
 * carried inside SLDOInventoryContent and SLDOInventoryItem through Parcels and Java
 * serialization. itemType uses the TYPE_ codes defined on SLDOInventoryItem, and both compareTo
 * and ByDate use them to put the parent row first and folders before other rows. Equality and
 * hashing use id and assetId together. writeToParcel and readFromParcel must keep the same field
 * order.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorretix.utils.UUIDTools;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

public class InventoryFolderEntry implements Parcelable, Comparable<InventoryFolderEntry>, Serializable {

	private static final long serialVersionUID = -9103093413990900603L;
	
	public UUID id;
	public UUID assetId;
	public UUID ownerId;
	public String name;
	public int itemType; // 1 = parent folder (..), 10 = folder, 100 = item
	public String extra;
	public int myPermissions;
	/**
	 * Integer key that ByDate uses to order non-folder rows in ascending order.
	 */
	public int dateSort;
	
	public InventoryFolderEntry() {}
	
	private InventoryFolderEntry(Parcel in) {
		readFromParcel(in);
	}
	
	public InventoryFolderEntry(UUID inventoryItemId, UUID assetId, UUID ownerId, String name, int inventoryItemType, String extra, int myPermissions, int dateSort) {
		this.id = inventoryItemId;
		this.assetId = assetId;
		this.ownerId = ownerId;
		this.name = name;
		this.itemType = inventoryItemType;
		this.extra = extra;
		this.myPermissions = myPermissions;
		this.dateSort = dateSort;
	}

	public static final Parcelable.Creator<InventoryFolderEntry> CREATOR = new Parcelable.Creator<InventoryFolderEntry>() {
		public InventoryFolderEntry createFromParcel(Parcel in) {
			return new InventoryFolderEntry(in);
		}
		public InventoryFolderEntry[] newArray(int size) {
			return new InventoryFolderEntry[size];
		}
	};
	
	/**
	 * Reads three UUIDs, each as a most-significant then least-significant long pair, in the order
	 * writeToParcel writes them.
	 */
	private void readFromParcel(Parcel in) {
		id = new UUID(in.readLong(), in.readLong());
		assetId = new UUID(in.readLong(), in.readLong());
		ownerId = new UUID(in.readLong(), in.readLong());
		name = in.readString();
		itemType = in.readInt();
		extra = in.readString();
		myPermissions = in.readInt();
		dateSort = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null assetId or ownerId is replaced on the object with UUIDTools.UUID_ZERO so the long
		// pairs can be written, and the receiver gets that value instead of null. id is written as
		// it is and must be set.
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
		dest.writeInt(itemType);
		dest.writeString(extra);
		dest.writeInt(myPermissions);
		dest.writeInt(dateSort);
	}

	/**
	 * Puts the parent row first, then folders ordered by name, then other rows by dateSort
	 * ascending with name breaking ties. For example, dateSort 5 against 9 gives -4, which puts
	 * the 5 first.
	 */
	public static class ByDate implements Comparator<InventoryFolderEntry> {
		@Override
		public int compare(InventoryFolderEntry o1, InventoryFolderEntry o2) {
			if (o1.itemType == SLDOInventoryItem.TYPE_PARENT) { return -1; }
			if (o2.itemType == SLDOInventoryItem.TYPE_PARENT) { return 1; }
			if ((o1.itemType == SLDOInventoryItem.TYPE_FOLDER) && (o2.itemType != SLDOInventoryItem.TYPE_FOLDER)) { return -1; }
			if ((o1.itemType != SLDOInventoryItem.TYPE_FOLDER) && (o2.itemType == SLDOInventoryItem.TYPE_FOLDER)) { return 1; }
			if ((o1.itemType == SLDOInventoryItem.TYPE_FOLDER) && (o2.itemType == SLDOInventoryItem.TYPE_FOLDER)) { return o1.name.compareToIgnoreCase(o2.name); }
			
			int result = o1.dateSort - o2.dateSort;
			if (result != 0) {
				return result;
			} else {
				return o1.name.compareToIgnoreCase(o2.name);
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (obj instanceof InventoryFolderEntry) {
			InventoryFolderEntry other = (InventoryFolderEntry)obj;
			// Objects.equals lets null ids match. hashCode hashes the same two fields, so equal
			// entries hash alike.
			return ((Objects.equals(other.id, id)) && (Objects.equals(other.assetId, assetId)));
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, assetId);
	}

	/**
	 * Uses the same grouping as ByDate, but orders non-folder rows by name only,
	 * case-insensitively.
	 */
	@Override
	public int compareTo(InventoryFolderEntry other) {
		if (itemType == SLDOInventoryItem.TYPE_PARENT) { return -1; }
		if (other.itemType == SLDOInventoryItem.TYPE_PARENT) { return 1; }
		if ((itemType == SLDOInventoryItem.TYPE_FOLDER) && (other.itemType != SLDOInventoryItem.TYPE_FOLDER)) { return -1; }
		if ((itemType != SLDOInventoryItem.TYPE_FOLDER) && (other.itemType == SLDOInventoryItem.TYPE_FOLDER)) { return 1; }
		return name.compareToIgnoreCase(other.name);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
