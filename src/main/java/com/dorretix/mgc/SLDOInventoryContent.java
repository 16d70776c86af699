/*
 * Describes one inventory folder (its id, name, parent id and listed InventoryFolderEntry rows)
 * for transfer as a Parcel or by Java serialization. Each row is written by its own writeToParcel
 * and rebuilt through InventoryFolderEntry.CREATOR. The reader must follow the writer's field
 * order.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.UUID;

public class SLDOInventoryContent implements Parcelable, Serializable {

	private static final long serialVersionUID = -8013466898092114051L;
	
	public UUID folderId = null;
	public String folderName = null;
	public UUID parentId = null;
	public InventoryFolderEntry[] entries = null;
	
	public SLDOInventoryContent() {}
	
	private SLDOInventoryContent(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<SLDOInventoryContent> CREATOR = new Parcelable.Creator<SLDOInventoryContent>() {
		public SLDOInventoryContent createFromParcel(Parcel in) {
			return new SLDOInventoryContent(in);
		}
		public SLDOInventoryContent[] newArray(int size) {
			return new SLDOInventoryContent[size];
		}
	};
	
	public void readFromParcel(Parcel in) {
		folderId = new UUID(in.readLong(), in.readLong());
		folderName = in.readString();
		parentId = new UUID(in.readLong(), in.readLong());
		// The count written before the rows sizes the array, and readTypedArray requires its
		// length to equal the count stored with the rows.
		int entries_len = in.readInt();
		entries = new InventoryFolderEntry[entries_len];
		in.readTypedArray(entries, InventoryFolderEntry.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null ids become new UUID(0, 0) and null entries an empty array, set on this object, so
		// the receiver never gets null for these three fields.
		if (folderId == null) {
			folderId = new UUID(0, 0);
		}
		if (parentId == null) {
			parentId = new UUID(0, 0);
		}
		if (entries == null) {
			entries = new InventoryFolderEntry[0];
		}
		dest.writeLong(folderId.getMostSignificantBits());
		dest.writeLong(folderId.getLeastSignificantBits());
		dest.writeString(folderName);
		dest.writeLong(parentId.getMostSignificantBits());
		dest.writeLong(parentId.getLeastSignificantBits());
		dest.writeInt(entries.length);
		dest.writeTypedArray(entries, flags);
	}

}
