/*
 * Holds one avatar or group entry (its id, its name split into first and last parts, online state,
 * position, distance and elevation) and carries it between components as a Parcel or by Java
 * serialization. Names come in through the constructor or either setName, which keep nameInternal,
 * firstname and lastname in step, and getName then hides the placeholder lastname. Equality and
 * hashing follow uuid alone, while compareTo and the three nested comparators fall back to
 * case-insensitive nameInternal order. readFromParcel must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

public class AvatarInfo implements Parcelable, Comparable<AvatarInfo>, Serializable {

	private static final long serialVersionUID = 6637354148271919215L;
	/**
	 * Lastname given to single-word names. getName drops it from displayed names, and both setName
	 * methods force its exact case.
	 */
	public final static String LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES = "Resident";
	
	public UUID uuid = null;
	protected String nameInternal = null;
	protected String firstname = null;
	protected String lastname = null;
	public boolean isOnline = false;
	public float[] relativePosition = null;
	public int distance = 0;
	public int elevation = 0;
	public boolean isGroup = false;
	public String groupTitle = null;

	public AvatarInfo() {}
	
	private AvatarInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * A null name leaves all three name fields null, so getName returns null until setName is
	 * called.
	 */
	public AvatarInfo(UUID id, String name) {
		uuid = id;
		if (name != null) {
			setName(name);
		}
	}

	public static final Parcelable.Creator<AvatarInfo> CREATOR = new Parcelable.Creator<AvatarInfo>() {
		public AvatarInfo createFromParcel(Parcel in) {
			return new AvatarInfo(in);
		}
		public AvatarInfo[] newArray(int size) {
			return new AvatarInfo[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes. The int before the floats sizes the array, and
	 * Parcel.readFloatArray requires that size to equal the stored count.
	 */
	private void readFromParcel(Parcel in) {
		uuid = new UUID(in.readLong(), in.readLong());
		nameInternal = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		isOnline = (in.readByte() > 0);
		int pos_len = in.readInt();
		relativePosition = new float[pos_len];
		in.readFloatArray(relativePosition);
		distance = in.readInt();
		elevation = in.readInt();
		isGroup = (in.readByte() > 0);
		groupTitle = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Replacing null with an empty array on the object itself keeps the length prefix and the
		// array write valid, so the receiver gets a zero-length array rather than null. uuid has
		// no such fallback and must be set.
		if (relativePosition == null) {
			relativePosition = new float[0];
		}
		dest.writeLong(uuid.getMostSignificantBits());
		dest.writeLong(uuid.getLeastSignificantBits());
		dest.writeString(nameInternal);
		dest.writeString(firstname);
		dest.writeString(lastname);
		dest.writeByte((byte)(isOnline == true ? 0x01 : 0x00));
		dest.writeInt(relativePosition.length);
		dest.writeFloatArray(relativePosition);
		dest.writeInt(distance);
		dest.writeInt(elevation);
		dest.writeByte((byte)(isGroup == true ? 0x01 : 0x00));
		dest.writeString(groupTitle);
	}
	
	public void setRelativePosition(float x, float y, float z) {
		relativePosition = new float[3];
		relativePosition[0] = x;
		relativePosition[1] = y;
		relativePosition[2] = z;
	}
	
	/**
	 * Both parts must be non-null and are trimmed. nameInternal is built before the lastname case
	 * is normalized, so setName("Ann", "resident") keeps "Ann resident" in nameInternal while
	 * lastname becomes "Resident".
	 */
	public void setName(String f, String l) {
		firstname = f.trim();
		lastname  = l.trim();
		nameInternal = firstname + " " + lastname;

		// normalize the case of the placeholder lastname
		if (lastname.equalsIgnoreCase(AvatarInfo.LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES)) {
			lastname = AvatarInfo.LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES;
		}
	}

	public void setName(String n) {
		nameInternal = n.trim();
		
		// Splits at the first space, otherwise at the first dot, otherwise uses the whole name as
		// firstname with the placeholder lastname. For example, "Jane.Doe" gives Jane/Doe and
		// "jane" gives jane/Resident.
		if (nameInternal.indexOf(" ") >= 0) {
			try {		
				firstname 	= nameInternal.substring(0, nameInternal.indexOf(" "));
				lastname 	= nameInternal.substring(nameInternal.indexOf(" ") + 1, nameInternal.length());
			} catch (IndexOutOfBoundsException exception) {}
		} else if (nameInternal.indexOf(".") >= 0) {
			try {
				firstname 	= nameInternal.substring(0, nameInternal.indexOf("."));
				lastname 	= nameInternal.substring(nameInternal.indexOf(".") + 1, nameInternal.length());
			} catch (IndexOutOfBoundsException exception) {}
		} else {
			try {
				firstname 	= nameInternal;
			} catch (IndexOutOfBoundsException exception) {}
			lastname = AvatarInfo.LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES;
		}

		// normalize the case of the placeholder lastname
		if (lastname.equalsIgnoreCase(AvatarInfo.LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES)) {
			lastname = AvatarInfo.LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES;
		}
	}
	
	/**
	 * Prefers the split parts, so "Bob Resident" displays as "Bob" and other names as "first
	 * last". Falls back to nameInternal when either part is missing.
	 */
	public String getName() {
		if ((firstname != null) && (lastname != null)) {
			if (lastname.equalsIgnoreCase(AvatarInfo.LASTNAME_PLACEHOLDER_FOR_NEW_LOGINNAMES)) {
				return firstname;
			} else {
				return (firstname + " " + lastname);
			}
		}
		if (nameInternal != null) {
			return nameInternal;
		}
		return null;
	}
	
	public String getNameInternal() {
		if (nameInternal != null) {
			return nameInternal;
		}
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Identity is uuid alone, matching hashCode, so the same avatar with a different name or
		// position counts as equal.
		if (obj instanceof AvatarInfo) {
			AvatarInfo other = (AvatarInfo)obj;
			return (other.uuid.equals(uuid));
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}
	
	/**
	 * Groups get rank 1 and sort after avatars. Ties fall back to case-insensitive nameInternal
	 * order.
	 */
	public static class ByNameWithGroupsLast implements Comparator<AvatarInfo> {
		@Override
		public int compare(AvatarInfo o1, AvatarInfo o2) {
			int p1 = 0;
			int p2 = 0;
			if (o1.isGroup == true) { p1 = 1; }
			if (o2.isGroup == true) { p2 = 1; }
			int result = p1 - p2;
			if (result != 0) {
				return result;
			} else {
				return o1.compareTo(o2);
			}
		}
	}
	
	/**
	 * The subtraction is reversed so online entries come first: an online o1 against an offline o2
	 * gives 0 - 1 = -1.
	 */
	public static class ByOnlineStatus implements Comparator<AvatarInfo> {
		@Override
		public int compare(AvatarInfo o1, AvatarInfo o2) {
			int p1 = 0;
			int p2 = 0;
			if (o1.isOnline == true) { p1 = 1; }
			if (o2.isOnline == true) { p2 = 1; }
			int result = p2 - p1;
			if (result != 0) {
				return result;
			} else {
				return o1.compareTo(o2);
			}
		}
	}
	
	/**
	 * Sorts by distance, largest first. Distances 50 and 10 give 10 - 50 = -40, so the farther
	 * entry comes first.
	 */
	public static class ByDistance implements Comparator<AvatarInfo> {
		@Override
		public int compare(AvatarInfo o1, AvatarInfo o2) {
			int p1 = o1.distance;
			int p2 = o2.distance;
			int result = p2 - p1;
			if (result != 0) {
				return result;
			} else {
				return o1.compareTo(o2);
			}
		}
	}
	
	/**
	 * Compares nameInternal case-insensitively, not getName, so placeholder lastnames still take
	 * part. Both names must be non-null.
	 */
	@Override
	public int compareTo(AvatarInfo other) {
		return (getNameInternal().compareToIgnoreCase(other.getNameInternal()));
	}
	
}
